/*
 * Binds one release row per cursor row. Each row shows the HTML-decoded title and the artist, or a
 * fixed various-artists string when the release has more than one. An unavailable release is
 * dimmed, and the cover is keyed by release id and type. Selection and clicks come from the shared
 * base adapter, and the view holder is also used by the artist details adapter.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.util.SDIHtmlUtil;

/**
 * The releases of the user's music, one row each from a cursor of {@link SDIRelease#buildSelectSql}:
 * title, artist and cover; an unavailable release is dimmed.
 */
public class SDIMusicReleaseRecyclerAdapter extends SDIMusicCursorRecyclerAdapter<SDIMusicReleaseRecyclerAdapter.ViewHolder> {

	public SDIMusicReleaseRecyclerAdapter(Context context, Cursor cursor) {
		super(ViewHolder.class, context, cursor, R.layout.view_music_release_row);
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
		final ViewHolder row = (ViewHolder) holder;
		final int position = cursor.getPosition();
		final long releaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final int availableIndex = cursor.getColumnIndex("sdirelease_available");
		// A missing column (index -1) means available; otherwise 0 marks the release unavailable,
		// and the row is drawn at half opacity.
		final boolean available = availableIndex == -1 || cursor.getInt(availableIndex) != 0;
		final String artistName = SDIRelease.hasMultipleArtists(cursor)
				? getContext().getString(R.string.music_various_artists) : cursor.getString(cursor.getColumnIndexOrThrow("name"));

		row.mReleaseTextView.setText(SDIHtmlUtil.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title"))));
		// A null name gives an empty line instead of decoding null.
		row.mArtistTextView.setText(artistName != null ? SDIHtmlUtil.fromHtml(artistName) : "");
		row.getRow().setAlpha(available ? 1f : 0.5f);

		// The release type and id go with the URL, and the fade-in state is remembered per release
		// id.
		loadThumbnail(row.getImageView(), R.drawable.ic_music_release_placeholder, cursor.getString(cursor.getColumnIndexOrThrow("image")),
				cursor.getInt(cursor.getColumnIndexOrThrow("releasetype")), releaseId);

		bindSelectionAndClicks(row.getRow(), position);
	}

	/**
	 * Recycler holder for a release item: artist and release text, with cover art found under the
	 * common release-image id.
	 */
	@JSAKeep
	static class ViewHolder extends RowViewHolder {

		@InjectView(R.id.artist_text_view)
		protected TextView mArtistTextView;

		@InjectView(R.id.release_text_view)
		protected TextView mReleaseTextView;

		@InjectView(R.id.dowload_button)
		protected View mDowloadButton;

		@JSAKeep
		public ViewHolder(final View convertView) {
			super(convertView);
			ButterKnife.inject(this, convertView);
			// Releases are never downloaded from this item, so the button is hidden once here.
			mDowloadButton.setVisibility(View.GONE);
		}
	}
}

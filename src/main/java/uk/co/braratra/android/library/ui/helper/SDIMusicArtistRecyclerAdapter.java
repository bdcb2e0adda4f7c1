/*
 * Binds one artist row per cursor row: the name, a pluralised count of releases and a picture
 * keyed by the artist id. Selection and clicks are wired through the shared base adapter at the
 * row's cursor position. Its holder reuses the common release image view and hides the download
 * button once, at creation.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;

/**
 * The artists of the user's music, one row each from a cursor of artists (columns "_id", "name",
 * "sdiid", "imageurl" and "release_count"): name, number of releases and picture.
 */
public class SDIMusicArtistRecyclerAdapter extends SDIMusicCursorRecyclerAdapter<SDIMusicArtistRecyclerAdapter.ViewHolder> {

	public SDIMusicArtistRecyclerAdapter(Context context, Cursor cursor) {
		super(ViewHolder.class, context, cursor, R.layout.view_music_artist_row);
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
		final ViewHolder row = (ViewHolder) holder;
		final int position = cursor.getPosition();
		final long artistId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// The count is passed twice below, once to pick the plural form and once as the number
		// shown: 1 gives the singular string, 3 gives the plural one with 3 in it.
		final int releaseCount = cursor.getInt(cursor.getColumnIndexOrThrow("release_count"));

		row.mPrimaryTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		row.mSecondaryTextView.setText(getContext().getResources().getQuantityString(R.plurals.music_artist_release_count, releaseCount, releaseCount));

		// Type 0 and the artist id go to the image loader, and fade-in is remembered per artist
		// id.
		loadThumbnail(row.getImageView(), R.drawable.ic_music_artist_placeholder, cursor.getString(cursor.getColumnIndexOrThrow("imageurl")), 0, artistId);

		// The cursor position is captured here, so a click reports where the row was at bind time.
		bindSelectionAndClicks(row.getRow(), position);
	}

	/**
	 * Recycler holder for an artist item. Views are bound by injection, and the image is found under
	 * the common release-image id.
	 */
	@JSAKeep
	static class ViewHolder extends RowViewHolder {

		@InjectView(R.id.primary_text_view)
		protected TextView mPrimaryTextView;

		@InjectView(R.id.secondary_text_view)
		protected TextView mSecondaryTextView;

		@InjectView(R.id.common_release_image)
		protected ImageView mImageView;

		@InjectView(R.id.dowload_button)
		protected View mDowloadButton;

		@JSAKeep
		public ViewHolder(final View convertView) {
			super(convertView);
			ButterKnife.inject(this, convertView);
			// Artist items never offer a download, so the button is hidden at creation.
			mDowloadButton.setVisibility(View.GONE);
		}
	}
}

package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * The releases of the user's music, one row each from a cursor of {@link SDIRelease#buildSelectSql}:
 * title, artist and cover; an unavailable release is dimmed.
 */
public class SDIMusicReleaseRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicReleaseRecyclerAdapter.ViewHolder> {

	private final int thumbnailSize;
	private SDIRecyclerItemClickListener.OnItemClickListener itemClickListener;
	private SelectionDelegate selectionDelegate;

	public SDIMusicReleaseRecyclerAdapter(Context context, Cursor cursor) {
		super(ViewHolder.class, context, cursor, R.layout.view_music_release_row);
		thumbnailSize = JSADimensionUtil.getThumbnailSize(context);
	}

	public void setOnItemClickListener(SDIRecyclerItemClickListener.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
		this.selectionDelegate = selectionDelegate;
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
		final ViewHolder row = (ViewHolder) holder;
		final int position = cursor.getPosition();
		final long releaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final int availableIndex = cursor.getColumnIndex("sdirelease_available");
		final boolean available = availableIndex == -1 || cursor.getInt(availableIndex) != 0;
		final String artistName = SDIRelease.hasMultipleArtists(cursor)
				? getContext().getString(R.string.music_various_artists) : cursor.getString(cursor.getColumnIndexOrThrow("name"));

		row.mReleaseTextView.setText(SDIHtmlUtil.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title"))));
		row.mArtistTextView.setText(artistName != null ? SDIHtmlUtil.fromHtml(artistName) : "");
		row.getRow().setAlpha(available ? 1f : 0.5f);

		final SDIVolleyNetworkImageView imageView = row.getImageView();
		if (imageView != null) {
			imageView.setDefaultImageResId(R.drawable.ic_music_release_placeholder);
			imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(releaseId)));
			SDIVolleyImageLoaderUtil.loadImage(imageView, cursor.getString(cursor.getColumnIndexOrThrow("image")),
					cursor.getInt(cursor.getColumnIndexOrThrow("releasetype")), releaseId, true, thumbnailSize, thumbnailSize);
		}

		row.getRow().setActivated(selectionDelegate != null && selectionDelegate.isSelected(position));
		row.getRow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(SDIMusicReleaseRecyclerAdapter.this, view, position);
				}
			}
		});
		row.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return itemClickListener != null && itemClickListener.onItemLongClick(SDIMusicReleaseRecyclerAdapter.this, view, position);
			}
		});
	}

	/**
	 * Recycler holder for a release item: artist and release text, with cover art found under the
	 * common release-image id.
	 */
	@JSAKeep
	static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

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

		protected ImageView findImageView(final View convertView) {
			return (ImageView) convertView.findViewById(R.id.common_release_image);
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			// Throws ClassCastException unless the superclass image view is an
			// SDIVolleyNetworkImageView.
			return (SDIVolleyNetworkImageView) super.getImageView();
		}
	}
}

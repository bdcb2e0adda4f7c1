/*
 * Binds track rows from a cursor read mostly by fixed column number, with only the cache state
 * looked up by column name. Each bind asks the application's player model for the current item to
 * place the now-playing icon. It also gives the download button the track id and the adapter's
 * download listener, and loads the release cover with its fade-in remembered by release id. Taps
 * and long presses report the cursor position captured at bind time to the item click listener,
 * which is read when the click happens.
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
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

/**
 * Tracks from a cursor of {@link SDITrack#buildTrackQuery} (track id in column 0, title in 2,
 * release id in 3, type in 5, cover in 8, artist in 9): title, artist, cover, the now-playing icon
 * on the playing track and the download button on an owned track not downloaded.
 */
public class SDIMusicTrackRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicTrackRecyclerAdapter.ViewHolder> {

	/**
	 * Square edge of the cover in pixels, fixed at construction.
	 */
	private final int thumbnailSize;
	private SDIRecyclerItemClickListener.OnItemClickListener itemClickListener;
	/**
	 * Handed to each row's download button at bind time, so a change reaches a row only when it is
	 * rebound.
	 */
	private SDIDownloadButton.OnDownloadButtonClickListener downloadButtonClickListener;

	public SDIMusicTrackRecyclerAdapter(Context context, Cursor cursor) {
		super(ViewHolder.class, context, cursor, R.layout.view_music_track_row);
		thumbnailSize = JSADimensionUtil.getThumbnailSize(context);
	}

	public void setOnItemClickListener(SDIRecyclerItemClickListener.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnDownloadButtonClickListener(SDIDownloadButton.OnDownloadButtonClickListener listener) {
		this.downloadButtonClickListener = listener;
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
		final ViewHolder row = (ViewHolder) holder;
		final int position = cursor.getPosition();
		// These fixed indexes depend on the query's column order; a cursor with its columns in
		// another order would bind the wrong values.
		final long trackId = cursor.getLong(0);
		final long releaseId = cursor.getLong(3);
		final int type = cursor.getInt(5);
		// Unlike the other columns, the cache state is found by name rather than by fixed index.
		final SDITrack.CacheState cacheState = SDITrack.CacheState.fromString(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.DEFAULT);
		// Read once per bind, so the icon moves to a newly playing track only when its row is
		// rebound.
		final SDIPlayableItem currentItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentItem();

		row.mTitleTextView.setText(SDIHtmlUtil.fromHtml(cursor.getString(2) != null ? cursor.getString(2) : ""));
		row.mArtistsTextView.setText(SDIHtmlUtil.fromHtml(cursor.getString(9) != null ? cursor.getString(9) : ""));
		// The icon shows only when there is a current item and it matches this row's type and
		// track id.
		row.mNowPlayingIcon.setVisibility(currentItem != null && SDIPlayableUtil.isSamePlayable(currentItem, type, trackId, false) ? View.VISIBLE : View.GONE);

		row.mDownloadButton.setTrackId(trackId);
		// Only type 0 tracks that are not cached show the button; since the holder starts it
		// hidden, this line sets it on every bind.
		row.mDownloadButton.setVisibility(type == 0 && !cacheState.isCached() ? View.VISIBLE : View.GONE);
		row.mDownloadButton.setOnDownloadButtonClickListener(downloadButtonClickListener);

		final SDIVolleyNetworkImageView imageView = row.getImageView();
		if (imageView != null) {
			imageView.setDefaultImageResId(R.drawable.ic_music_release_placeholder);
			// Keyed by release id, so once one track's cover has faded in, other tracks of the
			// same release show it without fading while tracking is on.
			imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(releaseId)));
			SDIVolleyImageLoaderUtil.loadImage(imageView, cursor.getString(8), type, releaseId, true, thumbnailSize, thumbnailSize);
		}

		row.getRow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					// Reports the cursor position captured at bind time.
					itemClickListener.onItemClick(SDIMusicTrackRecyclerAdapter.this, view, position);
				}
			}
		});
		row.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// False with no listener, so the long press is not consumed.
				return itemClickListener != null && itemClickListener.onItemLongClick(SDIMusicTrackRecyclerAdapter.this, view, position);
			}
		});
	}

	/**
	 * Recycler holder for a track item, with cover art found under the common release-image id.
	 */
	@JSAKeep
	static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		@InjectView(R.id.artists_text_view)
		TextView mArtistsTextView;

		@InjectView(R.id.now_playing_icon)
		ImageView mNowPlayingIcon;

		@InjectView(R.id.download_button)
		SDIDownloadButton mDownloadButton;

		@JSAKeep
		public ViewHolder(final View view) {
			super(view);
			ButterKnife.inject(this, view);
			// Both start hidden at creation, so the binding code must make them visible whenever they
			// apply.
			mNowPlayingIcon.setVisibility(View.GONE);
			mDownloadButton.setVisibility(View.GONE);
		}

		/**
		 * Points the superclass at the common release image view, which the row layout must carry.
		 */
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

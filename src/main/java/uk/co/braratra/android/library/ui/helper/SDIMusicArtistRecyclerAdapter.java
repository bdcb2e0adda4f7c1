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
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * The artists of the user's music, one row each from a cursor of artists (columns "_id", "name",
 * "sdiid", "imageurl" and "release_count"): name, number of releases and picture.
 */
public class SDIMusicArtistRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicArtistRecyclerAdapter.ViewHolder> {

	private final int thumbnailSize;
	private SDIRecyclerItemClickListener.OnItemClickListener itemClickListener;
	private SelectionDelegate selectionDelegate;

	public SDIMusicArtistRecyclerAdapter(Context context, Cursor cursor) {
		super(ViewHolder.class, context, cursor, R.layout.view_music_artist_row);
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
		final long artistId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final int releaseCount = cursor.getInt(cursor.getColumnIndexOrThrow("release_count"));

		row.mPrimaryTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		row.mSecondaryTextView.setText(getContext().getResources().getQuantityString(R.plurals.music_artist_release_count, releaseCount, releaseCount));

		final SDIVolleyNetworkImageView imageView = row.getImageView();
		if (imageView != null) {
			imageView.setDefaultImageResId(R.drawable.ic_music_artist_placeholder);
			imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(artistId)));
			SDIVolleyImageLoaderUtil.loadImage(imageView, cursor.getString(cursor.getColumnIndexOrThrow("imageurl")), 0, artistId, true, thumbnailSize, thumbnailSize);
		}

		row.getRow().setActivated(selectionDelegate != null && selectionDelegate.isSelected(position));
		row.getRow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(SDIMusicArtistRecyclerAdapter.this, view, position);
				}
			}
		});
		row.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return itemClickListener != null && itemClickListener.onItemLongClick(SDIMusicArtistRecyclerAdapter.this, view, position);
			}
		});
	}

	/**
	 * Recycler holder for an artist item. Views are bound by injection, and the image is found under
	 * the common release-image id.
	 */
	@JSAKeep
	static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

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

		protected ImageView findImageView(final View convertView) {
			return (ImageView) convertView.findViewById(R.id.common_release_image);
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			// Throws ClassCastException unless the image view held by the superclass is an
			// SDIVolleyNetworkImageView.
			return (SDIVolleyNetworkImageView) super.getImageView();
		}
	}
}

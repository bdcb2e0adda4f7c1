/*
 * Shared base of the artist and release cursor adapters: a subclass reads its own columns, then
 * calls loadThumbnail and bindSelectionAndClicks for the parts every row has. The thumbnail size
 * is worked out once per adapter from the context and used for both sides of every image. The
 * selection delegate and click listener are set after construction. The delegate is read at bind
 * time, so one set later shows only after a rebind, while the listener is read at click time.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.library.R;

import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * The rows of a page of the user's music, from a cursor: a thumbnail that fades in once, a row
 * shown activated while selected, taps and long presses told to the listener by the row's position.
 */
public abstract class SDIMusicCursorRecyclerAdapter<VH extends SDIImageFadeUtil.ImageFadeInViewHolder>
		extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<VH> {

	/**
	 * Square edge of every thumbnail in pixels, fixed at construction.
	 */
	private final int thumbnailSize;
	private SDIRecyclerItemClickListener.OnItemClickListener itemClickListener;
	private SelectionDelegate selectionDelegate;

	protected SDIMusicCursorRecyclerAdapter(Class<VH> viewHolderClass, Context context, Cursor cursor, int layoutId) {
		super(viewHolderClass, context, cursor, layoutId);
		thumbnailSize = JSADimensionUtil.getThumbnailSize(context);
	}

	public void setOnItemClickListener(SDIRecyclerItemClickListener.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
		this.selectionDelegate = selectionDelegate;
	}

	/** Loads the row's thumbnail (when the row has an image view), fading in the first time for the id. */
	protected void loadThumbnail(SDIVolleyNetworkImageView imageView, int placeholderResId, String url, int type, long id) {
		if (imageView != null) {
			imageView.setDefaultImageResId(placeholderResId);
			// With tracking off, every bind fades in; with tracking on, only the first bind of an
			// id fades and later binds show the image at once.
			imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(id)));
			SDIVolleyImageLoaderUtil.loadImage(imageView, url, type, id, true, thumbnailSize, thumbnailSize);
		}
	}

	/** Shows the row activated while selected, and tells the listener of taps and long presses on it. */
	protected void bindSelectionAndClicks(View row, final int position) {
		// Without a delegate no row is activated.
		row.setActivated(selectionDelegate != null && selectionDelegate.isSelected(position));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					// Reports the position captured at bind time, not the holder's current one, so
					// a row that moved without a rebind reports its old position.
					itemClickListener.onItemClick(SDIMusicCursorRecyclerAdapter.this, view, position);
				}
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// False when no listener is set, leaving the long press unconsumed.
				return itemClickListener != null && itemClickListener.onItemLongClick(SDIMusicCursorRecyclerAdapter.this, view, position);
			}
		});
	}

	/** A row whose image is found under the common release-image id, a network image view. */
	@JSAKeep
	abstract static class RowViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

		protected RowViewHolder(final View convertView) {
			super(convertView);
		}

		@Override
		protected ImageView findImageView(final View convertView) {
			// Every subclass row layout must carry this id for its image to load.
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

/*
 * Binds each SDIReleaseShopItem to a RowWrapper whose views are found once by id. The cover URL is
 * passed to SDIVolleyImageLoaderUtil only while image loading is on; otherwise null is passed and
 * the placeholder stays. The buy button shows the display price when SDIPurchasableItem.Helper
 * reports the release purchasable. A tap passes the release to the listener given at construction.
 * Image loading starts off, because the boolean field defaults to false.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * List adapter of a genre's releases: each row the release's cover, title and artist, and a buy
 * button with its price when the store sells it.
 */
public class SDIGenreReleaseListAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIReleaseShopItem, SDIGenreReleaseListAdapter.RowWrapper> {

	/** Hears the rows' buy buttons. */
	public interface OnBuyClickListener {
		void onBuyClick(SDIReleaseShopItem item);
	}

	private final OnBuyClickListener listener;
	private final int imageSize;
	/**
	 * False until setImageLoadingEnabled(true) is called, so the first rows show placeholders.
	 */
	private boolean imageLoadingEnabled;

	public SDIGenreReleaseListAdapter(Context context, int rowLayoutId, List<SDIReleaseShopItem> releases, OnBuyClickListener listener) {
		super(RowWrapper.class, context, rowLayoutId, releases);
		this.listener = listener;
		this.imageSize = JSADimensionUtil.getImageSize(context);
	}

	/** Whether rows load their covers (else they show the placeholder). */
	public void setImageLoadingEnabled(boolean imageLoadingEnabled) {
		// Rebinds visible rows only when the value actually changes.
		if (this.imageLoadingEnabled != imageLoadingEnabled) {
			this.imageLoadingEnabled = imageLoadingEnabled;
			notifyDataSetChanged();
		}
	}

	@Override
	protected void bindRowItem(RowWrapper row, final SDIReleaseShopItem release) {
		row.mTitleTextView.setText(release.getTitle() != null ? SDIHtmlUtil.unescapeHtml(release.getTitle()) : "");
		row.mArtistTextView.setText(release.getArtistName() != null ? SDIHtmlUtil.unescapeHtml(release.getArtistName()) : "");

		row.mImageView.setDefaultImageResId(R.drawable.ic_music_release_placeholder);
		// Called on every bind either way, with the release id and the square size read in the
		// constructor.
		SDIVolleyImageLoaderUtil.loadImage(row.mImageView, imageLoadingEnabled ? release.getImageUrl() : null, 0, release.getReleaseId(), false, imageSize, imageSize);

		final boolean buyable = SDIPurchasableItem.Helper.isPurchasable(release);
		// The text is cleared for releases that can't be bought, so a reused button carries no old
		// price while hidden.
		row.mBuyButton.setText(buyable ? SDIPurchasableItem.Helper.getDisplayPrice(release) : "");
		row.mBuyButton.setVisibility(buyable ? View.VISIBLE : View.GONE);
		// The listener is set on every row, buyable or not. It captures this release, so a reused
		// row reports the item it now shows. A null listener makes the tap do nothing.
		row.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onBuyClick(release);
				}
			}
		});
	}

	/** A genre release row. */
	@JSAKeep
	public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

		final SDIVolleyNetworkImageView mImageView;
		final TextView mTitleTextView;
		final TextView mArtistTextView;
		final Button mBuyButton;

		@JSAKeep
		public RowWrapper(View row) {
			super(row);
			// Views are found once here and kept in final fields, then reused on every bind.
			mImageView = (SDIVolleyNetworkImageView) row.findViewById(R.id.genre_release_image_view);
			mTitleTextView = (TextView) row.findViewById(R.id.genre_release_title_text_view);
			mArtistTextView = (TextView) row.findViewById(R.id.genre_release_artist_text_view);
			mBuyButton = (Button) row.findViewById(R.id.genre_release_buy_button);
		}

		/**
		 * Both overrides give the fade base the same cover view.
		 */
		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			return mImageView;
		}

		@Override
		protected ImageView findImageView(View row) {
			return mImageView;
		}
	}
}

/*
 * Binds SDIReleaseRecommendedItem rows through the JSA custom adapter, which builds a RowWrapper
 * per row and calls bindRowItem. Each bind sets title and artist from HTML, loads the cover at
 * thumbnail size, and marks the row activated when its item is selected. A buy button shows only
 * while actions are enabled and the item is buyable. The selection lives in the items: on a tap
 * the listener clears it, the adapter marks the tapped item and redraws, and only then is the
 * package chooser asked for.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;

/**
 * The rows of the recommended releases: cover, title, artist and, while actions are enabled, a buy
 * button with the release's price that picks the release to buy.
 */
public class SDIRecommendedReleaseListAdapter extends JSACustomArrayAdapter<SDIReleaseRecommendedItem, SDIRecommendedReleaseListAdapter.RowWrapper> {

	/**
	 * Told when the user picks a release to buy.
	 */
	public interface AdapterListener {

		/** The releases picked before are no longer picked. */
		void onSelectionCleared();

		/** The release is picked to buy: its package is to be chosen. */
		void choosePackage(SDIReleaseRecommendedItem selectedItem);
	}

	/**
	 * Called from every buy button; clearing the earlier picks is left to it, as the adapter does
	 * not do that.
	 */
	private final AdapterListener listener;
	/**
	 * Thumbnail size from the context, used as both the width and the height of every cover load.
	 */
	private final int imageSize;
	private boolean actionsEnabled;

	public SDIRecommendedReleaseListAdapter(@NonNull Context context, @NonNull List<SDIReleaseRecommendedItem> items, @NonNull AdapterListener listener) {
		super(RowWrapper.class, context, R.layout.sdi_row_recommended_release, items);
		this.listener = listener;
		this.imageSize = JSADimensionUtil.getThumbnailSize(context);
	}

	/**
	 * Whether the rows show their buy buttons.
	 */
	public void setActionsEnabled(boolean actionsEnabled) {
		this.actionsEnabled = actionsEnabled;
		// Redraws all rows so the buy buttons appear or vanish at once.
		notifyDataSetChanged();
	}

	@Override
	protected void bindRowItem(RowWrapper row, final SDIReleaseRecommendedItem item) {
		// A null title or artist becomes empty text, so a recycled row never keeps the previous
		// release's text.
		row.mTitleTextView.setText(item.getTitle() != null ? SDIHtmlUtil.fromHtml(item.getTitle()) : "");
		row.mArtistTextView.setText(item.getArtistName() != null ? SDIHtmlUtil.fromHtml(item.getArtistName()) : "");
		// Loads the cover into the row's image view at the thumbnail size in both dimensions,
		// passing the item's id along with the URL.
		SDIVolleyImageLoaderUtil.loadImage(row.mImageView, item.getImageUrl(), 0, item.getId(), false, imageSize, imageSize);
		// Set on every bind, so a recycled row drops a pick it showed before.
		row.getRow().setActivated(item.isSelected());

		final boolean showBuy = actionsEnabled && item.isBuyable();
		row.mBuyButton.setVisibility(showBuy ? View.VISIBLE : View.GONE);
		// A free item shows the free label rather than its display price; the text is set even
		// while the button is hidden.
		row.mBuyButton.setText(item.isFree() ? getContext().getString(R.string.shop_release_free) : item.getDisplayPrice());
		row.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Order matters: the listener clears the other picks, then this item is marked and
				// the list redrawn, so only the tapped row shows as picked when choosePackage
				// runs.
				listener.onSelectionCleared();
				item.setSelected(true);
				notifyDataSetChanged();
				listener.choosePackage(item);
			}
		});
	}

	/**
	 * A release's row.
	 */
	public static class RowWrapper extends JSACustomRowWrapper {

		@InjectView(R.id.image_view) SDIVolleyNetworkImageView mImageView;
		@InjectView(R.id.title_text_view) TextView mTitleTextView;
		@InjectView(R.id.artist_text_view) TextView mArtistTextView;
		@InjectView(R.id.buy_button) Button mBuyButton;

		public RowWrapper(View row) {
			super(row);
			// Looks up the annotated views once per row, so bindRowItem reuses them on every bind.
			ButterKnife.inject(this, row);
		}
	}
}

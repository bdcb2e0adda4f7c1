/*
 * Binds wishlist products into rows. It hands RowWrapper's class to an image fade-in array adapter
 * base, which builds one wrapper per row. bindRowItem sets the title (with the version when there
 * is one), the artist and the cover, and lets the shared purchasable-row binding fill the buy
 * button. It then overrides the button for the product being bought, matched by release id when
 * the product has one, else by sdi id. Buy taps go to the listener. setCheckable refreshes the
 * list but setSelectedProductId doesn't, so callers notify after changing the selection.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * The wish list's rows: a product's cover, title and artist, and its price on a buy button (a
 * spinner in its place while the product is being bought). Checkable rows show when the list has
 * them checked (the action mode's selection).
 */
public class SDIWishlistProductAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIWishlistProduct, SDIWishlistProductAdapter.RowWrapper> {

	/** Told when a product's buy button is tapped. */
	public interface AdapterListener {
		void addProductToBasket(SDIWishlistProduct product);
	}

	private final AdapterListener mListener;
	/**
	 * Read in getView, so a change only shows once rows are bound again, which setCheckable
	 * forces.
	 */
	private boolean mCheckable;
	/**
	 * It is -1 by default, so no row shows a spinner unless a product's id is -1.
	 */
	private long mSelectedProductId = -1L;

	public SDIWishlistProductAdapter(Fragment fragment, List<SDIWishlistProduct> products, AdapterListener listener) {
		super(RowWrapper.class, fragment.getActivity(), R.layout.sdi_row_wishlist_product, products);
		mListener = listener;
	}

	/** Whether the rows show their checked state. */
	public void setCheckable(boolean checkable) {
		mCheckable = checkable;
		notifyDataSetChanged();
	}

	/**
	 * The product being bought (by its release id, else its own store id), whose row shows a
	 * spinner in place of its buy button; -1 for none.
	 */
	public void setSelectedProductId(long selectedProductId) {
		mSelectedProductId = selectedProductId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = super.getView(position, convertView, parent);
		// The background goes on after the base class has built or reused the row; when the list
		// isn't checkable, the background is left as it was.
		if (mCheckable) {
			row.setBackgroundResource(R.drawable.sdi_wishlist_row_background);
		}
		return row;
	}

	@Override
	protected void bindRowItem(RowWrapper row, final SDIWishlistProduct product) {
		// An empty or null version shows the title alone; otherwise the version string resource
		// formats the title and version together.
		row.mTitleTextView.setText(TextUtils.isEmpty(product.getVersion())
				? product.getTitle() : getContext().getString(R.string.search_title_version, product.getTitle(), product.getVersion()));
		row.mArtistTextView.setText(product.getArtistName());
		row.mImageView.setImageUrl(product.getImageUrl(), SDIApplication.getImageLoader());

		// Runs before the buying check, so the button state set below is the last one applied.
		SDIShopItemRowUtil.bindPurchasableRow(getContext(), row, product);

		// E.g. a product with release id 55 and sdi id 9 is matched against 55; a product without
		// a release id is matched against its sdi id, 9.
		final long productId = product.hasReleaseId() ? product.getReleaseId() : product.getSdiId();
		final boolean buying = productId == mSelectedProductId;
		row.mBuyProgressBar.setVisibility(buying ? View.VISIBLE : View.GONE);
		if (buying) {
			// INVISIBLE, not GONE, so the hidden button keeps its space in the row.
			row.mBuyButton.setVisibility(View.INVISIBLE);
		}
		row.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mListener is called without a null check, so the adapter must be given a
				// listener.
				mListener.addProductToBasket(product);
			}
		});
	}

	/**
	 * Row views for a wishlist product; kept from stripping so it can be constructed reflectively with
	 * a row view.
	 */
	@JSAKeep
	public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {


	// MARK: Attributes


	    @InjectView(R.id.image_view)
	    protected SDIVolleyNetworkImageView mImageView;

	    @InjectView(R.id.title_text_view)
	    protected TextView mTitleTextView;

	    @InjectView(R.id.artist_text_view)
	    protected TextView mArtistTextView;

	    /**
	     * Wishlist rows have no chart number, so the constructor hides it.
	     */
	    @InjectView(R.id.chart_number_text_view)
	    protected TextView mChartNumberTextView;

	    @InjectView(R.id.buy_button)
	    protected Button mBuyButton;

	    @InjectView(R.id.buy_progress_bar)
	    protected ProgressBar mBuyProgressBar;


	// MARK: - Constructors


	    @JSAKeep
	    public RowWrapper(View rowView) {

	        super(rowView);

	        // Views must be injected before any field is used below.
	        ButterKnife.inject(this, rowView);

	        // default
	        mChartNumberTextView.setVisibility(View.GONE);

	    }


	// MARK: - Overridden SDIImageFadeUtil.ImageFadeInRowWrapper Methods


	    @Override
	    protected SDIVolleyNetworkImageView getImageView() {
	        return mImageView;
	    }


	    /**
	     * Returns the injected view and ignores the row argument, so it is only valid once the
	     * constructor has run.
	     */
	    @Override
	    protected ImageView findImageView(View row) {
	        return mImageView;
	    }


	// MARK: - Implemented SDIShopItemRowUtil.PurchasableRowWrapper Methods


	    @Override
	    public TextView getBuyButton() {
	        // Lets the shared purchasable-row binding reach this row's buy button.
	        return mBuyButton;
	    }


	}
}

package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil$PurchasableRowWrapper;

/**
 * Row views for a wishlist product; kept from stripping so it can be constructed reflectively with
 * a row view.
 */
@JSAKeep
public class SDIWishlistProductAdapter$RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil$PurchasableRowWrapper {


// MARK: Attributes


    @InjectView
    protected SDIVolleyNetworkImageView mImageView;

    @InjectView
    protected TextView mTitleTextView;

    @InjectView
    protected TextView mArtistTextView;

    @InjectView
    protected TextView mChartNumberTextView;

    @InjectView
    protected Button mBuyButton;

    @InjectView
    protected ProgressBar mBuyProgressBar;


// MARK: - Constructors


    @JSAKeep
    public SDIWishlistProductAdapter$RowWrapper(View rowView) {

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
        return mBuyButton;
    }


}

package uk.co.braratra.android.library.ui.helper.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil$PurchasableRowWrapper;

/**
 * Chart track row; the play spinner and download button start hidden and are shown only when
 * binding needs them.
 */
@JSAKeep
class SDIChartTopTracksRecyclerAdapter$ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil$PurchasableRowWrapper {


// MARK: Attributes


    @InjectView
    TextView mTitleTextView;

    @InjectView
    TextView mChartNumberTextView;

    @InjectView
    TextView mAlbumOnlyTextView;

    @InjectView
    Button mBuyButton;

    @InjectView
    SDIDownloadButton mDownloadButton;

    @InjectView
    ProgressBar mPurchaseProgressBar;

    @InjectView
    ProgressBar mPlayProgressBar;


// MARK: - Constructors


    @JSAKeep
    public SDIChartTopTracksRecyclerAdapter$ViewHolder(View row) {

        super(row);

        // inject views
        ButterKnife.inject(this, row);

        // hide icons
        mPlayProgressBar.setVisibility(View.GONE);
        // Injection must come first, or these fields are still null.
        mDownloadButton.setVisibility(View.GONE);

    }


// MARK: - Implemented SDIShopItemRowUtil.PurchasableRowWrapper Methods


    @NonNull
    @Override
    public Button getBuyButton() {
        return mBuyButton;
    }


}

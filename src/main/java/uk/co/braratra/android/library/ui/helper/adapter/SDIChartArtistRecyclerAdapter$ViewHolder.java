package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil$ImageFadeInViewHolder;

/**
 * Chart artist row; the buy layout and secondary text are hidden, because artist rows show
 * neither.
 */
@JSAKeep
public class SDIChartArtistRecyclerAdapter$ViewHolder extends SDIImageFadeUtil$ImageFadeInViewHolder {


// MARK: Attributes


    @InjectView
    TextView mPrimaryTextView;

    @InjectView
    TextView mSecondaryTextView;

    @InjectView
    TextView mChartNumberTextView;

    @InjectView
    View mBuyLayout;


// MARK: - Constructors


    @JSAKeep
    public SDIChartArtistRecyclerAdapter$ViewHolder(View row) {

        super(row);

        // inject views
        ButterKnife.inject(this, row);

        // hide layout
        mBuyLayout.setVisibility(View.GONE);

        // hide secondary text
        mSecondaryTextView.setVisibility(View.GONE);

    }


// MARK: - Overridden SDIImageFadeUtil.ImageFadeInViewHolder Methods


    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        return (SDIVolleyNetworkImageView) super.getImageView();
    }


    /**
     * Looks the image up by id within the row, so the row layout must contain that id.
     */
    protected ImageView findImageView(View row) {
        return (ImageView) mRow.findViewById(R.id.chart_releases_item_image_view);
    }


}

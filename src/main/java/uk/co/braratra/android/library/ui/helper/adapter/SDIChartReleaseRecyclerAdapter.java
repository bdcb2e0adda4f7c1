/*
 * Shows chart releases in a RecyclerView with a buy button on each row. bindViewHolder casts the
 * holder and calls bindRelease. bindRelease applies the shared purchasable-row binding, sets the
 * texts, pads an empty chart number, styles the buy button and loads the artwork. It also wires
 * taps to the AdapterListener and shows a progress bar on the row whose release id equals
 * selectedId. setSelectedId only stores the id, and rows reflect it when they are next bound.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAFontCache;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

public class SDIChartReleaseRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartRelease, SDIChartReleaseRecyclerAdapter.ViewHolder> {


// MARK: Attributes


    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Computed during field initialisation, which runs after the super constructor, so
     * getContext() already returns the context. Used as both width and height.
     */
    private final int imageSize = JSADimensionUtil.getImageSize(getContext());

    private final AdapterListener listener;

    /**
     * Starts at 0, so before setSelectedId only a release with id 0 would show progress.
     */
    private long selectedId;


// MARK: - Constructors


    public SDIChartReleaseRecyclerAdapter(Context context, List<SDIChartRelease> chartReleases, AdapterListener listener) {

        // A single layout serves every row.
        super(SDIChartReleaseRecyclerAdapter.ViewHolder.class, context, 2130903112, chartReleases);

        this.listener = listener;

        // get dagger stuff
        JDHInjectUtil.inject(context, this);

    }


// MARK: - Complex Methods


    private void loadImage(ViewHolder holder, final SDIChartRelease chartRelease) {

        // fetch image url from the release
        String imageUrl = chartRelease.getImageUrl();
        // The release id is passed along with the URL and size to the image loader.
        long id = chartRelease.getId();

        // get image view
        SDIVolleyNetworkImageView imageView = holder.getImageView();

        // decide on border
        imageView.setDefaultImageResId(JSAResourceUtil.resolveAttribute(getContext(), 2130772461).resourceId);

        // load image
        SDIVolleyImageLoaderUtil.loadImage(imageView, imageUrl, 0, id, false, imageSize, imageSize);

    }


    private void styleBuyButton(ViewHolder holder, SDIChartRelease model) {

        // decide on bold or normal font for buy button
        Typeface typeface;
        // Highlighted releases get a medium-weight face. The application's font cache is used when
        // it has one; otherwise the font file is loaded from assets on each bind.
        if (model.isHighlighted()) {

            Context context = SDIApplication.getInstance();

            if (context instanceof JSAFontCache) {
                typeface = ((JSAFontCache) context).loadTypeface(context, "Roboto-Medium.ttf");
            }
            else {
                typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
            }

        }
        else {
            typeface = Typeface.DEFAULT;
        }

        // decide on button background button
        int buttonDrawable = 2130838281;
        // Unavailability wins over a discount, and the discount background needs both a discounted
        // release and discounts enabled in config. Example: an unavailable, discounted release
        // gets the unavailable background.
        if (!model.isAvailable()) {
            buttonDrawable = 2130838283;
        }
        else if (model.isDiscounted() && mRuntimeConfig.isDiscountEnabled()) {
            buttonDrawable = 2130838285;
        }
        holder.mBuyButton.setBackgroundResource(buttonDrawable);

        // set the typeface
        holder.mBuyButton.setTypeface(typeface);

    }


    private void bindBuyButtonClick(ViewHolder holder, final SDIChartRelease chartRelease) {
        // A fresh listener on each bind ties the tap to the release now shown; taps are ignored
        // when no listener was given.
        holder.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // forward to listener
                if (listener != null) {
                    listener.onBuyButtonClick(chartRelease);
                }

            }
        });
    }


// MARK: - Class Methods


    public void setSelectedId(long selectedId) {
        // Only stores the id; no row changes until it is rebound.
        this.selectedId = selectedId;
    }


    protected void bindRelease(ViewHolder holder, int position) {

        // set data
        SDIChartRelease chartRelease = getItem(position);

        // apply the shared shop row update
        SDIShopItemRowUtil.bindPurchasableRow(getContext(), holder, chartRelease);

        // title
        holder.mTitleTextView.setText(chartRelease.getTitle() != null ? SDIHtmlUtil.unescapeHtml(chartRelease.getTitle()) : "");

        // artist
        holder.mArtistTextView.setText(chartRelease.getArtistName() != null ? SDIHtmlUtil.unescapeHtml(chartRelease.getArtistName()) : "");

        // chart number
        String chartNumberString = chartRelease.getChartPosition() != null ? SDIHtmlUtil.unescapeHtml(chartRelease.getChartPosition()) : "";
        holder.mChartNumberTextView.setText(chartNumberString);

        // when chart number is blank, we still want to pad the space
        if (TextUtils.isEmpty(chartNumberString)) {
            // An empty chart position gets a fixed 8dp-wide, 1px-high layout, so the titles stay
            // aligned. A release with a number gets the row's original params back.
            int paddedWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
            holder.mChartNumberTextView.setLayoutParams(new LinearLayout.LayoutParams(paddedWidth, 1));
        }
        else {
            // A reused holder may still carry the padded params, so the params captured at
            // construction are put back.
            holder.mChartNumberTextView.setLayoutParams(holder.mChartNumberDefaultParams);
        }

        // style buy button
        styleBuyButton(holder, chartRelease);

        // load image
        loadImage(holder, chartRelease);

        // add onclick listener
        bindBuyButtonClick(holder, chartRelease);

        // show/hide the progress bar as necessary
        boolean purchaseInProgress = selectedId == chartRelease.getId();
        // Only the row whose release id equals selectedId shows progress.
        holder.mBuyProgressBar.setVisibility(purchaseInProgress ? View.VISIBLE : View.GONE);

    }


// MARK: - Override JSACustomRecyclerAdapter Methods


    @Override
    protected void bindViewHolder(JSACustomViewHolder holder, int position) {
        // The cast relies on holders being built from the ViewHolder class passed to the super
        // constructor.
        bindRelease((SDIChartReleaseRecyclerAdapter.ViewHolder) holder, position);
    }


// MARK: - Inner Classes


    /**
     * What a chart row asks of the screen.
     */
    public interface AdapterListener {

        /** The release's buy button was tapped. */
        void onBuyButtonClick(SDIChartRelease release);
    }


    @JSAKeep
    public static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {


    // MARK: Attributes


        private final TextView mTitleTextView;
        private final TextView mArtistTextView;
        private final TextView mChartNumberTextView;
        /**
         * Captured once, before any bind can swap in padded params.
         */
        private final ViewGroup.LayoutParams mChartNumberDefaultParams;
        private final Button mBuyButton;
        private final ProgressBar mBuyProgressBar;


    // MARK: - Constructors


        @JSAKeep
        public ViewHolder(View itemView) {

            super(itemView);

            // get basic view references
            this.mTitleTextView = (TextView) getRow().findViewById(R.id.chart_releases_item_title_text_view);
            this.mChartNumberTextView = (TextView) getRow().findViewById(R.id.chart_releases_item_chart_number_text_view);
            this.mChartNumberDefaultParams = this.mChartNumberTextView.getLayoutParams();
            this.mArtistTextView = (TextView) getRow().findViewById(R.id.chart_releases_item_artist_text_view);
            this.mBuyButton = (Button) getRow().findViewById(R.id.chart_releases_item_buy_button);
            this.mBuyProgressBar = (ProgressBar) getRow().findViewById(R.id.chart_releases_item_buy_progress_bar);

        }


    // MARK: - Overridden SDIImageFadeUtil.ImageFadeInViewHolder Methods


        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // Narrowed because loadImage needs the network image type, so the layout's image view
            // must be of that type.
            return (SDIVolleyNetworkImageView) super.getImageView();
        }


        /**
         * The artwork view is found by id in the stored row.
         */
        protected ImageView findImageView(View row) {
            return (ImageView) mRow.findViewById(R.id.chart_releases_item_image_view);
        }


    // MARK: - Implemented SDIShopItemRowUtil.PurchasableRowWrapper Methods


        @NonNull
        @Override
        public Button getBuyButton() {
            // Gives the shared row binding access to the buy button.
            return this.mBuyButton;
        }


    }


}

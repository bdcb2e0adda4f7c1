/*
 * Binds chart artists into recycler rows through an image fade-in base adapter that builds a
 * ViewHolder for each row. Each bind sets the unescaped artist name (empty when there is none) and
 * the chart number. It then sets the default image from the theme and asks the image loader for
 * the artist image at a square size worked out once at construction.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Recycler adapter for the artist chart: each row the artist's chart number, name and image.
 */
public class SDIChartArtistRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartArtist, SDIChartArtistRecyclerAdapter.ViewHolder> {

    /**
     * Square side in pixels for artist images, taken from the context at construction and not
     * changed afterwards.
     */
    private final int imageSize;

    public SDIChartArtistRecyclerAdapter(Fragment fragment, List<SDIChartArtist> artists) {
        super(SDIChartArtistRecyclerAdapter.ViewHolder.class, fragment.getActivity(), R.layout.sdi_row_chart_artist, artists);
        imageSize = JSADimensionUtil.getImageSize(getContext());
    }

    @Override
    protected void bindViewHolder(JSACustomViewHolder holder, int position) {
        // The base class passes the generic holder type; the cast holds because this adapter
        // builds only its own ViewHolder.
        final ViewHolder viewHolder = (ViewHolder) holder;
        final SDIChartArtist artist = getItem(position);

        // A null name shows as empty text instead of going through unescaping.
        viewHolder.mPrimaryTextView.setText(artist.getArtistName() != null ? SDIHtmlUtil.unescapeHtml(artist.getArtistName()) : "");
        viewHolder.mChartNumberTextView.setText(artist.getChartNumber());

        final SDIVolleyNetworkImageView imageView = viewHolder.getImageView();
        // The default image is set before loadImage is called, so it is in place before the artist
        // image load starts.
        imageView.setDefaultImageResId(JSAResourceUtil.resolveAttribute(getContext(), R.attr.common_default_image_release).resourceId);
        // Requests the artist's image at imageSize in both directions, passing the artist id along
        // with the URL.
        SDIVolleyImageLoaderUtil.loadImage(imageView, artist.getArtistImageUrl(), 1, artist.getArtistId(), false, imageSize, imageSize);
    }


    /**
     * Chart artist row; the buy layout and secondary text are hidden, because artist rows show
     * neither.
     */
    @JSAKeep
    public static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {


    // MARK: Attributes


        @InjectView(R.id.primary_text_view)
        TextView mPrimaryTextView;

        @InjectView(R.id.secondary_text_view)
        TextView mSecondaryTextView;

        @InjectView(R.id.chart_number_text_view)
        TextView mChartNumberTextView;

        @InjectView(R.id.buy_layout)
        View mBuyLayout;


    // MARK: - Constructors


        @JSAKeep
        public ViewHolder(View row) {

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
            // The cast relies on the row's image view being an SDIVolleyNetworkImageView.
            return (SDIVolleyNetworkImageView) super.getImageView();
        }


        /**
         * Looks the image up by id within the row, so the row layout must contain that id.
         */
        protected ImageView findImageView(View row) {
            return (ImageView) mRow.findViewById(R.id.chart_releases_item_image_view);
        }


    }

}

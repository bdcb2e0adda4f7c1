package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Recycler holder for an artist item. Views are bound by injection, and the image is found under
 * the common release-image id.
 */
@JSAKeep
class SDIMusicArtistRecyclerAdapter$ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

    @InjectView
    protected TextView mPrimaryTextView;

    @InjectView
    protected TextView mSecondaryTextView;

    @InjectView
    protected ImageView mImageView;

    @InjectView
    protected View mDowloadButton;

    @JSAKeep
    public SDIMusicArtistRecyclerAdapter$ViewHolder(final View convertView) {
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

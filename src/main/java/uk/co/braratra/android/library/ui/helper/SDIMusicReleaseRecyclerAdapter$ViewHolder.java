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
 * Recycler holder for a release item: artist and release text, with cover art found under the
 * common release-image id.
 */
@JSAKeep
class SDIMusicReleaseRecyclerAdapter$ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

    @InjectView
    protected TextView mArtistTextView;

    @InjectView
    protected TextView mReleaseTextView;

    @InjectView
    protected View mDowloadButton;

    @JSAKeep
    public SDIMusicReleaseRecyclerAdapter$ViewHolder(final View convertView) {
        super(convertView);
        ButterKnife.inject(this, convertView);
        // Releases are never downloaded from this item, so the button is hidden once here.
        mDowloadButton.setVisibility(View.GONE);
    }

    protected ImageView findImageView(final View convertView) {
        return (ImageView) convertView.findViewById(R.id.common_release_image);
    }

    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        // Throws ClassCastException unless the superclass image view is an
        // SDIVolleyNetworkImageView.
        return (SDIVolleyNetworkImageView) super.getImageView();
    }
}

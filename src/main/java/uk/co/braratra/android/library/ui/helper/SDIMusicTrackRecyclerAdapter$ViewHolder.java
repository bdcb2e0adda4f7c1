package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Recycler holder for a track item, with cover art found under the common release-image id.
 */
@JSAKeep
class SDIMusicTrackRecyclerAdapter$ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

    @InjectView
    TextView mTitleTextView;

    @InjectView
    TextView mArtistsTextView;

    @InjectView
    ImageView mNowPlayingIcon;

    @InjectView
    SDIDownloadButton mDownloadButton;

    @JSAKeep
    public SDIMusicTrackRecyclerAdapter$ViewHolder(final View view) {
        super(view);
        ButterKnife.inject(this, view);
        // Both start hidden at creation, so the binding code must make them visible whenever they
        // apply.
        mNowPlayingIcon.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.GONE);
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

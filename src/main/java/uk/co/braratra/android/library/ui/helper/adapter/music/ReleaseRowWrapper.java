/*
 * Holds the views of one release row, binding five views by id through ButterKnife. The
 * constructor hides the download button and the now-playing icon, so a new holder starts with both
 * gone. The two image accessors share one field, mReleaseImageView, which the inherited holder
 * code receives whichever method it calls.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInViewHolder;

@JSAKeep
class ReleaseRowWrapper extends ImageFadeInViewHolder {

    @InjectView(R.id.release_image_view) protected SDIVolleyNetworkImageView mReleaseImageView;
    @InjectView(R.id.download_button) protected View mDownloadButton;
    @InjectView(R.id.now_playing_icon) protected View mNowPlayingIcon;
    @InjectView(R.id.release_text_view) protected TextView mReleaseTextView;
    @InjectView(R.id.artist_text_view) protected TextView mArtistTextView;

    @JSAKeep
    public ReleaseRowWrapper(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);

        mDownloadButton.setVisibility(View.GONE);
        mNowPlayingIcon.setVisibility(View.GONE);
    }

    /**
     * The fadeInView argument is ignored, so the result is always the injected release image view.
     */
    protected ImageView findImageView(View fadeInView) {
        return mReleaseImageView;
    }

    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        return mReleaseImageView;
    }
}

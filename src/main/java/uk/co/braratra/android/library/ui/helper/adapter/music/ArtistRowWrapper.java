/*
 * Holds the views of one artist row. The constructor binds five views by resource id through
 * ButterKnife and then hides the download button and the now-playing icon, so every new holder
 * starts with both gone. Both image accessors return the same injected network image view, so the
 * inherited holder code always works on that single view.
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
class ArtistRowWrapper extends ImageFadeInViewHolder {

    @InjectView(R.id.image_view) protected SDIVolleyNetworkImageView    mImageView;
    @InjectView(R.id.dowload_button) protected View                         mDowloadButton;
    @InjectView(R.id.now_playing_icon) protected View                         mNowPlayingIcon;
    @InjectView(R.id.primary_text_view) protected TextView                     mPrimaryTextView;
    @InjectView(R.id.secondary_text_view) protected TextView                     mSecondaryTextView;

    @JSAKeep
    public ArtistRowWrapper(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);

        mDowloadButton.setVisibility(View.GONE);
        mNowPlayingIcon.setVisibility(View.GONE);
    }

    /**
     * The fadeInView argument is ignored; the injected image view is returned whatever view is
     * passed.
     */
    protected ImageView findImageView(View fadeInView) {
        return mImageView;
    }

    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        return mImageView;
    }
}

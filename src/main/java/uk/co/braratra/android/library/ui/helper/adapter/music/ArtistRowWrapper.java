package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInViewHolder;

/**
 * View holder for an artist row; the download button and now-playing icon are hidden for every
 * artist row.
 */
@JSAKeep
class ArtistRowWrapper extends ImageFadeInViewHolder {

    @InjectView protected SDIVolleyNetworkImageView    mImageView;
    @InjectView protected View                         mDowloadButton;
    @InjectView protected View                         mNowPlayingIcon;
    @InjectView protected TextView                     mPrimaryTextView;
    @InjectView protected TextView                     mSecondaryTextView;

    @JSAKeep
    public ArtistRowWrapper(View itemView) {
        super(itemView);
        // Fields must be injected before the visibility calls below, which would otherwise
        // dereference null views.
        ButterKnife.inject(this, itemView);

        mDowloadButton.setVisibility(View.GONE);
        mNowPlayingIcon.setVisibility(View.GONE);
    }

    /**
     * The passed view is ignored; the fade-in always targets the artist image.
     */
    protected ImageView findImageView(View fadeInView) {
        return mImageView;
    }

    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        return mImageView;
    }
}

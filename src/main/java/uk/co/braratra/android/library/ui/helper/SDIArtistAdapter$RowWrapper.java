package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Artist row holder. The keep annotations preserve the class and its View constructor so it can
 * still be created from its class after shrinking.
 */
@JSAKeep
class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

    @InjectView
    protected TextView mPrimaryTextView;

    @InjectView
    protected TextView mSecondaryTextView;

    @InjectView
    protected SDIVolleyNetworkImageView mImageView;

    @InjectView
    protected View mDowloadButton;

    @InjectView
    protected View mNowPlayingIcon;

    @JSAKeep
    public RowWrapper(final View convertView) {
        super(convertView);
        ButterKnife.inject(this, convertView);
        // Artist rows never offer a download or a now-playing marker. Both start hidden and
        // nothing here shows them again.
        mDowloadButton.setVisibility(View.GONE);
        mNowPlayingIcon.setVisibility(View.GONE);
    }

    @Override
    protected ImageView findImageView(final View convertView) {
        return mImageView;
    }

    @Override
    protected SDIVolleyNetworkImageView getImageView() {
        return mImageView;
    }
}

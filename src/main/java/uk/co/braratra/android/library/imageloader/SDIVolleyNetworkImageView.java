/*
 * Extends Volley's NetworkImageView to fade in bitmaps that arrive after the url was set.
 * setImageUrl raises a flag for the length of the parent's call, during which a memory-cached
 * bitmap is applied synchronously. setImageBitmap animates only when fading is on, the bitmap is
 * non-null, and neither that flag nor layout is active.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView that can fade an image in when it arrives from the network; an image
 * the memory cache already holds is shown at once.
 */
public class SDIVolleyNetworkImageView extends NetworkImageView {
    private static final long FADE_DURATION_MILLIS = 300;

    private boolean mFadeIn;
    /**
     * True only while super.setImageUrl runs, so a bitmap set then came from the memory cache.
     */
    private boolean mSettingUrl;

    public SDIVolleyNetworkImageView(Context context) {
        super(context);
    }

    public SDIVolleyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDIVolleyNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mSettingUrl = true;
        try {
            super.setImageUrl(url, imageLoader);
        } finally {
            // Cleared in finally, so an exception from the parent cannot leave later bitmaps
            // without their fade.
            mSettingUrl = false;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // a bitmap set while the url is being set (or laid out) came from the memory cache
        if (mFadeIn && bitmap != null && !mSettingUrl && !isInLayout()) {
            final AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(FADE_DURATION_MILLIS);
            // Starting a new animation replaces any fade still running on this view.
            startAnimation(fade);
        }
    }
}

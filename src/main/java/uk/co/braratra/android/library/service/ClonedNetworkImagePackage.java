/*
 * Keeps the request builder passed to the six-argument setImageUrl and uses it to scale every
 * bitmap the package is given. The builder is stored before the load starts, so it is already in
 * place when the bitmap arrives. With no builder, bitmaps pass through unscaled.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;

import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil.FixedSizeImageRequestBuilder;

/**
 * Image package for the lock-screen artwork: the loaded image is brought to the builder's fixed
 * size, and each bitmap handed out is a copy, since the remote control client recycles the
 * artwork it was given when the next one arrives.
 */
public class ClonedNetworkImagePackage extends NetworkImagePackage {
    private FixedSizeImageRequestBuilder mRequestBuilder;

    public ClonedNetworkImagePackage(Context context) {
        super(context);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, FixedSizeImageRequestBuilder requestBuilder, ImageLoader.ImageListener listener, int maxWidth, int maxHeight) {
        mRequestBuilder = requestBuilder;
        setImageUrl(url, imageLoader, listener, maxWidth, maxHeight);
    }

    @Override
    protected void setBitmap(Bitmap bitmap) {
        // A null builder means setImageUrl was called without one, so the bitmap is kept as it is.
        super.setBitmap(mRequestBuilder == null ? bitmap : mRequestBuilder.scale(bitmap));
    }

    /** A copy of the current bitmap (or of the placeholder), null when there is neither. */
    public Bitmap getBitmapCopy() {
        final Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return null;
        }
        // getConfig can return null, and copy needs a config, so ARGB_8888 is used in that case.
        // The false argument makes the copy immutable.
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }
}

/*
 * Keeps the bitmap of one url for code that needs a Bitmap rather than a view. setImageUrl runs on
 * the main thread, cancels any earlier load through clear, and asks the ImageLoader for the url.
 * The loader's callback stores the bitmap before passing the outcome on, so a listener calling
 * getBitmap already sees it. Until a bitmap arrives, and after clear or a failed load, getBitmap
 * returns the placeholder, decoded from its resource on first use.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.VolleyError;

/**
 * NetworkImageView's loading logic without a view: holds the bitmap of one url loaded through an
 * ImageLoader (for notifications, remote control clients and other targets that take a bitmap),
 * with a placeholder while nothing is loaded.
 */
public class NetworkImagePackage {
    protected final Context mContext;
    private int mDefaultImageResId;
    private Bitmap mDefaultImage;
    private String mUrl;
    /**
     * The pending or finished load of mUrl, kept so clear can cancel it.
     */
    private ImageLoader.ImageContainer mImageContainer;
    private Bitmap mBitmap;

    public NetworkImagePackage(Context context) {
        mContext = context;
    }

    /** Sets the placeholder shown while no image is loaded. */
    public void setDefaultImageResId(int defaultImageResId) {
        if (mDefaultImageResId != defaultImageResId) {
            mDefaultImageResId = defaultImageResId;
            // Forgets the decoded placeholder only when the id changes, so getBitmap decodes the
            // new resource on its next call.
            mDefaultImage = null;
        }
    }

    /** Drops the current url and its request; the package holds the placeholder again. */
    public void clear() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
        mUrl = null;
        mBitmap = null;
    }

    /**
     * Loads the url through the image loader unless it is already loaded or loading; the listener
     * hears the outcome after the package has taken the bitmap.
     */
    public void setImageUrl(final String url, final ImageLoader imageLoader, final ImageLoader.ImageListener listener, final int maxWidth, final int maxHeight) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the image loader takes requests on the main thread only
            new Handler(Looper.getMainLooper()).post(() -> setImageUrl(url, imageLoader, listener, maxWidth, maxHeight));
            return;
        }
        if (TextUtils.isEmpty(url)) {
            clear();
            return;
        }
        // For the same url no new request is made, even when the earlier load failed; a retry
        // needs clear or another url first.
        if (url.equals(mUrl)) {
            return;
        }
        clear();
        mUrl = url;
        mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The loader can answer at once with a null bitmap while the load is still
                // running, so only a real bitmap replaces the stored one.
                if (response.getBitmap() != null) {
                    setBitmap(response.getBitmap());
                }
                if (listener != null) {
                    listener.onResponse(response, isImmediate);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        }, maxWidth, maxHeight);
    }

    /** The loaded bitmap, or the placeholder while none is loaded. */
    public Bitmap getBitmap() {
        if (mBitmap != null) {
            return mBitmap;
        }
        // A resource id of 0 means no placeholder, so null is returned.
        if (mDefaultImage == null && mDefaultImageResId != 0) {
            mDefaultImage = BitmapFactory.decodeResource(mContext.getResources(), mDefaultImageResId);
        }
        return mDefaultImage;
    }

    protected void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}

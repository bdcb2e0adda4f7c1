/*
 * Gives callers one place to load cover art through the app's Volley ImageLoader. A url is picked
 * from an item, sized first and plain second. It is then set on a SDIVolleyNetworkImageView, or
 * requested with a listener and bounds. The extra cover arguments do not change the request.
 * FixedSizeImageRequestBuilder scales a loaded bitmap to one fixed size.
 */
package uk.co.braratra.android.library.imageloader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;

import uk.co.braratra.android.library.SDIApplication;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Helpers for loading cover art through Volley.
 */
public class SDIVolleyImageLoaderUtil {

    /**
     * The url of the item's artwork for the given size: its sized image url where it has one,
     * else its plain image url, else null.
     */
    public static String getImageUrl(SDIPlayableItem item, int width, int height) {
        if (item == null) {
            return null;
        }
        // The larger of the two sides is asked for, so the artwork covers the whole area in either
        // direction.
        final String sizedUrl = item.getSizedImageUrl(Math.max(width, height));
        if (!TextUtils.isEmpty(sizedUrl)) {
            return sizedUrl;
        }
        final String url = item.getImageUrl();
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * Loads the cover at url into the view through the app's image loader; with no url the view
     * shows its default image. The cover's type, id and library flag of the callers' form do not
     * change the request: the url names the image (covers on the device come as content: urls,
     * which SDIVolleyCache answers).
     */
    public static void loadImage(SDIVolleyNetworkImageView imageView, String url, int coverType, long coverId, boolean library, int width, int height) {
        // NetworkImageView shows its default image for a null url and cancels any earlier request
        // for this view.
        imageView.setImageUrl(TextUtils.isEmpty(url) ? null : url, SDIApplication.getImageLoader());
    }

    public static void loadImage(SDIVolleyNetworkImageView imageView, String url, int coverType, long coverId, boolean library, int width, int height, boolean fadeIn) {
        // The flag is set before the url, so it applies to the bitmap this very call may deliver.
        imageView.setFadeIn(fadeIn);
        loadImage(imageView, url, coverType, coverId, library, width, height);
    }

    /** Loads the cover at url, at most width x height, and hands it to the listener. */
    public static ImageLoader.ImageContainer loadImage(ImageLoader imageLoader, ImageLoader.ImageListener listener, String url, int coverType, long coverId, boolean library, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Volley's ImageLoader decodes to at most width by height and answers from its memory
        // cache when it can.
        return imageLoader.get(url, listener, width, height);
    }

    /**
     * Brings loaded images to one fixed size, whatever size the server sent.
     */
    public static class FixedSizeImageRequestBuilder {
        private final int mWidth;
        private final int mHeight;

        public FixedSizeImageRequestBuilder(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public Bitmap scale(Bitmap bitmap) {
            // Returns the same bitmap when there is none, when either target side is 0 or less, or
            // when the sizes already match. Example: a 300x300 bitmap for 300x300 comes back as
            // is.
            if (bitmap == null || mWidth <= 0 || mHeight <= 0
                    || (bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight)) {
                return bitmap;
            }
            // Filtering smooths the result; the aspect ratio is not kept.
            return Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
    }
}

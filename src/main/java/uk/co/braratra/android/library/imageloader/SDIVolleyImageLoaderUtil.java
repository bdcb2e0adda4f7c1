package uk.co.braratra.android.library.imageloader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Helpers for loading cover art through Volley.
 */
public class SDIVolleyImageLoaderUtil {

    /**
     * The url of the item's artwork for the given size: its sized image url where it has one,
     * else its plain image url, else null.
     */
    public static String a(SDIPlayableItem item, int width, int height) {
        if (item == null) {
            return null;
        }
        final String sizedUrl = item.getSizedImageUrl(Math.max(width, height));
        if (!TextUtils.isEmpty(sizedUrl)) {
            return sizedUrl;
        }
        final String url = item.getImageUrl();
        return TextUtils.isEmpty(url) ? null : url;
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

        public Bitmap a(Bitmap bitmap) {
            if (bitmap == null || mWidth <= 0 || mHeight <= 0
                    || (bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight)) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
    }
}

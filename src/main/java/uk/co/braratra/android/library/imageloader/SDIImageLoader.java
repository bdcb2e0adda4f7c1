/*
 * Adapts the deprecated background image loader to this app's covers. loadImage and displayImage
 * turn a url or a file path into a JobItem and queue it with the target view as the token.
 * SDIDownloadImageJob fetches the bytes on a worker. ImageLoadHandler then decodes them with
 * power-of-two subsampling and sets the bitmap on the view before notifying the optional
 * completion handler.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import nz.co.meldavia.android.deprecated.JSAImageLoader;

/**
 * The legacy image loader (app widget, older lists): loads covers from their url, or for music on
 * the device from the picture embedded in the file, on background threads, and hands each bitmap
 * to the view it was asked for. Newer screens use Volley through SDIVolleyImageLoaderUtil.
 */
@SuppressWarnings("deprecation")
public class SDIImageLoader extends JSAImageLoader<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> {

    /** Hears each bitmap the loader delivers. */
    public interface OnImageLoadCompleteHandler {
        void onImageLoadComplete(String imageUrlString, ImageView targetImageView, Bitmap bitmap);
    }

    /**
     * Is kept for building each request's ImageLoadHandler.
     */
    private final Context mContext;

    public SDIImageLoader(Context context) {
        super(context, SDIDownloadImageJob.class);
        mContext = context;
    }

    /**
     * Loads the cover from the url, or else from the embedded picture of the file at
     * resourcePath/resourceFileName. Returns false when there is nothing to load from; otherwise the
     * handler hears the bitmap, at once when it is cached (so always as soon as it can: the legacy
     * immediate flag changes nothing here).
     */
    public boolean loadImage(String url, ImageView target, String resourceFileName, String resourcePath,
                             int limitDimensionPx, boolean immediate, OnImageLoadCompleteHandler handler) {
        String filePath = null;
        // A file path is built only when there is no url; a url always takes precedence.
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(resourcePath)) {
            // Example: resourcePath "/music/a.mp3" with fileName "a.mp3" stays "/music/a.mp3";
            // resourcePath "/music" with fileName "a.mp3" becomes "/music/a.mp3"; an empty
            // fileName leaves the path unchanged.
            filePath = TextUtils.isEmpty(resourceFileName) || resourcePath.endsWith(resourceFileName)
                    ? resourcePath : resourcePath + "/" + resourceFileName;
        }
        if (TextUtils.isEmpty(url) && filePath == null) {
            return false;
        }
        // -1 marks an item with no store id. Two requests with the same url or path and size are
        // equal items.
        final SDIDownloadImageJob.JobItem item = new SDIDownloadImageJob.JobItem(-1L, url, filePath, limitDimensionPx);
        requestImage(item, target, new ImageLoadHandler(mContext, handler), false);
        return true;
    }

    /**
     * Loads the image at url into the view, tagged with the item's SDI id so a recycled view does
     * not take a late image. The type and flags of the legacy call are not used by this loader.
     */
    public void displayImage(String url, ImageView imageView, long sdiId, int type, int size, int flags) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The view is tagged with the id before the request is queued.
        imageView.setTag(sdiId);
        // No completion handler: the bitmap only goes into the view.
        requestImage(new SDIDownloadImageJob.JobItem(sdiId, url, null, size), imageView, new ImageLoadHandler(mContext, null), false);
    }

    /**
     * Decodes the loaded bytes, scaled down towards the item's size, and puts the bitmap in the
     * target image view before telling the completion handler.
     */
    public static class ImageLoadHandler implements JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> {
        private final OnImageLoadCompleteHandler mCompleteHandler;

        public ImageLoadHandler(Context context, OnImageLoadCompleteHandler completeHandler) {
            mCompleteHandler = completeHandler;
        }

        @Override
        public Bitmap decode(SDIDownloadImageJob.JobItem item, Object token, SDIDownloadImageJob.Result source) throws Exception {
            if (source == null || source.mData == null) {
                return null;
            }
            // The first pass reads only the dimensions, so nothing is allocated for pixels.
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source.mData, 0, source.mData.length, bounds);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (item.mSize > 0) {
                // Doubles the sample size while the next halving still reaches the wanted size.
                // Example: 1000x800 with size 200: 500 and 250 are still at least 200, so the size
                // becomes 4, and 125 stops it; the bitmap decodes at 250x200.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= item.mSize) {
                    options.inSampleSize *= 2;
                }
            }
            // Returns null if the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(source.mData, 0, source.mData.length, options);
        }

        @Override
        public void deliver(SDIDownloadImageJob.JobItem item, Object token, Bitmap bitmap, boolean delivered) {
            // The token is the target passed to requestImage; any other object is treated as no
            // view.
            final ImageView imageView = token instanceof ImageView ? (ImageView) token : null;
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (mCompleteHandler != null) {
                // For file-based loads the url is null, so the handler receives null as the image
                // url.
                mCompleteHandler.onImageLoadComplete(item.mUrl, imageView, bitmap);
            }
        }
    }
}

package uk.co.braratra.android.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.deprecated.JSAImageLoader;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSASetUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.library.imageloader.SDIDownloadImageJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

@SuppressWarnings("deprecation")
public class SDIImageFadeUtil {

    public SDIImageFadeUtil() {

    }

    /**
     * Fades the delivered bitmap into the row only if the row still shows the same item. Rows that
     * are not ImageFadeInRowWrapper and null bitmaps are ignored.
     */
    @Deprecated
    private static void fadeInImage(
            final SDIDownloadImageJob.JobItem jobItem,
            final Object row,
            final Bitmap bitmap,
            final boolean cacheHit,
            final Context context,
            final Handler handler,
            final long fadeDuration,
            final FadeInOnceOnlyListener onceOnlyCache
    ) {
        if (!(row instanceof ImageFadeInRowWrapper)) {
            // not a row that can show a faded image
        } else if (bitmap == null) {
            // nothing to show
        } else {
            final ImageFadeInRowWrapper imageFadeInRowWrapper = (ImageFadeInRowWrapper) row;
            // Rows are recycled, so the image view's tag holds the id the row currently shows. A
            // mismatch means a late delivery for an item that has scrolled away, and it must not
            // overwrite the row.
            if (!JSAObjectUtil.equals(jobItem.mSdiId, imageFadeInRowWrapper.getImageView().getTag())) {
                // the row has been recycled for another item
            } else {
                // the id matches the one we're looking for - the row wasn't recycled! fade in the image
                if (!onceOnlyCache.isFadeInEnabled() || !onceOnlyCache.containsFadeInId(jobItem.mSdiId)) {
                    // fade in
                    // either we don't know if we've heard this SDI ID or we haven't heard it yet
                    imageFadeInRowWrapper.mFadeInImageRunnable = new FadeInImageRunnable(context, imageFadeInRowWrapper, bitmap, onceOnlyCache, null);
                    // The runnable is kept on the row so resetRow can remove it from the handler
                    // if the row is recycled before it fires.
                    handler.postDelayed(imageFadeInRowWrapper.mFadeInImageRunnable, fadeDuration);
                    imageFadeInRowWrapper.mImageState = ImageState.FadingIn;
                } else {
                    // just display it
                    imageFadeInRowWrapper.getImageView().setImageBitmap(bitmap);
                    imageFadeInRowWrapper.getImageView().setVisibility(View.VISIBLE);
                    imageFadeInRowWrapper.mImageState = ImageState.FadedIn;
                }
            }
        }
    }

    /**
     * Prepares a recycled row for a new item. The image view is always hidden first.
     */
    private static void resetRow(final ImageFadeInRowWrapper imageFadeInRowWrapper, final Handler handler) {
        // the view is always hidden; a fully faded-in image keeps its drawable, tag and state
        final boolean keepImageVisible = imageFadeInRowWrapper.mImageState.equals(ImageState.FadedIn);
        imageFadeInRowWrapper.getImageView().setVisibility(View.GONE);

        // A FadedIn row keeps its drawable, tag and state, so it returns before anything is
        // cleared.
        if (keepImageVisible) {
            return;
        }

        imageFadeInRowWrapper.getImageView().setImageDrawable(null);
        // Clearing the tag makes any pending delivery for the old id fail the tag check in
        // fadeInImage.
        imageFadeInRowWrapper.getImageView().setTag(null);
        imageFadeInRowWrapper.getImageView().setAnimation(null);
        imageFadeInRowWrapper.mImageState = ImageState.Empty;
        if (imageFadeInRowWrapper.mFadeInImageRunnable != null) {
            // Drops a fade that has not started yet, so it cannot show the old bitmap on the
            // reused row.
            handler.removeCallbacks(imageFadeInRowWrapper.mFadeInImageRunnable);
        }
        imageFadeInRowWrapper.mFadeInImageRunnable = null;
    }

    /**
     * Same reset as resetRow, but for ImageFadeInViewHolder.
     */
    private static void resetViewHolder(final ImageFadeInViewHolder imageFadeInViewHolder, Handler handler) {
        // the view is always hidden; a fully faded-in image keeps its drawable, tag and state
        final boolean keepImageVisible = imageFadeInViewHolder.mImageState.equals(ImageState.FadedIn);
        imageFadeInViewHolder.mImageView.setVisibility(View.GONE);

        if (keepImageVisible) {
            return;
        }

        imageFadeInViewHolder.mImageView.setImageDrawable(null);
        imageFadeInViewHolder.mImageView.setTag(null);
        imageFadeInViewHolder.mImageView.setAnimation(null);
        imageFadeInViewHolder.mImageState = ImageState.Empty;
        if (imageFadeInViewHolder.mFadeInImageRunnable != null) {
            handler.removeCallbacks(imageFadeInViewHolder.mFadeInImageRunnable);
        }
        imageFadeInViewHolder.mFadeInImageRunnable = null;
    }

    /**
     * List adapter that loads row images and fades them in. It also keeps a bounded set of ids for
     * the once-only fade check.
     */
    @Deprecated
    public static abstract class ImageFadeInArrayAdapter<T, W extends ImageFadeInRowWrapper>
            extends JSACustomArrayAdapter<T, W>
            implements JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result>, FadeInAdapter, FadeInOnceOnlyListener {
        private boolean fadeInEnabled;

        public ImageFadeInArrayAdapter(Class<W> rowWrapperType, Context context, int rowLayoutId, List<? extends T> objects) {
            super(rowWrapperType, context, rowLayoutId, objects);
        }

        /**
         * Created on the thread that constructs the adapter, so delayed fades run on that thread's
         * looper.
         */
        private final Handler handler = new Handler();

        /**
         * Holds at most 100 ids. It is synchronized because loader callbacks and UI code may touch
         * it from different threads.
         */
        private final Set<Long> fadeInIds = Collections.synchronizedSet(new JSASetUtil.FixedLengthSet<Long>(100));

        @Override
        public Bitmap decode(SDIDownloadImageJob.JobItem jobItem, Object row, SDIDownloadImageJob.Result result) throws Exception {
            SDIImageLoader.ImageLoadHandler imageLoadHandler = new SDIImageLoader.ImageLoadHandler(getContext(), null);
            return imageLoadHandler.decode(jobItem, row, result);
        }

        @Override
        public void deliver(SDIDownloadImageJob.JobItem jobItem, Object row, Bitmap bitmap, boolean cacheHit) {
            // Passes the application context so the pending fade runnable does not hold this
            // adapter's context.
            fadeInImage(jobItem, row, bitmap, cacheHit, getContext().getApplicationContext(), handler, getFadeDuration(), this);
        }

        @Override
        protected void recycleRow(W rowWrapper) {
            // Volley network image views handle their own loading, so they skip the fade reset.
            if (rowWrapper == null || rowWrapper.getImageView() instanceof SDIVolleyNetworkImageView) {
                return;
            }

            resetRow(rowWrapper, handler);
        }

        /**
         * Only a real change does anything. Turning fade-in off empties the id set, so after
         * re-enabling, ids fade again.
         */
        public void setFadeInEnabled(boolean fadeInEnabled) {
            if (fadeInEnabled != this.fadeInEnabled) {
                this.fadeInEnabled = fadeInEnabled;

                if (!fadeInEnabled) {
                    clearFadeInIds();
                }
            }
        }

        @Override
        public boolean isFadeInEnabled() {
            return fadeInEnabled;
        }

        @Override
        public boolean containsFadeInId(long sdiId) {
            return fadeInIds.contains(sdiId);
        }

        public void addFadeInId(long sdiId) {
            fadeInIds.add(sdiId);
        }

        public void clearFadeInIds() {
            fadeInIds.clear();
        }

        /**
         * Used as the handler post delay, in milliseconds, before the fade runnable runs.
         */
        protected long getFadeDuration() {
            return 600;
        }
    }

    public static abstract class ImageFadeInRowWrapper extends JSACustomRowWrapper {
        public ImageFadeInRowWrapper(Context context, View convertView) {
            super(context, convertView);
        }

        public ImageFadeInRowWrapper(View convertView) {
            super(convertView);
        }

        protected abstract ImageView getImageView();

        @Deprecated
        protected abstract ImageView findImageView(View convertView);

        /**
         * Starts Empty. fadeInImage sets FadingIn or FadedIn, and resetRow sets it back to Empty.
         */
        private ImageState mImageState = ImageState.Empty;

        private FadeInImageRunnable mFadeInImageRunnable;
    }

}

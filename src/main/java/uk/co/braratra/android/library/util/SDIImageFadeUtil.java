package uk.co.braratra.android.library.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.deprecated.JSAImageLoader;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSASetUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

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

    /**
     * Recycler twin of ImageFadeInArrayAdapter: binds through bindViewHolder, and resets a recycled
     * holder's image (unless it is a Volley network image view, which loads and fades by itself).
     */
    public static abstract class ImageFadeInRecyclerAdapter<T, VH extends ImageFadeInViewHolder>
            extends JSACustomArrayRecyclerAdapter<T, VH>
            implements FadeInIdsAdapter {
        private final FadeInIds fadeInIds = new FadeInIds(false);

        /**
         * Created on the thread that constructs the adapter, so delayed fades run on that thread's
         * looper.
         */
        private final Handler handler = new Handler();

        public ImageFadeInRecyclerAdapter(Class<VH> viewHolderClass, Context context, int layoutId, List<? extends T> items) {
            super(viewHolderClass, context, layoutId, items);
        }

        protected abstract void bindViewHolder(JSACustomViewHolder holder, int position);

        @Override
        protected void bindItemToHolder(VH holder, int position) {
            bindViewHolder(holder, position);
        }

        @Override
        public void recycleHolder(VH holder) {
            super.recycleHolder(holder);
            if (holder == null) {
                return;
            }
            final ImageView imageView = holder.getImageView();
            // Volley network image views handle their own loading, so they skip the fade reset.
            if (imageView == null || imageView instanceof SDIVolleyNetworkImageView) {
                return;
            }
            final ImageFadeInViewHolder imageFadeInViewHolder = holder;
            imageFadeInViewHolder.mImageView = imageView;
            resetViewHolder(imageFadeInViewHolder, handler);
        }

        @Override
        public FadeInIds getFadeInIds() {
            return fadeInIds;
        }

        /**
         * Used as the handler post delay, in milliseconds, before the fade runnable runs.
         */
        protected long getFadeDuration() {
            return 600;
        }
    }

    /**
     * Cursor twin of ImageFadeInRecyclerAdapter: binds each cursor row through bindViewHolder and
     * remembers the ids (release ids of the rows' art) whose image has already faded in, so a row
     * scrolled back into view shows its image at once.
     */
    public static abstract class ImageFadeInCursorRecyclerAdapter<VH extends ImageFadeInViewHolder>
            extends JSACustomCursorRecyclerAdapter<VH>
            implements FadeInIdsAdapter {
        private final FadeInIds fadeInIds = new FadeInIds(true);

        public ImageFadeInCursorRecyclerAdapter(Class<VH> viewHolderClass, Context context, Cursor cursor, int layoutId) {
            super(viewHolderClass, context, cursor, layoutId);
        }

        protected abstract void bindViewHolder(JSACustomViewHolder holder, Cursor cursor);

        @Override
        public void bindViewHolderCursor(VH holder, Cursor cursor) {
            bindViewHolder(holder, cursor);
        }

        /** Whether rows remember the ids already faded in. */
        public boolean isFadeTrackingEnabled() {
            return fadeInIds.isFadeInEnabled();
        }

        /** Whether the image of the id has faded in before; remembers it from now on. */
        public boolean hasFadedIn(long sdiId) {
            return fadeInIds.seenBefore(sdiId);
        }

        @Override
        public FadeInIds getFadeInIds() {
            return fadeInIds;
        }
    }

    /**
     * List cursor twin of ImageFadeInCursorRecyclerAdapter, over row wrappers: remembers the ids
     * whose image has already been shown, so it is not faded in again.
     */
    public static abstract class ImageFadeInCursorAdapter<W extends ImageFadeInRowWrapper>
            extends JSACustomCursorAdapter<W>
            implements FadeInIdsAdapter {
        private final FadeInIds fadeInIds = new FadeInIds(true);

        public ImageFadeInCursorAdapter(Class<W> wrapperClass, Context context, Cursor cursor, int layoutId) {
            super(wrapperClass, context, cursor, layoutId);
        }

        /** Whether rows remember the ids already shown. */
        public boolean isFadeInCacheEnabled() {
            return fadeInIds.isFadeInEnabled();
        }

        /** Whether the image of the id has been shown before; remembers it from now on. */
        public boolean hasShownImage(long sdiId) {
            return fadeInIds.seenBefore(sdiId);
        }

        @Override
        public FadeInIds getFadeInIds() {
            return fadeInIds;
        }
    }

    /**
     * Recycler twin of ImageFadeInRowWrapper. Subclasses name their image view in findImageView;
     * getImageView looks it up once, on first use (after the subclass has bound its views).
     */
    public static abstract class ImageFadeInViewHolder extends JSACustomViewHolder {

        protected final View mRow;

        private ImageView mImageView;

        /**
         * Starts Empty. A fade sets FadingIn and then FadedIn, and resetViewHolder sets it back to
         * Empty.
         */
        private ImageState mImageState = ImageState.Empty;

        private FadeInImageRunnable mFadeInImageRunnable;

        public ImageFadeInViewHolder(Context context, View row) {
            super(context, row);
            this.mRow = row;
        }

        public ImageFadeInViewHolder(View row) {
            super(row);
            this.mRow = row;
        }

        protected ImageView getImageView() {
            if (mImageView == null) {
                mImageView = findImageView(mRow);
            }
            return mImageView;
        }

        protected abstract ImageView findImageView(View row);
    }

    /**
     * An adapter that keeps the ids whose image has already faded in once.
     */
    public interface FadeInAdapter {

        void setFadeInEnabled(boolean fadeInEnabled);

        void addFadeInId(long sdiId);

        void clearFadeInIds();
    }

    /**
     * Answers whether an id's image has already faded in, so it can be shown at once instead.
     */
    public interface FadeInOnceOnlyListener {

        boolean isFadeInEnabled();

        boolean containsFadeInId(long sdiId);
    }

    /**
     * The fade-in bookkeeping of an adapter: whether fade-in is on, and the ids (at most 100, as
     * in ImageFadeInArrayAdapter) whose image has already faded in.
     */
    public static final class FadeInIds implements FadeInAdapter, FadeInOnceOnlyListener {
        private boolean fadeInEnabled;

        private final Set<Long> fadeInIds = Collections.synchronizedSet(new JSASetUtil.FixedLengthSet<Long>(100));

        FadeInIds(boolean fadeInEnabled) {
            this.fadeInEnabled = fadeInEnabled;
        }

        /**
         * Only a real change does anything. Turning fade-in off empties the id set.
         */
        @Override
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

        @Override
        public void addFadeInId(long sdiId) {
            fadeInIds.add(sdiId);
        }

        @Override
        public void clearFadeInIds() {
            fadeInIds.clear();
        }

        /** Whether the id has been seen before; remembers it from now on. */
        boolean seenBefore(long sdiId) {
            return !fadeInIds.add(sdiId);
        }
    }

    /**
     * An adapter whose fade-in bookkeeping is a FadeInIds: its FadeInAdapter and
     * FadeInOnceOnlyListener methods hand on to it.
     */
    public interface FadeInIdsAdapter extends FadeInAdapter, FadeInOnceOnlyListener {

        FadeInIds getFadeInIds();

        @Override
        default void setFadeInEnabled(boolean fadeInEnabled) {
            getFadeInIds().setFadeInEnabled(fadeInEnabled);
        }

        @Override
        default boolean isFadeInEnabled() {
            return getFadeInIds().isFadeInEnabled();
        }

        @Override
        default boolean containsFadeInId(long sdiId) {
            return getFadeInIds().containsFadeInId(sdiId);
        }

        @Override
        default void addFadeInId(long sdiId) {
            getFadeInIds().addFadeInId(sdiId);
        }

        @Override
        default void clearFadeInIds() {
            getFadeInIds().clearFadeInIds();
        }
    }

    /**
     * Where a row's image stands: none, fading in, or shown.
     */
    private enum ImageState {
        Empty,
        FadingIn,
        FadedIn
    }

    /**
     * Shows a delivered bitmap in a row (or, with no row, a view holder) and fades it in. The row
     * is then FadedIn, and the image's id (the image view's tag) is remembered by a FadeInAdapter
     * listener with fade-in enabled, so the image shows at once the next time.
     */
    private static class FadeInImageRunnable implements Runnable {
        private final Context context;
        private final ImageFadeInRowWrapper rowWrapper;
        private final Bitmap bitmap;
        private final FadeInOnceOnlyListener onceOnlyListener;
        private final ImageFadeInViewHolder viewHolder;

        FadeInImageRunnable(Context context, ImageFadeInRowWrapper rowWrapper, Bitmap bitmap, FadeInOnceOnlyListener onceOnlyListener, ImageFadeInViewHolder viewHolder) {
            this.context = context;
            this.rowWrapper = rowWrapper;
            this.bitmap = bitmap;
            this.onceOnlyListener = onceOnlyListener;
            this.viewHolder = viewHolder;
        }

        @Override
        public void run() {
            final ImageView imageView;
            if (rowWrapper != null) {
                imageView = rowWrapper.getImageView();
                rowWrapper.mImageState = ImageState.FadedIn;
                rowWrapper.mFadeInImageRunnable = null;
            } else if (viewHolder != null) {
                imageView = viewHolder.getImageView();
                viewHolder.mImageState = ImageState.FadedIn;
                viewHolder.mFadeInImageRunnable = null;
            } else {
                return;
            }
            if (imageView == null) {
                return;
            }

            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            imageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

            final Object sdiId = imageView.getTag();
            if (onceOnlyListener instanceof FadeInAdapter && onceOnlyListener.isFadeInEnabled() && sdiId instanceof Long) {
                ((FadeInAdapter) onceOnlyListener).addFadeInId((Long) sdiId);
            }
        }
    }

}

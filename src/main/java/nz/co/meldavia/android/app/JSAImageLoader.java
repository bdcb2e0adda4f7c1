/*
 * Loads bitmaps on background threads and applies them to targets, usually ImageViews, while
 * avoiding duplicate loads of the same item. Requests are pushed onto incomingRequests. A master
 * thread holding queueLock applies any pending clear, drains and processes those requests, records
 * each target's latest item in targetItems, and moves load requests into holdingBay and itemQueue,
 * then starts loader threads up to maxThreads. Each loader thread pops the newest queued request,
 * runs a background job to get an image source, decodes it with the first live handler,
 * soft-caches it, and posts it for every target still wanting that item. The master sleeps on
 * masterLock until wakeMaster sets wakeRequested, which each finishing loader thread does after
 * decrementing threadCount.
 */
package nz.co.meldavia.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An asynchronous image loader that loads bitmaps using background jobs through a thread pool.
 * Loaded bitmaps are cached locally so they can be reapplied without reloading.  Bitmaps are
 * associated with targets which are typically ImageViews.
 * The same requested item and image source type can be used to load a bitmap but multiple handlers
 * can be used to load the returned image source directly in to a target.
 * The JobItem class should implement equals().
 */
@Deprecated
public class JSAImageLoader<JobItem extends Serializable, ImageSource> {
    // the bitmap cache
    private Map<JobItem, SoftReference<Bitmap>> bitmapCache;
    /**
     * Gates logMessage and logError; when false neither writes anything.
     */
    private boolean loggingEnabled;
    /**
     * Passed to every background job's executeStoppable call.
     */
    private Context context;
    /**
     * Upper bound for startThreads; a running loader thread also leaves its loop when threadCount
     * rises above it.
     */
    private int maxThreads;
    /**
     * Number of loader threads started and not yet finished; startThreads increments it and each
     * thread's finally block decrements it, both under queueLock.
     */
    private int threadCount;
    /**
     * Set under masterLock by wakeMaster, so a notify sent while the master is busy is not lost:
     * the master skips its wait while this is true and resets it after each pass.
     */
    private boolean wakeRequested;
    // the stack of pending queue operations waiting to be placed on the item queue.
    private Stack<Request<JobItem>> incomingRequests;
    // maps targets to their current desired item, holding the targets weakly
    private WeakHashMap<Object, JobItem> targetItems;
    // maps item keys to their loading data, allowing loaders to manage multiple targets using the
    // same item data with as few image loads as possible - only one per item regardless of how
    // many targets care about the data
    private Map<JobItem, List<LoadImageRequest<JobItem, ImageSource>>> holdingBay;
    // the current queue of loading data
    private Stack<LoadImageRequest<JobItem, ImageSource>> itemQueue;
    // the current list of loading data being loaded by separate threads
    private Stack<LoadImageRequest<JobItem, ImageSource>> loadingRequests;
    // the flags to process on the next clear request
    private int pendingClearFlags;
    // the background job class used to create images
    @SuppressWarnings("rawtypes")
    private Class<? extends JSABackgroundJob<ImageSource>> jobClass;
    // the handler used to set bitmaps against their targets
    private Handler handler;
    // the lock used to wake the master thread
    private Object masterLock;
    // the lock used for synchronizing on stack operations that can occur on separate threads
    private Object queueLock;
    // the thread counter used for all instances
    private static int threadCounter;

    /**
     * Attempts to load the bitmap from the source using the first available handler registered
     * for the item.
     */
    private Bitmap loadBitmap(JobItem item, ImageSource source) throws Exception {
        // load the actual bitmap
        Bitmap bitmap = null;
        // The list built by handleLoadRequest for this item, shared by every target that asked for
        // it.
        List<LoadImageRequest<JobItem, ImageSource>> loadBitmaps = holdingBay.get(item);
        // attempt all available handlers to achieve a bitmap
        for (LoadImageRequest<JobItem, ImageSource> loadImage : loadBitmaps) {
            // A request's handler can be null once a weakly held handler has been collected; such
            // requests are passed over.
            ImageLoadHandler<JobItem, ImageSource> handler = loadImage.getHandler();
            // Only the first live handler decodes, so one decode serves every target; each target
            // still gets its own handler when the bitmap is set.
            if (handler != null) {
                // return the decoded bitmap
                return decodeWithHandler(handler, item, source);
            }
        }
        // Reached only when no request for the item has a live handler.
        return bitmap;
    }

    /**
     * Attempts to decode the bitmap using the provided handler.  Out of memory errors are either
     * rethrown or turned in to a null bitmap, depending on allowOomFallback().
     */
    private Bitmap decodeWithHandler(ImageLoadHandler<JobItem, ImageSource> handler, JobItem item, ImageSource source) throws Exception {
        // Only OutOfMemoryError is handled here; any Exception from the handler propagates to
        // loadNextRequest and out of the thread's loop.
        try {
            // Runs on a loader thread with queueLock held, so the master cannot run until decoding
            // ends.
            Bitmap bitmap = handler.decodeBitmap(item, source);
            return bitmap;
        } catch (OutOfMemoryError ex) {
            // forward the error if no fallback is allowed
            if (!allowOomFallback(item)) {
                // OutOfMemoryError is an Error, not an Exception, so the thread's catch does not
                // take it; its finally still decrements threadCount and wakes the master before
                // the error leaves run.
                throw ex;
            }
            // downstream processing should prepare for a null bitmap return type
            return null;
        }
    }

    /**
     * Wakes the master thread to carry out an action if the thread is not going to wake
     * immediately.
     */
    private void wakeMaster() {
        // Both the flag write and the notify must be under masterLock to pair with the master's
        // wait.
        synchronized (masterLock) {
            // Set before notifying so a master that has not yet reached wait sees the flag and
            // skips waiting.
            wakeRequested = true;
            masterLock.notify();
        }
    }

    /**
     * Loads the next queued image if the job item is still wanted.
     */
    private void loadNextRequest(int threadId) throws Exception {
        // we know there is at least one entry, remove it safely
        LoadImageRequest<JobItem, ImageSource> loadImage = null;
        // Captured under the lock so the job and the decode below use the same item after the lock
        // is released.
        JobItem item;
        // Popping and the wanted check share one lock hold, so the master cannot change
        // targetItems or holdingBay in between.
        synchronized (queueLock) {
            // Takes the top of the stack, i.e. the most recently pushed request, unless a subclass
            // overrides popRequest.
            loadImage = popRequest(itemQueue, threadId);
            // guard against this requests no longer being wanted.
            if (!isItemWanted(loadImage.getItem())) {
                // The request has left itemQueue without being loaded and was never added to
                // loadingRequests; its holdingBay entries stay as they are.
                logMessage("job item load not required: " + loadImage);
                return;
            }
            item = loadImage.getItem();
            // While here, isItemQueued and isRequestQueued report the item as in progress, so
            // handleLoadRequest joins new requests to the holding bay instead of queueing another
            // load.
            loadingRequests.push(loadImage);
            logMessage("loading request added: " + loadImage + ", loading request count: " + loadingRequests.size());
        }

        // The finally below covers every exit from here on, including a null source, so the
        // request always leaves loadingRequests.
        try {
            // create the next background job
            Constructor<? extends JSABackgroundJob<ImageSource>> constructor = jobClass.getDeclaredConstructor();
            // Lets the constructor be non-public.
            constructor.setAccessible(true);
            JSABackgroundJob<ImageSource> job = constructor.newInstance();
            Bundle bundle = new Bundle();
            // The item reaches the job under the key "item", which is why JobItem must be
            // Serializable.
            bundle.putSerializable("item", item);
            logMessage("job executed for job item: " + item);
            // attempt to collect a source object that can be used to load a bitmap from
            ImageSource source = job.executeStoppable(context, bundle, handler, null);
            // A null source skips decoding; nothing is cached, so a later request for the item
            // starts a new load.
            if (source == null) {
                logMessage("job ignored due to null source: " + item);
                return;
            }
            // The decode and delivery run under queueLock so holdingBay and targetItems cannot
            // change while the item's request list is iterated.
            synchronized (queueLock) {
                // go get the bitmap off the source
                Bitmap bitmap = loadBitmap(item, source);
                // may be null depending on OOM problems
                if (bitmap != null) {
                    // add the loaded bitmap to the cache
                    bitmapCache.put(item, new SoftReference<Bitmap>(bitmap));
                    // Delivery happens only on a successful decode; a null bitmap leaves the
                    // item's targets waiting until they are requested again.
                    deliverBitmap(bitmap, item);
                } else {
                    // Reached when decoding ran out of memory and allowOomFallback allowed the
                    // fallback, or when no handler was live.
                    logMessage("job ignored do to null bitmap: " + item);
                }
            }
        } finally {
            // Removal takes the lock because handleLoadRequest, run by the master, scans
            // loadingRequests.
            synchronized (queueLock) {
                // remove the request from the loading requests if there is one
                if (loadImage == null) {
                    return;
                }
                // Once removed, the item counts as unqueued again; its holdingBay entries are left
                // in place.
                loadingRequests.remove(loadImage);
                logMessage("loading request removed: " + loadImage + ", loading request count: " + loadingRequests.size());
            }
        }
    }

    /**
     * Delivers the provided bitmap to all targets waiting for the bitmap.
     */
    private void deliverBitmap(Bitmap bitmap, JobItem item) {
        // only set the bitmap against targets that still desire the item the bitmap was loaded for
        List<LoadImageRequest<JobItem, ImageSource>> loadBitmaps = holdingBay.get(item);
        // Walks every request collected for the item, across all targets that asked for it.
        for (LoadImageRequest<JobItem, ImageSource> loadImage : loadBitmaps) {
            final Object target = loadImage.getTarget();
            // Targets are held weakly, so a collected target yields null and is skipped.
            if (target == null) {
                continue;
            }
            // The loader's record of the latest item asked for on this target, written by
            // processIncomingRequests.
            JobItem desiredItem = targetItems.get(target);
            // ignore belated bitmaps if they are no longer desired for the target object
            if (!item.equals(desiredItem)) {
                continue;
            }
            final JobItem finalItem = loadImage.getItem();
            final ImageLoadHandler<JobItem, ImageSource> handler = loadImage.getHandler();
            final ImageLoadListener<JobItem> listener = loadImage.getListener();
            // Each target is set through its own request's handler and listener, even though one
            // decode produced the bitmap.
            scheduleBitmapSet(bitmap, finalItem, handler, listener, target);
        }
    }

    /**
     * Optionally resamples the bitmap, then posts a runnable to the loader's handler that sets it
     * on the target only if the target's handler still reports the item as desired and not yet
     * applied. It is called from loader threads for new loads and from the master thread for cache
     * hits.
     */
    private void scheduleBitmapSet(Bitmap bitmap, final JobItem item, final ImageLoadHandler<JobItem, ImageSource> handler, final ImageLoadListener<JobItem> listener, final Object target) {
        // abort if there is nothing to set bitmaps with
        if (bitmap == null || item == null || target == null) {
            // All three are needed by the posted runnable; without one nothing is scheduled.
            return;
        }
        if (handler == null) {
            // Without a handler there is no way to set the bitmap or track the target.
            return;
        }
        logMessage("bitmap for item: " + item + " scheduled to set against target: " + target);
        // perform resampling if required
        JobItemBitmapResampler<JobItem> resampler = null;
        // The item itself decides on resampling by implementing JobItemBitmapResampler.
        if (item instanceof JobItemBitmapResampler) {
            resampler = (JobItemBitmapResampler<JobItem>) item;
        }
        if (resampler != null) {
            // Runs on the calling thread before posting. The cache keeps the original, so a cached
            // bitmap is resampled again on every hit.
            bitmap = resampler.resample(bitmap);
        }
        final Bitmap finalBitmap = bitmap;
        // commit the bitmap to the target on the loader's handler thread
        JSAImageLoader.this.handler.post(new Runnable() {
            @Override
            public void run() {
                // the target may have been given another item since the load was scheduled
                JobItem appliedItem = handler.getAppliedItem(target);
                // These checks use the handler's own tracking (the view tag for ImageView
                // handlers), which is separate from the loader's targetItems.
                JobItem desiredItem = handler.getDesiredItem(target);
                // Example: the handler reports desired B while A arrives; the set is dropped.
                if (!item.equals(desiredItem)) {
                    logMessage("bitmap for item: " + item + " ignored, no longer desired for target: " + target + ". desired item: " + desiredItem);
                    return;
                }
                // Example: desired A and applied A; the target already shows A, so it is not set
                // again.
                if (item.equals(appliedItem)) {
                    logMessage("bitmap for item: " + item + " ignored, already applied to target: " + target);
                    return;
                }
                logMessage("bitmap for item: " + item + " set against target: " + target + " using handler: " + handler);
                // set the bitmap against the target
                handler.setBitmap(item, target, finalBitmap);
                if (listener != null) {
                    listener.onBitmapSet(item, target, finalBitmap);
                }
                // bind the item to the target so it can be tracked
                handler.bindTarget(item, target);
                if (listener != null) {
                    listener.onBitmapApplied(item, target);
                }
            }
        });
    }

    /**
     * Logs a message if logging is enabled.
     */
    private void logMessage(String message) {
        // Callers can build message strings freely; nothing is written unless logging is on.
        if (!loggingEnabled) {
            return;
        }
        logDebugMessage(message);
    }

    /**
     * Logs an error message if logging is enabled.
     */
    private void logError(String message, Exception exception) {
        // The exception is logged together with the message only while logging is enabled.
        if (!loggingEnabled) {
            return;
        }
        logErrorMessage(message, exception);
    }

    /**
     * Processes a single load request.
     */
    private void handleLoadRequest(LoadImageRequest<JobItem, ImageSource> loadImage) {
        // Runs on the master thread under queueLock, after processIncomingRequests has updated
        // targetItems for the whole batch.
        Object target = loadImage.getTarget();
        // this should never occur
        if (target == null) {
            // The target was collected after the request was made.
            logMessage("request ignored, null target: " + loadImage);
            return;
        }
        // ignore this operation as a later request for a different item is available
        JobItem currentItem = targetItems.get(target);
        // Example: a batch holds loads of A and then B for one view; targetItems maps the view to
        // B, so the request for A stops here.
        if (!loadImage.getItem().equals(currentItem)) {
            logMessage("request for item: " + loadImage.getItem() + " ignored, later item set: " + currentItem);
            return;
        }
        // if a bitmap is currently cached then all that needs to happen is notification
        SoftReference<Bitmap> bitmapRef = bitmapCache.get(loadImage.getItem());
        Bitmap bitmap = null;
        if (bitmapRef != null) {
            // The soft reference may already be cleared, which counts as a miss.
            bitmap = bitmapRef.get();
        }
        if (bitmap != null) {
            // set the cached bitmap against this request's target
            scheduleBitmapSet(bitmap, loadImage.getItem(), loadImage.getHandler(), loadImage.getListener(), target);
            return;
        }
        // must assume a new item is required so add the item to the holding bay
        List<LoadImageRequest<JobItem, ImageSource>> loadBitmaps = holdingBay.get(currentItem);
        // see if this load bitmap request is not already queued
        if (isRequestQueued(loadImage)) {
            logMessage("request ignored, identical request unloaded or loading: " + loadImage);
            return;
        }
        if (loadBitmaps == null) {
            loadBitmaps = new ArrayList<LoadImageRequest<JobItem, ImageSource>>();
        }
        // Every request for the item shares this list, which deliverBitmap later walks to reach
        // all targets.
        loadBitmaps.add(loadImage);
        holdingBay.put(currentItem, loadBitmaps);
        // see if the item is already on the item queue. this check is made after an item is
        // added to the holding bay so that the bitmap can be set when it is loaded
        if (isItemQueued(currentItem)) {
            logMessage("request not moved to unloaded, identical job item: " + loadImage);
            return;
        }
        logMessage("item moved from holding bay into item queue: " + currentItem);
        // stick the latest item on the head of the queue
        itemQueue.push(loadImage);
    }

    /**
     * Handles unloading of a target.
     */
    private void handleUnloadRequest(UnloadTargetRequest<JobItem> loadImage) {
        // Runs on the master thread under queueLock, like handleLoadRequest.
        Object target = loadImage.getTarget();
        if (target == null) {
            logMessage("request ignored, null target: " + loadImage);
            return;
        }
        // processIncomingRequests has already stored this request's null item for the target
        // unless a later request in the batch overwrote it.
        JobItem later = targetItems.get(target);
        // do not perform removals if a later load request has come in
        if (later != null) {
            logMessage("request ignored, later target set: " + loadImage);
            // Nothing further is done. The stored null already makes queued loads for this target
            // unwanted, because isItemWanted and deliverBitmap compare against it.
            return;
        }
    }

    /**
     * Processes all incoming unload and load requests.  This method must be called using
     * synchronized on the queue lock.
     */
    private void processIncomingRequests() {
        // transfer the requests for processing on a clean slate
        List<Request<JobItem>> processRequests = new ArrayList<Request<JobItem>>();
        // The copy and clear happen under the stack's own monitor, which Stack's methods also use,
        // so no push made through them lands between the copy and the clear.
        synchronized (incomingRequests) {
            processRequests.addAll(incomingRequests);
            incomingRequests.clear();
        }
        // Collapses requests that are equal under the request classes' equals methods before
        // either pass runs.
        JSAArrayUtil.removeDuplicates(processRequests, false);
        // current requests are stale if there is a later request for the same target.  update
        // all targets to this effect.
        for (Request<JobItem> loadImage : processRequests) {
            // The first pass runs before any request is handled, so every request is judged
            // against the last item asked for on its target.
            Object target = loadImage.getTarget();
            if (target == null) {
                logMessage("request ignored, null target: " + loadImage);
                continue;
            }
            // Requests are applied in list order, so the last one for a target wins; an unload
            // stores null. Example: [load A on v, unload v] maps v to null.
            targetItems.put(target, loadImage.getItem());
        }
        // process the task list and pull bitmaps in
        for (Request<JobItem> item : processRequests) {
            // test for an unload request
            UnloadTargetRequest<JobItem> unloadRequest = null;
            if (item instanceof UnloadTargetRequest) {
                unloadRequest = (UnloadTargetRequest<JobItem>) item;
            }
            // test for a load request
            LoadImageRequest<JobItem, ImageSource> loadRequest = null;
            if (item instanceof LoadImageRequest) {
                loadRequest = (LoadImageRequest<JobItem, ImageSource>) item;
            }
            // Anything that is not an unload request is handled as a load.
            if (unloadRequest != null) {
                handleUnloadRequest(unloadRequest);
            } else {
                handleLoadRequest(loadRequest);
            }
        }
    }

    /**
     * Logs a message.
     */
    private static void logDebugMessage(String message) {
        // The thread name tells apart messages from the master and loader threads, whose names are
        // set in their run methods.
        String threadName = Thread.currentThread().getName();
        // Same format as logDebugMessage, with the exception handed to JSALogUtil.logError.
        JSALogUtil.logDebug(JSALogUtil.getCallerName(2) + ": " + message + " [" + threadName + "]", JSAImageLoader.class);
    }

    /**
     * Logs an error message.
     */
    private static void logErrorMessage(String message, Exception exception) {
        String threadName = Thread.currentThread().getName();
        JSALogUtil.logError(JSALogUtil.getCallerName(2) + ": " + message + " [" + threadName + "]", exception, JSAImageLoader.class);
    }

    /**
     * Returns true if the item is queued.  This method assumes it is synchronized on the queue
     * lock.
     */
    private boolean isItemQueued(JobItem item) {
        // Covers items waiting to load.
        for (LoadImageRequest<JobItem, ImageSource> next : itemQueue) {
            if (item.equals(next.getItem())) {
                return true;
            }
        }
        // Also covers items already being loaded, so an in-progress item is never queued a second
        // time.
        for (LoadImageRequest<JobItem, ImageSource> next : loadingRequests) {
            if (item.equals(next.getItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the load bitmap request is queued.  This method assumes it is synchronized on
     * the queue lock.
     */
    private boolean isRequestQueued(LoadImageRequest<JobItem, ImageSource> loadImage) {
        // Matches by request equality (item and requestId), not by item alone as isItemQueued
        // does.
        for (LoadImageRequest<JobItem, ImageSource> next : itemQueue) {
            if (loadImage.equals(next)) {
                return true;
            }
        }
        for (LoadImageRequest<JobItem, ImageSource> next : loadingRequests) {
            if (loadImage.equals(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs any pending clear operation.  This method assumes it is synchronized on the queue
     * lock.
     */
    private void applyPendingClear() {
        // Zero means no clear has been requested since the last pass.
        if (pendingClearFlags == 0) {
            return;
        }
        // Only this flag bit has an effect here.
        if ((pendingClearFlags & 1) != 0) {
            logMessage("image loader cleared");
            targetItems.clear();
            holdingBay.clear();
            // Forgets all targets and waiting requests; bitmapCache and loadingRequests are left
            // alone, so loads already running carry on.
            itemQueue.clear();
        }
        // reset the pending flag state
        pendingClearFlags = 0;
    }

    /**
     * Returns true if the item is still desired by any bindings.  This method assumes it is
     * synchronized on the queue lock.
     */
    private boolean isItemWanted(JobItem item) {
        // The requests holdingBay has collected for the item, across every target that asked for
        // it.
        List<LoadImageRequest<JobItem, ImageSource>> loadRequests = holdingBay.get(item);
        for (LoadImageRequest<JobItem, ImageSource> loadRequest : loadRequests) {
            Object target = loadRequest.getTarget();
            if (target == null) {
                continue;
            }
            JobItem desiredItem = targetItems.get(target);
            // At least one live target must still map to this item for the load to go ahead.
            if (item.equals(desiredItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attempts to start enough threads.  This method assumes it is synchronized on the queue lock.
     */
    private void startThreads() {
        // cannot start threads if the maximum is already running
        if (threadCount >= maxThreads) {
            // Called on every master pass, so room freed by a finishing thread is filled on the
            // next wake.
            return;
        }
        // With an empty queue no threads are started.
        int queueCount = itemQueue.size();
        if (queueCount == 0) {
            return;
        }
        // Example: maxThreads 3, threadCount 1 and 5 queued items start 2 threads; with 1 queued
        // item, only 1.
        int num = Math.min(maxThreads - threadCount, queueCount);
        for (int loop = 0; loop < num; loop++) {
            ImageLoaderThread thread = createThread();
            // Counted before start so the new thread's own threadCount check already includes it.
            threadCount++;
            thread.start();
        }
    }

    /*
     * Returns a new thread.
     */
    private ImageLoaderThread createThread() {
        // threadCounter is static, so thread ids keep increasing across all loaders; it is used
        // only in thread names and passed to popRequest.
        ImageLoaderThread thread = new ImageLoaderThread(JSAImageLoader.threadCounter);
        JSAImageLoader.threadCounter++;
        return thread;
    }

    /**
     * Removes and returns the top of the provided request stack.
     *
     * @param stack          the stack to return the top of the stack from.
     * @param loaderThreadId the numeric identifier of the thread that is getting the next request
     *                       to load.
     */
    protected LoadImageRequest<JobItem, ImageSource> popRequest(Stack<LoadImageRequest<JobItem, ImageSource>> stack, int loaderThreadId) {
        // Default behaviour is LIFO; subclasses may override it to pick a different request, and
        // they receive the id of the thread asking.
        return stack.pop();
    }

    /**
     * Returns true if an out of memory error while decoding the item should be swallowed and a
     * null bitmap used instead; false rethrows the error.
     *
     * @param item the item being decoded.
     */
    protected boolean allowOomFallback(JobItem item) {
        // The default turns an out of memory error into a null bitmap: the item is logged, not
        // cached or delivered, and a later request loads it again.
        return true;
    }

    /*
     * Base class for image loaders.
     */
    public static abstract class BaseImageLoader<JobItem extends Serializable, ImageSource> extends JSAImageLoader<JobItem, ImageSource> {

    }

    /*
     * The thread that loads images.
     */
    private class ImageLoaderThread extends Thread {
        /**
         * Numbers this thread's name and is passed to popRequest.
         */
        private final int threadId;

        private ImageLoaderThread(int threadId) {
            super();
            // set all loading threads just below normal priority
            setPriority(Thread.NORM_PRIORITY - 1);
            this.threadId = threadId;
        }

        @Override
        public void run() {
            try {
                // change the thread name to something sensible
                Thread.currentThread().setName("JSAImageLoader.ImageLoaderThread-" + threadId);
                logMessage("image loader thread started");
                while (true) {
                    // Thread.interrupted also clears the interrupt flag.
                    if (Thread.interrupted()) {
                        logMessage("thread interrupted, leaving loop");
                        return;
                    }
                    // read the next item to load
                    synchronized (queueLock) {
                        // Leaves the loop only when more threads are running than allowed; at
                        // exactly maxThreads it keeps working.
                        if (threadCount > maxThreads) {
                            logMessage("excessive threads running, leaving loop");
                            return;
                        }
                        // An idle thread ends instead of waiting; the master starts new threads
                        // when more items are queued.
                        if (itemQueue.size() == 0) {
                            logMessage("no next image to load, leaving loop");
                            return;
                        }
                    }
                    // Called without queueLock, since loadNextRequest takes the lock itself in
                    // stages and releases it while the job runs.
                    loadNextRequest(threadId);
                }
            } catch (Exception ex) {
                // An Exception from any load ends this thread; the finally below lets the master
                // start a replacement on its next pass.
                JSALogUtil.logException("error loading image", ex, JSAImageLoader.class);
            } finally {
                logMessage("thread killed");
                // free up one space on the thread count
                synchronized (queueLock) {
                    // Decremented under the same lock that startThreads and the loop check read it
                    // under.
                    threadCount--;
                }
                // wake the master to make sure other operations are performed
                wakeMaster();
            }
        }
    }

    /*
     * An image load request.
     */
    protected static class LoadImageRequest<JobItem, ImageSource> implements Request<JobItem> {
        private JobItem item;
        /**
         * Held weakly so a queued request does not keep its target, such as a view, alive.
         */
        private WeakReference<Object> targetRef;
        private ImageLoadHandlerRef<JobItem, ImageSource> handlerRef;
        private ImageLoadListenerRef<JobItem> listenerRef;
        /**
         * Part of equality, so separate requests for the same item can be told apart.
         */
        private int requestId;

        /**
         * May return null once a weakly held handler has been collected.
         */
        private ImageLoadHandler<JobItem, ImageSource> getHandler() {
            return handlerRef.getHandler();
        }

        private ImageLoadListener<JobItem> getListener() {
            return listenerRef.getListener();
        }

        /*
         * (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSAImageLoader.Request#getItem()
         */
        @Override
        public JobItem getItem() {
            return item;
        }

        /*
         * (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSAImageLoader.Request#getTarget()
         */
        @Override
        public Object getTarget() {
            // Null once the target has been garbage collected.
            return targetRef.get();
        }

        @Override
        public boolean equals(Object value) {
            if (value instanceof LoadImageRequest) {
                LoadImageRequest<?, ?> loadImage = (LoadImageRequest<?, ?>) value;
                // The target is not compared, so requests for different targets that share item
                // and requestId are equal.
                if (item.equals(loadImage.item) && requestId == loadImage.requestId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal requests hash alike.
            return item.hashCode() + requestId;
        }

        @Override
        public String toString() {
            return "LoadImage{" + item + ":" + targetRef.get() + "}";
        }
    }

    /*
     * A request to unload a target.
     */
    private static class UnloadTargetRequest<JobItem> implements Request<JobItem> {
        /**
         * Held weakly, as in LoadImageRequest.
         */
        private WeakReference<Object> targetRef;
        private int requestId;

        /*
         * (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSAImageLoader.Request#getItem()
         */
        @Override
        public JobItem getItem() {
            // This null is what processIncomingRequests stores in targetItems for the target.
            return null;
        }

        /*
         * (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSAImageLoader.Request#getTarget()
         */
        @Override
        public Object getTarget() {
            return targetRef.get();
        }

        @Override
        public boolean equals(Object value) {
            if (value instanceof UnloadTargetRequest) {
                UnloadTargetRequest<?> unload = (UnloadTargetRequest<?>) value;
                // Equality depends only on requestId.
                if (requestId == unload.requestId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return requestId;
        }

        @Override
        public String toString() {
            return "UnloadTarget{" + targetRef.get() + "}";
        }
    }

    /*
     * The thread that controls and monitors all image loading threads.
     */
    private class MasterThread extends Thread {
        /**
         * All loader state is reached through this reference.
         */
        JSAImageLoader loader;

        @Override
        public void run() {
            // change the thread name to something sensible
            Thread.currentThread().setName("JSAImageLoader.MasterThread");
            // The loop has no exit; the thread runs for as long as the process does.
            while (true) {
                // All queue and map changes are made under queueLock, the same lock loader threads
                // use.
                synchronized (loader.queueLock) {
                    loader.logMessage("master thread woken");
                    // apply pending clears, process incoming requests and start loader threads
                    loader.applyPendingClear();
                    loader.processIncomingRequests();
                    loader.startThreads();
                }
                // The wait happens after queueLock is released, so loader threads can take it
                // while the master sleeps.
                synchronized (loader.masterLock) {
                    try {
                        // Skipping the wait when a wake was already asked for prevents losing a
                        // notify sent while the master was busy.
                        if (!loader.wakeRequested) {
                            loader.masterLock.wait();
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt is logged and the loop goes on, so interrupting this thread
                        // does not stop it.
                        loader.logError("error waiting on master thread", ex);
                    } finally {
                        // Reset on every pass, whether or not the master waited.
                        loader.wakeRequested = false;
                    }
                }
            }
        }
    }

    /**
     * An interface used to request that a bitmap is loaded.
     */
    private interface Request<JobItem> {
        /**
         * Null for unload requests.
         */
        JobItem getItem();

        /**
         * The target may be null once it has been garbage collected.
         */
        Object getTarget();
    }

    /*
     * Acts a a wrapper for an image loader listener.
     */
    private static class ImageLoadListenerRef<JobItem> {
        /**
         * Used only when no strong listener is set.
         */
        private WeakReference<ImageLoadListener<JobItem>> listenerRef;
        private ImageLoadListener<JobItem> listener;

        private ImageLoadListener<JobItem> getListener() {
            if (listener != null) {
                return listener;
            }
            if (listenerRef == null) {
                return null;
            }
            // Null when neither reference is set or the weak listener has been collected.
            return listenerRef.get();
        }
    }

    /**
     * Resamples bitmaps before they are set against their targets.
     */
    public interface JobItemBitmapResampler<JobItem> {

        /**
         * Implemented by the job item itself and applied before every set, cache hits included;
         * the returned bitmap is what the target receives.
         */
        Bitmap resample(Bitmap bitmap);
    }

    /*
     * Acts a a wrapper for an image loader handler.
     */
    private static class ImageLoadHandlerRef<JobItem, ImageSource> {
        private WeakReference<ImageLoadHandler<JobItem, ImageSource>> handlerRef;
        private ImageLoadHandler<JobItem, ImageSource> handler;

        /**
         * Prefers the strongly held handler and falls back to the weak one.
         */
        private ImageLoadHandler<JobItem, ImageSource> getHandler() {
            if (handler != null) {
                return handler;
            }
            return handlerRef.get();
        }
    }

    /*
     * A handler that decodes bitmaps and applies them to targets.
     */
    public static interface ImageLoadHandler<JobItem, ImageSource> {

        /**
         * Decodes the source in to a bitmap using the specified job item.
         */
        Bitmap decodeBitmap(JobItem item, ImageSource source) throws Exception;

        /**
         * Sets the bitmap against the target.
         */
        void setBitmap(JobItem item, Object target, Bitmap bitmap);

        /**
         * Returns the job item, null if no item is currently applied to the target.
         */
        JobItem getAppliedItem(Object target);

        /**
         * Returns the desired job item, null if there is none for the target.
         */
        JobItem getDesiredItem(Object target);

        /**
         * Binds the item to the target so it can be tracked which item is associated with the
         * target.
         */
        void bindTarget(JobItem item, Object target);
    }

    /**
     * An image load listener that is notified when a target has a bitmap set against it.
     */
    public interface ImageLoadListener<JobItem> {

        /**
         * Called on the loader's handler thread right after the handler sets the bitmap.
         */
        void onBitmapSet(JobItem item, Object target, Bitmap bitmap);

        /**
         * Called after the handler has bound the item to the target.
         */
        void onBitmapApplied(JobItem item, Object target);
    }

    /**
     * An image load listener with empty implementations.
     */
    public static class SimpleImageLoadListener<JobItem> implements ImageLoadListener<JobItem> {

        /**
         * Both callbacks do nothing, so subclasses need override only the one they use.
         */
        @Override
        public void onBitmapSet(JobItem item, Object target, Bitmap bitmap) {
        }

        @Override
        public void onBitmapApplied(JobItem item, Object target) {
        }
    }

    /*
     * Contains the items associated with an image view, stored as its tag.
     */
    private static class ImageViewTagContainer<JobItem> {
        /**
         * The item the view currently shows, as read by getAppliedItem.
         */
        private JobItem appliedItem;
        /**
         * The item the view should show, as read by getDesiredItem.
         */
        private JobItem desiredItem;

        /**
         * bindTarget passes the same item for both fields.
         */
        private ImageViewTagContainer(JobItem appliedItem, JobItem desiredItem) {
            this.appliedItem = appliedItem;
            this.desiredItem = desiredItem;
        }
    }

    /**
     * An base implementation for an image view based image loader.
     */
    public static abstract class ImageViewImageLoadHandler<JobItem, ImageSource> implements ImageLoadHandler<JobItem, ImageSource> {

        /**
         * Returns the job item that is associated with the last view state.
         */
        @Override
        @SuppressWarnings("unchecked")
        public JobItem getAppliedItem(Object target) {
            // The target must be an ImageView, otherwise the cast throws ClassCastException.
            ImageView imageView = (ImageView) target;
            // A missing tag or a tag of any other type means no item is applied.
            if (!(imageView.getTag() instanceof ImageViewTagContainer)) {
                return null;
            }
            ImageViewTagContainer<JobItem> itemRef = (ImageViewTagContainer<JobItem>) imageView
                    .getTag();
            if (itemRef == null) {
                return null;
            }
            // The item last bound to the view by bindTarget.
            return itemRef.appliedItem;
        }

        /**
         * Sets the bitmap against the target.
         */
        @Override
        public void setBitmap(JobItem item, Object target, Bitmap bitmap) {
            ImageView imageView = ((ImageView) target);
            // Applied at once, with no transition.
            imageView.setImageBitmap(bitmap);
            // Made visible in case it was hidden while waiting for its image.
            imageView.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the job item that is desired for the view.
         */
        @Override
        @SuppressWarnings("unchecked")
        public JobItem getDesiredItem(Object target) {
            // The target must be an ImageView, as in getAppliedItem.
            ImageView imageView = (ImageView) target;
            // A missing tag or a tag of any other type means no item is desired.
            if (!(imageView.getTag() instanceof ImageViewTagContainer)) {
                return null;
            }
            ImageViewTagContainer<JobItem> itemRef = (ImageViewTagContainer<JobItem>) imageView
                    .getTag();
            if (itemRef == null) {
                return null;
            }
            // Unless other code wrote the tag, this equals the applied item, because bindTarget
            // sets both fields to the same value.
            return itemRef.desiredItem;
        }

        /**
         * Apply the job item to the view.
         */
        @Override
        public void bindTarget(JobItem item, Object target) {
            // The target must be an ImageView, as in the other methods.
            ImageView view = (ImageView) target;
            // Replaces any existing tag on the view, with both applied and desired set to item.
            view.setTag(new ImageViewTagContainer<JobItem>(item, item));
        }
    }

    /**
     * A base image load handler for file image sources.
     */
    public static abstract class FileImageLoadHandler<JobItem> implements ImageLoadHandler<JobItem, File> {
    }

    /**
     * A file based image view image load handler based on JSA image utilities.
     */
    public static class FileImageViewImageLoadHandler<JobItem> extends ImageViewImageLoadHandler<JobItem, File> {

        /**
         * Extracts a bitmap.
         */
        @Override
        public Bitmap decodeBitmap(JobItem item, File file) throws Exception {
            // The job item is not used; the file alone is decoded through JSAImageUtil.decodeFile.
            return JSAImageUtil.decodeFile(file, 1);
        }
    }

    /**
     * A file image loader.
     */
    public static class FileImageLoader<JobItem extends Serializable> extends BaseImageLoader<JobItem, File> {
    }

    /**
     * Renders the bitmap onto an image view.
     */
    public static class CrossFadeImageViewRunnable<JobItem, ImageSource> implements Runnable {
        /**
         * Used at run time to read the item currently applied to the target.
         */
        private final ImageLoadHandler<JobItem, ImageSource> handler;
        private final JobItem item;
        /**
         * Held weakly so a delayed post does not keep the view alive.
         */
        private final WeakReference<Object> targetRef;
        private final Bitmap bitmap;
        /**
         * Passed to startTransition after a cast to int, so values outside int range wrap.
         */
        private final long durationMillis;

        protected CrossFadeImageViewRunnable(ImageLoadHandler<JobItem, ImageSource> handler, JobItem item, Object target, Bitmap bitmap, long durationMillis) {
            // Each of these is dereferenced when the runnable runs, so they are rejected up front.
            if (handler == null || target == null || bitmap == null) {
                throw new IllegalArgumentException();
            }
            this.handler = handler;
            this.item = item;
            targetRef = new WeakReference<Object>(target);
            this.bitmap = bitmap;
            this.durationMillis = durationMillis;
        }

        /**
         * Returns the drawable currently applied to the image view.
         */
        protected Drawable getPreviousDrawable(Object target) {
            // The target must be an ImageView.
            ImageView imageView = (ImageView) target;
            Drawable previousDrawable = imageView.getDrawable();
            // A plain bitmap drawable is used as the starting layer as it is.
            if (previousDrawable instanceof BitmapDrawable) {
                // pass through
            } else if (previousDrawable instanceof TransitionDrawable) {
                // For a drawable left by an earlier fade, its last layer is the image it faded to,
                // so the new fade starts from that image instead of nesting transitions.
                TransitionDrawable transitionDrawable = (TransitionDrawable) previousDrawable;
                previousDrawable = transitionDrawable.getDrawable(transitionDrawable
                        .getNumberOfLayers() - 1);
            } else {
                // default to using an empty drawable
                previousDrawable = new ColorDrawable(0xffffff);
            }
            return previousDrawable;
        }

        /**
         * Sets the bitmap to the image view with a cross fade animation.
         */
        @Override
        public void run() {
            // any call of this method may be delayed so must reverify that the view can still
            // be set
            Object target = targetRef.get();
            // A collected view means nothing is drawn.
            if (target != null) {
                ImageView imageView = (ImageView) target;
                // Read when the runnable runs, not when it was made, because the post may have
                // been delayed.
                Object appliedItem = handler.getAppliedItem(target);
                // only apply if the item is still the one applied to the target
                if (item.equals(appliedItem)) {
                    // apply a fade cross over transition
                    Drawable previousDrawable = getPreviousDrawable(target);
                    // Uses the view's resources so the drawable is scaled for the device's
                    // density.
                    Drawable newDrawable = new BitmapDrawable(imageView.getResources(), bitmap);
                    TransitionDrawable transition = new TransitionDrawable(new Drawable[]{previousDrawable, newDrawable});
                    // With cross-fading on, the old layer fades out while the new one fades in.
                    transition.setCrossFadeEnabled(true);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(transition);
                    // Begins the fade straight away; the delay, if any, was already applied by
                    // postDelayed.
                    transition.startTransition((int) durationMillis);
                }
            }
        }
    }

    /**
     * An Files image view based cross fading image load handler based on JSA file utilities.
     */
    public static class FileCrossFadeImageViewImageLoadHandler<JobItem> extends CrossFadeImageViewImageLoadHandler<JobItem, File> {

        /**
         * Extracts a bitmap.
         */
        @Override
        public Bitmap decodeBitmap(JobItem item, File file) throws Exception {
            // The job item is not used; only the file is decoded, through JSAImageUtil.decodeFile.
            return JSAImageUtil.decodeFile(file, 1);
        }
    }

    /**
     * A standard cross fade image view handler.
     */
    public static abstract class CrossFadeImageViewImageLoadHandler<JobItem, ImageSource> extends ImageViewImageLoadHandler<JobItem, ImageSource> {
        // the time to wait before fading in the bitmap
        private final long delayMillis;
        // the duration of the animation
        private final long durationMillis;

        /**
         * Creates a cross fade handler using the default delay and duration.
         */
        public CrossFadeImageViewImageLoadHandler() {
            // Defaults: a 100 ms delay before a 600 ms fade.
            this(100, 600);
        }

        /**
         * Creates a cross fade handler.
         *
         * @param delayMillis    the delay in milliseconds before the fade starts; zero or less
         *                       fades immediately.
         * @param durationMillis the duration in milliseconds over which the animation is performed.
         */
        public CrossFadeImageViewImageLoadHandler(long delayMillis, long durationMillis) {
            // Zero or negative makes setBitmap run the fade immediately instead of posting it.
            this.delayMillis = delayMillis;
            this.durationMillis = durationMillis;
        }

        /**
         * Sets the bitmap against the target using a fade transition.
         */
        @Override
        public void setBitmap(JobItem item, Object target, Bitmap bitmap) {
            // abort if there is nothing to set bitmaps with
            if (bitmap == null || target == null) {
                // Without a bitmap or a target there is nothing to fade in.
                return;
            }
            ImageView imageView = ((ImageView) target);
            // The view's own handler is used for the delayed post, not the loader's handler.
            Context context = imageView.getContext();
            Handler handler = imageView.getHandler();
            if (context == null || handler == null) {
                // If the view yields no context or handler, the bitmap is dropped without touching
                // the view.
                return;
            }
            // Passes this handler so the runnable can read the applied item through
            // getAppliedItem.
            CrossFadeImageViewRunnable<JobItem, ImageSource> drawRunnable = new CrossFadeImageViewRunnable<JobItem, ImageSource>(this, item, target, bitmap, durationMillis);
            // handle 0 delay times
            if (delayMillis > 0) {
                // The runnable runs after scheduleBitmapSet has called bindTarget, so the view's
                // tag by then records this item as applied.
                handler.postDelayed(drawRunnable, delayMillis);
            } else {
                // Runs on the calling thread, before scheduleBitmapSet binds the item to the view.
                drawRunnable.run();
            }
        }
    }
}

package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

@Deprecated
public class JSAImageLoader<JobItem extends Serializable, ImageSource>
{
    protected final Class<? extends JSABackgroundJob<ImageSource>> jobClass;
    protected final Context appContext;

    public static class FileImageLoader<JobItem extends Serializable> extends JSAImageLoader<JobItem, File>
    {
        public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass)
        {
            super(context, jobClass);
        }
    }

    public JSAImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass)
    {
        if(context == null || jobClass == null)
            throw new IllegalArgumentException();

        this.tokenToItem = new WeakHashMap();
        this.tokenLock = new Object();
        this.itemToTokens = new HashMap();
        this.bitmapCache = Collections.synchronizedMap(new HashMap());
        this.loaderThreads = new ArrayList();
        this.loaderLock = new Object();
        this.holdingBay = new Stack();
        this.holdingLock = new Object();
        this.itemQueue = new Stack();
        this.mainHandler = new Handler();

        this.jobClass = jobClass;
        // Keeps the application context when one exists, so background jobs do not hold on to the
        // calling context.
        this.appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
    }

    /**
     * Decodes a bitmap from the given source using the first item
     * that still has both a handler and a token
     *
     * @param items - pulled items that need a bitmap loaded from
     * @return loaded bitmap, otherwise null if none was loaded
     */
    protected Bitmap loadFromQueue(List<QueueItem<JobItem, ImageSource>> items, ImageSource source) throws Exception
    {
        // Only the first item with a live handler and token is decoded; every other pending item
        // for the same job item reuses that one bitmap.
        for(QueueItem<JobItem, ImageSource> queueItem : items)
        {
            ImageLoadHandler<JobItem, ImageSource> handler = queueItem.getHandler();
            if(handler == null)
                continue;

            Object token = queueItem.getToken();
            if(token == null)
                continue;

            return handler.decode(queueItem.item, token, source);
        }

        return null;
    }

    /**
     * Removes and returns all {@link QueueItem} instances in
     * {@link #itemQueue} which have the same item set field
     * as the given item param
     *
     * @param item - a non null item you are looking for in the item queue
     *
     * @return - all queue items that contain the item param, or empty if none were found
     */
    protected List<QueueItem<JobItem, ImageSource>> removeQueueItemsFor(JobItem item)
    {
        // Locks the loader so worker threads cannot pop or push the queue while it is being
        // walked.
        synchronized(this)
        {
            List<QueueItem<JobItem, ImageSource>> removedItems = new ArrayList();
            Iterator<QueueItem<JobItem, ImageSource>> iter = itemQueue.iterator();

            while(iter.hasNext())
            {
                QueueItem<JobItem, ImageSource> itemInQueue = iter.next();
                // Queued items are never null here because processHoldingBay skips null items, so
                // equals is always called on a real object.
                if(itemInQueue.item.equals(item))
                {
                    removedItems.add(itemInQueue);
                    iter.remove();
                }
            }

            return removedItems;
        }
    }

    /**
     * Finds and returns item instances that are safe to process because
     * their associative tokens have matching registered items
     *
     * @return - items with valid tokens, otherwise an empty list if none were found
     */
    protected List<QueueItem<JobItem, ImageSource>> filterValidItems(List<QueueItem<JobItem, ImageSource>> sourceItems)
    {
        // Keeps only items whose token is still alive and still mapped to this exact item in
        // tokenToItem.
        synchronized(this)
        {
            List<QueueItem<JobItem, ImageSource>> validItems = new ArrayList();
            Object token;
            JobItem item;

            for(QueueItem<JobItem, ImageSource> queueItem : sourceItems)
            {
                token = queueItem.token.get();
                if(token == null)
                    continue;

                synchronized(this.tokenLock)
                {
                    item = this.tokenToItem.get(token);
                }
                if(item == null)
                    continue;

                if(!item.equals(queueItem.item))
                    // item has been replaced against this
                    // token, so this item is safe to ignore
                    continue;

                validItems.add(queueItem);
            }

            return validItems;
        }
    }

    /**
     * Returns the next queue item without removing it
     *
     * @return next queue item to process
     */
    protected QueueItem<JobItem, ImageSource> nextQueueItem(ImageLoaderThread thread)
    {
        // Callers have already checked that the queue is not empty under the same lock, so peek
        // cannot throw at this point.
        synchronized(this)
        {
            /**
             * If this is causing an error, it might mean pushing from
             * holding bay has gone wrong, because we lock the queue
             * before processing holding bay (in {@link ImageLoaderThread.run()} 
             */
            return this.itemQueue.peek();
        }
    }

    /**
     * Moves all queue items from the {@link #holdingBay} into
     * the {@link #itemQueue}
     */
    protected void processHoldingBay()
    {
        synchronized(this)
        {
            List<QueueItem<JobItem, ImageSource>> itemSnapshot = new ArrayList();
            // The holding lock is held only while the snapshot is copied, so requestImage is
            // blocked for as short a time as possible.
            synchronized(this.holdingLock)
            {
                itemSnapshot.addAll(this.holdingBay);
                this.holdingBay.clear();
            }

            JobItem item;
            Object token;
            for(QueueItem<JobItem, ImageSource> queueItem : itemSnapshot)
            {
                item = queueItem.item;

                token = queueItem.token.get();
                if(token == null)
                    log("queue item ignored in holding bay due to null token: " + item);

                if(token == null)
                    continue;

                // A token always maps to its latest item. An entry with a null item, added after a
                // cached bitmap was delivered, overwrites an older pending item, so that older
                // result is never delivered to this token.
                synchronized(this.tokenLock)
                {
                    // latest job item is the important thing here,
                    // previous jobs can be discarded - by setting
                    // them they'll be replaced by this latest one
                    this.tokenToItem.put(token, item);
                }

                // Null items only record the token reset above and are never queued for loading.
                if(item == null)
                    continue;

                List<WeakReference<Object>> registeredTokens =  this.itemToTokens.get(item);
                if(registeredTokens == null)
                    registeredTokens = new ArrayList();

                registeredTokens.add(new WeakReference(token));
                this.itemToTokens.put(item, registeredTokens);
                this.itemQueue.push(queueItem);
                log("item moved from holding bay into item queue: " + item);
            }
        }
    }

    /**
     * See {@link #minimumThreads}
     */
    public void setMinimumThreads(int minimumJobThreads)
    {
        // Zero is allowed and means no new loader threads are started.
        if(minimumJobThreads < 0)
            throw new IllegalArgumentException();

        synchronized(this.loaderLock)
        {
            this.minimumThreads = minimumJobThreads;
        }

        // Raising the limit starts extra threads right away if work is waiting.
        this.startThreads();
    }

    protected void log(String value)
    {
        if(!this.loggingEnabled)
            return;

        JSALogUtil.logDebug(value, JSAImageLoader.class);
    }

    protected void logWithThread(String value, String thread)
    {
        if(!this.loggingEnabled)
            return;

        JSALogUtil.logDebug(value + " [" + thread+ "]", JSAImageLoader.class);
    }

    /**
     * Attempts to retrieve the bitmap for the associative item param and
     * deliver it to the handler.
     *
     * Because the deliver callback is sometimes immediate, this returns true if
     * it can immediately deliver a bitmap result.
     *
     * If false is returned, the request has been added to a queue
     * waiting for the image to be loaded, and deliver will be executed against
     * this load handler when the bitmap has been loaded (asynchronously).
     *
     * @return - true if a cached bitmap was available for the item,
     *           otherwise false if the image has had to be scheduled
     *           for background loading
     */
    public boolean requestImage(JobItem item, Object token, ImageLoadHandler<JobItem, ImageSource> handler, boolean useWeakReferenceHandler)
    {
        if(item == null || token == null || handler == null)
            throw new IllegalArgumentException();

        // The soft reference may have been cleared, so a cache hit still has to check for a null
        // bitmap.
        SoftReference<Bitmap> bitmapRef = this.bitmapCache.get(item);
        Bitmap bitmap = null;

        if(bitmapRef != null)
            bitmap = bitmapRef.get();

        // a cached bitmap is delivered right away, so drop
        // any pending request registered for this token
        if(bitmap != null)
        {
            synchronized(this.tokenLock)
            {
                this.tokenToItem.remove(token);
            }
        }

        if(bitmap != null)
            handler.deliver(item, token, bitmap, true);


        // The token is always queued. With a null item it only cancels older requests once a
        // worker processes the holding bay.
        this.addToHoldingBay((bitmap == null) ? item : null, token, handler, useWeakReferenceHandler);

        if(bitmap != null)
            log("cached bitmap for item: " + item + " set against token: " + token);

        return (bitmap != null) ? true : false;
    }

    /**
     * Flags this image loader to clear in the next background
     * thread iteration
     */
    public void clearImageLoader()
    {
        // bit 1 is the clear flag
        this.pendingFlags |= 1;
    }

    protected void addToHoldingBay(JobItem item, Object token, ImageLoadHandler<JobItem, ImageSource> handler, boolean useWeakReferenceHandler)
    {
        // A null item means the cached bitmap was already delivered for this token.
        if(item == null)
            log("null item set against token after immediate set: " + token);
        else log("item added to holding bay: " + item);

        synchronized(this.holdingLock)
        {
            this.holdingBay.add(new QueueItem(item, token, handler, useWeakReferenceHandler));
        }

        // Makes sure workers exist for the newly held item, up to minimumThreads.
        startThreads();
    }

    /**
     * Applies the pending flags, like a requested clear, then resets them
     */
    protected void applyPendingFlags()
    {
        // Runs under the loader lock together with the holding bay step in ImageLoaderThread.run,
        // so a clear never overlaps queue processing. Items still waiting in the holding bay are
        // not cleared.
        synchronized(this)
        {
            if(this.pendingFlags != 0)
            {
                if((this.pendingFlags & 1) != 0)
                {
                    log("image loader cleared");
                    this.tokenToItem.clear();
                    this.itemToTokens.clear();
                    this.itemQueue.clear();
                }

                this.pendingFlags = 0;
            }
        }
    }

    protected void startThreads()
    {
        List<ImageLoaderThread> threads = new ArrayList();
        synchronized(this.loaderLock)
        {
            // Returns early when the thread limit is already reached, which also covers a limit of
            // zero.
            if(this.loaderThreads.size() >= this.minimumThreads)
                return;

            int itemCount = this.itemQueue.size() + this.holdingBay.size();
            if(itemCount == 0)
                return;

            // Never starts more threads than there are waiting items. Example: limit 3, 1 running,
            // 5 items gives 2 new threads.
            int threadCount = Math.min(this.minimumThreads-this.loaderThreads.size(), itemCount);
            ImageLoaderThread thread;
            for(int i = 0; i < threadCount; i++)
            {
                thread = newImageLoaderThread();
                threads.add(thread);
                this.loaderThreads.add(thread);
            }
        }

        // Threads are started outside the loader lock, because each thread takes that lock as its
        // first step.
        for(ImageLoaderThread thread : threads)
            thread.start();
    }

    protected ImageLoaderThread newImageLoaderThread()
    {
        ImageLoaderThread thread = new ImageLoaderThread();
        // Runs just below normal priority so image loading gives way to UI work.
        thread.setPriority(Thread.NORM_PRIORITY-1);

        return thread;
    }

    public static interface ImageLoadHandler<JobItem, ImageSource>
    {
        /**
         * Decodes the bitmap source necessary to creates a bitmap. Called in background thread only.
         *
         * @param item - item that created this bitmap source
         * @param token - associative token that will be given to deliver
         * @param source - source of loaded information, must be converted into a bitmap for this method,
         *                 for example, if the ImageSource is {@link File}, then you'd need to use a
         *                 BitmapFactory call to convert the file source into a bitmap
         *
         * @return - converted bitmap, otherwise null if issue was encountered
         */
        public Bitmap decode(JobItem item, Object token, ImageSource source) throws Exception;

        /**
         * Delivers a bitmap created by decode, or an already cached one.
         *
         * @param item - item that created this bitmap
         * @param token - associative token used by decode
         * @param bitmap - image result
         * @param delivered - false if the bitmap was just loaded and posted to the main handler,
         *                    true if it was already cached and is delivered immediately
         */
        public void deliver(JobItem item, Object token, Bitmap bitmap, boolean delivered);
    }

    /**
     * Decodes file sources into bitmaps
     */
    protected abstract class FileImageLoadHandler implements ImageLoadHandler<JobItem, File>
    {
        @Override
        public Bitmap decode(JobItem item, Object token, File source) throws Exception
        {
            return JSAImageUtil.loadBitmap(source, 1);
        }
    }

    /**
     * Sets decoded file bitmaps on the {@link ImageView} used as token
     */
    protected class FileImageViewImageLoadHandler extends FileImageLoadHandler
    {
        @Override
        public void deliver(JobItem item, Object token, Bitmap bitmap, boolean delivered)
        {
            ((ImageView)token).setImageBitmap(bitmap);
        }
    }

    /**
     * Simple class which holds a bitmap token and item pair,
     * as well as the handler, held strongly or weakly.
     */
    public static class QueueItem<JobItem, ImageSource>
    {
        protected WeakReference<Object> token;
        protected JobItem item;

        protected ImageLoadHandler<JobItem, ImageSource> handler;
        protected WeakReference<ImageLoadHandler<JobItem, ImageSource>> weakHandler;

        protected QueueItem(JobItem item_, Object token_, ImageLoadHandler<JobItem, ImageSource> handler_, boolean useWeakReference)
        {
            if(token_ == null || handler_ == null)
                throw new IllegalArgumentException();

            this.item = item_;
            this.token = new WeakReference(token_);

            // A weakly held handler may be collected before delivery, and the item is then
            // skipped.
            if(useWeakReference)
                this.weakHandler = new WeakReference(handler_);
            else this.handler = handler_;
        }

        public JobItem getItem()
        {
            return this.item;
        }

        public Object getToken()
        {
            return this.token.get();
        }

        public ImageLoadHandler<JobItem, ImageSource> getHandler()
        {
            if(this.handler != null)
                return this.handler;

            return this.weakHandler.get();
        }
    }

    /**
     * Background thread that processes and executes items
     * from the queue related to available threads
     */
    public class ImageLoaderThread extends Thread
    {
        protected ImageLoaderThread(){}

        @Override
        public void run()
        {
            List<QueueItem<JobItem, ImageSource>> pendingItems;
            JobItem itemKey;
            ImageSource bitmapSource;

            try
            {
                // The counter is a static int that is not synchronized, so thread names can repeat
                // when threads start at the same time.
                String threadName = ImageLoaderThread.class.getSimpleName() + "-" + JSAImageLoader.threadCounter++;
                Thread.currentThread().setName(threadName);
                JSAImageLoader.this.logWithThread("thread started", threadName);

                while(!Thread.interrupted())
                {
                    synchronized(JSAImageLoader.this)
                    {
                        synchronized(JSAImageLoader.this.loaderLock)
                        {
                            // A thread exits when more threads are running than the limit, which
                            // happens after setMinimumThreads lowers it.
                            if(JSAImageLoader.this.loaderThreads.size() > JSAImageLoader.this.minimumThreads)
                                return;
                        }

                        // apply any flags or requests put on the holding thread
                        // like clearing the image loader
                        JSAImageLoader.this.applyPendingFlags();

                        // process the holding bay into the item queue
                        JSAImageLoader.this.processHoldingBay();

                        // no more items left
                        if(JSAImageLoader.this.itemQueue.size() == 0)
                        {
                            synchronized(JSAImageLoader.this.loaderLock)
                            {
                                synchronized(JSAImageLoader.this.holdingLock)
                                {
                                    if(JSAImageLoader.this.holdingBay.isEmpty())
                                    {
                                        JSAImageLoader.this.loaderThreads.remove(this);
                                        break;
                                    }
                                }
                            }
                            continue;
                        }

                        // we ignore null items in the holding list
                        itemKey = JSAImageLoader.this.nextQueueItem(this).item;
                        // All queued requests for the same job item are pulled together, so the
                        // job runs only once per item.
                        pendingItems = JSAImageLoader.this.removeQueueItemsFor(itemKey);
                        JSAImageLoader.this.logWithThread(pendingItems.size() + " item(s) pulled from item queue for job item: " + itemKey, threadName);
                        pendingItems = JSAImageLoader.this.filterValidItems(pendingItems);
                        JSAImageLoader.this.logWithThread(pendingItems.size() + " item(s) pulled and filtered for job item: " + itemKey, threadName);

                        // no valid items are waiting for this item to load, so skip
                        if(pendingItems.size() == 0)
                            continue;
                    }

                    // create job
                    Constructor<? extends JSABackgroundJob<ImageSource>> constructor = JSAImageLoader.this.jobClass.getDeclaredConstructor();
                    // The job class may have a non-public no-argument constructor. Any exception
                    // from here on ends this thread through the catch block.
                    constructor.setAccessible(true);

                    JSABackgroundJob<ImageSource> job = constructor.newInstance();
                    Bundle data = new Bundle();
                    data.putSerializable("item", itemKey);

                    JSAImageLoader.this.logWithThread("job executed for job item: " + itemKey, threadName);

                    // The job runs outside the loader lock, so other threads can queue new
                    // requests meanwhile.
                    bitmapSource = job.execute(JSAImageLoader.this.appContext, data, JSAImageLoader.this.mainHandler);
                    if(bitmapSource == null)
                        JSAImageLoader.this.logWithThread("job ignored due to null source: " + itemKey, threadName);

                    if(bitmapSource == null)
                        continue;

                    // The decode runs under the loader lock, so only one thread decodes at a time.
                    synchronized(JSAImageLoader.this)
                    {
                        // 1 bitmap for all contained handlers
                        Bitmap bitmap = JSAImageLoader.this.loadFromQueue(pendingItems, bitmapSource);
                        if(bitmap == null)
                            JSAImageLoader.this.logWithThread("job ignored do to null bitmap: " + itemKey, threadName);

                        if(bitmap == null)
                            continue;

                        // Tokens are checked again after the slow job and decode, because a token
                        // may have been given a new item in the meantime.
                        JSAImageLoader.this.itemToTokens.remove(itemKey);

                        pendingItems = JSAImageLoader.this.filterValidItems(pendingItems);
                        if(pendingItems.size() == 0)
                        {
                            JSAImageLoader.this.logWithThread("job ignored due to no items with valid tokens: " + itemKey, threadName);
                            continue;
                        }

                        ImageLoadHandler<JobItem, ImageSource> handler;

                        for(final QueueItem<JobItem, ImageSource> pendingItem : pendingItems)
                        {
                            final Object token = pendingItem.token.get();
                            if(token == null)
                                JSAImageLoader.this.logWithThread("item ignored due to null token: " + itemKey, threadName);

                            if(token == null)
                                continue;

                            handler = pendingItem.getHandler();
                            if(handler == null)
                                JSAImageLoader.this.logWithThread("item ignored due to null image load handler: " + itemKey, threadName);

                            if(handler == null)
                                continue;

                            // the check and removal happen under the token lock,
                            // so a newer request for this token is not overwritten
                            synchronized(JSAImageLoader.this.tokenLock)
                            {
                                // was this itemKey request replaced before we got here?
                                if(!JSAObjectUtil.areEqual(itemKey, JSAImageLoader.this.tokenToItem.get(token)))
                                    continue;

                                // token is being served now, drop its registration
                                JSAImageLoader.this.tokenToItem.remove(token);
                            }

                            // The bitmap is cached only when at least one token is still waiting
                            // for it.
                            JSAImageLoader.this.bitmapCache.put(itemKey, new SoftReference(bitmap));
                            JSAImageLoader.this.logWithThread("bitmap for item: " + itemKey + " set against token: " + token, threadName);

                            final ImageLoadHandler<JobItem, ImageSource> pendingItemCallback = handler;
                            final Bitmap finalBitmap = bitmap;

                            // Delivery is posted to the thread that created the loader, and always
                            // with delivered set to false.
                            JSAImageLoader.this.mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                     pendingItemCallback.deliver(pendingItem.item, token, finalBitmap, false);
                                }
                            });
                        }
                    }
                }
            }
            catch(Exception e)
            {
                JSALogUtil.logError("error loading image", e, JSAImageLoader.class);
            }
            finally
            {
                // The finally block always removes this thread, even after an error, so
                // startThreads can replace it later.
                synchronized(JSAImageLoader.this.loaderLock)
                {
                    JSAImageLoader.this.logWithThread("thread killed", Thread.currentThread().getName());
                    JSAImageLoader.this.loaderThreads.remove(this);
                }
            }
        }
    }

    /**
     * The number of active threads allowed for processing
     * images.
     *
     * Do not ensure this many threads will be operating at a time,
     * only use it as an upper limit and the loader may choose to
     * load less.
     */
    protected int minimumThreads = 3;

    /**
     * Flags applied by the next loader thread iteration,
     * bit 1 clears the loader
     */
    protected int pendingFlags;

    /**
     * Queue that will hold items waiting to be sorted into
     * {@link #itemQueue} the next time a worker thread
     * iteration takes place.
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> holdingBay;
    protected final Object holdingLock;

    /**
     * Queue that worker threads will take from as they each
     * fetch the next available image to load
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> itemQueue;

    /**
     * Current active Threads that process this
     * loader's queue
     */
    protected final List<ImageLoaderThread> loaderThreads;
    protected final Object loaderLock;

    /**
     * Cache of loaded bitmaps by item
     *
     * These are soft references, we can always load a bitmap again easily
     */
    protected final Map<JobItem, SoftReference<Bitmap>> bitmapCache;

    /**
     * Tokens registered for each queued item
     */
    protected final Map<JobItem, List<WeakReference<Object>>> itemToTokens;

    /**
     * Latest item requested for each token, only that item
     * is delivered to the token. Tokens are weak keys.
     */
    protected final WeakHashMap<Object, JobItem> tokenToItem;
    protected final Object tokenLock;

    /**
     * The handler used to post deliveries to the thread
     * that created this loader
     */
    protected final Handler mainHandler;

    /**
     * Enables debug logging
     */
    private boolean loggingEnabled = false;

    /**
     * A count used to name {@link nz.co.meldavia.android.deprecated.JSAImageLoader.ImageLoaderThread} instances
     */
    protected static int threadCounter;
}

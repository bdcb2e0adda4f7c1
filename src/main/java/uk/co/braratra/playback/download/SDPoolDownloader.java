/*
 * Runs downloads on a fixed pool of POOL_SIZE threads, while a single queue thread asks the
 * provider for work, so provider.getItems is never called from two threads at once. processQueue
 * schedules a queue pass. Each item started gets a ProgressItem that stays in downloads until its
 * run ends. The end of a run is reported to the provider, then to the listeners, and then
 * processQueue runs again, which keeps the pool full. Both locks are always taken queueLock first
 * and downloads second, and stopDownloading takes only downloads.
 */
package uk.co.braratra.playback.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloader that fetches up to a fixed number of items at once, each on a thread of its pool.
 * The provider is asked for items on a single background thread whenever the queue is processed
 * and after each download ends, so a download that ends starts the next one.
 */
public class SDPoolDownloader<I extends SDDownloader.Item, S> implements SDDownloader<I, S> {

    /** Number of downloads run at once. */
    public static final int POOL_SIZE = 2;

    /**
     * Told of the downloads as they are added, progress and complete.
     */
    public interface Listener<I, S> {

        void onDownloadAdded(@NonNull ProgressItem<I, S> downloadItem);

        void onDownloadProgress(@NonNull ProgressItem<I, S> progressItem);

        void onDownloadComplete(@NonNull ProgressItem<I, S> downloadItem);

    }

    @NonNull
    private final Provider<I, S> provider;

    @NonNull
    private final Function<I, S> function;

    /**
     * Copy-on-write, so listeners can be walked from several threads without a lock while others
     * are being added.
     */
    @NonNull
    private final List<Listener<I, S>> listeners = new CopyOnWriteArrayList<>();

    // downloads in progress
    @NonNull
    private final Set<ProgressItem<I, S>> downloads = new LinkedHashSet<>();

    // held while the provider hands out items and while it records an end, so that it never hands
    // out an item whose end it has recorded but the pool has not yet let go of
    @NonNull
    private final Object queueLock = new Object();

    @NonNull
    private final ExecutorService queueExecutor = Executors.newSingleThreadExecutor();

    @NonNull
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(POOL_SIZE);

    // downloads run from the start, until stopped
    private volatile boolean started = true;

    public SDPoolDownloader(@NonNull Provider<I, S> provider, @NonNull Function<I, S> function) {
        this.provider = provider;
        this.function = function;
    }

    /** Add a listener. */
    public void addListener(@NonNull Listener<I, S> listener) {
        listeners.add(listener);
    }

    /** Stop downloading: no new download starts and those in progress are cancelled. */
    public void stopDownloading() {
        // Clearing started first means a queue pass running at the same time skips any further
        // items. The cancelled downloads end with success false and no exception, unless the
        // function throws.
        started = false;
        synchronized (downloads) {
            for (ProgressItem<I, S> download : downloads) download.cancel();
        }
    }

    /** A copy of the downloads in progress. */
    @NonNull
    public Set<ProgressItem<I, S>> getActiveDownloads() {
        synchronized (downloads) {
            // A HashSet copy, so callers can iterate it without the lock; the insertion order is
            // not kept.
            return new HashSet<>(downloads);
        }
    }

    @Override
    public void startDownloading(boolean processQueue) {
        started = true;
        if (processQueue) processQueue();
    }

    /** Start downloading. */
    public void resumeDownloads() {
        startDownloading(true);
    }

    @Override
    public boolean isRunning() {
        synchronized (downloads) {
            return !downloads.isEmpty();
        }
    }

    /** The download in progress for the item with the given id, or null. */
    @Nullable
    public ProgressItem<I, S> getActiveDownload(long id) {
        synchronized (downloads) {
            for (ProgressItem<I, S> download : downloads) {
                // Matches by id, so a different Item object with the same id still counts as
                // active.
                if (download.getItem().getId() == id) return download;
            }
        }
        return null;
    }

    @Override
    public void processQueue() {
        // A stopped downloader queues nothing; startDownloading has to run first.
        if (!started) return;
        // Passes run one after another on the single queue thread.
        queueExecutor.execute(new Runnable() {
            @Override public void run() {
                startPendingDownloads();
            }
        });
    }

    private void startPendingDownloads() {
        // queueLock is held for the whole pass, so no download can record its end and leave
        // downloads between the provider's answer and the checks below.
        synchronized (queueLock) {
            startPendingDownloadsLocked();
        }
    }

    private void startPendingDownloadsLocked() {
        if (!started) return;
        // items already downloading come back from the provider too, so ask for a full pool
        final List<? extends I> items = provider.getItems(POOL_SIZE);
        for (final I item : items) {
            // started is checked for each item, so a stop during the pass starts nothing more.
            if (item == null || !started) continue;
            final ProgressItem<I, S> download;
            synchronized (downloads) {
                // Example: with item 7 downloading and the provider returning 7 and 9, item 7 is
                // skipped as active and 9 fills the second slot; a full pool skips everything.
                // getActiveDownload takes the same monitor again, which Java allows.
                if (downloads.size() >= POOL_SIZE || getActiveDownload(item.getId()) != null) continue;
                // The callback forwards each progress report to the provider first and then to the
                // listeners, on the thread that called setProgress.
                download = new ProgressItem<>(item, new ProgressItem.Callback() {
                    @Override @SuppressWarnings("unchecked") public void onProgress(@NonNull ProgressItem<?, ?> progressItem) {
                        provider.onDownloadProgress((ProgressItem<I, S>) progressItem);
                        for (Listener<I, S> listener : listeners) listener.onDownloadProgress((ProgressItem<I, S>) progressItem);
                    }
                });
                downloads.add(download);
            }
            // Listeners are told outside the downloads lock.
            for (Listener<I, S> listener : listeners) listener.onDownloadAdded(download);
            downloadExecutor.execute(new Runnable() {
                @Override public void run() {
                    runDownload(download);
                }
            });
        }
    }

    private void runDownload(@NonNull ProgressItem<I, S> download) {
        boolean success = false;
        Exception exception = null;
        try {
            // This call is inside the try, so an exception from onDownloadStarted counts as a
            // failure and the function is never called.
            provider.onDownloadStarted(download);
            function.download(download);
            // A cancelled run ends with success false and no exception, which is the stopped case
            // of onDownloadFinished.
            success = !download.isCancelled();
        } catch (Exception e) {
            exception = e;
        }
        try {
            // Holding queueLock here keeps a queue pass from seeing the provider's recorded end
            // while the item is still in downloads, where it would be skipped or counted against
            // the pool.
            synchronized (queueLock) {
                try {
                    provider.onDownloadFinished(download, success, exception);
                } finally {
                    synchronized (downloads) {
                        downloads.remove(download);
                    }
                }
            }
        } finally {
            // Listeners and the next queue pass run whatever happened above; processQueue does
            // nothing once the downloader is stopped.
            for (Listener<I, S> listener : listeners) listener.onDownloadComplete(download);
            processQueue();
        }
    }

}

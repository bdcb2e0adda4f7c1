/*
 * Declares the contract between a downloader, the source of its work and the code that fetches one
 * item. The provider hands out items and is told when each download starts, progresses and ends.
 * The function does the fetching. It reports progress and checks for cancellation through the
 * ProgressItem it shares with the downloader. A ProgressItem is written on the download thread and
 * read from others, so its state is held in volatile fields.
 */
package uk.co.braratra.playback.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * A downloader: it asks a {@link Provider} for the items to fetch, fetches each through a
 * {@link Function} and reports start, progress and end back to the provider.
 */
public interface SDDownloader<I extends SDDownloader.Item, S> {

    /** Fetch the provider's pending items, if the downloader is started. */
    void processQueue();

    /** Start the downloader; with processQueue set, pending items are fetched at once. */
    void startDownloading(boolean processQueue);

    /** Whether any download is in progress. */
    boolean isRunning();

    /**
     * An item the downloader can fetch.
     */
    interface Item {

        /** The item's id, unique among the items of one provider. */
        long getId();

    }

    /**
     * Source of the items to download, told of each download's start, progress and end.
     */
    interface Provider<I, S> {

        /** At most limit items waiting for download (null entries are skipped). */
        @NonNull
        List<? extends I> getItems(int limit);

        void onDownloadStarted(@NonNull ProgressItem<? extends I, ? extends S> progressItem);

        /** success is false with no exception when the download was stopped. */
        void onDownloadFinished(@NonNull ProgressItem<? extends I, ? extends S> progressItem, boolean success, @Nullable Exception exception);

        void onDownloadProgress(@NonNull ProgressItem<? extends I, ? extends S> progressItem);

    }

    /**
     * Fetches one item, reporting through {@link ProgressItem#setProgress(long, long)} and
     * returning early when {@link ProgressItem#isCancelled()}.
     */
    interface Function<I, S> {

        /**
         * cancel only sets a flag, so a long fetch must poll isCancelled to stop early.
         */
        void download(@NonNull ProgressItem<I, S> progressItem) throws Exception;

    }

    /**
     * The state of one download: its item and the bytes so far; S is the type of stream it is read
     * through.
     */
    class ProgressItem<I, S> {

        interface Callback {
            void onProgress(@NonNull ProgressItem<?, ?> progressItem);
        }

        @NonNull
        private final I item;

        @Nullable
        private final Callback callback;

        /**
         * Volatile so that a thread reading progress sees the latest value stored by the download
         * thread.
         */
        private volatile long downloadedBytes;

        /**
         * Stays -1 until setProgress supplies a size.
         */
        private volatile long totalBytes = -1;

        /**
         * Once set, it is never cleared.
         */
        private volatile boolean cancelled;

        /**
         * Without a callback, setProgress only stores the numbers.
         */
        public ProgressItem(@NonNull I item) {
            this(item, null);
        }

        ProgressItem(@NonNull I item, @Nullable Callback callback) {
            this.item = item;
            this.callback = callback;
        }

        @NonNull
        public I getItem() {
            return item;
        }

        public long getProgressBytes() {
            return downloadedBytes;
        }

        /**
         * Returns the same field as getProgressBytes.
         */
        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        /** The size of the download, or -1 while it is not known. */
        public long getTotalBytes() {
            return totalBytes;
        }

        /**
         * The callback runs on the caller's thread, normally the download thread, after both
         * fields are stored.
         */
        public void setProgress(long downloadedBytes, long totalBytes) {
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            if (callback != null) callback.onProgress(this);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Package-private, so only code in this package can cancel; the flag alone stops nothing
         * until the function checks it.
         */
        void cancel() {
            cancelled = true;
        }

    }

}

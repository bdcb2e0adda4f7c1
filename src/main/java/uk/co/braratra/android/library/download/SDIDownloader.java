/*
 * Runs a pool of downloads fed by the download queue and publishes, as an Rx stream, the set of
 * active downloads whose source is USER_DOWNLOAD. A flag kept in SharedPreferences gates which
 * items the pool may pull, and setEnabled also resumes or stops the pool. A listener registered at
 * construction rebuilds the user-download set whenever a download is added or completes, and
 * pushes it into a BehaviorRelay that observeDownloads and observeDownload expose.
 * findUserDownload and hasUserDownloads read the pool's live active downloads instead, so they can
 * run ahead of the stream.
 */
package uk.co.braratra.android.library.download;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jakewharton.rxrelay.BehaviorRelay;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.util.Optional;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.download.SDDownloader.ProgressItem;
import uk.co.braratra.playback.download.SDPoolDownloader;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * The constructor is private, so every instance comes from create, which ties the queue, the
 * enabled flag and the logger together.
 */
public class SDIDownloader
        extends SDPoolDownloader<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

    //==============================================================================================
    // Static
    //==============================================================================================

    @NonNull
    public static SDIDownloader create(@NonNull SDIDownloadQueue downloadQueue,
                                       @NonNull SharedPreferences settings,
                                       @NonNull SDLogger logger) {
        // The settings serve twice: inside this wrapper for the enabled flag, and again in the
        // constructor for the pool's own wrapper.
        return new SDIDownloader(new EnabledProvider<>(downloadQueue, settings), settings, logger);
    }

    //==============================================================================================
    // Inner types
    //==============================================================================================

    private static final class Listener implements SDPoolDownloader.Listener<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

        //==========================================================================================
        // Fields
        //==========================================================================================

        @NonNull
        private final WeakReference<SDIDownloader> downloaderRef;

        //==========================================================================================
        // Constructor
        //==========================================================================================

        private Listener(@NonNull SDIDownloader downloader) {
            // Held weakly so the pool's listener list does not by itself keep the downloader
            // reachable; once it is collected, each callback does nothing.
            downloaderRef = new WeakReference<>(downloader);
        }

        //==========================================================================================
        // SDPoolDownloader.Listener
        //==========================================================================================

        @Override
        public void onDownloadAdded(@NonNull ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> downloadItem) {
            SDIDownloader downloader = downloaderRef.get();
            if (downloader != null) {
                downloader.refreshUserDownloads();
            }
        }

        /**
         * Progress ticks do not republish, so the relay emits only when a download is added or
         * completes, not on each progress step.
         */
        @Override
        public void onDownloadProgress(@NonNull SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> progressItem) {

        }

        @Override
        public void onDownloadComplete(@NonNull ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> downloadItem) {
            // Refreshing here lets observeDownload emit an empty Optional once the finished item
            // is no longer among the active downloads.
            SDIDownloader downloader = downloaderRef.get();
            if (downloader != null) {
                downloader.refreshUserDownloads();
            }
        }
    }

    /**
     * Provider that hands on its provider's items only while downloads are enabled. The flag is
     * kept in the settings, so every instance over the same settings shares it, and it outlives
     * the process.
     */
    static final class EnabledProvider<I, S> implements SDDownloader.Provider<I, S> {

        /**
         * An absent key counts as enabled, because isEnabled reads it with a default of true.
         */
        private static final String KEY_ENABLED = "downloader_enabled";

        @NonNull
        private final SDDownloader.Provider<I, S> provider;

        @NonNull
        private final SharedPreferences settings;

        EnabledProvider(@NonNull SDDownloader.Provider<I, S> provider, @NonNull SharedPreferences settings) {
            this.provider = provider;
            this.settings = settings;
        }

        void setEnabled(boolean enabled) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so isEnabled sees the new value straight away.
            settings.edit().putBoolean(KEY_ENABLED, enabled).apply();
        }

        boolean isEnabled() {
            // Defaults to true, so settings that never had setEnabled called keep downloading.
            return settings.getBoolean(KEY_ENABLED, true);
        }

        @NonNull
        @Override
        public List<? extends I> getItems(int limit) {
            // When disabled, the pool is offered an empty list and starts nothing new; otherwise
            // the limit is passed on unchanged.
            return isEnabled() ? provider.getItems(limit) : Collections.<I>emptyList();
        }

        /**
         * The lifecycle callbacks are forwarded whatever the flag says, so downloads already
         * running still report start, progress and finish to the wrapped provider.
         */
        @Override
        public void onDownloadStarted(@NonNull ProgressItem<? extends I, ? extends S> progressItem) {
            provider.onDownloadStarted(progressItem);
        }

        @Override
        public void onDownloadFinished(@NonNull ProgressItem<? extends I, ? extends S> progressItem, boolean success, @Nullable Exception exception) {
            provider.onDownloadFinished(progressItem, success, exception);
        }

        @Override
        public void onDownloadProgress(@NonNull ProgressItem<? extends I, ? extends S> progressItem) {
            provider.onDownloadProgress(progressItem);
        }
    }

    //==============================================================================================
    // Fields
    //==============================================================================================

    @NonNull
    private final SDIDownloader.EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> enabledProvider;

    /**
     * Has no initial value: subscribers receive nothing until the first add or complete event runs
     * refreshUserDownloads, and after that each new subscriber gets the latest set at once.
     */
    @NonNull
    private final BehaviorRelay<Set<? extends SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> downloadsRelay = BehaviorRelay.create();

    //==============================================================================================
    // Constructor
    //==============================================================================================

    @SuppressWarnings("unchecked")
    private SDIDownloader(@NonNull EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> enabledProvider,
                          @NonNull SharedPreferences settings,
                          @NonNull SDLogger logger) {
        // The pool's provider is a second EnabledProvider over the first; both read the same
        // settings key, so items reach the pool only while the stored flag is true.
        super(new SDIDownloader.EnabledProvider<>(enabledProvider, settings), new SDDownloadFunctions.GeneralDownloadFunction(logger));
        this.enabledProvider = enabledProvider;
        // This listener is the only code here that feeds downloadsRelay.
        addListener(new SDIDownloader.Listener(this));
    }

    //==============================================================================================
    // Private
    //==============================================================================================

    // Publishes only the downloads the user started himself.
    private void refreshUserDownloads() {
        Set<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloads = getActiveDownloads();

        // A fresh set is built on every refresh, so subscribers never receive the live set from
        // getActiveDownloads().
        Set<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> userDownloads = new HashSet<>(downloads.size());
        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> download : downloads) {
            // Example: active downloads A (USER_DOWNLOAD) and B (another source) give the set {A};
            // B never reaches observers.
            if (download.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                userDownloads.add(download);
            }
        }

        // An empty set is still published rather than skipped, so observers learn that no user
        // downloads remain.
        downloadsRelay.call(userDownloads);
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    @Nullable
    public ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> findUserDownload(long downloadQueueMessageId) {
        // Scans the live active downloads, not the relay, so the answer is current even between
        // refreshes.
        Set<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloads = getActiveDownloads();

        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> download : downloads) {
            if (download.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)
                    && download.getItem().getId() == downloadQueueMessageId) {
                // Returns the first user download whose queue id matches.
                return download;
            }
        }

        // null covers both an id not among the active downloads and a matching id whose source is
        // not USER_DOWNLOAD.
        return null;
    }

    public void setEnabled(boolean enabled) {
        // The flag is stored first; getItems reads it on every call, so any item request the pool
        // makes from here on sees the new value.
        enabledProvider.setEnabled(enabled);
        if (enabled) {
            resumeDownloads();
        } else {
            // The stored flag only withholds new items; downloads already running are left to
            // stopDownloading.
            stopDownloading();
        }
    }

    public boolean isEnabled() {
        return enabledProvider.isEnabled();
    }

    @NonNull
    public Observable<? extends Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> observeDownload(final long downloadQueueMessageId) {
        // Maps each published set to the entry with the given queue id. No distinct filter is
        // applied, so repeated empty Optionals can follow one another.
        return downloadsRelay
                .map(new Func1<Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>, Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>>() {
                    @Override
                    public Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> call(Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloadItems) {
                        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> downloadItem : downloadItems) {
                            // No source check is needed here, because the relay only ever carries
                            // user downloads.
                            if (downloadItem.getItem().getId() == downloadQueueMessageId) {
                                return Optional.value(downloadItem);
                            }
                        }
                        // Example: {id 5, id 7} gives Optional.value(item 7) for id 7; a later set
                        // {id 5} gives Optional.empty().
                        return Optional.empty();
                    }
                });
    }

    /**
     * Reads the live state from getActiveDownloads() rather than the relay, so it can differ from what observers
     * last received.
     */
    public boolean hasUserDownloads() {
        Set<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloads = getActiveDownloads();
        if (downloads.size() == 0) {
            return false;
        }
        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> download : downloads) {
            if (download.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public Observable<? extends Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> observeDownloads() {
        // asObservable hides the relay, so callers can subscribe but cannot push sets into it.
        return downloadsRelay.asObservable();
    }
}

package uk.co.braratra.android.library.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.jakewharton.rxrelay.BehaviorRelay;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;

import org.apache.http.conn.ConnectTimeoutException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.Optional;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDICacheTrackUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.playback.SDHttpDataStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * Download queue responsible for downloading cache tracks queued for download.
 * The download queue is for 'inbound' download operations - downloading audio into the on-device cache.
 */

@SuppressWarnings({"deprecation", "unchecked"})
public class SDIDownloadQueue implements SDDownloader.Provider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

    public SDIDownloadQueue(@NonNull final Context context, @NonNull final Dependencies dependencies) {
        this.context = context;
        this.logger = dependencies.logger();
        this.dbHelper = dependencies.dbHelper();
        this.cacheTrackPortal = dependencies.cacheTrackPortal();
        this.storageFolderPortal = dependencies.storageFolderPortal();
        // This database comes from the application helper, not the helper passed in through
        // dependencies.
        this.database = SDIApplication.getDbHelper().getReadableDatabase();

        this.deviceState = dependencies.deviceState();

        // Progress events are throttled to at most one notification update per second, however
        // often progressSubject emits.
        this.progressSubject.throttleLast(1, TimeUnit.SECONDS).subscribe(new Action1<Integer>() {
            @Override public void call(final Integer ignored) {
                // update download progress notification
                SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateNotificationProgress(context);
            }
        });

    }

    /**
     * Dependencies required by the download queue.
     */

    public interface Dependencies {

        /**
         * Get the logger.
         *
         * @return the logger.
         */

        @NonNull
        SDLogger logger();

        /**
         * Get the database helper.
         *
         * @return the database helper.
         */

        @NonNull
        SDIDbHelper dbHelper();

        /**
         * Get a cache track portal.
         *
         * @return the cache track portal.
         */

        @NonNull
        SDIDatabaseCacheTrackPortal cacheTrackPortal();

        /**
         * Get the storage folder portal.
         *
         * @return the storage folder portal.
         */

        @NonNull
        SDIDatabaseStorageFolderPortal storageFolderPortal();

        /**
         * Get the device state.
         *
         * @return the device state.
         */

        @NonNull
        SDIDeviceState deviceState();

    }

    @NonNull
    private final Context context;

    @NonNull
    private final SDLogger logger;

    @NonNull
    private final SDIDbHelper dbHelper;

    @NonNull
    private final SDIDatabaseCacheTrackPortal cacheTrackPortal;

    @NonNull
    private final SDIDatabaseStorageFolderPortal storageFolderPortal;

    @NonNull
    private final SQLiteDatabase database;

    @NonNull
    private final SDIDeviceState deviceState;

    private int activeDownloads;

    // download items for inbound requests (map of track id: download item)
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Long, DownloadItem> downloadItems = Collections.synchronizedMap(new MaxSizeHashMap(64));

    // used to publish download progress
    @NonNull
    private final PublishSubject<Integer> progressSubject = PublishSubject.create();

    // relay for observing queued tracks
    @NonNull
    private final BehaviorRelay<List<? extends SDIDownloadTrack>> trackRelay = BehaviorRelay.create();

    // track ids which are currently queued
    @NonNull
    private final List<Long> queuedTrackIds = Collections.synchronizedList(new ArrayList<Long>());

    // artist ids which are currently queued
    @NonNull
    private final List<Long> artistIds = Collections.synchronizedList(new ArrayList<Long>());

    // number of queued tracks in an error state
    private int pendingCount;

    /**
     * Queue an additional item for download.
     *
     * @param trackId - the track id to add to the queue.
     */

    public void enqueueTrack(final long trackId) {

        SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startEnqueue(context, true, new long[]{trackId});

    }

    /**
     * Queue a track of the device for download; nothing for none (a track not on the device).
     */

    public void add(@Nullable final SDITrack track) {

        if (track != null) {
            enqueueTrack(track.getId());
        }

    }

    /**
     * Queue additional items for download.
     *
     * @param trackIds - the track ids to add to the queue.
     */

    public void enqueueTracks(final long[] trackIds) {

        SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startEnqueue(context, true, trackIds);

    }

    /**
     * Re-queue a track.
     *
     * @param trackId - the track id to add to the queue.
     */

    public void requeueTrack(final long trackId) {

        SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startRequeue(context, true, new long[]{trackId});

    }

    /**
     * Re-queue tracks.
     *
     * @param trackIds - the track ids to add to the queue.
     */

    public void requeueTracks(final long[] trackIds) {

        SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startRequeue(context, true, trackIds);

    }

    /**
     * Enqueue a single track.
     *
     * @param trackId - the track id to queue.
     */

    public void addTrackOnly(final long trackId) {

        SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startEnqueueOnly(context, true, new long[]{trackId});

    }

    /**
     * Remove the given track ids from the queue.
     *
     * @param trackIds - the track ids to remove.
     */

    public void removeTracks(final long[] trackIds) {

        // start service
        SDIDatabaseJobLauncher.RemoveFromDownloadQueueIntentService.startRemove(context, trackIds);

    }

    /**
     * Check whether the provided track ID value is currently queued.
     *
     * @param trackId - the track to check for.
     * @return whether or not the track is queued for download.
     */

    public boolean isQueued(final long trackId) {

        synchronized (queuedTrackIds) {
            // Binary search relies on queuedTrackIds staying sorted ascending, which holds because
            // refreshQueueState fills it from tracks fetched ordered by "trackid".
            return Collections.binarySearch(queuedTrackIds, trackId) >= 0;
        }

    }

    /**
     * Check whether the provided track ID values are all currently queued.
     *
     * @param trackIds - the track ids to check for.
     * @return whether or not the tracks are queued for download.
     */

    public boolean areAllQueued(final long... trackIds) {

        boolean allQueued = true;

        synchronized (queuedTrackIds) {

            for (final long trackId : trackIds) {
                // One missing id is enough to return false, so the loop stops at the first miss.
                // An empty argument list returns true.
                if (Collections.binarySearch(queuedTrackIds, trackId) < 0) {
                    allQueued = false;
                    break;
                }
            }

        }

        return allQueued;

    }

    /**
     * Check whether any of the provided track ID values is currently queued.
     *
     * @param trackIds - the track ids to check for.
     * @return whether one of the tracks is queued for download.
     */

    public boolean containsAny(final long... trackIds) {

        for (final long trackId : trackIds) {
            if (isQueued(trackId)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Queue the stored tracks of a release for download.
     *
     * @param releaseId - the database id of the release.
     */

    public void addRelease(final long releaseId) {

        final List<SDITrack.TaggedTrack> tracks = SDITrack.listReleaseTracks(dbHelper.getReadableDatabase(), releaseId);
        final long[] trackIds = new long[tracks.size()];
        for (int i = 0; i < trackIds.length; i++) {
            trackIds[i] = tracks.get(i).getId();
        }
        if (trackIds.length > 0) {
            enqueueTracks(trackIds);
        }

    }

    /**
     * Check whether the given artist id is making a download request.
     *
     * @param artistId - the artist track id to check for.
     * @return whether or not the track is queued for download.
     */

    public boolean isArtistQueued(final long artistId) {

        synchronized (artistIds) {
            return artistIds.contains(artistId);
        }

    }

    /**
     * Returns true if any queued tracks are in an error state.
     *
     * @return true if we have failed downloads.
     */

    public boolean hasFailedDownloads() {

        // Any nonzero count of rows in states -1 or -2 counts as having failed downloads.
        return this.pendingCount != 0;

    }

    /**
     * Get the current queue track list.
     */

    @NonNull
    public Observable<? extends Collection<? extends SDIDownloadTrack>> observeTracks() {

        return this.trackRelay;

    }

    /**
     * Observe the queue track information for the provided track id.
     *
     * @param trackId - the track id to observe changes for.
     * @return the queue track info.
     */

    @NonNull
    public Observable<? extends Optional<SDIDownloadTrack>> observeTrack(final long trackId) {

        // Each emission of the queue list maps to the entry for this track id, or an empty
        // Optional when the track is not queued.
        return this.trackRelay.map(new Func1<List<? extends SDIDownloadTrack>, Optional<SDIDownloadTrack>>() {
            @Override public Optional<SDIDownloadTrack> call(final List<? extends SDIDownloadTrack> queueTracks) {
                return Optional.ofNullable(findTrackById(trackId, queueTracks));
            }
        });

    }

    /**
     * Get the current queue track information for the provided track id.
     * Note that this will return null if the download queue info is not currently cached.
     *
     * @param trackId - the track id to get info for.
     * @return the download queue track info.
     */

    @Nullable
    public SDIDownloadTrack getTrack(final long trackId) {

        // This is null until refreshQueueState has pushed a first list into the relay.
        final List<? extends SDIDownloadTrack> queueTracks = this.trackRelay.getValue();

        // quick exit if none available
        if (queueTracks == null) return null;

        return findTrackById(trackId, queueTracks);
    }

    /**
     * Find the download queue info for the given track id from the provided list.
     * Assumes the provided list is sorted by track id ascending.
     *
     * @param trackId     - the track id to get info for.
     * @param queueTracks - sorted list of items in the download queue.
     * @return the download queue track info.
     */

    @Nullable
    private static SDIDownloadTrack findTrackById(final long trackId, @NonNull final List<? extends SDIDownloadTrack> queueTracks) {

        // search for the track
        final int index = Collections.binarySearch(queueTracks, new SDIDownloadTrack(trackId, -1, SDIDownloadTrack.DownloadSource.USER_DOWNLOAD), new Comparator<SDIDownloadTrack>() {
            @Override public int compare(SDIDownloadTrack lhs, SDIDownloadTrack rhs) {
                // Only track ids are compared, so the probe track built with master db id -1
                // matches any queue entry with the same track id.
                return Long.compare(lhs.getTrackId(), rhs.getTrackId());
            }
        });

        // return located track
        return index >= 0 ? queueTracks.get(index) : null;

    }

    /**
     * Refresh the current download queue state.
     * This includes an update of track ids and artist ids, to facilitate fast lookups.
     */

    private void refreshQueueState() {

        // get queue tracks in any download state
        final List<? extends SDIDownloadTrack> tracks = SDIDownloadTrack.queryTracks(database, new int[]{0, 2, -1, -2, 1},
                new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD}, "trackid", null);

        // get track ids in same order as items
        final ArrayList<Long> trackIds = JSAArrayUtil.mapCollection(tracks, new JSAArrayUtil.MapFunction<SDIDownloadTrack, Long>() {
            @Override public Long apply(final SDIDownloadTrack inputItem) {
                return inputItem.getTrackId();
            }
        });

        // get artist ids for tracks, using same order
        final List<Long> artistIds = SDITrackArtist.getArtistIds(database, JSAArrayUtil.toLongPrimitiveArray(trackIds));

        // get error count
        final int pendingCount = SDIDownloadTrack.countByStateAndSource(database, new int[]{-1, -2},
                new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD});

        // update relay
        this.trackRelay.call(tracks);

        // copy fetched track and artist ids to local lists
        this.queuedTrackIds.clear();
        // The clear and addAll pair is not atomic on the synchronized list. A lookup between the
        // two calls can see an empty or partly filled list.
        this.queuedTrackIds.addAll(trackIds);
        this.artistIds.clear();
        this.artistIds.addAll(artistIds);

        // update rest of class variables
        this.pendingCount = pendingCount;

    }

    /**
     * Re-queue cache tracks which should be upgraded.
     */

    private void upgradeCacheTracks(final int newQuality) {

        database.beginTransaction();

        // the transaction is only committed if no runtime error occurred
        boolean failed = false;

        try {

            // get cache tracks to upgrade
            final List<SDIDbeCacheTrack> upgradeTracks = SDICacheTrackUtil.getUpgradeableCacheTracks(newQuality, database);

            // Returning inside the try still passes through finally, so the empty transaction is
            // committed and ended.
            if (upgradeTracks.size() == 0) return;

            for (final SDIDbeCacheTrack cacheTrack : upgradeTracks) {

                // The external id must parse as a long; a non-numeric id throws
                // NumberFormatException and rolls back the whole batch.
                final SDITrack track = SDITrack.getTaggedTrackById(database, Long.parseLong(cacheTrack.getExternalId()));
                // a track already in the download queue is not queued again
                if (track == null || SDIDownloadTrack.findByTrackId(database, track.getId()) != null) continue;

                // add item to the download queue in the waiting state
                final SDIDownloadTrack downloadItem = new SDIDownloadTrack(track.getId(), track.getSdiId(), SDIDownloadTrack.DownloadSource.AUTO_UPGRADE);
                // State 0 is the waiting state, which makes the new row eligible for the next
                // fetchPendingItems.
                downloadItem.setDownloadState(0);
                // insert into database
                downloadItem.insert(database);
            }

        } catch (RuntimeException e) {
            failed = true;
            throw e;
        } finally {
            // A runtime error skips setTransactionSuccessful, so endTransaction rolls back every
            // insert made in this call.
            if (!failed) database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    /**
     * Fetch items whose state is 'waiting' or 'in progress' from the underlying database.
     * Also performs validation based on network state etc. to make decisions appropriately.
     */

    @NonNull
    private List<? extends DownloadItem> fetchPendingItems(final int limit) {

        // get device state
        final boolean isNetworkConnected = this.deviceState.isNetworkConnected();
        // A connection that is still being set up also counts as online for the download check.
        final boolean isOnline = isNetworkConnected || this.deviceState.isNetworkConnecting();
        final boolean autoUpgradeCache = SDIApplication.getApplicationModel().getDownloadModel().isAutoUpgradeCacheEnabled();

        // update current queue state
        refreshQueueState();

        // check if auto-upgrading cache tracks
        if (autoUpgradeCache) {
            // re-queue old tracks which should manually be re-cached
            upgradeCacheTracks(SDIDownloadTrackJob.getMediumFormat(database).getBitrate());
        }

        // check if we can download
        if (!SDIDownloadUtil.canDownload(isOnline, isNetworkConnected)) return new ArrayList<>();

        // check premium
        if (!SDIApplication.getApplicationModel().isPremiumActive()) return new ArrayList<>();

        // check we can download in the current connection type
        if (!SDIDownloadUtil.canDownloadOnCurrentConnection(context)) return new ArrayList<>();

        // check storage
        checkStorageLow();

        // fetch waiting and in-progress items from underlying database
        final SDIDownloadTrack.DownloadSource[] downloadSources = autoUpgradeCache ?
                new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD, SDIDownloadTrack.DownloadSource.AUTO_UPGRADE} :
                new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD};
        // Only waiting (0) and in-progress (2) rows are fetched. Sorting by source and state
        // descending places in-progress rows ahead of waiting ones within each source.
        final List<? extends SDIDownloadTrack> tracks = SDIDownloadTrack.queryTracks(database, new int[]{0, 2}, downloadSources, "downloadsource DESC, downloadstate DESC", limit);

        // quick exit
        if (tracks.size() == 0) return new ArrayList<>();

        // check if there are any items which need initialisation
        final List<SDIDownloadTrack> uninitialisedTracks = JSAArrayUtil.filterCollection(tracks, new JSAArrayUtil.FilterFunction<SDIDownloadTrack>() {
            @Override public boolean test(final SDIDownloadTrack inputItem) {
                // items without a master db id have not been initialised
                return inputItem.getSdiId() <= 0;
            }
        });
        // check if we need to initialise any items
        if (uninitialisedTracks.size() != 0) {
            // initialise features
            maybeInitialiseFeatures();
        }

        // map results to download items
        final List<? extends DownloadItem> downloadItems = JSAArrayUtil.mapCollection(tracks, new JSAArrayUtil.MapFunction<SDIDownloadTrack, DownloadItem>() {
            @Override public DownloadItem apply(final SDIDownloadTrack inputItem) {
                // This can return null when the track, tagged track, cache track or format cannot
                // be resolved, so the returned list may contain null entries.
                return createDownloadItem(inputItem.getTrackId());
            }
        });

        return downloadItems;

    }

    /**
     * Initialise various features with the server if necessary.
     */

    private void maybeInitialiseFeatures() {

        final SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();

        // check if we are currently initing
        final boolean initing = downloadModel.isInitialising();
        // check if the player is ready
        final boolean playerReady = SDIApplication.isAppReady();

        // determine whether feature init should kick-off
        final boolean initFeatures = !initing && playerReady;
        // quick exit if not triggering features
        if (!initFeatures) return;

        // update init state
        downloadModel.setInitialising(true);

        final boolean initComplete = downloadModel.isAutoUpgradeCacheEnabled();

        if (initComplete) {
            SDIApplication.getInstance().onFeatureInit();
        }

    }

    /**
     * Create a download item for the given track id.
     *
     * @param trackId - the track id to create a download item for.
     * @return the newly created download item
     */

    @Nullable
    private DownloadItem createDownloadItem(final long trackId) {

        // an item set up in a backup format after a failed download is used once in its place
        final DownloadItem backupDownloadItem = this.downloadItems.remove(trackId);
        if (backupDownloadItem != null) return backupDownloadItem;

        // device state info
        final boolean isNetworkConnected = this.deviceState.isNetworkConnected();
        final boolean overrideBandwidthChecks = SDIApplication.getApplicationModel().getDownloadModel().isOverrideBandwidthChecks();

        // get download info
        final SDIDownloadTrack downloadTrack = SDIDownloadTrack.findByTrackId(database, trackId);
        if (downloadTrack == null) return null;

        // get tagged track for track id
        final SDITrack.TaggedTrack taggedTrack = SDITrack.getTaggedTrackById(database, trackId);
        if (taggedTrack == null) return null;

        // get cache track
        final SDIDbeCacheTrack cacheTrack = SDIMediaServer.getCacheTrackForActiveDownload(context, database, taggedTrack, isNetworkConnected, overrideBandwidthChecks);
        // A cache track without a format cannot be downloaded, so no item is built for it.
        if (cacheTrack == null || SDIFormat.getByDbId(database, cacheTrack.getFormatId()) == null) return null;

        // build download item
        final DownloadItem downloadItem = new DownloadItem(downloadTrack, cacheTrack, taggedTrack);

        return downloadItem;
    }

    /**
     * Reset the given item to the waiting state.
     *
     * @param downloadInfo - the download progress item to reset.
     */

    private void resetItemState(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> downloadInfo) {

        final DownloadItem downloadItem = downloadInfo.getItem();
        final SDIDownloadTrack downloadTrack = downloadItem.getDownloadTrack();

        // reset download state for item
        setTrackState(downloadTrack, 0);

    }

    /**
     * Check the storage level and display a message if storage is low.
     */

    private void checkStorageLow() {

        final SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();

        // check current storage low state
        final boolean wasStorageLow = downloadModel.isStorageLow();
        final boolean isStorageLow = SDIDownloadUtil.isStorageLow(context);

        // check if storage is still low
        if (wasStorageLow && isStorageLow) {
            // reset storage state
            downloadModel.resetStorageLow();
            // show message
            SDIApplication.showToastResource(R.string._toast_phone_storage_low, Toast.LENGTH_LONG);
        }

    }

    /**
     * Mark the given download job as complete in all the relevant places (model, database etc.).
     *
     * @param downloadInfo - the download information to complete.
     */

    private void completeDownload(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> downloadInfo) {

        // extract basic info
        final DownloadItem downloadItem = downloadInfo.getItem();

        // extract cache track info
        final SDIDbeCacheTrack cacheTrack = downloadItem.getCacheTrack();

        // mark track as downloaded in the downloadTrack queue
        this.setTrackState(downloadItem.getDownloadTrack(), 1);

        // quick exit if the cache track is already complete
        if (cacheTrack.getCacheState().equals(SDIDbeCacheTrack.CacheState.COMPLETE)) {
            // A cache track that is already complete needs no rename or row update, and the
            // completion services are skipped.
            return;
        }

        // rename file to remove PARTIAL cache file extension
        final File partialFile = cacheTrack.getFile(this.context);

        // new file path ordered list
        final SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> storageFolderPath = resolveStorageFolderPath(cacheTrack);

        // check whether cache folder was found
        if (storageFolderPath == null) {
            // log error
            this.logger.error("SDIDownloadQueue", "error retrieving storage folder path for cache track: " + cacheTrack);
            // show error to user
            handleDownloadError(downloadInfo, new RuntimeException("error retrieving storage folder path"));
            // No transaction is open at this point, so returning here leaves the database
            // untouched apart from what handleDownloadError writes.
            return;
        }

        // update cache track
        this.database.beginTransaction();

        // attempt download rename and db update
        try {

            // attempt file rename
            final File newFile = new File(storageFolderPath.getStorageFolder().getPath(), storageFolderPath.getRelativePath());
            // The partial file is moved to its final path before the row is updated. If the update
            // then fails, the file is already at the new location.
            final boolean fileRenamed = JSAFileUtil.tryMove(partialFile, newFile);

            // assume failure if file isn't renamed
            if (!fileRenamed) {
                // log error
                this.logger.error("SDIDownloadQueue", "error renaming complete cache track: " + partialFile + " " + newFile);
                // show error to user
                handleDownloadError(downloadInfo, new RuntimeException("error renaming complete cache track"));
                // handleDownloadError runs while this transaction is still open, so its database
                // writes join this transaction.
                return;
            }

            // attempt download state update
            final JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);

            cacheTrack.setCacheState(SDIDbeCacheTrack.CacheState.COMPLETE);
            // The byte count is narrowed to int, so a file of 2 GiB or more would store a wrapped
            // value.
            cacheTrack.setContentLengthBytes((int) downloadInfo.getProgressBytes());
            cacheTrack.setLocalFilename(storageFolderPath.getRelativePath());
            cacheTrack.setStorageFolder(storageFolderPath.getStorageFolder());

            final boolean cacheTrackUpdated = this.dbHelper.getTypedDb(SDIDbeCacheTrack.class).updateItem(cacheTrack, this.database, updateParams);

            // assume failure if cache track is not updated
            if (!cacheTrackUpdated) {
                // log error
                this.logger.error("SDIDownloadQueue", "complete cache track not updated: " + cacheTrack);
                // show error to user
                handleDownloadError(downloadInfo, new RuntimeException("cache track not updated"));
                return;
            }

        } finally {

            // The transaction is marked successful on every exit, including the early returns
            // after a failed rename or a failed update. Whatever was written before that point is
            // committed.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();

        }

        // start service to send completion notice
        SDIDatabaseJobLauncher.UpdateTrackCacheStateIntentService.startUpdate(this.context, downloadItem.getTrackId());

        // update download date to ensure cache ordering is correct
        SDIDatabaseJobLauncher.UpdateTrackDownloadDateIntentService.startUpdate(this.context, downloadItem.getTrackId(), new Date());

        // spring clean cache
        SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startSpringClean(this.context);

        // scan with media scanner
        SDIServiceJobUtil.ScanWithMediaScannerIntentService.scheduleScan(this.context, cacheTrack.getLocalFile().getPath());

        // analytics
        SDIAnalyticsUtil.downloadTrackSuccessful(this.deviceState.isNetworkConnected(), cacheTrack.getFormatId());

    }

    /**
     * Set the current state of the track.
     *
     * @param downloadTrack - the download track object.
     * @param downloadState - the download state to set to the track.
     */

    private boolean setTrackState(@NonNull final SDIDownloadTrack downloadTrack, final int downloadState) {

        // set download track state and update in database
        final boolean downloadStateUpdated = downloadTrack.setDownloadState(downloadState).update(this.database);

        // broadcast that download queue has changed
        JSABroadcastSender.sendAction(this.context, "download_queue_modified");

        // retrieve application model interface for track state
        final SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();

        // indicate track download is complete
        if (downloadState == 1) downloadModel.setTrackDownloaded(downloadTrack.getSdiId());
            // indicate download failure
        else if (downloadState == -1) downloadModel.setTrackFailed(downloadTrack.getSdiId());
            // indicate download is final failure state
        else if (downloadState == -2)
            downloadModel.setTrackFailed(downloadTrack.getSdiId());

        // The broadcast and model updates above run even when the database update returned false.
        return downloadStateUpdated;
    }

    /**
     * Resolve the storage folder path for the given cache track.
     *
     * @param cacheTrack - the cache track to get storage folder path for.
     * @return the storage folder path for the given cache track, or null if no suitable path can be found.
     */

    @Nullable
    private SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> resolveStorageFolderPath(@NonNull final SDIDbeCacheTrack cacheTrack) {

        // get target directory and file info
        final File cacheDirectory = SDIDownloadTrackJob.getCacheDirectory(this.context);
        // The target path is derived from the track id and format, so both must be set on the
        // cache track.
        final String relativeFilePath = SDIDownloadTrackJob.getRelativeFilePath(Long.parseLong(cacheTrack.getExternalId()), SDIFormat.getByDbId(this.database, cacheTrack.getFormatId()));

        // create the target file
        final File targetFile = new File(cacheDirectory, relativeFilePath);

        // look up the storage folder path in the final cache folders
        return this.storageFolderPortal.findFolderForFile(targetFile, SDIDbeStorageFolder.FolderType.PRIMARY,
                SDIDbeStorageFolder.FolderType.SECONDARY, SDIDbeStorageFolder.FolderType.TERTIARY);
    }

    /**
     * Find or insert a {@link SDIDbeCacheTrack} for the given audio file,
     * based on whether the combination of external id, track source and format id already exists.
     *
     * @throws IOException a new cache track could not be inserted or retrieved.
     */

    @NonNull
    private SDIDbeCacheTrack findOrInsertCacheTrack(@NonNull final SDIDbeCacheTrack cacheTrack, @NonNull final SDIFormat format) throws IOException {

        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);

        // search by combination of track id and format fetch
        this.database.beginTransaction();

        // the transaction is only committed if no I/O or runtime error occurred
        boolean failed = false;

        try {

            // query cache track database
            final String externalId = cacheTrack.getExternalId();
            final String source = cacheTrack.getTrackSource().toString();
            final String formatId = Long.toString(format.getDbId());

            // Existing rows are matched on external id, track source and format id together, so
            // the same track in another format gets its own row.
            final SDIDbeCacheTrack fetchedCacheTrack = cacheTrackDb.getSelectedItem(new String[]{"sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id"}, new String[]{
                    externalId, source, formatId}, this.database, true);

            // quick exit - use existing cache track if it exists
            if (fetchedCacheTrack != null) return fetchedCacheTrack;

            // insert a new cache track if we haven't identified an existing one
            final SDIDbeCacheTrack newCacheTrack = this.cacheTrackPortal.insertCacheTrackInFolderType(SDITrack.getTaggedTrackById(this.database, Long.parseLong(cacheTrack.getExternalId())), format, cacheTrack.getTrackSource(), -1, SDIDbeStorageFolder.FolderType.PARTIAL);

            // ensure we managed to insert a cache track
            if (newCacheTrack == null) throw new IOException("new track cannot be inserted: " + cacheTrack.getExternalId() + " " + format + " " + cacheTrack.getTrackSource());

            // fetch the newly inserted track
            final SDIDbeCacheTrack insertedCacheTrack = cacheTrackDb.getItem(newCacheTrack, database, true);
            // ensure we can find the newly inserted cache track
            if (insertedCacheTrack == null) throw new IOException("error retrieving newly inserted cache track: " + cacheTrack.getExternalId() + " " + format + " " + cacheTrack.getTrackSource());

            return insertedCacheTrack;

        } catch (IOException | RuntimeException e) {
            failed = true;
            throw e;
        } finally {
            // Any I/O or runtime error skips setTransactionSuccessful, so an insert without a
            // following successful read-back is rolled back.
            if (!failed) this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }

    }

    /**
     * Handle a download error.
     *
     * @param download  - the download progress item associated with the error.
     * @param exception - the exception which prompted the error.
     */

    private void handleDownloadError(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> download, @NonNull final Exception exception) {

        // ignore certain connection timeout errors (socket exception means that internet was lost)
        if (exception instanceof ConnectTimeoutException
                || exception instanceof SocketException
                || (exception.getCause() instanceof ConnectTimeoutException)
                || (exception.getCause() instanceof SocketException)) {
            // reset download item for later retry
            this.resetItemState(download);
            return;
        }

        final DownloadItem downloadItem = download.getItem();

        // extract cache track config
        final CacheTrackConfig downloadConfig = downloadItem.getCacheTrackConfig();

        // requeueTrack the download item with a different format
        final SDIFormat format = SDIDownloadTrackJob.findBackupFormat(this.context, downloadItem.getTrack(), this.database, downloadItem.getTrackId(), new SCMServerUtil.ServerAccessToken(downloadConfig.getToken(), downloadConfig.getTokenSecret()), downloadConfig.getShopId());

        // check if we managed to find a suitable backup format to requeueTrack
        if (format != null) {

            try {

                // find or insert existing cache track
                final SDIDbeCacheTrack cacheTrack = this.findOrInsertCacheTrack(downloadItem.getCacheTrack(), format);

                // requeueTrack download item
                final DownloadItem backupDownloadItem = new DownloadItem(DownloadItem.downloadTrackOf(downloadItem), cacheTrack, downloadItem.getTaggedTrack());

                // apply the new download item to the pending item map
                this.downloadItems.put(downloadItem.getTrackId(), backupDownloadItem);

                // reset download item for manual operations
                this.resetItemState(download);

                return;

            } catch (IOException e) {
                // ignored - subsequent error handling will kick in
            }

        }

        // check for an invalid response code
        final SDHttpDataStream.InvalidResponseCodeException invalidResponseCodeException =
                (exception instanceof SDHttpDataStream.InvalidResponseCodeException) ? (SDHttpDataStream.InvalidResponseCodeException) exception : null;
        // mark whether this was a permanent failure
        final boolean isPermanentFailure = (invalidResponseCodeException != null && invalidResponseCodeException.getResponseCode() == 403);

        // set track download state
        this.setTrackState(downloadItem.getDownloadTrack(), isPermanentFailure ? -2 : -1);

        // for permanent failure, indicate we couldn't find a matching file
        if (isPermanentFailure) SDIAnalyticsUtil.downloadTrackFailed403(exception.getMessage());
        else SDIAnalyticsUtil.downloadFailed(exception);

    }

    /**
     * Fetch download items for the pending queued tracks.
     */

    @NonNull
    @Override
    public List<? extends DownloadItem> getItems(final int limit) {

        return this.fetchPendingItems(limit);

    }

    @Override
    public void onDownloadStarted(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> downloadInfo) {

        // increment download count
        this.activeDownloads++;

        // retrieve queued item
        final DownloadItem downloadItem = downloadInfo.getItem();

        // indicate track download is in-progress
        this.setTrackState(downloadItem.getDownloadTrack(), 2);

        // update last accessed date for cache track
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDbHelper = this.dbHelper.getTypedDb(SDIDbeCacheTrack.class);
        final SDIDbeCacheTrack cacheTrack = downloadItem.getCacheTrack();
        final JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
        cacheTrack.setLastAccessTimestamp(new Date());
        // Only the two last-access columns are written, so other fields of the cached object are
        // left unchanged in the database.
        cacheTrackDbHelper.updateItem(cacheTrack, this.database, new String[]{
                "sdicachetrack_last_access_timestamp",
                "sdicachetrack_last_access_timestamp_unix"
        }, updateParams);

    }

    @Override
    public final void onDownloadFinished(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> downloadInfo,
                        final boolean success, @Nullable final Exception exception) {

        // decrement download count
        this.activeDownloads--;

        // handle the download result
        if (success) {
            this.completeDownload(downloadInfo);
        } else if (exception != null) {
            // A failure without an exception is treated as an interruption: the item goes back to
            // waiting instead of being marked failed.
            this.handleDownloadError(downloadInfo, exception);
        } else {
            this.resetItemState(downloadInfo);
        }

        // if no more active downloads, kill notification
        if (this.activeDownloads == 0) {
            // The notification is removed only after the last active download finishes.
            SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateNotificationRemoved(this.context);
        }

        // update download progress to handle successful or failed download
        this.progressSubject.onNext(0);

    }

    @Override
    public void onDownloadProgress(@NonNull final SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> downloadInfo) {

        // get progress in bytes
        final long progressBytes = downloadInfo.getProgressBytes();

        // update cache track file to indicate complete size
        final SDIDbeCacheTrack cacheTrack = downloadInfo.getItem().getCacheTrack();

        // write the cache track content length if we don't already have it
        if (cacheTrack.getContentLengthBytes().intValue() <= 0) {
            final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDbHelper = this.dbHelper.getTypedDb(SDIDbeCacheTrack.class);
            final JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
            // Narrowing to int wraps for byte counts of 2 GiB or more.
            cacheTrack.setContentLengthBytes((int) progressBytes);
            cacheTrackDbHelper.updateItem(cacheTrack, this.database, new String[]{
                    "sdicachetrack_content_length_bytes"
            }, updateParams);
        }

        // update download progress and let listener know to update progress
        this.progressSubject.onNext(0);

    }


    /**
     * A queued track ready for download: its queue row, the cache track its bytes go into and the
     * track itself, with the account it is fetched for.
     */
    public static final class DownloadItem implements SDDownloader.Item {

        @NonNull
        private final SDIDownloadTrack downloadTrack;

        @NonNull
        private final SDIDbeCacheTrack cacheTrack;

        @NonNull
        private final SDITrack.TaggedTrack taggedTrack;

        @NonNull
        private final CacheTrackConfig cacheTrackConfig;

        public DownloadItem(@NonNull final SDIDownloadTrack downloadTrack, @NonNull final SDIDbeCacheTrack cacheTrack, @NonNull final SDITrack.TaggedTrack taggedTrack) {
            this.downloadTrack = downloadTrack;
            this.cacheTrack = cacheTrack;
            this.taggedTrack = taggedTrack;
            this.cacheTrackConfig = CacheTrackConfig.current();
        }

        @NonNull
        public static SDIDownloadTrack downloadTrackOf(@NonNull final DownloadItem downloadItem) {
            return downloadItem.downloadTrack;
        }

        public long getTrackId() {
            return downloadTrack.getTrackId();
        }

        @Override
        public long getId() {
            return getTrackId();
        }

        @NonNull
        public SDIDownloadTrack getDownloadTrack() {
            return downloadTrack;
        }

        @NonNull
        public SDIDbeCacheTrack getCacheTrack() {
            return cacheTrack;
        }

        @NonNull
        public SDITrack.TaggedTrack getTaggedTrack() {
            return taggedTrack;
        }

        @NonNull
        public SDITrack getTrack() {
            return taggedTrack;
        }

        @NonNull
        public CacheTrackConfig getCacheTrackConfig() {
            return cacheTrackConfig;
        }

    }

    /**
     * The signed-in account and shop a download is made for.
     */
    public static final class CacheTrackConfig {

        @Nullable
        private final String token;

        @Nullable
        private final String tokenSecret;

        @Nullable
        private final String shopId;

        public CacheTrackConfig(@Nullable final String token, @Nullable final String tokenSecret, @Nullable final String shopId) {
            this.token = token;
            this.tokenSecret = tokenSecret;
            this.shopId = shopId;
        }

        /** The config of the account signed in now. */
        @NonNull
        static CacheTrackConfig current() {
            final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
            final JSATuple<String, String> accessToken = applicationModel.getAccessToken();
            return new CacheTrackConfig(accessToken == null ? null : accessToken.getFirst(), accessToken == null ? null : accessToken.getSecond(),
                    applicationModel.getPreferencesModel().getShopId());
        }

        @Nullable
        public String getToken() {
            return token;
        }

        @Nullable
        public String getTokenSecret() {
            return tokenSecret;
        }

        @Nullable
        public String getShopId() {
            return shopId;
        }

    }

    /**
     * Map that drops its eldest entry once it holds more than its maximum size.
     */
    static final class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {

        private final int maxSize;

        MaxSizeHashMap(final int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }

    }

}

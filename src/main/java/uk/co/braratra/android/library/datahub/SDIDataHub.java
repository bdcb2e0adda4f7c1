/*
 * Gives the screens one entry point for data. Catalogue calls pass through to the network hub, and
 * the user's music is read and written in the database inside Observable.fromCallable. Refresh and
 * change calls report to SDIDataHubCallbacks. Dependencies are filled lazily through
 * ObjectGraphDependencies. The shop genres are the only cached data, kept in mShopGenres with
 * mRefreshRequired, which restart, the refresh methods and getShopGenres all touch.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.tuple.JSATuple;

import retrofit.Callback;
import retrofit.RetrofitError;

import rx.Observable;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * One place the screens ask for data: the store's catalogue through the network hub, the user's
 * playlists and tracks from the database, and the refreshes of user, local and country content.
 * Calls return cold Observables; the caller picks the schedulers.
 */
public class SDIDataHub {

    /** What the hub takes from the object graph, injected on first use (the graph builds the hub). */
    public static class ObjectGraphDependencies {
        /**
         * The one field set by the constructor. It is the context through which the graph is
         * reached.
         */
        final Context mContext;
        @Inject SDINetworkHub mNetworkHub;
        @Inject SDIDataHubCallbacks mCallbacks;
        @Inject SDIApplicationModel mApplicationModel;
        @Inject SDIDbHelper mDbHelper;
        @Inject SDIPlaylistPortal mPlaylistPortal;
        @Inject SDIApplicationJobLauncher mApplicationJobLauncher;
        /**
         * Read and written only inside synchronized get, so two threads asking at once still
         * inject once.
         */
        private boolean mInjected;

        public ObjectGraphDependencies(Context context) {
            mContext = context;
        }

        synchronized ObjectGraphDependencies get() {
            if (!mInjected) {
                // If injection throws, mInjected stays false and the next call tries again.
                JDHInjectUtil.inject(mContext, this);
                mInjected = true;
            }
            return this;
        }
    }

    private final ObjectGraphDependencies mDependencies;
    /**
     * Volatile, so writes from any thread are seen without locking. The genre cache and this flag
     * are separate fields, so a reader may see one changed before the other.
     */
    private volatile boolean mRefreshRequired;
    private volatile boolean mAutoSyncEnabled = true;
    private volatile List<SDIGenre> mShopGenres;

    public SDIDataHub(ObjectGraphDependencies dependencies) {
        mDependencies = dependencies;
    }

    private ObjectGraphDependencies deps() {
        // Every dependency use goes through here, so the first call of any method triggers the
        // injection.
        return mDependencies.get();
    }

    // ------------------------------------------------------------------ state

    /** Drops everything the hub holds (after a sign-out): the next reads go to their sources again. */
    public void restart() {
        mShopGenres = null;
        // With the cache null and the flag set, the next getShopGenres goes to the network.
        mRefreshRequired = true;
        mAutoSyncEnabled = true;
    }

    /** Marks cached content stale, so the next read fetches it again. */
    public void setRefreshRequired(boolean refreshRequired) {
        mRefreshRequired = refreshRequired;
    }

    /** Whether refreshing user content also syncs the user's playlists. */
    public void setAutoSyncEnabled(boolean autoSyncEnabled) {
        mAutoSyncEnabled = autoSyncEnabled;
    }

    /** Refreshes what the signed-in user owns on the server (playlists, when auto sync is on). */
    public void refreshUserContent(boolean force) {
        // A signed-out user starts no sync and gets no callback.
        if (!SDIShopHelper.isLoggedIn()) {
            return;
        }
        // force overrides a disabled auto sync: with auto sync off and force true, the playlist
        // sync still starts.
        if (mAutoSyncEnabled || force) {
            deps().mApplicationJobLauncher.startPlaylistSync();
        }
        // Reported whether or not a sync was started.
        deps().mCallbacks.onContentRefreshed("user");
    }

    /** Re-reads the music on the device; cached local reads are dropped. */
    public void refreshLocalMedia(boolean force) {
        // Only ever raises the flag. force false leaves an earlier true in place.
        mRefreshRequired = mRefreshRequired || force;
        deps().mCallbacks.onContentRefreshed("local");
    }

    /** The country (and so the shop) changed: the shop content is fetched again for it; a store failure ends it empty. */
    public Observable<List<SDIGenre>> refreshCountryContent() {
        // Done at call time, not at subscription. A null cache sends getShopGenres to the network
        // whatever mRefreshRequired is.
        mShopGenres = null;
        // doOnCompleted sits before onErrorResumeNext, so after a store error the subscriber sees
        // an empty completion and "country" is not reported.
        return getShopGenres().doOnCompleted(() -> deps().mCallbacks.onContentRefreshed("country")).onErrorResumeNext(Observable.<List<SDIGenre>>empty());
    }

    public void notifyBasketChanged(long trackId, long releaseId, boolean removed) {
        deps().mCallbacks.onBasketChanged(trackId, releaseId, removed);
    }

    public void setReleaseInLibrary(long releaseId, boolean inLibrary) {
        deps().mCallbacks.onReleaseInLibraryChanged(releaseId, inLibrary);
    }

    // ------------------------------------------------------------------ store (network)

    /** The shop's genres; kept until the country changes or a refresh is required. */
    public Observable<List<SDIGenre>> getShopGenres() {
        // Read once into a local, so a restart between the check and the return cannot make this
        // emit null.
        final List<SDIGenre> genres = mShopGenres;
        if (genres != null && !mRefreshRequired) {
            // A cache hit emits at once and never touches the dependencies.
            return Observable.just(genres);
        }
        // The cache is filled only as results pass through a subscription. A failed fetch leaves
        // the cache and the flag as they were.
        return deps().mNetworkHub.getShopGenres().doOnNext(result -> {
            mShopGenres = result;
            mRefreshRequired = false;
        });
    }

    public Observable<SDIJsonMerchandisingList> getMerchandisingList(String key) {
        return deps().mNetworkHub.getMerchandisingList(key);
    }

    public Observable<List<SDIShopRelease>> getMerchandisingReleases(String url) {
        return deps().mNetworkHub.getMerchandisingReleases(url);
    }

    /** The store's current version name of the app (by its package name), for the update check. */
    public Observable<String> getAppVersionName(String packageName) {
        return deps().mNetworkHub.getAppVersionName(packageName);
    }

    public Observable<Object> getAccount(long accountId) {
        return deps().mNetworkHub.getAccount(accountId);
    }

    // ------------------------------------------------------------------ the user's music (database)

    /** Releases in the user's music (as the library's settings show it) whose title or artist contains the query. */
    public Observable<List<SDIRelease>> searchReleases(final String query) {
        // fromCallable defers the database work until subscription, on whatever scheduler the
        // caller subscribes on.
        return Observable.fromCallable(() -> {
            final SQLiteDatabase db = deps().mDbHelper.getReadableDatabase();
            final SDIApplicationModel model = deps().mApplicationModel;
            // Returns the SQL and its bound arguments as a pair. The two library settings are
            // passed on to shape which releases match.
            final JSATuple<String, String[]> sql = SDIRelease.buildSearchQuery(query, model.getPreferencesModel().isShowLocalMusic(), model.getYourMusicModel().isShowOnDeviceOnly());
            final List<SDIRelease> releases = new ArrayList<>();
            // try-with-resources closes the cursor even if a release lookup throws.
            try (Cursor cursor = db.rawQuery(sql.getFirst(), sql.getSecond())) {
                // Throws IllegalArgumentException if the query's rows lack sdirelease_id.
                final int idColumn = cursor.getColumnIndexOrThrow("sdirelease_id");
                while (cursor.moveToNext()) {
                    // Each row gives only an id, and the full release is loaded by a separate
                    // query per row. Ids that no longer resolve are skipped.
                    final SDIRelease release = SDIRelease.findById(db, cursor.getLong(idColumn));
                    if (release != null) {
                        releases.add(release);
                    }
                }
            }
            return releases;
        });
    }

    /** As below, with the user's music settings. */
    public Observable<List<SDIPlayableDataPlaylistTrack>> getPlaylistTracks(final long playlistId, final SDIApplicationModel.Settings playbackSettings, final SDIApplicationModel.Settings musicSettings) {
        // Both filters are read from musicSettings.
        return getPlaylistTracks(playlistId, musicSettings.isShowOnDeviceOnly(), musicSettings.isShowLocalMusic());
    }

    /** A playlist's playable tracks, filtered by the track option while the user limits what is shown. */
    public Observable<List<SDIPlayableDataPlaylistTrack>> getPlaylistTracks(final long playlistId, final boolean showOnDeviceOnly, final boolean showLocalMusic) {
        // The two switches fold into one. Device-only false with local music true gives false; any
        // other pair gives true.
        return Observable.fromCallable(() -> deps().mPlaylistPortal.queryPlayableTracks(playlistId, showOnDeviceOnly || !showLocalMusic));
    }

    /** The music stored on the device, as playable items. */
    public Observable<List<? extends SDIPlayableItem>> getLocalTracks() {
        return Observable.fromCallable(() -> {
            final List<SDIPlayableItem> tracks = new ArrayList<>();
            final SQLiteDatabase db = deps().mDbHelper.getReadableDatabase();
            // The loop's null check and try-with-resources both accept a null cursor, which yields
            // an empty list.
            try (Cursor cursor = SDITrack.getAudioTracks(db, false, true)) {
                while (cursor != null && cursor.moveToNext()) {
                    // a stored track plays as the item the play queue makes of it
                    final SDIPlayableItem item = SDIPlayerService.createPlayQueueItem(db, SDITrack.fromCursor(cursor).getId());
                    // Tracks the play queue cannot make an item of are left out.
                    if (item != null) {
                        tracks.add(item);
                    }
                }
            }
            return tracks;
        });
    }

    /** Re-reads the stored details of the given tracks; emits the list when done. */
    public Observable<List<SDITrack.TaggedTrack>> getTrackDetails(final List<SDITrack.TaggedTrack> tracks) {
        return Observable.fromCallable(() -> {
            final SQLiteDatabase db = deps().mDbHelper.getReadableDatabase();
            final List<SDITrack.TaggedTrack> details = new ArrayList<>();
            for (final SDITrack.TaggedTrack track : tracks) {
                final SDITrack.TaggedTrack stored = SDITrack.getTaggedTrackById(db, track.getId());
                // A track no longer stored is kept as passed in, so the output matches the input
                // in length and order.
                details.add(stored != null ? stored : track);
            }
            return details;
        });
    }

    /** Deletes the tracks (by database id) from the user's music. */
    public Observable<Boolean> deleteTracks(final long[] trackIds) {
        return Observable.fromCallable(() -> {
            final SQLiteDatabase db = deps().mDbHelper.getWritableDatabase();
            // An empty array emits true.
            boolean allDeleted = true;
            for (final long trackId : trackIds) {
                // Every track is attempted. &= keeps the result false after the first failure
                // without stopping the loop.
                allDeleted &= SDITrack.deleteTrack(trackId, db);
            }
            return allDeleted;
        });
    }

    /**
     * Removes one entry (by its row id) from a playlist and asks for a sync; emits the playlist as
     * it now stands.
     */
    public Observable<SDIPlaylist> removeTrackFromPlaylist(final Long playlistId, final Long playlistTrackId) {
        return Observable.fromCallable(() -> {
            final SQLiteDatabase db = deps().mDbHelper.getWritableDatabase();
            // Both ids must match, so a row id from another playlist deletes nothing. The ids are
            // bound arguments, not spliced into the SQL.
            db.delete(SDIPlaylistTrack.TABLE_NAME, SDIPlaylistTrack.COL_ID + " = ? AND " + SDIPlaylistTrack.COL_PLAYLIST_ID + " = ?",
                    new String[]{String.valueOf(playlistTrackId), String.valueOf(playlistId)});
            // Runs whether or not a row was deleted.
            SDIPlaylist.markUpdated(db, playlistId);
            // Sent after the database change, so a receiver reading the playlist sees the row
            // gone.
            JSABroadcastSender.sendAction(deps().mContext, "playlist_track_deleted_by_user_in_database");
            final SDIDataPlaylist playlist = deps().mPlaylistPortal.getPlaylist(playlistId);
            // A playlist no longer found maps to null.
            return playlist == null ? null : playlist.toPlaylist();
        });
    }

    /** Renames a playlist in the background; the callback hears whether it was stored. */
    public void renamePlaylist(final long playlistId, final String name, final Callback<Boolean> callback) {
        // Subscribed here, on the io scheduler, with no observeOn, so the callback runs on an io
        // thread. The subscription is not kept, so the rename cannot be cancelled.
        Observable.fromCallable(() -> {
                    final boolean renamed = deps().mPlaylistPortal.renamePlaylist(playlistId, name);
                    if (renamed) {
                        // as the playlist jobs do: the broadcast starts the sync that renames it on the store
                        JSABroadcastSender.sendAction(deps().mContext, "playlist_renamed_by_user_in_database");
                    }
                    return renamed;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(renamed -> callback.success(renamed, null),
                        error -> callback.failure(RetrofitError.unexpectedError(null, error)));
    }
}

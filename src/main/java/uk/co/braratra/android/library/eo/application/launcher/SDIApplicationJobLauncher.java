package uk.co.braratra.android.library.eo.application.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.app.JSAHide;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateEditorialListJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIUpdateModel;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Starts application background jobs. It also runs the user id lookup synchronously on the calling
 * thread.
 */
public class SDIApplicationJobLauncher extends JSABackgroundJobLauncher {

    @Inject
    SDIApplicationModel mApplicationModel;

    public SDIApplicationJobLauncher(Context context) {
        super(context);
        // Field injection happens after super(context), so mApplicationModel is null until this
        // line runs.
        JDHInjectUtil.inject(context, this);
    }

    public void setCustomDownloadDirectory(File customDownloadDirectory) {
        UpdateCustomDownloadDirectoryIntentService.updateCustomDownloadDirectory(getContext(), customDownloadDirectory);
    }

    /** Makes the chosen folder the one new downloads go to (the settings' storage folder). */
    public void changeDownloadDirectory(File downloadDirectory) {
        setCustomDownloadDirectory(downloadDirectory);
    }

    /** Rescans the music on the device: the media scanner goes through the download folder. */
    public void scanLocalMusic() {
        SDIServiceJobUtil.ScanWithMediaScannerIntentService.scheduleScanPath(getContext(), SDIDownloadTrackJob.getDownloadDirectoryPath(getContext()));
    }

    /**
     * Removes every song and the locker's data from the device ({@link ClearLockerDataJob}), in the
     * background.
     */
    public void clearLockerData() {
        JSABackgroundJobIntentService.start(getContext(), ClearLockerDataIntentService.class);
    }

    /** Runs {@link ClearLockerDataJob}, one at a time. */
    @JSAHide
    public static class ClearLockerDataIntentService extends JSABackgroundJobIntentService<ClearLockerDataJob> {

        public ClearLockerDataIntentService() {
            super(ClearLockerDataJob.class, 1, 0);
        }
    }

    /**
     * Deletes the cached and downloaded tracks with their files (all but those playing now) and the
     * user's releases and tracks in the database; playlists and the wish list stay.
     */
    public static class ClearLockerDataJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

        @Override
        public Boolean executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) {
            final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final SDIStreamService streamService = SDIApplication.getStreamService();
            final List<Long> activeTrackIds = streamService != null ? streamService.getActiveTrackIds() : new ArrayList<Long>();
            SDIClearCacheTracksJob.clearCacheTracks(context, db, dbHelper.getTypedDb(SDIDbeCacheTrack.class), SDIClearCacheTracksJob.createTrackIdFilter(activeTrackIds), true);
            dbHelper.clearUserData(db, false);
            return true;
        }
    }

    /**
     * Blocks until the server call finishes, so it must not be called on the main thread. Any
     * failure propagates as an Exception.
     */
    public SDIUpdateLoggedInUserIdJob.Result updateLoggedInUserId() throws Exception {

        // retrieve server access token
        JSATuple publicPreferences = SDIServerJobUtil.getServerAccessTokenTuple();
        SCMServerUtil.ServerAccessToken accessToken = new SCMServerUtil.ServerAccessToken(publicPreferences);

        // run update logged in user id job
        return new SDIUpdateLoggedInUserIdJob(getContext()).updateLoggedInUserId(accessToken);
    }

    /**
     * Runs {@link SDIUpdateCustomDownloadDirectoryJob} for a user-chosen download directory, one at a
     * time.
     */
    @JSAHide
    public static class UpdateCustomDownloadDirectoryIntentService extends JSABackgroundJobIntentService<SDIUpdateCustomDownloadDirectoryJob> {

        public UpdateCustomDownloadDirectoryIntentService() {
            super(SDIUpdateCustomDownloadDirectoryJob.class, 1, 0);
        }

        public static void updateCustomDownloadDirectory(Context context, File customDownloadDirectory) {
            start(context, UpdateCustomDownloadDirectoryIntentService.class, SDIUpdateCustomDownloadDirectoryJob.createArguments(customDownloadDirectory));
        }
    }

    /**
     * Runs {@link SDIUpdateEditorialListJob}: retrieves one editorial list of the shop's home by its
     * key, a few at a time.
     */
    @JSAHide
    public static class UpdateEditorialListIntentService extends JSABackgroundJobIntentService<SDIUpdateEditorialListJob> {

        public UpdateEditorialListIntentService() {
            super(SDIUpdateEditorialListJob.class, 3, 0);
        }

        public static void start(Context context, String editorialKey) {
            start(context, UpdateEditorialListIntentService.class, SDIUpdateEditorialListJob.createArguments(editorialKey));
        }
    }

    @JSAHide
    public static class SyncPlaylistsIntentService extends JSABackgroundJobIntentService {

        public SyncPlaylistsIntentService() {
            super(SDISyncPlaylistsJob.class);
            // A failed sync is retried at most once.
            setRetryLimit(1);
        }
    }

    /**
     * Runs the locker update ({@link SDILockerUpdateService}), storing the releases and tracks the
     * user owns, with the update model's "updating" state around it.
     */
    @JSAHide
    public static class SyncFullLockerIntentService extends JSABackgroundJobIntentService<SyncFullLockerJob> {

        public SyncFullLockerIntentService() {
            super(SyncFullLockerJob.class, 1, 0);
        }
    }

    /** The job of {@link SyncFullLockerIntentService}: true when every locker page was stored. */
    public static class SyncFullLockerJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

        @Override
        public Boolean executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) {
            final SDIUpdateModel updateModel = SDIApplication.getApplicationModel().getUpdateModel();
            updateModel.setUpdating(true);
            try {
                return SDILockerUpdateService.update(context, stoppable);
            } finally {
                updateModel.setUpdating(false);
            }
        }
    }

    /** Fetches the user's whole locker into the database, when a user is signed in. */
    public void syncFullLocker() {
        if (SDIShopHelper.isLoggedIn()) {
            mApplicationModel.getUpdateModel().setUpdating(true);
            JSABackgroundJobIntentService.start(getContext(), SyncFullLockerIntentService.class);
        } else {
            JSALogUtil.logDebug("ignoring locker sync. user not logged in");
        }
    }

    public void startPlaylistSync() {
        // Logged-out users are skipped with only a debug log, so callers get no signal that the
        // sync never started.
        if (SDIShopHelper.isLoggedIn()) {
            JSABackgroundJobIntentService.start(getContext(), SyncPlaylistsIntentService.class);
        } else {
            JSALogUtil.logDebug("ignoring playlist sync. user not logged in");
        }
    }
}

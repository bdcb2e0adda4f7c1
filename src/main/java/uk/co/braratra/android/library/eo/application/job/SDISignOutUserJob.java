/*
 * Signs the current user out by tearing down app state in a fixed order. It restarts the data hub
 * and blocks until the state model is no longer busy, then destroys the player and launches a
 * download-queue clear. After that it deletes downloaded files, clears the database, reloads shop
 * home facets and deletes the user's download queue playlist. Last, it clears cache tracks,
 * keeping those whose gkeys the stream service lists for the download pane. The job wrapper
 * unpacks the user id and email and hands its injected collaborators to the static signOutUser,
 * and handleError turns any exception into false.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher.ClearDownloadQueueIntentService;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;

public class SDISignOutUserJob extends JDHDaggerBackgroundJob<Boolean> {

    private static final String EXTRA_USER_ID = "extra_user_id";
    private static final String EXTRA_USER_EMAIL = "extra_user_email";

    /**
     * Builds the bundle runJob reads back; userId may be null and is stored as a Serializable, so
     * a null id comes back as a null Long.
     */
    public static Bundle createArguments(@Nullable Long userId, @NonNull String email) {
        final Bundle params = new Bundle();
        params.putSerializable(EXTRA_USER_ID, userId);
        params.putString(EXTRA_USER_EMAIL, email);
        return params;
    }

    /**
     * Filled in by injection; runJob passes these straight to signOutUser instead of signOutUser
     * reading fields.
     */
    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject
    SDIDbHelper mDbHelper;
    @Inject
    SDIStreamService mStreamService;

    public SDISignOutUserJob(Context context) {
        super(context);
    }

    @Override
    public Boolean runJob(@Nullable Bundle params, @Nullable JSAStoppableProcess process) throws Exception {
        final Long userId = (Long) params.getSerializable(EXTRA_USER_ID);
        final String email = params.getString(EXTRA_USER_EMAIL);
        final Boolean result = signOutUser(getContext(), userId, email, mModel, mPlayerServiceLauncher, mDbHelper, mStreamService);
        return result;
    }

    /**
     * Any exception that escapes the sign-out is reported as a false result rather than rethrown.
     */
    @Override
    public Boolean handleError(@Nullable Bundle params, @NonNull Exception e, @Nullable JSAStoppableProcess process) {
        return false;
    }

    /**
     * Static so it can run without a job instance, with every collaborator passed in. It returns
     * true once all steps have run. Exceptions outside the file-deletion block are not caught here
     * and propagate to the caller.
     */
    public static Boolean signOutUser(Context context, @Nullable Long userId, @NonNull String email,
                                      @NonNull SDIApplicationModel applicationModel,
                                      @NonNull SDIPlayerServiceLauncher playerServiceLauncher,
                                      @NonNull SDIDbHelper dbHelper,
                                      @NonNull SDIStreamService mStreamService) {
        // destroy the data hub and restart
        SDIApplication.getDataHub().restart();
        // Polls once a second until the state model reports idle, so later teardown does not
        // overlap work still in progress; an interrupt is swallowed, the loop keeps waiting and
        // there is no timeout.
        while (applicationModel.getStateModel().isBusy()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        // destroy all player data
        playerServiceLauncher.destroyPlayer();

        // ensure there are no download queue tracks remaining
        ClearDownloadQueueIntentService.launch(context);

        // delete all the downloads
        final String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Errors while scanning or deleting download files are swallowed so the database and cache
        // steps still run.
        try {
            final File externalFolder = new File(downloadPath + File.separator + SDIHelper.getExternalFolderName(context));
            // Both the app folder and its download subfolder must exist and be writable before
            // anything is listed; if either check fails, no file is deleted.
            if (externalFolder.exists() && externalFolder.canWrite()) {
                final File externalDownloadFolder = new File(downloadPath + File.separator + SDIHelper.getExternalFolderName(context) + File.separator + context.getString(R.string.sdl_file_download_folder));
                if (externalDownloadFolder.exists() && externalDownloadFolder.canWrite()) {
                    final String[] fileNames = externalDownloadFolder.list();
                    for (int i = 0; i < fileNames.length; i++) {
                        final File file = new File(downloadPath + File.separator + SDIHelper.getExternalFolderName(context) + File.separator + context.getString(R.string.sdl_file_download_folder) + File.separator + fileNames[i]);
                        // Only names starting with 'L' are removed: "L123.mp3" is deleted, while
                        // "x.mp3" and "aL.mp3" stay; the result of delete() is ignored.
                        if (file.getName().indexOf('L') == 0) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // clear the database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The same writable handle is later passed to clearCacheTracks, so both steps work on one
        // connection.
        dbHelper.clearDatabase(db, false);

        // force the shop home model to reload facets from disk
        applicationModel.reloadShopHomeFacets();

        // destroy the download queue playlist
        SDIPlaylist.deleteDownloadQueuePlaylist(email, userId);

        // delete all cache tracks
        final JSATypedDbBase cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);

        // Starts empty so that, with no stream service, no cache track is excluded from clearing.
        List<Long> downloadPaneTrackGkeys = new ArrayList<>();
        if (mStreamService != null) {
            downloadPaneTrackGkeys = mStreamService.getDownloadPaneTrackGkeys();
        }

        // Runs after the database clear and excludes every gkey the stream service currently lists
        // for the download pane.
        SDIClearCacheTracksJob.clearCacheTracks(context, db, cacheTrackDb, SDIClearCacheTracksJob.createExcludedGkeys(downloadPaneTrackGkeys), true);

        applicationModel.getPrivatePreferences();
        // Launched last, so the push notification tags are refreshed after the user's data has
        // been removed.
        SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.launch(SDIApplication.getInstance());
        return true;
    }
}

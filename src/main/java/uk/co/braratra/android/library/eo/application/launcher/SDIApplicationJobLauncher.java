package uk.co.braratra.android.library.eo.application.launcher;

import android.content.Context;

import java.io.File;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.app.JSAHide;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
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

    @JSAHide
    public static class SyncPlaylistsIntentService extends JSABackgroundJobIntentService {

        public SyncPlaylistsIntentService() {
            super(SDISyncPlaylistsJob.class);
            // A failed sync is retried at most once.
            setRetryLimit(1);
        }
    }

    public void startPlaylistSync() {
        // Logged-out users are skipped with only a debug log, so callers get no signal that the
        // sync never started.
        if (SDIShopHelper.isLoggedIn()) {
            JSABackgroundJobIntentService.start(getContext(), SyncPlaylistsIntentService.class);
        } else {
            JSALogUtil.d("ignoring playlist sync. user not logged in");
        }
    }
}

/*
 * Sets a user-chosen download directory. It finds or registers the storage folder containing it,
 * saves the path with that folder's id in preferences, then moves completed download tracks there
 * and returns the move's result code. The lookup accepts primary, secondary and custom folders. A
 * new folder is added as custom, and the cached storage folder states are then refreshed. Codes
 * 301 (folder insert failed) and 302 (folder has no id) stop before anything is saved or moved,
 * and handleError reports other exceptions as 102.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;

public class SDIUpdateCustomDownloadDirectoryJob extends JDHDaggerBackgroundJob<SDIUpdateCustomDownloadDirectoryJob.Result> {

    private static final String PARAM_CUSTOM_DOWNLOAD_DIRECTORY = "custom_download_directory";

    /**
     * Stores only the absolute path, which runJob turns back into a File; a null directory throws
     * at once instead of producing an empty bundle.
     */
    public static Bundle createArguments(@NonNull File customDownloadDirectory) {
        if (customDownloadDirectory == null) {
            throw new NullPointerException("custom download directory cannot be null");
        } else {
            final Bundle params = new Bundle();
            params.putString(PARAM_CUSTOM_DOWNLOAD_DIRECTORY, customDownloadDirectory.getAbsolutePath());
            return params;
        }
    }

    /**
     * Used to find and add storage folders, and also passed to the folder-state cache job.
     */
    @Inject
    SDIDatabaseStorageFolderPortal mStorageFolderPortal;
    @Inject
    SDIApplicationModel mApplicationModel;

    public SDIUpdateCustomDownloadDirectoryJob(Context context) {
        super(context);
    }

    /**
     * A null bundle throws here; otherwise the saved path is rebuilt into a File and handed on
     * with the stop handle.
     */
    @Override
    public Result runJob(@Nullable Bundle params, @Nullable JSAStoppableProcess process) throws Exception {
        if (params == null) {
            throw new NullPointerException("bundle cannot be null");
        } else {
            final String customDownloadDirectoryPath = params.getString(PARAM_CUSTOM_DOWNLOAD_DIRECTORY);
            final File customDownloadDirectory = new File(customDownloadDirectoryPath);
            return updateDownloadDirectory(customDownloadDirectory, process);
        }
    }

    @Override
    public Result handleError(@Nullable Bundle params, @NonNull Exception e, @Nullable JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.showToast(getContext(), "error updating custom download directory");
        JSALogUtil.error("error updating custom download directory", e);
        return new Result(102, null);
    }

    /**
     * Not static because it uses the injected portal and model and getContext(). The steps run in
     * this order: register the folder, save the preference, then move tracks. A failed
     * registration therefore never reaches the preference.
     */
    @NonNull
    public Result updateDownloadDirectory(@NonNull File customDownloadDirectory, JSAStoppableProcess process) {
        // ensure folder is recorded in the database
        final SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> searchResult = mStorageFolderPortal.findFolderForFile(customDownloadDirectory,
                SDIDbeStorageFolder.FolderType.PRIMARY, SDIDbeStorageFolder.FolderType.SECONDARY, SDIDbeStorageFolder.FolderType.CUSTOM);
        final SDIDbeStorageFolder storageFolder;
        // A known folder that contains the directory is reused, so no new row is added and no
        // state refresh runs.
        if (searchResult != null) {
            storageFolder = searchResult.getFolder();
        } else {
            try {
                final File rootFolder = Environment.getExternalStorageDirectory();
                // True when the directory lies under the external storage root by path prefix or
                // by JSAFileUtil.overlapsFolder; e.g. root /storage/emulated/0 and
                // /storage/emulated/0/Music gives true.
                final boolean removable = isWithinDirectory(rootFolder, customDownloadDirectory);
                storageFolder = mStorageFolderPortal.addFolder(customDownloadDirectory.getAbsolutePath(), SDIDbeStorageFolder.FolderType.CUSTOM, removable, -1L);
                SDICacheStorageFolderStatesJob.cacheStorageFolderStates(getContext(), mStorageFolderPortal, mApplicationModel);
            } catch (IOException e) {
                JSALogUtil.error("error inserting custom download storage folder: " + customDownloadDirectory, e);
                final SDIUpdateCustomDownloadDirectoryJob.Result result = new SDIUpdateCustomDownloadDirectoryJob.Result(301, null);
                return result;
            }
        }

        // fail fast
        final Integer storageFolderId = storageFolder.getId();
        // A folder without an id cannot be stored in preferences, so 302 returns before anything
        // changes.
        if (storageFolderId == null) {
            return new Result(302, null);
        }

        // record the new download directory path
        SDIApplication.getApplicationModel().getPreferencesModel().setCustomDownloadDirectory(customDownloadDirectory, storageFolderId);

        // move complete download tracks to this folder
        final SDIMoveCompleteDownloadTracksJob moveCompleteDownloadTracksJob = new SDIMoveCompleteDownloadTracksJob(getContext());
        // Passes the stop handle on so the move can be stopped with the job; an error code is only
        // logged, and the new directory stays recorded.
        final SDIMoveCompleteDownloadTracksJob.Result moveCompleteDownloadTracksResult = moveCompleteDownloadTracksJob.moveCompleteTracks(customDownloadDirectory, process);
        if (moveCompleteDownloadTracksResult.isError()) {
            JSALogUtil.warning("error moving completed download tracks: " + moveCompleteDownloadTracksResult.getResultCode());
        }

        // return the result from moving complete download tracks job
        return new Result(moveCompleteDownloadTracksResult.getResultCode(), null);
    }

    /**
     * Tries a plain prefix test on absolute paths first, then falls back to
     * JSAFileUtil.overlapsFolder; an IOException from that fallback is logged and counts as false.
     */
    private static boolean isWithinDirectory(@NonNull File ancestor, @NonNull File predecessor) {
        try {
            if (predecessor.getAbsolutePath().startsWith(ancestor.getAbsolutePath())) {
                return true;
            } else {
                return JSAFileUtil.overlapsFolder(ancestor, predecessor);
            }
        } catch (IOException e) {
            JSALogUtil.warning("error calculating ancestors for: " + ancestor + ", " + predecessor);
        }
        return false;
    }

    /**
     * The job's result code (see updateDownloadDirectory), with the error that stopped it, if any.
     */
    public static final class Result {

        private final int resultCode;

        /**
         * Each Result built in this file passes null here, so callers receive only the code.
         */
        @Nullable
        private final Exception error;

        public Result(int resultCode, @Nullable Exception error) {
            this.resultCode = resultCode;
            this.error = error;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Nullable
        public Exception getError() {
            return error;
        }
    }
}

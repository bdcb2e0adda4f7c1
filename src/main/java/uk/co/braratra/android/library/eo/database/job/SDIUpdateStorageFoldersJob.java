/*
 * Prunes unused user-added storage folders with one DELETE. Success, or the caught failure, is
 * reported in a Result rather than thrown. The background-job entry point opens the writable
 * database and delegates to the overload that takes a database, which callers already holding one
 * can call directly.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

/**
 * Removes the storage folders the user added that are no longer used: no cache track is stored in
 * them and they are not the chosen download directory.
 */
public class SDIUpdateStorageFoldersJob extends JSABackgroundJob.SimpleBackgroundJob<SDIUpdateStorageFoldersJob.Result> {

    /**
     * The outcome of the job: the error that stopped it, if any.
     */
    public static final class Result {

        /**
         * Null when the delete succeeded.
         */
        @Nullable
        private final Exception error;

        Result(@Nullable final Exception error) {
            this.error = error;
        }

        public boolean hasError() {
            return error != null;
        }

        @Nullable
        public Exception getError() {
            return error;
        }

    }

    public SDIUpdateStorageFoldersJob(@NonNull final Context context) {
    }

    @Override
    public Result execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        return execute(SDIApplication.getDbHelper().getWritableDatabase());
    }

    @NonNull
    public Result execute(@NonNull final SQLiteDatabase db) {
        // The chosen download directory comes from preferences. A folder row whose path equals it
        // is kept even when no cache track uses it.
        final File customDownloadDirectory = SDIApplication.getApplicationModel().getPreferencesModel().getCustomDownloadDirectory();
        try {
            // Only CUSTOM folders are candidates. The subquery drops null folder ids because a
            // NULL in a NOT IN list makes the test unknown for every row, which would delete
            // nothing.
            db.delete("sdistoragefolder",
                    "sdistoragefolder_folder_type = ? AND sdistoragefolder_path != ? AND sdistoragefolder_id NOT IN"
                            + " (SELECT sdicachetrack_storage_folder_id FROM sdicachetrack WHERE sdicachetrack_storage_folder_id IS NOT NULL)",
                    new String[]{SDIDbeStorageFolder.FolderType.CUSTOM.name(),
                            customDownloadDirectory == null ? "" : customDownloadDirectory.getAbsolutePath()});
            return new Result(null);
        } catch (RuntimeException e) {
            return new Result(e);
        }
    }

}

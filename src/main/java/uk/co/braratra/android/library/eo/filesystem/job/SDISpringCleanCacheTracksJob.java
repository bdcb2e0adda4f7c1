/*
 * Finds complete cache tracks whose file has vanished from a mounted folder and deletes their
 * rows. If any were removed, track_cache_state_updated is broadcast once. Only COMPLETE rows
 * joined to a storage folder are read.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Removes the rows of complete cache tracks whose file is gone (deleted by the user or on storage
 * that was removed), so they no longer count as cached. The result is how many were removed.
 */
public class SDISpringCleanCacheTracksJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

    @Override
    public Integer execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        // The inner JOIN leaves out cache tracks with no storage folder, so they are never removed
        // here.
        final Cursor cursor = db.rawQuery("SELECT c.sdicachetrack_id, f.sdistoragefolder_path, c.sdicachetrack_local_filename"
                + " FROM sdicachetrack c JOIN sdistoragefolder f ON f.sdistoragefolder_id = c.sdicachetrack_storage_folder_id"
                + " WHERE c.sdicachetrack_cache_state = ?", new String[]{SDIDbeCacheTrack.CacheState.COMPLETE.name()});
        int removed = 0;
        try {
            while (cursor.moveToNext()) {
                // A row with no file name is also kept, as there is no file to check.
                final File folder = new File(cursor.getString(1));
                // a folder that is missing as a whole is storage not mounted now: keep its tracks
                if (!folder.isDirectory() || cursor.isNull(2) || new File(folder, cursor.getString(2)).exists()) continue;
                // Only a row whose folder exists, whose file name is set and whose file is missing
                // reaches this delete.
                removed += db.delete("sdicachetrack", "sdicachetrack_id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        // The broadcast carries no release id, and it is skipped when nothing was removed.
        if (removed != 0) JSABroadcastSender.sendAction(context, "track_cache_state_updated");
        return removed;
    }

}

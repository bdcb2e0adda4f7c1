/*
 * Deletes MediaStore audio entries whose path lies under the download directory but whose file no
 * longer exists on disk, counting the deletions.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

/**
 * Removes the media store's entries for files in the download directory that no longer exist.
 * The result is how many were removed.
 */
public class SDITidyMediaStoreJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

    @Override
    public Integer execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        final ContentResolver resolver = context.getContentResolver();
        final String directory = SDIDownloadTrackJob.getDownloadDirectoryPath(context);
        // The pattern directory plus "/%" matches any path below the directory, subfolders
        // included. The separator stops a sibling directory that shares the prefix from matching.
        final Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{directory + "/%"}, null);
        // query can return null, which counts as nothing removed.
        if (cursor == null) return 0;
        int removed = 0;
        try {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(1)).exists()) continue;
                // Each entry is deleted by its _ID, and the count is what the resolver reports.
                removed += resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media._ID + " = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        return removed;
    }

}

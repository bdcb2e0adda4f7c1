/*
 * Clears cache tracks from disk and database, keeping those whose track id is in a string filter.
 * The filter factories turn track ids into the strings compared against sdicachetrack_external_id.
 * run and clearCacheTracks then walk every cache track joined to its storage folder, delete its
 * file, and delete its row only once the file is gone. The count returned is the number of rows
 * deleted.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Deletes cache tracks, their rows and their files, except the tracks a filter keeps (those
 * playing now, or in the download pane).
 */
public final class SDIClearCacheTracksJob {

    private SDIClearCacheTracksJob() {
    }

    /** A filter keeping the tracks with the given ids. */
    @NonNull
    public static Set<String> createTrackIdFilter(@NonNull final List<Long> trackIds) {
        // Ids are stored as decimal strings because the filter is matched against the external id
        // read as text.
        final Set<String> keptIds = new HashSet<>();
        for (final Long trackId : trackIds) keptIds.add(Long.toString(trackId));
        return keptIds;
    }

    /** A filter keeping the tracks with the given ids. */
    @NonNull
    public static Set<String> createExcludedGkeys(@NonNull final List<Long> trackIds) {
        // Returns the same set as createTrackIdFilter, so the two are interchangeable.
        return createTrackIdFilter(trackIds);
    }

    public static int run(@NonNull final Context context, @NonNull final SQLiteDatabase db, @NonNull final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb,
                          @NonNull final Set<String> keptTrackIds, final boolean includeDownloads) {
        return clearCacheTracks(context, db, cacheTrackDb, keptTrackIds, includeDownloads);
    }

    /**
     * Deletes the cache tracks (downloads too, if includeDownloads) whose track the filter does
     * not keep, and returns how many.
     */
    public static int clearCacheTracks(@NonNull final Context context, @NonNull final SQLiteDatabase db, @NonNull final JSATypedDbBase cacheTrackDb,
                                       @NonNull final Set<String> keptTrackIds, final boolean includeDownloads) {
        final String downloadSource = SDIDbeCacheTrack.TrackSource.DOWNLOAD.name();
        // The LEFT JOIN keeps cache tracks with no storage folder; their path is null, so only
        // their row is removed. Without includeDownloads, rows whose source is DOWNLOAD are
        // filtered out in SQL and never reach the filter.
        final Cursor cursor = db.rawQuery("SELECT c.sdicachetrack_id, c.sdicachetrack_external_id, f.sdistoragefolder_path, c.sdicachetrack_local_filename"
                + " FROM sdicachetrack c LEFT JOIN sdistoragefolder f ON f.sdistoragefolder_id = c.sdicachetrack_storage_folder_id"
                + (includeDownloads ? "" : " WHERE c.sdicachetrack_track_source != ?"),
                includeDownloads ? null : new String[]{downloadSource});
        int cleared = 0;
        try {
            while (cursor.moveToNext()) {
                if (keptTrackIds.contains(cursor.getString(1))) continue;
                // A file is deleted only when both the folder path and the file name are known.
                if (!cursor.isNull(2) && !cursor.isNull(3)) {
                    final File file = new File(cursor.getString(2), cursor.getString(3));
                    // If the file exists but cannot be deleted, the row stays, so the track still
                    // counts as cached and a later run can retry. A file that is already missing
                    // lets the row go.
                    if (file.exists() && !file.delete()) continue;
                }
                // delete returns the number of rows removed, 1 or 0, which is added to the count.
                cleared += db.delete("sdicachetrack", "sdicachetrack_id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        return cleared;
    }

}

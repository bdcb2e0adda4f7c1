/*
 * Defines the cache-track table on top of a typed ORM base and ties each cached track row to a
 * storage folder row. createTable builds the base table, then adds indices and inserts the default
 * download, stream and preview folders, assigning every existing row a folder id. upgradeTable
 * runs version-gated steps after the base upgrade. The 30→31 step reorganises indices and folders,
 * removes duplicate files and re-saves the custom download directory with its folder id. The 35→36
 * step repairs or deletes rows whose format id does not match a format of their track. The static
 * methods at the end compute derived track, release and format values for a row.
 */
package uk.co.braratra.android.library.eo.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.dagger.SDICoreModule;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;

public class SDIDbCacheTrack extends JSATypedDbBase<SDIDbeCacheTrack>
{
    private static final String TAG = SDIDbCacheTrack.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Used both by getTableName and by the raw SQL in the upgrade steps, so the table name and
     * every hand-written statement refer to the same table.
     */
    public static final String TABLE_NAME = "sdicachetrack";

    private final Context mContext;
    /**
     * Built from the same db helper as the table and shared by createTable and the 30→31 upgrade
     * to insert and look up storage folder rows.
     */
    private final SDIDatabaseStorageFolderPortal mStorageFolderPortal;

    public SDIDbCacheTrack(Context context, SDIDbHelper dbHelper, int version)
    {
        super(dbHelper, SDIDbeCacheTrack.class, version);
        mContext = context;
        mStorageFolderPortal = new SDICoreModule(mContext).provideStorageFolderPortal(dbHelper);
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public void createTable(SQLiteDatabase sqLiteDatabase) throws SQLException
    {
        // The base table must exist first, because the indices and the folder-assigning UPDATE
        // need its columns.
        super.createTable(sqLiteDatabase);

        try
        {
            addStorageFolderIndices(sqLiteDatabase);
            // On a freshly created table the UPDATE inside this call touches no rows, so here it
            // mainly inserts the three folder rows.
            addDefaultStorageFolders(sqLiteDatabase);
        }
        catch (IOException ioe)
        {
            // Rethrow as unchecked
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public boolean updateItem(SDIDbeCacheTrack sdiDbeCacheTrack, SQLiteDatabase sqLiteDatabase, TypedUpdateParams updateParams)
    {
        return super.updateItem(sdiDbeCacheTrack, sqLiteDatabase, updateParams);
    }

    @Override
    public boolean updateItem(SDIDbeCacheTrack sdiDbeCacheTrack, SQLiteDatabase sqLiteDatabase, String[] allowedFieldsForUpdate, TypedUpdateParams updateParams)
    {
        return super.updateItem(sdiDbeCacheTrack, sqLiteDatabase, allowedFieldsForUpdate, updateParams);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int fromVersion, int toVersion) throws SQLException
    {
        // The base upgrade runs before the table-specific steps below.
        super.upgradeTable(db, fromVersion, toVersion);

        // Each step runs when the upgrade range spans its boundary, in ascending order: 29→40 runs
        // both steps, 31→40 runs only the 35→36 step, and 30→31 runs only the first.
        if (fromVersion <= 30 && toVersion >= 31)
        {
            upgradeTable_30to31(db, fromVersion, toVersion);
        }
        if (fromVersion <= 35 && toVersion >= 36)
        {
            upgradeTable_35to36(db, fromVersion, toVersion);
        }
    }

    // ---- Private methods ---- //

    /**
     * Upgrade step from 30 to 31
     */
    private void upgradeTable_30to31(SQLiteDatabase db, int fromVersion, int toVersion)
    {
        // Order matters: folder ids are filled in before duplicates are grouped by folder and
        // filename, and the new indices are created only after the duplicate rows are gone.
        try
        {
            // Remove old indices
            db.execSQL(buildDropIndexSQL(true, new String[] {"sdicachetrack_local_filename", "sdicachetrack_track_source"}));
            // This index has the same columns as the one recreated by addStorageFolderIndices, so
            // it is dropped and rebuilt rather than left in place.
            db.execSQL(buildDropIndexSQL(true, new String[] {"sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id"}));

            // Add storage folders
            addDefaultStorageFolders(db);

            // Delete duplicate entries for the same file in the same folder
            deleteConflictingIncompleteDownloadTracks(db);

            // Add new indices
            addStorageFolderIndices(db);

            // Only a user-set custom download directory is re-saved, now paired with the id of the
            // type-c folder row.
            SDIPreferencesModel prefsModel = SDIApplication.getApplicationModel().getPreferencesModel();
            File customDownloadDirectory = prefsModel.getCustomDownloadDirectory();

            if (customDownloadDirectory != null)
            {
                SDIDbeStorageFolder downloadDirectoryFolder = mStorageFolderPortal.getFolder(db, SDIDbeStorageFolder.FolderType.c);

                if (downloadDirectoryFolder == null)
                {
                    // A missing folder row or id becomes an IOException, which the catch below
                    // rethrows unchecked, aborting the upgrade.
                    throw new IOException("error retrieving custom download storage folder for directory: " + customDownloadDirectory);
                }

                Integer folderId = downloadDirectoryFolder.getId();

                if (folderId == null)
                {
                    throw new IOException("error retrieving id from storage folder: " + downloadDirectoryFolder + " for directory: " + customDownloadDirectory);
                }

                prefsModel.setCustomDownloadDirectory(customDownloadDirectory, folderId);
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Upgrade step from 35 to 36
     */
    @SuppressWarnings("ConstantConditions")
    private void upgradeTable_35to36(SQLiteDatabase db, int fromVersion, int toVersion)
    {
        // Every row is visited, and each is kept as is, has its format id rewritten, or is
        // deleted.
        Cursor cachedTracksCursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        try
        {
            while (cachedTracksCursor.moveToNext())
            {
                long storedTrackId = cachedTracksCursor.getInt(cachedTracksCursor.getColumnIndex("sdicachetrack_external_id"));
                // The formats available for the track this row caches; the stored format id must
                // be the database id of one of them.
                List<SDIFormat> availableFormats = SDITrackFormat.getFormatsForTrack(db, storedTrackId);

                long storedFormatId = cachedTracksCursor.getInt(cachedTracksCursor.getColumnIndex("sdicachetrack_format_id"));

                // Rows whose stored value is already a valid database format id are left
                // untouched.
                if (containsFormatDbId(storedFormatId, availableFormats))
                {
                    continue;
                }

                long dbId = cachedTracksCursor.getInt(cachedTracksCursor.getColumnIndex("sdicachetrack_id"));

                // Try to get the stored format by its SDI ID
                SDIFormat foundFormat = SDIFormat.getBySdiId(storedFormatId, db);
                // Otherwise the stored value is read as an SDI format id. For example, with a
                // stored value of 7 whose format has database id 12, and 12 among the track's
                // formats, the row is rewritten to 12.
                if (foundFormat != null)
                {
                    long dbFormatId = foundFormat.getDbId();
                    if (containsFormatDbId(dbFormatId, availableFormats))
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("sdicachetrack_format_id", dbFormatId);

                        // Stays -1 only when the update throws. db.update returns the affected row
                        // count, so a count of 0 also counts as handled and the row is not
                        // deleted.
                        int updateResult = -1;
                        try
                        {
                            updateResult = db.update(TABLE_NAME, contentValues, "sdicachetrack_id = ? ", new String[] { String.valueOf(dbId) });
                        }
                        catch (final RuntimeException re)
                        {
                            Crashlytics.logException(re);
                        }

                        if (updateResult != -1)
                        {
                            continue;
                        }
                    }
                }

                // Logged only once the app reports ready.
                if (SDIApplication.isAppReady())
                {
                    Log.e("SDI", "Error getting track format: " + " CacheTrack primary key: " + String.valueOf(storedTrackId) + " Stored format ID: " + storedFormatId);
                }

                try
                {
                    // Rows that could not be remapped are deleted by primary key. A count other
                    // than 1 is raised and then only reported to Crashlytics, so the loop goes on
                    // with the next row.
                    int updateResult = db.delete(TABLE_NAME, "sdicachetrack_id = ? ", new String[] { String.valueOf(dbId) });

                    if (updateResult != 1)
                    {
                        throw new RuntimeException("Error updating track cache data: " + " CacheTrack primary key: " + String.valueOf(storedTrackId) + " Stored format ID: " + storedFormatId);
                    }
                }
                catch (final RuntimeException re)
                {
                    Crashlytics.logException(re);
                }
            }
        }
        finally
        {
            // Runs even if the loop throws, so the cursor is closed on every path.
            if (!cachedTracksCursor.isClosed())
            {
                cachedTracksCursor.close();
            }
        }
    }

    /**
     * Add indices on external ID, source and format ID, and on folder and filename
     */
    private void addStorageFolderIndices(SQLiteDatabase db) throws IOException
    {
        // Add index on external ID, source and format ID
        db.execSQL(buildCreateIndexSQL(true, false, new String[] {"sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id"}));

        // Add indices on folder and filenames
        db.execSQL(buildCreateIndexSQL(true, false, new String[] {"sdicachetrack_storage_folder_id", "sdicachetrack_local_filename"}));
    }

    /**
     * Add the folders to store the three different types of tracks the app handles.
     */
    private void addDefaultStorageFolders(SQLiteDatabase db) throws IOException
    {
        File externalStorage = Environment.getExternalStorageDirectory();

        // Update the storage folder table
        SDIUpdateStorageFoldersJob.Result result = new SDIUpdateStorageFoldersJob(mContext).execute(db);

        // A failed refresh of the storage folder table stops the method before any folder is
        // inserted.
        if (result.hasError())
        {
            throw new IOException("error updating storage folders: " + result.getError());
        }

        // Get the default folders and add them as storage folders
        File defaultDownloadFolder = SDIDownloadTrackJob.getDefaultDownloadFolder(mContext);

        // The default download folder is marked as scanned by the media player only when it lies
        // within external storage. The stream and preview folders below are always passed true.
        boolean isIncludedInMediaPlayerScan = isAncestor(externalStorage, defaultDownloadFolder);

        SDIStorageFolder defaultStorageFolder = (SDIStorageFolder) mStorageFolderPortal.insertFolder(db, defaultDownloadFolder.getAbsolutePath(), SDIDbeStorageFolder.FolderType.c, isIncludedInMediaPlayerScan, -1L);
        // These ids come back from the insert and are bound into the UPDATE below, so the inserts
        // must happen first.
        int defaultFolderId = defaultStorageFolder.getId();

        File streamingFolder = SDIDownloadStreamTrackJob.getStreamFolder(mContext);
        SDIStorageFolder streamingStorageFolder = (SDIStorageFolder) mStorageFolderPortal.insertFolder(db, streamingFolder.getAbsolutePath(), SDIDbeStorageFolder.FolderType.d, true, -1L);
        int streamFolderId = streamingStorageFolder.getId();

        File previewFolder = SDIDownloadPreviewTrackJob.getPreviewFolder(mContext);
        SDIStorageFolder previewStorageFolder = (SDIStorageFolder) mStorageFolderPortal.insertFolder(db, previewFolder.getAbsolutePath(), SDIDbeStorageFolder.FolderType.e, true, -1L);
        int previewFolderId = previewStorageFolder.getId();

        // Add storage folder details to existing tracks
        String sqlStatement = "UPDATE " + TABLE_NAME
                + " SET sdicachetrack_storage_folder_id = CASE"
                + " WHEN "
                + "sdicachetrack_track_source"
                + " = ? THEN ?"
                + " WHEN "
                + "sdicachetrack_track_source"
                + " = ? THEN ?"
                + " WHEN "
                + "sdicachetrack_cache_state"
                + " = ? THEN ?"
                + " ELSE ?"
                + " END";
        // Parameters pair with the CASE placeholders in order: source c gets the preview folder,
        // source b the stream folder, cache state a the stream folder, and any other row the
        // default folder. The first matching WHEN wins, so a source-c row in cache state a still
        // gets the preview folder.
        String[] params = new String[] {SDIDbeCacheTrack.TrackSource.c.name(), Integer.toString(previewFolderId), SDIDbeCacheTrack.TrackSource.b.name(), Integer.toString(streamFolderId), SDIDbeCacheTrack.CacheState.a.name(), Integer.toString(streamFolderId), Integer.toString(defaultFolderId)};
        // The statement has no WHERE clause, so every row in the table is reassigned.
        db.execSQL(sqlStatement, params);
    }

    /**
     * Delete all but the first cache track pointing to the same file in the same folder.
     */
    private void deleteConflictingIncompleteDownloadTracks(SQLiteDatabase db) throws IOException
    {
        // Keeps the lowest rowid for each (folder, filename) pair. If rows 3 and 8 share a pair,
        // row 8 is deleted. GROUP BY puts NULLs together, so rows with a NULL filename in the same
        // folder also collapse to one.
        db.execSQL("DELETE FROM "
                + SDIDbCacheTrack.TABLE_NAME
                + " WHERE rowid NOT IN (SELECT MIN(rowid) FROM "
                + SDIDbCacheTrack.TABLE_NAME
                + " GROUP BY "
                + "sdicachetrack_storage_folder_id"
                + ", "
                + "sdicachetrack_local_filename"
                + ")");
    }

    /**
     * Checks first whether the child's absolute path starts with the parent's, then falls back to
     * JSAFileUtil.overlapsFolder. An IOException from that check is logged and answered with
     * false.
     */
    private static boolean isAncestor(@NonNull File parentFolder, @NonNull File childFile)
    {
        try
        {
            return childFile.getAbsolutePath().startsWith(parentFolder.getAbsolutePath())
                    || JSAFileUtil.overlapsFolder(parentFolder, childFile);
        }
        catch (IOException ioe)
        {
            JSALogUtil.logDebug("error calculating ancestors for: " + parentFolder + ", " + childFile);

            return false;
        }
    }

    /**
     * A linear scan comparing database ids. An empty list always gives false, which in the 35→36
     * step sends the row on to the SDI-id lookup.
     */
    private boolean containsFormatDbId(long formatDbId, List<SDIFormat> formatArray)
    {
        for (SDIFormat format : formatArray)
        {
            if (formatDbId == format.getDbId())
            {
                return true;
            }
        }

        return false;
    }

    // ---- Methods kept from shrinking ---- //

    @JSAKeep
    private static Date now(SDIDbeCacheTrack cacheTrack)
    {
        return new Date();
    }

    @JSAKeep
    private static long nowUnix(SDIDbeCacheTrack cacheTrack)
    {
        return new Date().getTime();
    }

    /**
     * Returns the track already held on the row if present. Otherwise, only for sources a and b,
     * the external id is parsed as a long and the tagged track is looked up, so a non-numeric id
     * throws NumberFormatException. Other sources give null. Unlike getDerivedRelease, this does
     * not store the looked-up track back on the row.
     */
    @JSAKeep
    private static SDITrack getDerivedTrack(SDIDbeCacheTrack orm, SQLiteDatabase db)
    {
        SDITrack derivedTrack = null;
        if (orm.getDerivedTrack() != null)
        {
            derivedTrack = orm.getDerivedTrack();
        }
        else
        {
            boolean hasTrackExternalID = orm.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.a);
            boolean hasTrackID = orm.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.b);

            if (hasTrackExternalID || hasTrackID)
            {
                long externalTrackID = Long.parseLong(orm.getExternalId());
                derivedTrack = SDITrack.getTaggedTrackById(db, externalTrackID);
            }
        }

        return derivedTrack;
    }

    /**
     * For sources a and b, resolves the track as getDerivedTrack does and stores it on the row,
     * even when it is null. The release is then found by that track's release id. Any other
     * source, or no track found, gives null.
     */
    @JSAKeep
    private static SDIRelease getDerivedRelease(SDIDbeCacheTrack orm, SQLiteDatabase db)
    {
        SDIRelease derivedRelease = null;

        boolean hasTrackExternalID = orm.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.a);
        boolean hasTrackID = orm.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.b);

        if (hasTrackExternalID || hasTrackID)
        {
            // Get track
            SDITrack derivedTrack = orm.getDerivedTrack();

            if (derivedTrack == null)
            {
                long externalTrackID = Long.parseLong(orm.getExternalId());
                derivedTrack = SDITrack.getTaggedTrackById(db, externalTrackID);
            }

            // Set derived track
            orm.setDerivedTrack(derivedTrack);

            if (derivedTrack != null)
            {
                long releaseID = derivedTrack.getReleaseId();
                derivedRelease = SDIRelease.findById(db, releaseID);
            }
            else
            {
                derivedRelease = null;
            }
        }

        return derivedRelease;
    }

    /**
     * The row's format id is treated as a database id, the form that the 35→36 upgrade step makes
     * every remaining row hold.
     */
    @JSAKeep
    private static SDIFormat getDerivedFormat(SDIDbeCacheTrack orm, SQLiteDatabase db)
    {
        return SDIFormat.getByDbId(db, orm.getFormatId());
    }
}

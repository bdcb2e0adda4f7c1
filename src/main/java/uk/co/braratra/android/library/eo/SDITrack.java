/*
 * Models one stored track and holds all the SQL for the sditrack table: creating and upgrading its
 * schema, inserting, updating and deleting rows, and building the joined queries that list tracks
 * with their artists and releases. Rows become objects through populateFromCursor, which copies
 * only the columns a cursor actually has. TaggedTrack also keeps every column of its row as text,
 * so its getters can prefer aliased columns such as sditrack_id over the plain fields. Objects
 * travel as Parcels, written and read field by field in one fixed order, or through Java
 * serialization. Cache states are stored by enum name in sditrack_cachestate and turned back into
 * CacheState values when read.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;
import uk.co.braratra.android.library.util.SDICharacterUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Most fields mirror sditrack columns. releaseSdiId is not a column of that table: insertTrack and
 * updateTrack never write it, and TaggedTrack reads it from the sdirelease_sdiid alias that the
 * joined queries provide.
 */
public class SDITrack implements Parcelable, Serializable, SDISharableTrack {

    /**
     * Java deserialization throws InvalidClassException when a stream carries a different value,
     * so keep this value when fields change in a compatible way.
     */
    private static final long serialVersionUID = 5753902055231558311L;

    /**
     * Local row key of sditrack. insertTrack sets it from the new row id, and populateFromCursor
     * sets it from a column named _id.
     */
    private long _id;
    /**
     * Catalogue id, -1 until set. updateTrack and updateStreamable match rows on both this value
     * and _id, and getItemId returns it.
     */
    private long sdiId = -1;
    private long playcount;
    private long size;
    private long duration;
    /**
     * Local _id of the sdirelease row, -1 until set. The joins use it through sditrack.releaseid =
     * sdirelease._id.
     */
    private long releaseId = -1;
    private long releaseSdiId = -1;
    private long purchaseDate;
    /**
     * A value of 0 means not downloaded: buildTrackQuery derives its downloaded column from
     * downloaddate != 0, and getRecentDownloads skips rows where it is 0.
     */
    private long downloadDate;
    private String title = "";
    private String version = "";
    private String url;
    /**
     * The queries treat type 0 as the only type whose stored cache state counts. The other types
     * are reported as COMPLETE, and the availableOnly filter also accepts type 1.
     */
    private int trackType;
    /**
     * A value of -1 means unknown. buildReleaseTracksQuery splits this number into a disc part and
     * a track part.
     */
    private int trackNumber = -1;
    private String mTrackShareUrl;
    private String mTrackMediaType;
    private int remainingDownloads;
    /**
     * Null means the state is unknown. resolveCacheState substitutes a default, and the value is
     * stored and parcelled by enum name.
     */
    private CacheState mCacheState;
    /**
     * Held as a boolean but stored and parcelled as 1 or 0 through booleanToInt and intToBoolean.
     */
    private boolean mStreamable;

    /**
     * Gives the 1/0 form used for the streamable INTEGER column and for the parcel.
     */
    public static int booleanToInt(boolean flag) {
        return (flag ? 1 : 0);
    }

    /**
     * Only exactly 1 maps to true: 0, 2 and -1 all give false.
     */
    public static boolean intToBoolean(int value) {
        return (value == 1);
    }

    /**
     * Ids default to -1 and dates to 0, which means not purchased and not downloaded.
     * remainingDownloads starts at 5, while rows added by the schema upgrade get 10.
     */
    public SDITrack() {
        this.url = "";
        this.playcount = 0;
        this.duration = 0;
        this.size = 0;
        this.releaseId = -1;
        this.releaseSdiId = -1;
        this.purchaseDate = 0;
        this.downloadDate = 0;
        this.trackType = 0;
        this.trackNumber = -1;
        this.remainingDownloads = 5; //defaulting to 5
    }

    /**
     * Sets the same defaults first, then readFromParcel overwrites every value it reads.
     * releaseSdiId is not in the parcel, so it keeps -1 here.
     */
    public SDITrack(Parcel inParcel) {
        this.url = "";
        this.playcount = 0;
        this.duration = 0;
        this.size = 0;
        this.releaseId = -1;
        this.releaseSdiId = -1;
        this.purchaseDate = 0;
        this.downloadDate = 0;
        this.trackType = 0;
        this.trackNumber = -1;
        this.remainingDownloads = 5; //defaulting to 5
        // Throws IllegalArgumentException when the parcel is null.
        readFromParcel(this, inParcel);
    }

    /**
     * The type is bound as text. Result columns come in the order title, sdiid, _id, and the
     * caller owns and closes the cursor.
     */
    public static Cursor getTracksByType(SQLiteDatabase db, int type) {
        return db.rawQuery("SELECT title,sdiid,_id FROM sditrack WHERE tracktype=?", new String[]{String.valueOf(type)});
    }

    /**
     * TaggedTrack declares its own CREATOR, so a TaggedTrack written to a parcel is rebuilt as a
     * TaggedTrack only when read through that creator.
     */
    public static final Parcelable.Creator<SDITrack> CREATOR = new Parcelable.Creator<SDITrack>() {
        public SDITrack createFromParcel(Parcel in) {
            return new SDITrack(in);
        }

        public SDITrack[] newArray(int size) {
            return new SDITrack[size];
        }
    };

    /**
     * The built query has no placeholders, so null is passed as the arguments. An unknown
     * tracksFilter makes getSortOrder throw IllegalArgumentException before any query runs.
     */
    public static Cursor queryTracks(SQLiteDatabase db, int tracksFilter, boolean showVideoTracks, boolean availableOnly) {
        String orderedQuery = buildOrderedQuery(tracksFilter, showVideoTracks, availableOnly);
        return db.rawQuery(orderedQuery, null);
    }

    /**
     * @param dbhelper
     * @param artistId
     * @return cursor of the artist's tracks joined with their releases, ordered by track number
     */
    public static Cursor getTracksByArtist(SQLiteDatabase dbhelper, long artistId) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("sditrack,sditrackartist,sdiartist,sdirelease");
        String whereclause = "sditrackartist.artistid=? AND sditrackartist.artistid=sdiartist._id AND sditrackartist.trackid=sditrack._id AND sdirelease._id=sditrack.releaseid";
        // The appended where text holds the only ? placeholder, so artistId in selectionArgs binds
        // to it even though the selection argument is null. Rows come sorted by track number, then
        // by sdiid.
        sqb.appendWhere(whereclause);
        return sqb
                .query(
                        dbhelper,
                        new String[]{
                                "sditrack._id",
                                "sditrack.sdiid",
                                "sditrack.title",
                                "sditrack.releaseid",
                                "sdirelease.sdiid",
                                "sditrack.tracktype", // track type
                                "sdirelease.title",
                                "sditrack.downloaddate",
                                "sdirelease.image",
                                "sditrack.version",
                                "releaseddate",
                                "sditrack.sditrack_cachestate",
                                "sditrack.remainingdownloads",
                                "sditrack.track_media_type", // track media type
                                "sditrack.streamable"
                        }, null/*where*/,
                        new String[]{String.valueOf(artistId)}/*selectionArgs*/, null, /* groupby */
                        null/*having*/, "sditrack.tracknumber, sditrack.sdiid ASC" /* sort order */
                );
    }

    /**
     * Gets all tracks whose media type is audio.
     *
     * @param database the database.
     * @return a cursor with the tracks.
     */
    @Nullable
    public static Cursor getAudioTracks(@NonNull final SQLiteDatabase database, final boolean showVideoTracks, final boolean availableOnly) {
        // The text is appended directly after buildTrackQuery, which ends inside its WHERE clause,
        // so the leading AND extends those conditions. 'audio' is the same literal that
        // getMediaType produces.
        return database.rawQuery(
                buildTrackQuery(showVideoTracks, availableOnly)
                        + " AND ( "
                        + "sditrack"
                        + "."
                        + "track_media_type"
                        + " = '"
                        + "audio"
                        + "' ) ",
                null
        );
    }

    /**
     * For example, with SORT_TITLE the result is the base query followed by ORDER BY
     * sditrack_sort_title COLLATE NOCASE and a trailing space.
     */
    public static String buildOrderedQuery(int tracksFilter, boolean showVideoTracks, boolean availableOnly) {
        StringBuilder queryBuilder = new StringBuilder(
                buildTrackQuery(showVideoTracks, availableOnly)
        );
        queryBuilder.append(" ");
        queryBuilder.append("ORDER BY ");
        queryBuilder.append(getSortOrder(tracksFilter));
        queryBuilder.append(" ");
        return queryBuilder.toString();
    }

    /**
     * Builds the base track query, joining tracks with their artists and releases.
     */
    public static String buildTrackQuery(boolean showVideoTracks, boolean availableOnly) {

        // The result stops inside the WHERE clause with no ORDER BY. That lets buildOrderedQuery,
        // getAudioTracks and buildSearchSelection append further AND conditions or an ordering.
        StringBuilder stringBuilder = new StringBuilder();

        // selects
        stringBuilder.append("SELECT ");
        // The track's _id is aliased because sdiartist._id is also selected. The only column named
        // _id in this result is the artist's, so TaggedTrack.getId reads the sditrack_id tag to
        // get the track id.
        stringBuilder.append("sditrack._id AS sditrack_id, ");
        stringBuilder.append("sditrack.sdiid, ");
        stringBuilder.append("sditrack.title, ");
        stringBuilder.append("sditrack.releaseid, ");
        stringBuilder.append("sdirelease.sdiid, ");
        stringBuilder.append("sditrack.tracktype, ");
        stringBuilder.append("sdirelease.title, ");
        stringBuilder.append("sditrack.downloaddate, ");
        stringBuilder.append("sdirelease.image, ");
        stringBuilder.append("sdiartist.name, ");
        stringBuilder.append("sdiartist._id, ");
        stringBuilder.append("sditrack.duration, ");
        stringBuilder.append("sdirelease.releaseddate, ");
        stringBuilder.append("sdirelease.label, ");
        stringBuilder.append("sdiartist.sdiid, ");
        stringBuilder.append("sdirelease.url, ");
        stringBuilder.append("sditrack.version, ");
        stringBuilder.append("sditrack.track_media_type, ");
        stringBuilder.append("sditrack.shareurl, ");
        stringBuilder.append("sditrack.remainingdownloads, ");
        // Gives 1 for downloaded rows and 0 for rows whose downloaddate is 0.
        stringBuilder.append("(sditrack.downloaddate != 0) as downloaded, ");
        stringBuilder.append("sdirelease.sdirelease_available, ");
        stringBuilder.append("sditrack.streamable, ");

        // Falls back to the raw title when stripped_title is NULL, for example on rows stored
        // before that column existed. Title sorts and searches use this alias.
        stringBuilder.append("CASE WHEN sditrack.stripped_title IS NOT NULL THEN sditrack.stripped_title ELSE sditrack.title END AS sditrack_sort_title, ");
        // Type 0 rows report their stored state. Every other type reports the name of
        // CacheState.a, which is COMPLETE, so readers that parse this column see those tracks as
        // complete.
        stringBuilder.append("CASE WHEN sditrack.tracktype = 0 THEN sditrack.sditrack_cachestate ELSE '" + CacheState.a.toString() + "' END AS sditrack_cachestate ");

        // from
        stringBuilder.append("FROM ");
        stringBuilder.append("sditrack, ");
        stringBuilder.append("sditrackartist, ");
        stringBuilder.append("sdiartist, ");
        stringBuilder.append("sdirelease ");

        // joins
        stringBuilder.append("WHERE sditrack.releaseid = sdirelease._id ");
        stringBuilder.append("AND sditrackartist.artistid = sdiartist._id ");
        stringBuilder.append("AND sditrackartist.trackid = sditrack._id ");
        stringBuilder.append("AND sdirelease._id = sditrack.releaseid ");

        // conditions
        if (!showVideoTracks) {
            // Without video tracks, only rows with track type 0 remain.
            stringBuilder.append("AND sditrack.tracktype = 0 ");
        }
        if (availableOnly) {
            // Keeps type 1 rows plus rows whose stored state is CACHED (alias b) or COMPLETE
            // (alias a). Rows with NULL, PARTIAL or NOT_CACHED are dropped. If showVideoTracks is
            // also false, type 1 is already excluded, so only cached or complete type 0 rows
            // remain.
            stringBuilder.append("AND ( sditrack.tracktype = 1 " +
                    "OR sditrack.sditrack_cachestate IN ('" + CacheState.b.toString() + "', '" + CacheState.a.toString() + "') ) ");
        }
        return stringBuilder.toString();

    }

    /**
     * Returns null for a null or empty url, and the url unchanged when h is empty. For example,
     * "track.mp3" with h "3" gives "track.mp3?h=03", and "track.mp3?a=1" with h "1.5" gives
     * "track.mp3?a=1&h=15".
     */
    public static String addHashToUrl(String url, String h) {

        String resultUrl = null;

        if (! TextUtils.isEmpty(url)) {

            String paddedHash;

            if (! TextUtils.isEmpty(h)) {

                // Every dot is removed and only a single remaining character is padded. "1.2"
                // becomes "12", "7" becomes "07", and "1.2.3" becomes "123".
                paddedHash = h.replace(".", "");
                if (paddedHash.length() == 1) {
                    paddedHash = ("0" + paddedHash);
                }

                // A url that already has a query string gets the parameter after &, otherwise
                // after ?.
                String separator = (url.contains("?") ? "&" : "?");
                resultUrl = (url + separator + "h=" + paddedHash);

            } else {
                resultUrl = url;
            }
        }

        return resultUrl;
    }

    public void setTrackMediaType(String fileFormat) {
        this.mTrackMediaType = fileFormat;
    }

    /**
     * Determines the media type of the track from the file it is stored in.
     */
    @Deprecated
    public static String getTrackFilePath(SDITrack track) {
        // Uses the application singleton's context, so it needs no Context argument. Despite its
        // name, it returns a media type derived from the extension of the path it builds.
        Context context = SDIApplication.getInstance().getApplicationContext();
        // Tracks with a non-zero type take their path from SDITrackHelper. Type 0 tracks build a
        // file name in the download folder with "mp3" passed as the format.
        if (track.getTrackType() != 0) {
            String trackPath = SDITrackHelper.getTrackFilePath(context, track.getTitle(), track.getSdiId(), track.getTrackType());
            return getMediaTypeFromPath(trackPath);
        } else {
            File downloadDir = SDIDownloadTrackJob.getDownloadFolder(context);
            String fileName = SDIDownloadTrackJob.buildTrackFileName(track.getTitle(), track.getSdiId(), "mp3");
            File file = new File(downloadDir, fileName);
            return getMediaTypeFromPath(file.getAbsolutePath());
        }
    }

    /**
     * Determines the media type from the file extension of the given path.
     *
     * @param path
     * @return the media type, or an empty string if the extension is missing or unknown
     */
    @Deprecated
    public static String getMediaTypeFromPath(String path) {

        int index = path.lastIndexOf("."); // search from the end

        // A path with no dot gives an empty string. An unknown extension does too, so for a
        // non-null path this method returns "" where getMediaType would return null. A null path
        // throws NullPointerException.
        if (index == -1) {
            return "";
        }

        // For example, "/music/song.mp4" yields the extension "mp4".
        String fileExt = path.substring(index + 1);

        if (!SDITrackFormat.isKnownFileFormat(fileExt)) {
            return "";
        }
        return getMediaType(fileExt);
    }

    /**
     * Returns false without touching a closed database. Because _id is the primary key, at most
     * one row is removed, and true means one row was removed.
     */
    public static boolean deleteTrack(final long trackDbId, final SQLiteDatabase db) {
        if (!db.isOpen()) {
            return false;
        }
        int deleted = db.delete("sditrack", "_id=?", new String[]{String.valueOf(trackDbId)});
        return deleted != 0;
    }

    /**
     * A null extension defaults to "audio" and an unknown one gives null. Otherwise the video list
     * is checked before the pdf list, so an extension found in both lists gives "video". Matching
     * uses exact, case-sensitive equality.
     */
    public static String getMediaType(String fileExt) {
        if (fileExt == null) {
            // Default to audio instead
            return "audio";
        } else {
            if (!SDITrackFormat.isKnownFileFormat(fileExt)) {
                return null;
            }
            if (JSAArrayUtil.findInArray(SDIConstants.VIDEO_FILE_FORMATS, item -> item.equals(fileExt)) != null) {
                return "video";
            } else if (JSAArrayUtil.findInArray(SDIConstants.PDF_FILE_FORMATS, item -> item.equals(fileExt)) != null) {
                return "pdf";
            } else {
                return "audio";
            }
        }
    }

    @Deprecated
    public static boolean updateTrackMediaType(SQLiteDatabase db, SDITrack track) {
        // Only the first stored format decides the type; any other formats are ignored.
        List<SDIFormat> formats = SDITrackFormat.getFormatsForTrack(db, track.getId());
        String mediaType;
        if (!formats.isEmpty()) {
            mediaType = getMediaType(formats.get(0).getFileFormat());
        } else {
            // With no stored formats, the type is derived from the file path instead, which can
            // give "" when the extension is missing or unknown.
            mediaType = getTrackFilePath(track);
        }
        track.setTrackMediaType(mediaType);

        // update the database with the new file format
        ContentValues cv = new ContentValues();
        cv.put("track_media_type", track.getTrackMediaType());
        // The row is matched on both sdiid and _id. The method returns true even when no row
        // matched.
        db.update("sditrack", cv, "sdiid = ? AND _id = ?", new String[]{String.valueOf(track.getSdiId()), String.valueOf(track.getId())});
        return true;
    }

    /**
     * Returns -1 when no row matches. When several rows match, the first one returned is used,
     * with no ordering given. The cursor is closed in finally.
     */
    public static long getTrackId(SQLiteDatabase db, long sdiId, int trackType) {
        Cursor c = null;
        long id = -1;
        try {
            c = db.rawQuery("SELECT _id  FROM sditrack WHERE sdiid=? AND tracktype=?",
                    new String[]{String.valueOf(sdiId),
                            String.valueOf(trackType)}
            );

            if (c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * @return true only if exactly one track is stored with the given sdi id and track type
     */
    public static boolean hasTrack(SQLiteDatabase db, long sdiId, int trackType) {
        Cursor c = null;
        boolean exists = false;
        try {
            c = db.rawQuery("SELECT _id  FROM sditrack WHERE sdiid=? AND tracktype=?",
                    new String[]{String.valueOf(sdiId),
                            String.valueOf(trackType)}
            );
            c.moveToFirst();
            // getCount counts every matching row wherever the cursor sits. Duplicates are logged
            // and return false, so callers treat them the same as absence.
            int count = c.getCount();
            if (count != 0) {
                if (count != 1) {
                    Log.w("SDITrack", "more than 1 track stored with sdid: " + sdiId);
                } else {
                    exists = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Lists only type 0 audio rows that have a download date, newest first. The limit is bound as
     * text and SQLite converts it; a negative value means no upper bound.
     */
    public static Cursor getRecentDownloads(SQLiteDatabase database, int limit) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("sditrack._id, ");
        builder.append("sditrack.sdiid, ");
        builder.append("sditrack.title, ");
        builder.append("sditrack.releaseid, ");
        builder.append("sdirelease.sdiid, ");
        builder.append("sditrack.tracktype, ");
        builder.append("sdiartist.name, ");
        builder.append("sditrack.downloaddate, ");
        builder.append("sdirelease.image, ");
        builder.append("sdiartist.sdiid, ");
        builder.append("sdirelease.url, ");
        builder.append("sditrack.version, ");
        builder.append("sditrack.track_media_type, ");
        builder.append("sditrack.shareurl, ");
        builder.append("sditrack.tracknumber, ");
        builder.append("sditrack.sditrack_cachestate, ");
        builder.append("sdirelease.title, ");
        builder.append("sdiartist._id, ");
        builder.append("sditrack.remainingdownloads, ");
        builder.append("sdirelease.sdirelease_available, ");
        builder.append("sditrack.streamable ");
        builder.append("FROM ");
        builder.append("sditrack, ");
        builder.append("sditrackartist, ");
        builder.append("sdiartist, ");
        builder.append("sdirelease ");
        builder.append("WHERE ");
        builder.append("sditrackartist.artistid = sdiartist._id ");
        builder.append("AND sditrackartist.trackid = sditrack._id ");
        builder.append("AND sdirelease._id = sditrack.releaseid ");
        builder.append("AND sditrack.tracktype = ? ");
        builder.append("AND sditrack.track_media_type = ? ");
        builder.append("AND sditrack.downloaddate != 0 ");
        builder.append("ORDER BY sditrack.downloaddate DESC ");
        builder.append("LIMIT ?");
        final String trackType = Integer.toString(0);
        final String mediaType = "audio";
        final String limitString = Integer.toString(limit);
        return database.rawQuery(builder.toString(), new String[]{trackType, mediaType, limitString});
    }

    public void setTrackNumber(int val) {
        this.trackNumber = val;
    }

    /**
     * Reads the cursor's current row without moving it. Columns the cursor lacks keep the
     * constructor defaults, and a null cursor returns a default track.
     */
    @Deprecated
    public static SDITrack fromCursor(Cursor cursor) {
        SDITrack track = new SDITrack();
        populateFromCursor(track, cursor);
        return track;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Matches unqualified column names exactly, so aliases such as sditrack_id or sdirelease_sdiid
     * are not picked up here; TaggedTrack reads those through its tag map. Each setter runs only
     * when its column is present.
     */
    private static void populateFromCursor(SDITrack track, Cursor cursor) {
        if (cursor == null || cursor.getColumnCount() == 0) {
            return;
        }

        if (cursor.getColumnIndex("_id") != -1) {
            track.setId(cursor.getLong(cursor
                    .getColumnIndex("_id")));
        }

        if (cursor.getColumnIndex("url") != -1) {
            track.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        }

        if (cursor.getColumnIndex("title") != -1) {
            track.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        }

        if (cursor.getColumnIndex("playcount") != -1) {
            track.setPlaycount(cursor.getInt(cursor.getColumnIndex("playcount")));
        }

        if (cursor.getColumnIndex("duration") != -1) {
            track.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        }

        if (cursor.getColumnIndex("size") != -1) {
            track.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        }

        if (cursor.getColumnIndex("releaseid") != -1) {
            track.setReleaseId(cursor.getLong(cursor
                    .getColumnIndex("releaseid")));
        }

        if (cursor.getColumnIndex("sdiid") != -1) {
            track.setSdiId(cursor.getLong(cursor
                    .getColumnIndex("sdiid")));
        }

        if (cursor.getColumnIndex("version") != -1) {
            track.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        }

        if (cursor.getColumnIndex("purchasedate") != -1) {
            track.setPurchaseDate(cursor.getLong(cursor
                    .getColumnIndex("purchasedate")));
        }

        if (cursor.getColumnIndex("downloaddate") != -1) {
            track.setDownloadDate(cursor.getLong(cursor
                    .getColumnIndex("downloaddate")));
        }

        if (cursor.getColumnIndex("tracktype") != -1) {
            track.setTrackType(cursor
                    .getInt(cursor.getColumnIndex("tracktype")));
        }

        if (cursor.getColumnIndex("tracknumber") != -1) {
            track.setTrackNumber(cursor.getInt(cursor.getColumnIndex("tracknumber")));
        }

        if (cursor.getColumnIndex("track_media_type") != -1) {
            track.setTrackMediaType(cursor.getString(cursor.getColumnIndex("track_media_type")));
        }

        if (cursor.getColumnIndex("shareurl") != -1) {
            track.setShareUrl(cursor.getString(cursor.getColumnIndex("shareurl")));
        }

        if (cursor.getColumnIndex("remainingdownloads") != -1) {
            track.setRemainingDownloads(cursor.getInt(cursor.getColumnIndex("remainingdownloads")));
        }

        if (cursor.getColumnIndex("sditrack_cachestate") != -1) {
            // NULL gives a null state. Any other text must be an exact enum name:
            // CacheState.valueOf throws IllegalArgumentException for an unknown name, unlike
            // fromName, which falls back to a default.
            CacheState cacheState = cursor.isNull(cursor.getColumnIndex("sditrack_cachestate")) ? null : CacheState.valueOf(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")));
            track.setCacheState(cacheState);
        }

        if (cursor.getColumnIndex("streamable") != -1) {
            // A stored 1 gives true, and every other value gives false.
            track.setStreamableFlag(cursor.getInt(cursor.getColumnIndex("streamable")));
        }
    }

    @Deprecated public long getDownloadDate() {
        return downloadDate;
    }

    /**
     * Reads must follow writeTrackToParcel value for value. A single mismatch shifts every later
     * read onto the wrong field. A null parcel or track throws IllegalArgumentException.
     */
    private static final void readFromParcel(SDITrack curTrack, Parcel inParcel) {
        if (inParcel != null && curTrack != null) {
            // follow pattern
            curTrack._id = inParcel.readLong();
            curTrack.sdiId = inParcel.readLong();
            curTrack.title = inParcel.readString();
            curTrack.version = inParcel.readString();
            curTrack.url = inParcel.readString();
            curTrack.playcount = inParcel.readLong();
            curTrack.duration = inParcel.readLong();
            curTrack.size = inParcel.readLong();
            curTrack.releaseId = inParcel.readLong();
            curTrack.purchaseDate = inParcel.readLong();
            curTrack.downloadDate = inParcel.readLong();
            curTrack.trackType = inParcel.readInt();
            curTrack.trackNumber = inParcel.readInt();
            curTrack.mTrackMediaType = inParcel.readString();
            curTrack.mTrackShareUrl = inParcel.readString();
            curTrack.remainingDownloads = inParcel.readInt();
            // A null written by writeTrackToParcel reads back as null, and an unknown name also
            // gives null instead of throwing.
            curTrack.mCacheState = CacheState.fromName(inParcel.readString(),null);
            curTrack.setStreamableFlag(inParcel.readInt());
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Writes 18 values in a fixed order; releaseSdiId is not among them. TaggedTrack.writeToParcel
     * appends its tag bundle after these values.
     */
    private static final void writeTrackToParcel(SDITrack curTrack, Parcel outParcel) {
        outParcel.writeLong(curTrack._id);
        outParcel.writeLong(curTrack.sdiId);
        outParcel.writeString(curTrack.title);
        outParcel.writeString(curTrack.version);
        outParcel.writeString(curTrack.url);
        outParcel.writeLong(curTrack.playcount);
        outParcel.writeLong(curTrack.duration);
        outParcel.writeLong(curTrack.size);
        outParcel.writeLong(curTrack.releaseId);
        outParcel.writeLong(curTrack.purchaseDate);
        outParcel.writeLong(curTrack.downloadDate);
        outParcel.writeInt(curTrack.trackType);
        outParcel.writeInt(curTrack.trackNumber);
        outParcel.writeString(curTrack.mTrackMediaType);
        outParcel.writeString(curTrack.mTrackShareUrl);
        outParcel.writeInt(curTrack.remainingDownloads);
        // Uses name() for the text. Since CacheState does not override toString, this is the same
        // text that insertTrack stores.
        String cacheState = curTrack.mCacheState != null ? curTrack.mCacheState.name() : null;
        outParcel.writeString(cacheState);
        outParcel.writeInt(curTrack.getStreamableValue());
    }

    /**
     * Sets the track's streamable flag from its stored formats and writes it to the database.
     *
     * @param db    - database to query
     * @param track - object containing IDs to search by
     * @return - true if operation was successful
     */
    public static boolean updateStreamable(final SQLiteDatabase db, SDITrack track) throws IOException {
        // Formats are looked up by the local _id.
        List<SDIFormat> formats = SDITrackFormat.getFormatsForTrack(db, track.getId());

        // a track without any formats counts as streamable
        track.setStreamable(formats.isEmpty() || SDIFormat.containsStreamableFormat(formats));
        ContentValues cv = new ContentValues();
        cv.put("streamable", track.getStreamableValue());
        // The row is matched on both sdiid and _id, so both must be set on the track.
        int result = db.update("sditrack", cv, "sdiid = ? AND _id = ?", new String[]{String.valueOf(track.getSdiId()), String.valueOf(track.getId())});

        // Exactly one updated row counts as success. Zero or several rows throw IOException, and
        // by then the track object's flag has already been changed.
        if (result == 1) {
            return true;
        } else {
            throw new IOException("Error updating track streamable data: "
                    + " SDI ID: " + String.valueOf(track.getSdiId())
                    + " BD ID: " + String.valueOf(track.getId())
            );
        }
    }

    /**
     * Writes every persisted field in one row. It returns the new row id, or -1 when
     * SQLiteDatabase.insert fails. sdiid is the null-column hack, which only matters for empty
     * values and never applies here.
     */
    public long insertTrack(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("sdiid", getSdiId());
        cv.put("title", getTitle());
        cv.put("version", getVersion());
        cv.put("playcount", getPlaycount());
        cv.put("duration", getDuration());
        cv.put("size", getSize());
        cv.put("releaseid", getReleaseId());
        cv.put("url", getUrl());
        cv.put("purchasedate", getPurchaseDate());
        cv.put("downloaddate", getDownloadDate());
        cv.put("tracktype", getTrackType());
        cv.put("tracknumber", getTrackNumber());
        cv.put("track_media_type", getTrackMediaType());
        cv.put("shareurl", getShareUrl());
        cv.put("remainingdownloads", getRemainingDownloads());
        String cacheState = mCacheState != null ? mCacheState.toString() : null;

        cv.put("sditrack_cachestate", cacheState);
        cv.put("streamable", getStreamableValue());
        // stripped_title is derived here so the sort-title CASE in buildTrackQuery stays in step
        // with the title. A null title stores NULL.
        String strippedTitle = getTitle() == null ? null : SDICharacterUtil.stripSpecialCharacters(getTitle());
        cv.put("stripped_title", strippedTitle);

        long _id = db.insert(
                "sditrack",
                "sdiid",
                cv
        );

        // The id is overwritten even when the insert fails, so a failed insert leaves _id at -1.
        setId(_id);
        return getId();
    }

    /**
     * Rewrites the same columns that insertTrack writes. The WHERE clause uses the object's
     * current sdiid, so a changed sdiId matches no row and nothing is updated. The update count is
     * ignored.
     */
    public void updateTrack(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("sdiid", getSdiId());
        cv.put("title", getTitle());
        cv.put("version", getVersion());
        cv.put("playcount", getPlaycount());
        cv.put("duration", getDuration());
        cv.put("size", getSize());
        cv.put("releaseid", getReleaseId());
        cv.put("url", getUrl());
        cv.put("purchasedate", getPurchaseDate());
        cv.put("downloaddate", getDownloadDate());
        cv.put("tracktype", getTrackType());
        cv.put("tracknumber", getTrackNumber());
        cv.put("track_media_type", getTrackMediaType());
        cv.put("shareurl", getShareUrl());
        cv.put("remainingdownloads", getRemainingDownloads());
        String cacheState = mCacheState != null ? mCacheState.toString() : null;

        cv.put("sditrack_cachestate", cacheState);
        cv.put("streamable", getStreamableValue());
        String strippedTitle = getTitle() == null ? null : SDICharacterUtil.stripSpecialCharacters(getTitle());
        cv.put("stripped_title", strippedTitle);

        db.update("sditrack", cv, "sdiid=? AND _id=?", new String[]{String.valueOf(getSdiId()), String.valueOf(getId())});
    }

    public void setTrackType(int type) {
        trackType = type;
    }

    /**
     * A null state is treated as NOT_CACHED, which gives false.
     */
    public boolean isCached() {
        final boolean isCached = resolveCacheState(CacheState.d).isCached();
        return isCached;
    }

    /**
     * Binds releaseId to the single placeholder of getReleaseTracksQuery. The caller closes the
     * cursor.
     */
    public static Cursor getReleaseTrackCursor(SQLiteDatabase db, long releaseId) {
        return db.rawQuery(getReleaseTracksQuery(), new String[]{String.valueOf(releaseId)});
    }

    /**
     * The query groups by releaseid, so each release id appears once however many of the given
     * tracks share it. The cursor is closed in finally after the list is built.
     */
    public static List<Long> getReleaseIds(final SQLiteDatabase db, final long... trackIds) {
        final Cursor cursor = queryReleaseIds(db, trackIds);
        try {
            final List<Long> result = new ArrayList<Long>(cursor.getCount());
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public static String getReleaseTracksQuery() {
        return buildReleaseTracksQuery(false);
    }

    /**
     * Returns one TaggedTrack per joined row. Because the query inner-joins sditrackartist, a
     * track with two artists appears twice, and a track with no artist link is left out.
     */
    public static List<TaggedTrack> listReleaseTracks(SQLiteDatabase db, long releaseId) {
        Cursor cursor = getReleaseTrackCursor(db, releaseId);
        List<TaggedTrack> results = new ArrayList<TaggedTrack>();
        try {
            for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                results.add(
                        readTaggedTrack(cursor)
                );
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * Keys are the column names and values are the getString texts. If two columns share a name,
     * the later column overwrites the earlier one in the map. The typed fields are then filled
     * from the same row.
     */
    private static TaggedTrack readTaggedTrack(Cursor cursor) {
        HashMap<String, String> tagMap = new HashMap<String, String>();
        for (int i = 0 ; i < cursor.getColumnCount() ; i++) {
            tagMap.put(cursor.getColumnName(i), cursor.getString(i));
        }
        TaggedTrack track = new TaggedTrack(tagMap);
        // populateFromCursor runs after the map is built, so both the fields and the tags describe
        // the same cursor row.
        populateFromCursor(track, cursor);
        return track;
    }

    /**
     * Rejects null arguments, and rejects empty state or source arrays. An empty releaseIds array
     * returns an empty map without running a query. Releases with no matching track are absent
     * from the map rather than mapped to 0.
     */
    public static Map<Long, Integer> getTrackCountsByRelease(
            final SQLiteDatabase db,
            final long[] releaseIds,
            final CacheState[] cacheStates,
            final SDIDownloadTrack.DownloadSource[] downloadSources
    ) {
        if (db == null || releaseIds == null || cacheStates == null || downloadSources == null) {
            throw new IllegalArgumentException();
        }
        if (cacheStates.length == 0 || downloadSources.length == 0) {
            throw new IllegalArgumentException();
        }
        final Map<Long, Integer> result = new HashMap<Long, Integer>();
        if (releaseIds.length == 0) {
            return result;
        }
        final Cursor cursor = queryDownloadCounts(db, releaseIds, cacheStates, downloadSources);
        try {
            for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                // Column 0 is the release id and column 1 is its count.
                result.put(
                        cursor.getLong(0),
                        cursor.getInt(1)
                );
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static Cursor queryReleaseIds(final SQLiteDatabase db, final long... trackIds) {
        // The ids are joined into a literal list, for example {3, 5, 8} gives "_id IN (3,5,8)".
        // Since the values are longs, only digits and minus signs reach the SQL.
        final String idList = JSAArrayUtil.joinCollection(
                JSAArrayUtil.mapCollection(
                        JSAArrayUtil.toLongList(trackIds),
                        item -> String.valueOf(item)
                ),
                ","
        );
        return db.query(
                "sditrack",
                new String[] { "releaseid" },
                "_id IN (" + idList + ")",
                null,
                "releaseid",
                null,
                null
        );
    }

    /**
     * Builds the GROUP BY query that getTrackCountsByRelease reads and returns the open cursor. It
     * repeats the argument checks because it can be reached on its own.
     */
    private static Cursor queryDownloadCounts(
            final SQLiteDatabase db,
            final long[] releaseIds,
            final CacheState[] cacheStates,
            final SDIDownloadTrack.DownloadSource[] downloadSources
    ) {
        if (db == null || releaseIds == null || cacheStates == null || downloadSources == null) {
            throw new IllegalArgumentException();
        }
        if (cacheStates.length == 0 || downloadSources.length == 0) {
            throw new IllegalArgumentException();
        }
        int idx = 0;
        // The arguments are laid out in placeholder order: release ids, then cache states, then
        // download sources. For example, releaseIds {7, 9}, states {CACHED} and one source give
        // four arguments, "7", "9", "CACHED" and the source's text.
        final String[] args = new String[releaseIds.length + cacheStates.length + downloadSources.length];
        for ( ; idx < releaseIds.length ; idx++) {
            args[idx] = Long.toString(releaseIds[idx]);
        }
        for (int i = 0 ; i < cacheStates.length ; i++, idx++) {
            args[idx] = cacheStates[i].toString();
        }
        for (int i = 0 ; i < downloadSources.length ; i++, idx++) {
            args[idx] = downloadSources[i].toString();
        }
        final String releaseIdsParams = JSAStringUtil.joinRepeated("?", ", ", releaseIds.length);
        final String cacheStateParams = JSAStringUtil.joinRepeated("?", ", ", cacheStates.length);
        final String downloadSourceParams = JSAStringUtil.joinRepeated("?", ", ", downloadSources.length);

        // A track counts when its cache state is NULL or listed, and when it has no
        // sdidownloadtrack row or that row's source is not listed. Because of the outer join, a
        // track with several download rows contributes one count per qualifying row.
        return db.rawQuery(
                "SELECT sditrack."
                        + "releaseid"
                        + ", COUNT(*) FROM sditrack LEFT OUTER JOIN sdidownloadtrack ON "
                        + "sdidownloadtrack.trackid = sditrack._id"
                        + " WHERE "
                        + "sditrack.releaseid"
                        + " IN ("
                        + releaseIdsParams
                        + ")"
                        + " AND ("
                        + "sditrack.sditrack_cachestate"
                        + " IS NULL OR "
                        + "sditrack.sditrack_cachestate"
                        + " IN ("
                        + cacheStateParams
                        + "))"
                        + " AND ("
                        + "sdidownloadtrack._id"
                        + " IS NULL OR NOT "
                        + "sdidownloadtrack.downloadsource"
                        + " IN ("
                        + downloadSourceParams
                        + "))"
                        + " GROUP BY "
                        + "sditrack"
                        + "."
                        + "releaseid",
                args
        );
    }

    public static Cursor getProxyReleaseTrackCursor(SQLiteDatabase db, long releaseId) {
        // The proxy query has two placeholders, so releaseId is bound twice.
        return db.rawQuery(getReleaseTracksWithProxyQuery(), new String[]{String.valueOf(releaseId), String.valueOf(releaseId)});
    }

    public static String getReleaseTracksWithProxyQuery() {
        return buildReleaseTracksQuery(true);
    }

    /**
     * Works like listReleaseTracks, but also returns the tracks of any release whose
     * proxy_release_id equals releaseId.
     */
    public static List<TaggedTrack> listReleaseTracksWithProxy(SQLiteDatabase db, long releaseId) {
        Cursor cursor = getProxyReleaseTrackCursor(db, releaseId);
        List<TaggedTrack> results = new ArrayList<TaggedTrack>();
        try {
            for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                results.add(
                        readTaggedTrack(cursor)
                );
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * Reads through the application-wide helper, and the caller must close the cursor. The outer
     * join keeps tracks without a release row, with sdirelease_sdiid as NULL.
     */
    @Deprecated
    public static Cursor getTrackCursorById(final long trackDbId) {
        return SDIApplication.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT sditrack.*, sdirelease.sdiid AS sdirelease_sdiid FROM sditrack LEFT OUTER JOIN sdirelease ON sdirelease._id = sditrack.releaseid WHERE sditrack._id = ?",
                new String[] { String.valueOf(trackDbId) }
        );
    }

    public static int countTracksForReleases(final SQLiteDatabase db, final long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }
        // Builds one placeholder per id, so {4, 6} gives "releaseid IN (?, ?)" with the arguments
        // "4" and "6". The COUNT is narrowed to int.
        final String releaseIdParams = JSAStringUtil.joinRepeated("?", ", ", releaseIds.length);
        final String whereClause = "releaseid"
                + " IN ("
                + releaseIdParams
                + ")";
        final String[] args = new String[releaseIds.length];
        for (int idx = 0 ; idx < args.length ; idx++) {
            args[idx] = Long.toString(releaseIds[idx]);
        }

        return (int) DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM sditrack WHERE " + whereClause,
                args
        );
    }

    /**
     * The array is sized from the cursor count and filled by cursor position, so it keeps the
     * order the cursor returns. The cursor is closed in finally.
     */
    public static long[] getTrackIdsForReleases(final SQLiteDatabase db, final long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }
        final Cursor cursor = queryTrackIdsForReleases(db, releaseIds);
        final long[] result = new long[cursor.getCount()];
        try {
            for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                result[cursor.getPosition()] = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Rejects a null database. An empty argument array is passed because the query has no
     * placeholders.
     */
    public static long[] getAllTrackIds(final SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalArgumentException();
        }
        final Cursor cursor = db.rawQuery(
                "SELECT sditrack._id FROM sditrack",
                new String[0]
        );
        try {
            final long[] result = new long[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                result[cursor.getPosition()] = cursor.getLong(0);
            }
            return result;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same one-placeholder-per-id clause as countTracksForReleases and returns only the
     * _id column. The caller owns and closes the cursor.
     */
    public static Cursor queryTrackIdsForReleases(final SQLiteDatabase db, final long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }
        final String releaseIdParams = JSAStringUtil.joinRepeated("?", ", ", releaseIds.length);
        final String whereClause = "releaseid"
                + " IN ("
                + releaseIdParams
                + ")";
        final String[] args = new String[releaseIds.length];
        for (int idx = 0 ; idx < args.length ; idx++) {
            args[idx] = Long.toString(releaseIds[idx]);
        }

        return db.query(
                "sditrack",
                new String[] { "_id" },
                whereClause,
                args,
                null,
                null,
                null
        );
    }

    /**
     * Track columns get sditrack_* aliases so they stay apart from same-named release and artist
     * columns. TaggedTrack getters read these aliases first.
     */
    public static String buildReleaseTracksQuery(boolean withProxy) {
        StringBuilder builder = new StringBuilder();

        // build the query fields
        builder.append("SELECT ");
        builder.append("sditrack._id, ");
        builder.append("sditrack.sdiid, ");
        builder.append("sditrack.title, ");
        builder.append("sditrack.releaseid, ");
        // The alias keeps the release's sdiid from colliding with the track's sdiid.
        // TaggedTrack.getReleaseSdiId reads it.
        builder.append("sdirelease.sdiid AS sdirelease_sdiid, ");
        builder.append("sditrack.tracktype, ");
        builder.append("sdiartist.name, ");
        builder.append("sditrack.downloaddate, ");
        builder.append("sdirelease.image, ");
        builder.append("sditrack.purchasedate, ");
        builder.append("sditrack.duration, ");
        builder.append("sditrack.version, ");
        builder.append("sdirelease.releaseddate, ");
        builder.append("sditrack._id AS sditrack_id, ");
        builder.append("sditrack.sdiid AS sditrack_sdiid, ");
        builder.append("sditrack.downloaddate AS sditrack_download_date, ");
        builder.append("sditrack.purchasedate AS sditrack_purchase_date, ");
        builder.append("sditrack.title AS sditrack_title, ");
        builder.append("sditrack.url AS sditrack_url, ");
        builder.append("sditrack.version AS sditrack_version, ");
        builder.append("sditrack.track_media_type, ");
        builder.append("sditrack.shareurl, ");
        builder.append("sditrack.remainingdownloads, ");
        builder.append("sdirelease.sdirelease_available, ");
        builder.append("sditrack.streamable, ");
        // Derives the disc from the stored number. Values below 1 give 0, 12 gives 1, 203 gives 2,
        // and 1005 gives 1 through integer division.
        builder.append("CASE WHEN sditrack.tracknumber < 1 THEN 0 WHEN sditrack.tracknumber < 100 THEN 1 WHEN sditrack.tracknumber < 1000 THEN sditrack.tracknumber / 100 ELSE sditrack.tracknumber / 1000 END AS sditrack_discnumber, ");
        // Keeps the last two digits of the stored number as the track within its disc: 203 gives
        // 3, 1005 gives 5, and -1 gives 0.
        builder.append("CASE WHEN sditrack.tracknumber < 1 THEN 0 ELSE sditrack.tracknumber % 100 END AS sditrack_tracknumber, ");
        // Same rule as in buildTrackQuery: only type 0 rows report their stored state, and all
        // others report COMPLETE.
        builder.append("CASE WHEN sditrack.tracktype = 0 THEN sditrack.sditrack_cachestate ELSE '" + CacheState.a.toString() + "' END AS sditrack_cachestate ");
        builder.append("FROM sdirelease ");
        builder.append("INNER JOIN sditrack ON sditrack.releaseid = sdirelease._id ");
        builder.append("INNER JOIN sditrackartist ON sditrackartist.trackid = sditrack._id ");
        builder.append("INNER JOIN sdiartist ON sdiartist._id = sditrackartist.artistid ");
        // With a proxy, a second placeholder matches releases whose proxy_release_id equals the
        // same id, so callers must bind releaseId twice.
        builder.append("WHERE sdirelease._id = ? " + (withProxy ? " OR sdirelease.proxy_release_id= ? " : ""));
        // Rows sort by disc and then track within disc. Ties, including all rows whose number is
        // below 1, fall back to sdiid, type and title.
        builder.append("ORDER BY sditrack_discnumber, sditrack_tracknumber, sditrack.sdiid, sditrack.tracktype, sditrack.title");

        // return the query
        return builder.toString();
    }

    public long getId() {
        return _id;
    }

    public long getSdiId() {
        return sdiId;
    }

    public long getPlaycount() {
        return playcount;
    }

    public void setPlaycount(long playcount) {
        this.playcount = playcount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Null until set by setShareUrl or from a shareurl column.
     */
    @Override
    public String getShareUrl() {
        return mTrackShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        mTrackShareUrl = shareUrl;
    }

    /**
     * The message text is built by the runtime configuration from this track.
     */
    @Override
    public String getShareMessage() {
        return SDIApplication.getRuntimeConfig().buildTrackShareMessage(this);
    }

    public long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    public long getReleaseSdiId() {
        return releaseSdiId;
    }

    public void setReleaseSdiId(long releaseSdiId) {
        this.releaseSdiId = releaseSdiId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    @Deprecated
    public SDITrack setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
        // return object for chaining
        return this;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getTrackMediaType() {
        return mTrackMediaType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getTrackType() {
        return trackType;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTrackToParcel(this, dest);
    }

    /**
     * @return the track title
     */
    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * The check is delegated to SDITrackUtil on the stored media type string, which may be null.
     */
    public boolean isAudio() {
        return SDITrackUtil.isAudioFormat(mTrackMediaType);
    }

    public void setRemainingDownloads(int remainingDownloads) {
        this.remainingDownloads = remainingDownloads;
    }

    public int getRemainingDownloads() {
        return remainingDownloads;
    }

    public void setCacheState(CacheState cacheState) {
        this.mCacheState = cacheState;
    }

    /**
     * Returns the stored state, or the given default only when none is stored.
     */
    public CacheState resolveCacheState(CacheState defaultState) {
        return this.mCacheState != null ? this.mCacheState : defaultState;
    }

    public CacheState getCacheState() {
        return mCacheState;
    }

    public boolean isStreamable() {
        return mStreamable;
    }

    public void setStreamable(boolean streamable) {
        this.mStreamable = streamable;
    }

    /**
     * Only 1 sets the flag; any other value clears it.
     */
    protected void setStreamableFlag(int streamable) {
        this.mStreamable = intToBoolean(streamable);
    }

    protected int getStreamableValue() {
        return booleanToInt(mStreamable);
    }

    /**
     * Returns the catalogue id, not the local row id.
     */
    @Override public long getItemId() {
        return sdiId;
    }

    /**
     * Each step runs when its boundary lies between the two versions. For example, upgrading from
     * 20 to 36 runs the steps for 24, 26, 33 and 35. Apart from the remainingdownloads step, each
     * ALTER TABLE fails in SQLite if its column already exists, so steps must not run twice.
     */
    public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The steps run in version order, so earlier columns already exist when a later step's
        // backfill reads rows.
        if (oldVersion <= 3 && newVersion >= 4) {
            addTrackTypeColumn(database, oldVersion, newVersion);
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            addTrackNumberColumn(database, oldVersion, newVersion);
        }
        if (oldVersion <= 15 && newVersion >= 16) {
            addShareUrlColumns(database, oldVersion, newVersion);
        }
        if (oldVersion <= 23 && newVersion >= 24) {
            addCacheStateColumn(database, oldVersion, newVersion);
        }
        if (oldVersion <= 25 && newVersion >= 26) {
            addStrippedTitleColumn(database, oldVersion, newVersion);
        }
        if (oldVersion <= 32 && newVersion >= 33) {
            addRemainingDownloadsColumn(database, oldVersion, newVersion);
        }
        if (oldVersion <= 34 && newVersion >= 35) {
            addStreamableColumn(database, oldVersion, newVersion);
        }
    }

    /**
     * Creates only the original columns, then replays every upgrade step. New installs therefore
     * end with the same schema as upgraded ones. The backfill steps find the table empty.
     */
    public static void createTrackTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE sditrack (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, playcount INTEGER, duration INTEGER, size INTEGER, releaseid INTEGER, purchasedate INTEGER, downloaddate INTEGER, version TEXT, url TEXT, sdiid INTEGER);");
        upgradeSchema(database, 1, 36);
    }

    private static void addTrackTypeColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Existing rows get type 0.
        database.execSQL("ALTER TABLE sditrack ADD COLUMN tracktype INTEGER DEFAULT 0");
    }

    private static void addTrackNumberColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Existing rows get -1, which the release query turns into disc 0 and track 0.
        database.execSQL("ALTER TABLE sditrack ADD COLUMN tracknumber INTEGER DEFAULT -1");
    }

    /**
     * track_media_type must exist before the backfill, because updateTrackMediaType writes to it.
     */
    private static void addShareUrlColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE sditrack ADD COLUMN shareurl TEXT");
        db.execSQL("ALTER TABLE sditrack ADD COLUMN track_media_type TEXT");

        // backfill the media type of the tracks already stored
        final Cursor allTracks = db.rawQuery("SELECT * FROM sditrack", null);
        try {
            while (allTracks.moveToNext()) {
                // fromCursor on SELECT * picks up _id and sdiid, which updateTrackMediaType needs
                // to match the row. Each row is updated while the cursor still iterates over the
                // table.
                final SDITrack track = SDITrack.fromCursor(allTracks);
                SDITrack.updateTrackMediaType(db, track);
            }
        } finally {
            if (!allTracks.isClosed()) {
                allTracks.close();
            }
        }
    }

    private static void addCacheStateColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The column starts as NULL on existing rows, which readers treat as an unknown state.
        database.execSQL("ALTER TABLE sditrack ADD COLUMN sditrack_cachestate TEXT");
    }

    private static void addStrippedTitleColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sditrack ADD COLUMN stripped_title TEXT");
    }

    /**
     * The query is used only for its column list. That lets this step run on a table that already
     * has the column without failing.
     */
    private static void addRemainingDownloadsColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        Cursor cursor = database.query(
                "sditrack",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            if (cursor.getColumnIndex("remainingdownloads") == -1)
                database.execSQL("ALTER TABLE sditrack ADD COLUMN remainingdownloads INTEGER DEFAULT 10");
        } finally {
            cursor.close();
        }
    }

    private static void addStreamableColumn(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // The column gets no default, so rows stay NULL until the backfill below sets them.
        database.execSQL("ALTER TABLE sditrack ADD COLUMN streamable INTEGER");
        final Cursor allTracks = database.rawQuery("SELECT * FROM sditrack", null);
        try {
            // the first failed update is reported and ends the backfill
            try {
                while (allTracks.moveToNext()) {
                    // On a SELECT * cursor the tag map has _id but no sditrack_id. getId therefore
                    // falls back to the field that populateFromCursor filled from _id.
                    SDITrack.updateStreamable(database, SDITrack.readTaggedTrack(allTracks));
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        } finally {
            if (!allTracks.isClosed()) {
                allTracks.close();
            }
        }
    }

    /**
     * The purchase and download orders group rows by track type first, then put newest first and
     * break ties by title. Any other filter value throws IllegalArgumentException.
     */
    private static String getSortOrder(int tracksFilter) {
        String sortOrder;

        if (tracksFilter == SDIYourMusicModel.SORT_TITLE) {
            sortOrder = "sditrack_sort_title COLLATE NOCASE";
        } else if (tracksFilter == SDIYourMusicModel.SORT_PURCHASE_DATE) {
            sortOrder = "sditrack.tracktype, sditrack.purchasedate DESC, sditrack_sort_title COLLATE NOCASE";
        } else if (tracksFilter == SDIYourMusicModel.SORT_DOWNLOAD_DATE) {
            sortOrder = "sditrack.tracktype, sditrack.downloaddate DESC, sditrack_sort_title COLLATE NOCASE";
        } else {
            throw new IllegalArgumentException("invalid sort type: " + String.valueOf(tracksFilter));
        }

        return sortOrder;
    }

    /**
     * Returns the SQL text and its two arguments together, and leaves running the query to the
     * caller.
     */
    public static JSATuple<String, String[]> buildSearchSelection(String filter, boolean showVideoTracks, boolean availableOnly) {
        StringBuilder builder = new StringBuilder();
        builder.append(SDITrack.buildTrackQuery(showVideoTracks, availableOnly) + " ");
        builder.append("AND (sditrack_sort_title LIKE ? ");
        builder.append("OR sdiartist.name LIKE ? )");
        // For example, "rock" becomes "%rock%" and matches anywhere in the sort title or the
        // artist name. Any % or _ inside the filter also acts as a LIKE wildcard, and SQLite's
        // LIKE ignores ASCII case by default.
        String q = "%" + filter + "%";
        String[] selectionArgs = new String[]{q, q};
        return new JSATuple<String, String[]>(
                builder.toString(),
                selectionArgs
        );
    }

    public static TaggedTrack getTrackBySdiId(final SQLiteDatabase database, final long sdiId, final int trackType) {
        Cursor cursor = null;
        TaggedTrack returnValue = null;
        try {
            // The inner join means a track without a matching release row is not found. When
            // several rows match, only the first becomes the result, and no match returns null.
            cursor = database.rawQuery("SELECT sditrack.*, sdirelease.sdiid AS sdirelease_sdiid FROM sditrack INNER JOIN sdirelease ON sdirelease._id = sditrack.releaseid WHERE sditrack.sdiid = ? AND sditrack.tracktype = ?", new String[] {
                    String.valueOf(sdiId),
                    String.valueOf(trackType)
            });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() == 0) {
                        return null;
                    }
                    returnValue = readTaggedTrack(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                if (! cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return returnValue;
    }

    public static TaggedTrack getTaggedTrackById(final SQLiteDatabase database, final long trackId) {
        Cursor cursor = null;
        TaggedTrack returnValue = null;
        try {
            // The outer join still finds a track without a release row. Its sdirelease_sdiid tag
            // is then null, so getReleaseSdiId logs a parse error and returns -1.
            cursor = database.rawQuery("SELECT sditrack.*, sdirelease.sdiid AS sdirelease_sdiid FROM sditrack LEFT OUTER JOIN sdirelease ON sdirelease._id = sditrack.releaseid WHERE sditrack._id = ?",
                    new String[] { String.valueOf(trackId) }
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() == 0) {
                        return null;
                    }
                    returnValue = readTaggedTrack(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                if (! cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return returnValue;
    }

    /**
     * Keeps its whole row as column-name-to-text tags next to the typed fields. Its overridden
     * getters prefer the tag and fall back to the field when the tag is absent or does not parse.
     */
    public static class TaggedTrack extends SDITrack implements Parcelable {

        private static final long serialVersionUID = -6637818342164054089L;

        public final static Parcelable.Creator<TaggedTrack> CREATOR = new Parcelable.Creator<TaggedTrack>() {
            @Override public TaggedTrack createFromParcel(final Parcel source) {
                return new TaggedTrack(source);
            }

            @Override public TaggedTrack[] newArray(final int size) {
                return new TaggedTrack[size];
            }
        };
        /**
         * May hold null values for NULL columns. Only a missing key counts as absent.
         */
        private final HashMap<String, String> mTagMap;

        /**
         * The map is stored as given, so later changes to it show through the getters.
         */
        public TaggedTrack(final HashMap<String, String> matchingQuery) {
            super();
            mTagMap = matchingQuery;
        }

        public TaggedTrack() {
            this(new HashMap<String, String>());
        }

        /**
         * Reads the bundle after the base fields, matching the order that writeToParcel writes
         * them.
         */
        public TaggedTrack(final Parcel inParcel) {
            super(inParcel);
            Bundle b = inParcel.readBundle();
            mTagMap = (HashMap<String, String>) b.getSerializable("map");
        }

        @Override public int describeContents() {
            return 0;
        }

        /**
         * Reads the sditrack_id alias from the list and release queries, where the plain _id
         * column belongs to the artist.
         */
        @Override public long getId() {
            return getTagLong("sditrack_id", super.getId());
        }

        @Override public long getSdiId() {
            return getTagLong("sditrack_sdiid", super.getSdiId());
        }

        @Override public String getTitle() {
            return getTag("sditrack_title", super.getTitle());
        }

        @Override public String getUrl() {
            return getTag("sditrack_url", super.getUrl());
        }

        @Override public String getVersion() {
            return getTag("sditrack_version", super.getVersion());
        }

        /**
         * On release-query rows this is the track within its disc, not the stored number: a stored
         * 203 gives 3.
         */
        @Override public int getTrackNumber() {
            return getTagInt("sditrack_tracknumber", super.getTrackNumber());
        }

        @Override public long getPurchaseDate() {
            return getTagLong("sditrack_purchase_date", super.getPurchaseDate());
        }

        /**
         * Defaults to -1 when the row has no sdirelease_sdiid column.
         */
        @Override public long getReleaseSdiId() {
            return getTagLong("sdirelease_sdiid", super.getReleaseSdiId());
        }

        @Override
        @Deprecated
        public long getDownloadDate() {
            return getTagLong("sditrack_download_date", super.getDownloadDate());
        }

        /**
         * Reads the artist's name column, and is null for rows from queries that do not join
         * sdiartist.
         */
        public String getArtistName() {
            return getTag("name", null);
        }

        @Override public int getRemainingDownloads() {
            return getTagInt("sditrack_remaining_downloads", super.getRemainingDownloads());
        }

        /**
         * A key that is present with a null value returns null, not the default.
         */
        protected String getTag(final String tagName, final String defaultValue) {
            if (mTagMap == null || !mTagMap.containsKey(tagName)) {
                return defaultValue;
            }
            return mTagMap.get(tagName);
        }

        /**
         * A null or non-numeric value is logged and the default returned, so for example "3.0"
         * gives the default.
         */
        protected int getTagInt(final String tagName, final int defaultValue) {
            if (mTagMap == null || !mTagMap.containsKey(tagName)) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(mTagMap.get(tagName));
            } catch (Exception e) {
                JSALogUtil.logError("error parsing tag value", e);
                return defaultValue;
            }
        }

        protected long getTagLong(final String tagName, final long defaultValue) {
            if (mTagMap == null || !mTagMap.containsKey(tagName)) {
                return defaultValue;
            }
            try {
                return Long.parseLong(mTagMap.get(tagName));
            } catch (Exception e) {
                JSALogUtil.logError("error parsing tag value", e);
                return defaultValue;
            }
        }

        public String getReleasedDate() {
            return getTag("releaseddate", null);
        }

        /**
         * Is 0 when the column is missing, the same value the query gives for numbers below 1.
         */
        public int getDiscNumber() {
            return getTagInt("sditrack_discnumber", 0);
        }

        /**
         * A missing column counts as available. A stored 0 gives false, and any other integer
         * gives true.
         */
        public boolean isReleaseAvailable() {
            return getTagInt("sdirelease_available", 1) != 0;
        }

        /**
         * Non-audio tracks return false before the release date is checked.
         */
        public boolean isAudioReleased() {
            if (! isAudio()) {
                return false;
            }
            return SDIRelease.isReleased(getReleasedDate());
        }

        /**
         * Only type 0 tracks with a released date qualify.
         */
        public boolean isReleasedOwnTrack() {
            return getTrackType() == 0 && SDIRelease.isReleased(getReleasedDate());
        }

        /**
         * Matching is delegated with the track type and catalogue id.
         */
        public boolean canPlay(SDIPlayableItem activeTrack) {
            return SDIPlayableUtil.isActiveItem(activeTrack, getTrackType(), getSdiId(), false);
        }

        /**
         * Gathers the release date, current network availability, cache state and the other flags,
         * then lets SDIPlayableUtil decide. A null cache state is passed as NOT_CACHED.
         */
        public boolean isPlayable(boolean showVideoTracks, boolean availableOnly, @NonNull SDIStorageFolderStatePortal portal, boolean hasFullAccess) {
            boolean released = SDIRelease.isReleased(getReleasedDate());
            boolean networkAvailable = SDIApplication.getApplicationModel().getNetworkModel().isNetworkAvailable();
            return SDIPlayableUtil.isPlayable(
                    getTrackType(),
                    released,
                    isAudio(),
                    resolveCacheState(CacheState.d),
                    showVideoTracks,
                    availableOnly,
                    portal,
                    networkAvailable,
                    isReleaseAvailable(),
                    isStreamable(),
                    hasFullAccess
            );
        }

        /**
         * The tag map goes into a Bundle after the base fields, so both sides use the same order.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            final Bundle b = new Bundle();
            b.putSerializable("map", mTagMap);
            dest.writeBundle(b);
        }
    }

    /**
     * Cache state of a track, stored by name in sditrack_cachestate. The short names and the other
     * spellings the callers use are aliases of the four states.
     */
    public enum CacheState {
        /**
         * The database stores these names. Renaming a constant makes stored rows fail in
         * CacheState.valueOf, while fromName falls back to a default.
         */
        COMPLETE,
        CACHED,
        PARTIAL,
        NOT_CACHED;

        /**
         * The aliases are the same instances as the four constants, so a == COMPLETE, and
         * a.toString() gives "COMPLETE" for use in SQL.
         */
        public static final CacheState a = COMPLETE;
        public static final CacheState b = CACHED;
        public static final CacheState c = PARTIAL;
        public static final CacheState d = NOT_CACHED;
        public static final CacheState DOWNLOADED = COMPLETE;
        public static final CacheState DOWNLOAD = NOT_CACHED;
        public static final CacheState DEFAULT = NOT_CACHED;
        public static final CacheState Default = NOT_CACHED;
        public static final CacheState NONE = NOT_CACHED;

        /** A downloaded or cached track plays without a connection. */
        public boolean isCached() {
            // Both COMPLETE and CACHED count as cached.
            return this == COMPLETE || this == CACHED;
        }

        public boolean isDownloadable() {
            // PARTIAL, CACHED and NOT_CACHED are all downloadable; only COMPLETE is not.
            return this != COMPLETE;
        }

        /** The stored name, or the default when it is null or no state of this enum. */
        public static CacheState fromName(String name, CacheState defaultState) {
            // Null returns the default, which may itself be null, as readFromParcel uses it.
            if (name == null) {
                return defaultState;
            }
            // Names are compared exactly, so "complete" does not match and returns the default.
            for (CacheState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return defaultState;
        }

        public static CacheState fromString(String name) {
            // Unknown or null names give NOT_CACHED.
            return fromName(name, NOT_CACHED);
        }

        public static CacheState fromString(String name, CacheState defaultState) {
            return fromName(name, defaultState);
        }

        public static CacheState fromValue(String name, CacheState defaultState) {
            return fromName(name, defaultState);
        }
    }
}

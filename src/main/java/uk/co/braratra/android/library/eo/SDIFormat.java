/*
 * Models one audio format, keyed by its sdi id, with bitrate, file format and a three-state DRM
 * flag. Instances are filled from XML by the Simple framework annotations, or stored in and loaded
 * from the sdiformat SQLite table. The nested Type enum gives each known id its fixed properties,
 * and any unknown id counts as MP3. Creating the table runs the upgrade path, which adds an sdiid
 * index and seeds preset formats from the download job classes, skipping ids already present.
 * Equality, hashing and natural order all use the sdi id alone.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.util.JSAHashUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

@Root(strict = false)
public class SDIFormat implements Serializable, Comparable<SDIFormat> {
    private static final long serialVersionUID = 1927138306160450545L;
    /**
     * Read from the XML "id" attribute; it stays 0 when the attribute is absent.
     */
    @Attribute(name = "id", required = false)
    private long mSdiId;
    /**
     * The local row id is set only by insert or loadFrom, never from XML.
     */
    private long mDbId;
    @Element(name = "description", required = false)
    private String mDescription;
    @Element(name = "fileFormat", required = false)
    private String mFileFormat;
    /**
     * Stays -1 when the XML has no bitRate element.
     */
    @Element(name = "bitRate", required = false)
    private int mBitrate = -1;
    /**
     * Null means unknown; getDrmfree stores it as -1.
     */
    @Element(name = "drmFree", required = false)
    private Boolean mDrmfree = null;

    public SDIFormat() {
    }

    /**
     * Leaves the description and DRM flag null and the row id 0.
     */
    public SDIFormat(long sdiId, int bitrate, String fileFormat) {
        mSdiId = sdiId;
        mBitrate = bitrate;
        mFileFormat = fileFormat;
    }

    @NonNull
    public Type getType() {
        // Never null, because an unknown id maps to MP3.
        return Type.fromSdiId(getSdiId());
    }

    /**
     * Returns true once any format is not HD, unknown ids included, and false for an empty list.
     */
    public static boolean containsStreamableFormat(@NonNull List<SDIFormat> formats) {
        boolean containsStreamable = false;
        for (SDIFormat format : formats) {
            if (!format.isHDFormat()) {
                containsStreamable = true;
                break;
            }
        }
        return containsStreamable;
    }

    /*
     * DB Methods
     */

    public static void createTable(SQLiteDatabase repo) {
        // A new table goes through every upgrade step, so it ends up the same as an upgraded one.
        repo.execSQL("CREATE TABLE " + "sdiformat" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " fileformat TEXT, drmfree INTEGER, bitrate INTEGER, sdiid INTEGER" + ");");

        // add index
        upgradeTable(repo, 1, 36);
    }

    public static void upgradeTable(SQLiteDatabase repo, int oldVersion, int newVersion) {
        // Runs only when the upgrade crosses from 23 or below to 24 or above: 1 to 36 runs it, 24
        // to 36 does not.
        if (oldVersion <= 23 && newVersion >= 24) {
            upgradeTable_23to24(repo, oldVersion, newVersion);
        }
    }

    private static void upgradeTable_23to24(SQLiteDatabase repo, int oldVersion, int newVersion) {
        // add sdiid index
        repo.execSQL(JSADbBase.buildCreateIndexSQL("sdiformat", false, false, new String[]{"sdiid"}));

        // Each preset is inserted only if its sdi id is not already stored, so running this step
        // again adds no duplicates.
        SDIFormat previewFormat = SDIDownloadPreviewTrackJob.getPreviewFormat((SQLiteDatabase) null);
        if (getBySdiId(previewFormat.getSdiId(), repo) == null) {
            previewFormat.insert(repo);
        }

        SDIFormat streamFormat = SDIDownloadStreamTrackJob.getStreamFormat((SQLiteDatabase) null);
        if (getBySdiId(streamFormat.getSdiId(), repo) == null) {
            streamFormat.insert(repo);
        }

        SDIFormat streamFormatB = SDIDownloadStreamTrackJob.getSecondStreamFormat(null);
        if (getBySdiId(streamFormatB.getSdiId(), repo) == null) {
            streamFormatB.insert(repo);
        }

        SDIFormat streamFormatC = SDIDownloadStreamTrackJob.getThirdStreamFormat(null);
        if (getBySdiId(streamFormatC.getSdiId(), repo) == null) {
            streamFormatC.insert(repo);
        }


        SDIFormat mediumFormatB = SDIDownloadTrackJob.getMediumFormat(null);
        if (getBySdiId(mediumFormatB.getSdiId(), repo) == null) {
            mediumFormatB.insert(repo);
        }
        
        SDIFormat mediumFormatC = SDIDownloadTrackJob.getSecondMediumFormat(null);
        if (getBySdiId(mediumFormatC.getSdiId(), repo) == null) {
            mediumFormatC.insert(repo);
        }
        
        SDIFormat mediumFormatD = SDIDownloadTrackJob.getThirdMediumFormat(null);
        if (getBySdiId(mediumFormatD.getSdiId(), repo) == null) {
            mediumFormatD.insert(repo);
        }

        SDIFormat highFormatB = SDIDownloadTrackJob.getHighFormat(null);
        if (getBySdiId(highFormatB.getSdiId(), repo) == null) {
            highFormatB.insert(repo);
        }
    }

    public boolean insert(SQLiteDatabase repo) {
        ContentValues values = new ContentValues();
        values.put("sdiid", getSdiId());
        values.put("fileformat", getFileFormat());
        values.put("bitrate", getBitrate());
        values.put("drmfree", getDrmfree());
        // SQLiteDatabase.insert returns -1 on failure; drmfree is stored as -1, 0 or 1.
        long formatId = repo.insert("sdiformat", "sdiid", values);

        if (formatId == -1) {
            return false;
        }
        // The row id changes only on success, so a failed insert leaves the old value.
        setDbId(formatId);

        return true;
    }

    /**
     * Expects the cursor to be on a row already; columns are looked up by name.
     */
    public SDIFormat loadFrom(Cursor cursor) {
        setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        setSdiId(cursor.getLong(cursor.getColumnIndex("sdiid")));
        setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        // Turns the stored -1 back into null, so an unknown flag round-trips.
        setDrmfree(this.drmFreeFromInt(cursor.getInt(cursor.getColumnIndex("drmfree"))));
        setFileFormat(cursor.getString(cursor.getColumnIndex("fileformat")));
        return this;
    }

    // 0 = false, 1 = true, anything else = unknown (null)
    private Boolean drmFreeFromInt(int i) {
        Boolean drmFree = null;
        if (i == 0) {
            drmFree = false;
        } else if (i == 1) {
            drmFree = true;
        }

        return drmFree;
    }

    public static SDIFormat getHighestQualityFormatForFormats(List<SDIFormat> track) {
        // Sorts the caller's list in place, highest sdi id first; an empty list throws at get(0).
        Collections.sort(track);
        SDIFormat hqFormat = track.get(0);
        // Prefers 45 over 48 when both are there: [17, 45, 48] sorts to [48, 45, 17], and 45 is
        // returned.
        if (hqFormat.getSdiId() == 48 && track.size() > 1 && track.get(1).getSdiId() == 45) {
            hqFormat = track.get(1);
        }

        return hqFormat;
    }

    public static final Comparator<SDIFormat> SORT_BITRATE_DESC = new Comparator<SDIFormat>() {
        @Override
        public int compare(SDIFormat format1, SDIFormat format2) {
            // Puts higher bitrates first: for format1 256 and format2 320 it returns 64, so 256
            // sorts after 320.
            return (format2.getBitrate() - format1.getBitrate());
        }
    };

    /*
     * START Base Getters/Setters
     */

    public String getFileFormat() {
        return mFileFormat;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public long getSdiId() {
        return mSdiId;
    }

    public long getDbId() {
        return mDbId;
    }

    /**
     * Encodes the three states as an int, the inverse of drmFreeFromInt.
     */
    public int getDrmfree() {
        if (mDrmfree == null) {
            return -1;
        } else if (mDrmfree) {
            return 1;
        } else {
            return 0;
        }
    }

	/*
     * END Base Getters/Setters
	 */

	/*
     * START Local / Logic Getters
	 */

    public boolean isHDFormat() {
        return this.getType().isHD();
    }

    public String getLongDescription() {
        Type formatType = getType();
        // The empty fallback is never reached for the listed constants, since each has a display
        // name.
        return formatType.getLongDescription("");
    }

	/*
     * Setters
	 */

    public void setFileFormat(String fileFormat) {
        this.mFileFormat = fileFormat;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public void setSdiId(long sdiId) {
        this.mSdiId = sdiId;
    }

    public void setDbId(long dbId) {
        this.mDbId = dbId;
    }

    public void setDrmfree(Boolean drmfree) {
        this.mDrmfree = drmfree;
    }

    @Override
    public boolean equals(Object o) {
        // Only the sdi id counts, so two rows with the same id but different bitrates are equal.
        if (!(o instanceof SDIFormat)) return false;

        if (((SDIFormat) o).mSdiId != this.mSdiId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals uses, so equal formats hash alike.
        int result = JSAHashUtil.hash(mSdiId);
        return result;
    }

    public static SDIFormat getByDbId(SQLiteDatabase db, long formatId) {
        Cursor cursor = db.rawQuery("SELECT * FROM sdiformat WHERE _id=?", new String[]{String.valueOf(formatId)});
        // The cursor is moved to its first row before the count check; only that row is loaded,
        // and the cursor is closed on both paths.
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        SDIFormat format = new SDIFormat().loadFrom(cursor);
        cursor.close();

        return format;
    }

    @Nullable
    public static SDIFormat getBySdiId(long sdiId, SQLiteDatabase db) {
        // If several rows share the sdi id, the first one is returned; the upgrade step relies on
        // null here to decide whether to seed a format.
        Cursor cursor = db.rawQuery("SELECT * FROM sdiformat WHERE sdiid=?", new String[]{String.valueOf(sdiId)});
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        SDIFormat format = new SDIFormat().loadFrom(cursor);
        cursor.close();

        return format;
    }

    @Override
    public int compareTo(@NonNull SDIFormat another) {
        // Sorts in descending sdi id order: for this 17 and another 48 it returns 31, so 17 comes
        // after 48.
        return (int) (another.getSdiId() - getSdiId());
    }

    /**
     * The kinds of audio format, by sdi id: their file format, bitrate and labels. Ids with no kind
     * of their own count as MP3.
     */
    public enum Type {
        MP3(17, "MP3", 320, false, "MP3", "MP3 320 kbps"),
        AAC(26, "AAC", 256, false, "AAC", "AAC 256 kbps"),
        AAC_HIGH(27, "AAC", 320, false, "AAC 320", "AAC 320 kbps"),
        FLAC(33, "FLAC", 1411, true, "FLAC", "FLAC 16-bit"),
        LOSSLESS(45, "FLAC", 1411, true, "Lossless", "Lossless FLAC 16-bit"),
        HI_RES(48, "FLAC", 2304, true, "Hi-Res", "Hi-Res FLAC 24-bit");

        private final long mId;
        private final String mFileFormat;
        private final int mBitrate;
        private final boolean mHD;
        private final String mLabel;
        private final String mDisplayName;

        Type(long id, String fileFormat, int bitrate, boolean hd, String label, String displayName) {
            mId = id;
            mFileFormat = fileFormat;
            mBitrate = bitrate;
            mHD = hd;
            mLabel = label;
            mDisplayName = displayName;
        }

        @NonNull
        public static Type fromSdiId(long sdiId) {
            // A linear scan over the constants, with MP3 as the fallback for any unmatched id.
            for (Type type : values()) {
                if (type.mId == sdiId) {
                    return type;
                }
            }
            return MP3;
        }

        public static String getFileFormat(long sdiId) {
            // An unknown id yields "MP3" through the fallback.
            return fromSdiId(sdiId).mFileFormat;
        }

        /** The bitrate of a known id, else -1. */
        public static int getBitrate(long sdiId) {
            final Type type = fromSdiId(sdiId);
            // Rechecks the id because fromSdiId falls back to MP3: id 17 gives 320, id 99 gives
            // -1.
            return type.mId == sdiId ? type.mBitrate : -1;
        }

        /** Every format the store sells is DRM free. */
        public static Boolean isDrmFree(long sdiId) {
            return Boolean.TRUE;
        }

        public long getId() {
            return mId;
        }

        public boolean isHD() {
            return mHD;
        }

        /** The short label, such as "MP3"; the fallback when there is none. */
        public String getLabel(String fallback) {
            return mLabel != null ? mLabel : fallback;
        }

        /** The name with the quality, such as "MP3 320 kbps"; the fallback when there is none. */
        public String getDisplayName(String fallback) {
            return mDisplayName != null ? mDisplayName : fallback;
        }

        public String getLongDescription(String fallback) {
            // Delegates, so the long description is the display name.
            return getDisplayName(fallback);
        }
    }
}

/*
 * Maps rows of sdiartist to Serializable artist objects. Static finders run one-row queries
 * through queryOne and fromCursor, and queryArtists returns a Cursor for lists. insert and update
 * write the fields through toContentValues. insert and setId keep the row id and store id
 * together, and equality uses row id plus type. Several methods open the database through
 * SDIApplication's shared helper rather than taking one as a parameter.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import uk.co.braratra.android.library.SDIApplication;

/**
 * An artist, a row of the sdiartist table. A store artist (type 0) is stored under its store id
 * as its row id, so the artist links of tracks and releases can use either.
 */
public class SDIArtist implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TABLE = "sdiartist";

	/**
	 * The value -1 means no row yet, or no store id. insert, setId, update and findId all rely on
	 * this.
	 */
	private long mId = -1L;
	private long mSdiId = -1L;
	private String mName;
	private String mAppearsAs;
	private String mUrl;
	private String mShareUrl;
	private String mImageUrl;
	/**
	 * Type 0 is a store artist. insert and queryArtists treat it specially.
	 */
	private int mType;
	private int mState;
	private long mPurchaseDate;
	private long mDownloadDate;

	public static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated call harmless. The proxy_artist_id column is created here
		// but is never read or written by this class.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sdiid INTEGER, "
				+ "purchasedate INTEGER, "
				+ "downloaddate INTEGER, "
				+ "artisttype INTEGER, "
				+ "name TEXT, "
				+ "appearsas TEXT, "
				+ "url TEXT, "
				+ "share_url TEXT, "
				+ "imageurl TEXT, "
				// a device artist's store artist of the same name, as SDIRelease's artist queries join it
				+ "proxy_artist_id INTEGER, "
				+ "state INTEGER DEFAULT 0);");
	}

	/** The table has had its present columns since before version 36; nothing to change. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static SDIArtist fromCursor(Cursor cursor) {
		final SDIArtist artist = new SDIArtist();
		// getColumnIndexOrThrow makes a cursor that lacks any of these columns fail with
		// IllegalArgumentException.
		artist.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		artist.mSdiId = cursor.getLong(cursor.getColumnIndexOrThrow("sdiid"));
		artist.mPurchaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("purchasedate"));
		artist.mDownloadDate = cursor.getLong(cursor.getColumnIndexOrThrow("downloaddate"));
		artist.mType = cursor.getInt(cursor.getColumnIndexOrThrow("artisttype"));
		artist.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		artist.mAppearsAs = cursor.getString(cursor.getColumnIndexOrThrow("appearsas"));
		artist.mUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		artist.mShareUrl = cursor.getString(cursor.getColumnIndexOrThrow("share_url"));
		artist.mImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageurl"));
		artist.mState = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
		return artist;
	}

	private static SDIArtist queryOne(SQLiteDatabase db, String selection, String... args) {
		// The limit of 1 returns at most one row. No order is given, so if duplicates exist,
		// whichever row the database yields first wins.
		final Cursor cursor = db.query(TABLE, null, selection, args, null, null, null, "1");
		try {
			// Closed in finally, so an exception in fromCursor does not leak the cursor.
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/** The artist with the store id and type, or null. */
	public static SDIArtist findBySdiId(SQLiteDatabase db, long sdiId, int type) {
		return queryOne(db, "sdiid = ? AND artisttype = ?", Long.toString(sdiId), Integer.toString(type));
	}

	public static SDIArtist load(SQLiteDatabase db, long sdiId, int type) {
		return findBySdiId(db, sdiId, type);
	}

	/** The row id of the artist with the store id and type, -1 when there is none. */
	public static long findId(SQLiteDatabase db, long sdiId, int type) {
		final SDIArtist artist = findBySdiId(db, sdiId, type);
		// Loads the whole row only to take its id.
		return artist != null ? artist.mId : -1L;
	}

	/** The artist with the row id, from the app's database; null when there is none. */
	public static SDIArtist findById(long id) {
		return findById(SDIApplication.getDbHelper().getReadableDatabase(), id);
	}

	public static SDIArtist findById(SQLiteDatabase db, long id) {
		return queryOne(db, "_id = ?", Long.toString(id));
	}

	/** The artists that have tracks, by name; only the store's (type 0) with brandOnly. */
	public static Cursor queryArtists(boolean brandOnly) {
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// Lists only artists linked in sditrackartist, and brandOnly adds the type 0 filter.
		// NOCASE sorts abba next to ABBA. The caller owns the returned Cursor and must close it.
		return db.rawQuery("SELECT * FROM " + TABLE + " WHERE _id IN (SELECT artistid FROM sditrackartist)"
				+ (brandOnly ? " AND artisttype = 0" : "") + " ORDER BY name COLLATE NOCASE", null);
	}

	private ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		// _id is left out, so update never changes the row id and insert lets the database choose
		// one, except in the store-artist case below.
		values.put("sdiid", mSdiId);
		values.put("purchasedate", mPurchaseDate);
		values.put("downloaddate", mDownloadDate);
		values.put("artisttype", mType);
		values.put("name", mName);
		values.put("appearsas", mAppearsAs);
		values.put("url", mUrl);
		values.put("share_url", mShareUrl);
		values.put("imageurl", mImageUrl);
		values.put("state", mState);
		return values;
	}

	/** Stores a new row; a store artist keeps its store id as row id. Returns the row id, -1 on failure. */
	public long insert(SQLiteDatabase db) {
		final ContentValues values = toContentValues();
		// A store artist with store id 42 is stored as row 42. If row 42 already exists, insert
		// returns -1 and mId stays unchanged.
		if (mType == 0 && mSdiId != -1L) {
			values.put("_id", mSdiId);
		}
		final long id = db.insert(TABLE, null, values);
		if (id != -1L) {
			mId = id;
		}
		return id;
	}

	public boolean update(SQLiteDatabase db) {
		// Returns true only when exactly one row matched. An unsaved artist, with mId -1, matches
		// none and returns false.
		return db.update(TABLE, toContentValues(), "_id = ?", new String[]{Long.toString(mId)}) == 1;
	}

	/** Whether any release of the artist is stored. */
	public boolean hasReleases() {
		// Checks only whether any link exists, by row id, through the shared helper.
		final Cursor cursor = SDIApplication.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT 1 FROM sdireleaseartist WHERE artistid = ? LIMIT 1", new String[]{Long.toString(mId)});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** The artist's id: its row id, which is its store id for a store artist. */
	public long getId() {
		return mId;
	}

	/** Sets the artist's id, which for a new store artist is also its store id. */
	public void setId(long id) {
		mId = id;
		// The store id is filled only when none is set. So setId(42) on a fresh artist also sets
		// sdiid to 42, and later setId calls keep that first store id.
		if (mSdiId == -1L) {
			mSdiId = id;
		}
	}

	public long getSdiId() {
		return mSdiId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAppearsAs() {
		return mAppearsAs;
	}

	public void setAppearsAs(String appearsAs) {
		mAppearsAs = appearsAs;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
		// The share url takes the first url set and keeps it; later setUrl calls leave it
		// unchanged.
		if (mShareUrl == null) {
			mShareUrl = url;
		}
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setLatestPurchaseDate(long purchaseDate) {
		mPurchaseDate = purchaseDate;
	}

	public void setLatestDownloadDate(long downloadDate) {
		mDownloadDate = downloadDate;
	}

	@Override
	public boolean equals(Object o) {
		// Compares row id and type only. Names are ignored, and two unsaved artists of the same
		// type (both -1) are equal.
		return o instanceof SDIArtist && ((SDIArtist) o).mId == mId && ((SDIArtist) o).mType == mType;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id to 32 bits the way Long.hashCode does, and uses the same two fields
		// as equals, so the two stay consistent.
		return (int) (mId ^ (mId >>> 32)) * 31 + mType;
	}

	@Override
	public String toString() {
		// A null name becomes an empty string, so toString never returns null.
		return mName != null ? mName : "";
	}
}

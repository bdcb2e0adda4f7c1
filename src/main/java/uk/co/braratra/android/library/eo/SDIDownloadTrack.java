/*
 * Maps rows of the SQLite table sdidownloadtrack to SDIDownloadTrack objects, which pair a track
 * id and an sdi id with a download state and a download source. Static helpers build parameterised
 * SQL to count, list, delete or reset rows filtered by state and source, and a raw join query
 * lists the tracks still to download. Instances carry one row: loadFromCursor fills them from a
 * full-width cursor, and insert and update write every column back. The schema is created and
 * widened step by step in upgrade, where each step assumes the ones before it have already run.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

public class SDIDownloadTrack implements Serializable {
	/**
	 * The value must stay fixed so that instances serialized earlier can still be read back.
	 */
	private static final long serialVersionUID = 3607280293308568211L;
	
	private long _id;
	/**
	 * Starts at -1, as do formatSdiId and trackId, so a default-constructed object holds -1 in
	 * these until a setter or loadFromCursor replaces it.
	 */
	private long sdiId = -1;
	
	@Deprecated
	private int shouldQueueInPlayer = 0;
	
	@Deprecated
	private String version = "";
	
	@Deprecated
	private long formatSdiId = -1;
	
	/**
	 * Holds one of the DownloadState constants; 0 is NOT_DOWNLOADED.
	 */
	private int downloadState = 0;
	
	@Deprecated
	private long downloadDate = 0;
	
	@Deprecated
	private String title = "";
	
	@Deprecated
	private String artists = "";
	
	/**
	 * Joins to sditrack._id in buildTrackQuery and is the key used by findByTrackId,
	 * deleteByTrackId and resetStateByTrackId.
	 */
	private long trackId = -1;

	/**
	 * May be null; insert and update then store USER_DOWNLOAD in its place.
	 */
	private DownloadSource mDownloadSource;

	public SDIDownloadTrack() {
	}
	
	public SDIDownloadTrack(long trackId, long sdiId, DownloadSource downloadSource) {
		this.trackId = trackId;
		this.sdiId = sdiId;
		mDownloadSource = downloadSource;
		this.downloadState = 0;
	}
	
	/**
	 * Deletes every row whose source is in the array, whatever its state. Each source is bound by
	 * its enum name, and one placeholder is needed per element so the count matches the strings
	 * array. Returns the number of rows deleted.
	 */
	public static int deleteBySources(SQLiteDatabase db, DownloadSource[] sources) {
		
		String[] strings = new String[sources.length];
		for(int i = 0; i < sources.length; ++i) {
			strings[i] = sources[i].toString();
		}
		
		String sql = JSAStringUtil.joinRepeated("?", ", ", sources.length);
		return db.delete(TABLE_NAME, DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + sql + ")", strings);
	}

	/**
	 * Builds a raw SELECT for tracks not yet downloaded, joined to track, track-artist and artist
	 * data. Because the artist joins are LEFT OUTER, a track with no artist still appears with a
	 * null name, and a track with several artists appears once per artist.
	 */
	public static String buildTrackQuery(final boolean shouldIncludeAutoUpgradeDownloads) {

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(TABLE_NAME + "." + DB_COLUMN_DOWNLOAD_STATE + ", ");
		stringBuilder.append(TABLE_NAME + "." + DB_COLUMN_DOWNLOAD_SOURCE + ", ");
		stringBuilder.append("sditrack._id, ");
		stringBuilder.append("sditrack.sdiid, ");
		stringBuilder.append("sditrack.title, ");
		stringBuilder.append("sditrack.version, ");
		stringBuilder.append("sditrack.tracktype, ");
		stringBuilder.append("sditrack.track_media_type, ");
		stringBuilder.append("sditrack.sditrack_cachestate, ");
		stringBuilder.append("sditrack.streamable, ");
		stringBuilder.append("sdiartist.name ");
		stringBuilder.append("FROM " + TABLE_NAME + " ");
		stringBuilder.append("INNER JOIN sditrack ON ");
		stringBuilder.append("sditrack._id = ");
		stringBuilder.append(TABLE_NAME + "." + DB_COLUMN_DOWNLOAD_TRACK_ID + " ");
		stringBuilder.append("LEFT OUTER JOIN sditrackartist ON ");
		stringBuilder.append("sditrackartist.trackid = ");
		stringBuilder.append("sditrack._id ");
		stringBuilder.append("LEFT OUTER JOIN sdiartist ON ");
		stringBuilder.append("sdiartist._id = ");
		stringBuilder.append("sditrackartist.artistid ");
		// The quoted constant is compared against an INTEGER column, so SQLite's column affinity
		// turns it into the number 1 before comparing.
		stringBuilder.append("WHERE " + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_STATE + " != '" + DownloadState.DOWNLOADED + "' ");
		// When auto-upgrade rows are excluded only USER_DOWNLOAD rows remain; otherwise both
		// sources are listed.
		if (!shouldIncludeAutoUpgradeDownloads) {
			stringBuilder.append("AND " + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_SOURCE + " = '" + DownloadSource.USER_DOWNLOAD + "' ");
		}
		// State DESC puts NOT_DOWNLOADED (0) ahead of ERRORED (-1). Source DESC compares the
		// stored names as text, so USER_DOWNLOAD sorts before AUTO_UPGRADE because 'U' comes after
		// 'A'.
		stringBuilder.append("ORDER BY " + TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_STATE + " DESC, " + TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_SOURCE + " DESC ");

		return stringBuilder.toString();
	}

	/**
	 * Returns just the track ids of matching rows, in whatever order SQLite yields, since no order
	 * or limit is passed. Empty state or source arrays throw IllegalArgumentException from
	 * queryTrackIdCursor.
	 */
	public static List<Long> queryTrackIds(@NonNull final SQLiteDatabase db, @NonNull final int[] downloadStates, @NonNull final DownloadSource[] sources) {
		final Cursor cursor = queryTrackIdCursor(db, downloadStates, sources, null, null);

		try {
			final List<Long> trackIds = new ArrayList<>(cursor.getCount());
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 0 is the only column, trackid, because queryTrackIdCursor projects just
				// that one.
				trackIds.add(cursor.getLong(0));
				cursor.moveToNext();
			}
			return trackIds;
		} finally {
			cursor.close();
		}
	}
	@NonNull
	public static List<? extends SDIDownloadTrack> queryTracks(@NonNull final SQLiteDatabase db, @NonNull final int[] downloadStates, @NonNull final DownloadSource[] sources, @Nullable final String orderBy, @Nullable final Integer limit) {
		// This cursor selects every column, which loadFromCursor needs because it looks each
		// column up by name.
		final Cursor cursor = queryTrackCursor(db, downloadStates, sources, orderBy, limit);
		try {
			final List<SDIDownloadTrack> downloadTracks = new ArrayList<>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// A new object is made per row, since loadFromCursor fills and returns the object
				// it is called on.
				downloadTracks.add(new SDIDownloadTrack().loadFromCursor(cursor));
				cursor.moveToNext();
			}
			return downloadTracks;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the first row with this sdi id, or null when there is none. The cursor is closed
	 * either on the success path or in finally, and the isClosed check stops a second close.
	 */
	public static SDIDownloadTrack findBySdiId(SQLiteDatabase db, long sdiId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME+ " WHERE "+ DB_COLUMN_SDI_ID +"=?", new String[] { String.valueOf(sdiId) });
			if (c.moveToFirst()) {
				SDIDownloadTrack downloadTrack = new SDIDownloadTrack().loadFromCursor(c);
				c.close();
				return downloadTrack;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * Runs each schema step whose target version lies in the range being crossed. For example,
	 * oldVersion 3 and newVersion 24 skip upgradeTo3 (3 is not at most 2) but add the formatsdiid,
	 * version and downloadsource columns in that order. The steps must stay in this order because
	 * each ALTER needs the table, and the last step's index on trackid assumes the earlier columns
	 * exist.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 2 && newVersion >= 3) {
			upgradeTo3(db, oldVersion, newVersion);
		}

		if (oldVersion <= 3 && newVersion >= 4) {
			addFormatSdiIdColumn(db, oldVersion, newVersion);
		}

		if (oldVersion <= 10 && newVersion >= 11) {
			addVersionColumn(db, oldVersion, newVersion);
		}

		if (oldVersion <= 23 && newVersion >= 24) {
			addDownloadSourceColumn(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * Returns true when at least one row with this track id was deleted, false when none matched.
	 */
	public static boolean deleteByTrackId(long trackId, SQLiteDatabase db) {
		if (db.delete(TABLE_NAME, DB_COLUMN_DOWNLOAD_TRACK_ID + "=?", new String[] {String.valueOf(trackId)}) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Counts rows whose state is any of downloadStates and whose source is any of sources. Null or
	 * empty arguments throw IllegalArgumentException.
	 */
	public static int countByStateAndSource(final SQLiteDatabase db, final int[] downloadStates, final DownloadSource[] sources) {
		if(db == null || downloadStates == null || sources == null) {
			throw new IllegalArgumentException();
		}

		if(downloadStates.length == 0 || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		// States are bound first and sources after, matching the order of placeholders in the
		// clause. For example, states {0, -1} and sources {USER_DOWNLOAD} give args ["0", "-1",
		// "USER_DOWNLOAD"] for "downloadstate IN (?, ?) AND downloadsource IN (?)".
		final String[] args = new String[downloadStates.length + sources.length];
		for(int i = 0; i < downloadStates.length; ++i) {
			args[i] = Integer.toString(downloadStates[i]);
		}

		for(int i = 0; i < sources.length; ++i) {
			args[downloadStates.length + i] = sources[i].toString();
		}

		final String stateClause = DB_COLUMN_DOWNLOAD_STATE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", downloadStates.length) + ")";
		final String sourceClause = DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", sources.length) + ")";
		final String clause = stateClause + " AND " + sourceClause;
		final String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + clause;
		// COUNT(*) comes back as a long and is narrowed to int here.
		return (int) DatabaseUtils.longForQuery(db, sql, args);
	}

	/**
	 * Deletes only DOWNLOADED rows among the given sources. The state value sits at index 0
	 * because its placeholder comes first in the WHERE clause, and the sources follow from index
	 * 1.
	 */
	public static int deleteCompletedBySources(SQLiteDatabase db, DownloadSource[] sources) {
		String[] strings = new String[sources.length + 1];
		strings[0] = Integer.toString(DownloadState.DOWNLOADED);
		for(int i = 0; i < sources.length; ++i) {
			strings[i + 1] = sources[i].toString();
		}

		String sql = JSAStringUtil.joinRepeated("?", ", ", sources.length);
		return db.delete(TABLE_NAME, DB_COLUMN_DOWNLOAD_STATE + " = ? AND " + DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + sql + ")", strings);
	}

	@NonNull
	private static Cursor queryTrackCursor(@NonNull final SQLiteDatabase db, @NonNull final int[] downloadStates, @NonNull final DownloadSource[] sources, @Nullable final String orderBy, @Nullable final Integer limit) {
		if(downloadStates.length == 0 || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		final String[] args = new String[downloadStates.length + sources.length];
		for(int i = 0; i < downloadStates.length; ++i) {
			args[i] = Integer.toString(downloadStates[i]);
		}

		for(int i = 0; i < sources.length; ++i) {
			args[downloadStates.length + i] = sources[i].toString();
		}

		final String stateClause = DB_COLUMN_DOWNLOAD_STATE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", downloadStates.length) + ")";
		final String sourceClause = DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", sources.length) + ")";
		final String whereClause = stateClause + " AND " + sourceClause;

		String limitString = null;
		if(limit != null) {
			limitString = Integer.toString(limit);
		}

		return db.query(TABLE_NAME, null, whereClause, args, null, null, orderBy, limitString);
	}

	/**
	 * Same lookup as findBySdiId but keyed on trackid; returns null when no row matches.
	 */
	public static SDIDownloadTrack findByTrackId(SQLiteDatabase db, long trackId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME+ " WHERE "+ DB_COLUMN_DOWNLOAD_TRACK_ID +"=?", new String[] { String.valueOf(trackId) });
			if (c.moveToFirst()) {
				SDIDownloadTrack downloadTrack = new SDIDownloadTrack().loadFromCursor(c);
				c.close();
				return downloadTrack;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Creates the table with its first set of columns; later columns are added by the ALTER steps
	 * in upgrade.
	 */
	private static void upgradeTo3(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTable(db);
	}

	/**
	 * Moves a row back to NOT_DOWNLOADED only when it is currently ERRORED. It returns the number
	 * of rows changed, so 0 means the track has no row or is in another state.
	 */
	public static int resetStateByTrackId(final SQLiteDatabase db, final long trackId) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(DB_COLUMN_DOWNLOAD_STATE, DownloadState.NOT_DOWNLOADED);
		return db.update(TABLE_NAME, contentValues, DB_COLUMN_DOWNLOAD_STATE + " = ? AND " + DB_COLUMN_DOWNLOAD_TRACK_ID + " = ?", new String[]{Integer.toString(DownloadState.ERRORED), Long.toString(trackId)});
	}

	/**
	 * Counts rows in the DOWNLOADED state for the given sources. The checks here repeat those in
	 * countByStateAndSource, so bad input is rejected before the state array is built.
	 */
	public static int countCompletedBySources(SQLiteDatabase db, DownloadSource[] sources) {
		if(db == null || sources == null || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		return countByStateAndSource(db, new int[]{DownloadState.DOWNLOADED}, sources);
	}

	@NonNull
	private static Cursor queryTrackIdCursor(@NonNull final SQLiteDatabase db, @NonNull final int[] downloadStates, @NonNull final DownloadSource[] sources, @Nullable final String orderBy, @Nullable final Integer limit) {

		if(downloadStates.length == 0 || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		final String[] args = new String[downloadStates.length + sources.length];
		for(int i = 0; i < downloadStates.length; ++i) {
			args[i] = Integer.toString(downloadStates[i]);
		}

		for(int i = 0; i < sources.length; ++i) {
			args[downloadStates.length + i] = sources[i].toString();
		}

		final String stateClause = DB_COLUMN_DOWNLOAD_STATE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", downloadStates.length) + ")";
		final String sourceClause = DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", sources.length) + ")";
		final String whereClause = stateClause + " AND " + sourceClause;

		String limitString = null;
		if(limit != null) {
			limitString = Integer.toString(limit);
		}

		return db.query(TABLE_NAME, new String[]{DB_COLUMN_DOWNLOAD_TRACK_ID}, whereClause, args, null, null, orderBy, limitString);
	}

	/**
	 * Passing 1 and 36 makes every step in upgrade run: it creates the table and adds all later
	 * columns, building the full schema on a database that lacks the table.
	 */
	public static void upgradeDatabase(SQLiteDatabase db) {
		SDIDownloadTrack.upgrade(db, 1, 36);
	}

	private static void addFormatSdiIdColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		// column: formatsdiid : int
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN formatsdiid INTEGER DEFAULT -1");
	}

	/**
	 * Counts rows in the NOT_DOWNLOADED state for the given sources.
	 */
	public static int countPendingBySources(SQLiteDatabase db, DownloadSource[] sources) {
		if(db == null || sources == null || sources.length == 0) {
			throw new IllegalArgumentException();
		}
		return countByStateAndSource(db, new int[]{DownloadState.NOT_DOWNLOADED}, sources);
	}

	public static void createTable(SQLiteDatabase db) {
		// The initial schema lacks version, formatsdiid and downloadsource; those come from the
		// later upgrade steps, and loadFromCursor needs them all.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ DB_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB_COLUMN_TITLE + " TEXT, "
				+ DB_COLUMN_DOWNLOAD_STATE + " INTEGER, "
				+ DB_COLUMN_DOWNLOAD_DATE + " INTEGER, "
				+ DB_COLUMN_DOWNLOAD_TRACK_ID + " INTEGER, "
				+ DB_COLUMN_ARTISTS + " TEXT, "
				+ DB_COLUMN_SHOULD_QUEUE_IN_PLAYER + " INTEGER, "
				+ DB_COLUMN_SDI_ID + " INTEGER"
				+ ");");
	}

	private static void addVersionColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		// column: version : string
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DB_COLUMN_VERSION + " TEXT");
	}

	/**
	 * Counts rows whose state column holds the value 2 for the given sources.
	 */
	public static int countStateTwoBySources(SQLiteDatabase db, DownloadSource[] sources) {

		if(db == null || sources == null || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		return countByStateAndSource(db, new int[] {2}, sources);
	}

	/**
	 * Adds the source column with a default, so every row already present becomes USER_DOWNLOAD.
	 * SQLite requires a default when adding a NOT NULL column to a table.
	 */
	private static void addDownloadSourceColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		// column: downloadsource : text (name of a DownloadSource)
		final List<String> columnDef = new ArrayList<>();
		columnDef.add(DB_COLUMN_DOWNLOAD_SOURCE);
		columnDef.add("TEXT");
		columnDef.add("NOT NULL");
		columnDef.add("DEFAULT '" + DownloadSource.USER_DOWNLOAD.toString() + "'");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + JSAArrayUtil.joinCollection(columnDef, " ") + ";");

		// add the index
		db.execSQL(JSADbBase.buildCreateIndexSQL(TABLE_NAME, false, true, new String[]{DB_COLUMN_DOWNLOAD_SOURCE}));

		// delete rows with duplicate track IDs, keeping the first row of each track...
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE _ROWID_ NOT IN (SELECT MIN(_ROWID_) FROM " + TABLE_NAME +" GROUP BY trackid)");

		// ...then add the index on the track id column
		db.execSQL(JSADbBase.buildCreateIndexSQL(TABLE_NAME, false, true, new String[]{DB_COLUMN_DOWNLOAD_TRACK_ID}));
	}

	/**
	 * Counts rows in the ERRORED state for the given sources.
	 */
	public static int countErroredBySources(SQLiteDatabase db, DownloadSource[] sources) {

		if(db == null || sources == null || sources.length == 0) {
			throw new IllegalArgumentException();
		}

		return countByStateAndSource(db, new int[] {DownloadState.ERRORED}, sources);
	}

	/**
	 * Turns every ERRORED row of the given sources back into NOT_DOWNLOADED and returns how many
	 * rows changed. Null or empty arguments throw IllegalArgumentException.
	 */
	public static int resetErroredBySources(SQLiteDatabase db, DownloadSource[] sources) {

		if(db == null || sources == null) {
			throw new IllegalArgumentException();
		}

		if(sources.length == 0) {
			throw new IllegalArgumentException();
		}

		// The ERRORED state goes at index 0 because its placeholder comes first in the WHERE
		// clause, and the sources fill index 1 onwards.
		final String[] args = new String[sources.length + 1];
		args[0] = Integer.toString(DownloadState.ERRORED);
		for(int i = 0; i < sources.length; ++i) {
			args[i + 1] = sources[i].toString();
		}

		final ContentValues contentValues = new ContentValues();
		contentValues.put(DB_COLUMN_DOWNLOAD_STATE, DownloadState.NOT_DOWNLOADED);

		final String sourceClause = DB_COLUMN_DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.joinRepeated("?", ", ", sources.length) + ")";
		return db.update(TABLE_NAME, contentValues, DB_COLUMN_DOWNLOAD_STATE + " = ? AND " + sourceClause, args);
	}

	public long getId() {
		return _id;
	}

	/**
	 * Copies the current cursor row into this object and returns it, so it can be chained after a
	 * constructor. Every column is looked up by name, so the cursor must include all table
	 * columns, not the narrow projection of queryTrackIdCursor.
	 */
	public SDIDownloadTrack loadFromCursor(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex(DB_COLUMN_ID)));
		setSdiId(cursor.getLong(cursor.getColumnIndex(DB_COLUMN_SDI_ID)));
		setTrackId(cursor.getLong(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_TRACK_ID)));
		setArtists(cursor.getString(cursor.getColumnIndex(DB_COLUMN_ARTISTS)));
		setTitle(cursor.getString(cursor.getColumnIndex(DB_COLUMN_TITLE)));
		setVersion(cursor.getString(cursor.getColumnIndex(DB_COLUMN_VERSION)));
		setDownloadDate(cursor.getLong(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_DATE)));
		setDownloadState(cursor.getInt(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_STATE)));
		setShouldQueueInPlayer(cursor.getInt(cursor.getColumnIndex(DB_COLUMN_SHOULD_QUEUE_IN_PLAYER)));
		setFormatSdiId(cursor.getLong(cursor.getColumnIndex(DB_COLUMN_FORMAT_SDIID)));
		// valueOf needs the stored text to be an exact DownloadSource name; anything else throws
		// IllegalArgumentException.
		setDownloadSource(DownloadSource.valueOf(cursor.getString(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_SOURCE))));
		return this;
	}

	public SDIDownloadTrack setDownloadSource(final DownloadSource downloadSource) {
		mDownloadSource = downloadSource;
		return this;
	}

	@Deprecated
	public void setShouldQueueInPlayer(int shouldQueueInPlayer) {
		this.shouldQueueInPlayer = shouldQueueInPlayer;
	}

	public void setId(final long id) {
		_id = id;
	}

	@Deprecated
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Writes every field as a new row, including the deprecated ones. sdiid is given as the
	 * null-column hack for SQLite. Returns false only when SQLite reports failure with -1.
	 */
	public boolean insert(SQLiteDatabase db) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(DB_COLUMN_SDI_ID, this.getSdiId());
		contentValues.put(DB_COLUMN_TITLE, this.getTitle());
		contentValues.put(DB_COLUMN_VERSION, this.getVersion());
		contentValues.put(DB_COLUMN_ARTISTS, this.getArtists());
		contentValues.put(DB_COLUMN_DOWNLOAD_TRACK_ID, this.getTrackId());
		contentValues.put(DB_COLUMN_DOWNLOAD_STATE, this.getDownloadState());
		contentValues.put(DB_COLUMN_SHOULD_QUEUE_IN_PLAYER, this.getShouldQueueInPlayer());
		contentValues.put(DB_COLUMN_DOWNLOAD_DATE, this.getDownloadDate());
		contentValues.put(DB_COLUMN_FORMAT_SDIID, this.getFormatSdiId());
		final DownloadSource downloadSource = this.getDownloadSource();
		// A null source is stored as USER_DOWNLOAD, the same value the upgrade default gives to
		// older rows.
		contentValues.put(DB_COLUMN_DOWNLOAD_SOURCE, downloadSource != null ? downloadSource.toString() : DownloadSource.USER_DOWNLOAD.toString());
		if (db.insert(TABLE_NAME, DB_COLUMN_SDI_ID, contentValues) != -1) {
			return true;
		}
		return false;
	}
	public long getSdiId() {
		return sdiId;
	}
	
	public SDIDownloadTrack setDownloadState(final int downloadState) {
		this.downloadState = downloadState;
		return this;
	}

	public void setSdiId(long sdiId) {
		this.sdiId = sdiId;
	}

	@Deprecated
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Overwrites the stored columns of every row with this object's sdi id, not its _id. It
	 * returns true when at least one row changed, so false also means no row had this sdi id.
	 */
	public boolean update(SQLiteDatabase db) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(DB_COLUMN_SDI_ID, this.getSdiId());
		contentValues.put(DB_COLUMN_TITLE, this.getTitle());
		contentValues.put(DB_COLUMN_VERSION, this.getVersion());
		contentValues.put(DB_COLUMN_ARTISTS, this.getArtists());
		contentValues.put(DB_COLUMN_DOWNLOAD_TRACK_ID, this.getTrackId());
		contentValues.put(DB_COLUMN_DOWNLOAD_STATE, this.getDownloadState());
		contentValues.put(DB_COLUMN_SHOULD_QUEUE_IN_PLAYER, this.getShouldQueueInPlayer());
		contentValues.put(DB_COLUMN_DOWNLOAD_DATE, this.getDownloadDate());
		contentValues.put(DB_COLUMN_FORMAT_SDIID, this.getFormatSdiId());
		final DownloadSource downloadSource = this.getDownloadSource();
		contentValues.put(DB_COLUMN_DOWNLOAD_SOURCE, downloadSource != null ? downloadSource.toString() : DownloadSource.USER_DOWNLOAD.toString());
		int rowsAffected = db.update(
				TABLE_NAME,
				contentValues,
				DB_COLUMN_SDI_ID+"=?",
				new String[] { String.valueOf(
						this.getSdiId()
					) 
				});
		if (rowsAffected != 0) {
			return true;
		}
		return false;
	}



	@Deprecated
	public int getShouldQueueInPlayer() {
		return shouldQueueInPlayer;
	}

	@Deprecated
	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}
	
	@Deprecated
	public void setArtists(String artists) {
		this.artists = artists;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	@Deprecated
	public long getDownloadDate() {
		return downloadDate;
	}

	@Deprecated
	public void setFormatSdiId(long formatSdiId) {
		this.formatSdiId = formatSdiId;
	}

	@Deprecated
	public String getTitle() {
		return title;
	}

	@Deprecated
	public String getVersion() {
		return version;
	}

	@Deprecated
	public String getArtists() {
		return artists;
	}

	public long getTrackId() {
		return trackId;
	}

	@Deprecated
	public long getFormatSdiId() {
		return formatSdiId;
	}

	public DownloadSource getDownloadSource() {
		return mDownloadSource;
	}

	/**
	 * Integer codes stored in the downloadstate column; the order NOT_DOWNLOADED > ERRORED is what
	 * buildTrackQuery's descending sort relies on.
	 */
	public static class DownloadState {
		public static final int DOWNLOADED = 1;
		public static final int NOT_DOWNLOADED = 0;
		public static final int ERRORED = -1;
	}
	
	/**
	 * Stored in the downloadsource column by name, so renaming a constant would break valueOf on
	 * rows already saved.
	 */
	public enum DownloadSource {
		USER_DOWNLOAD,
		AUTO_UPGRADE;
	}
	
	/**
	 * These names must match the columns in databases already created, since changing a string
	 * here would point queries at columns that do not exist.
	 */
	public static final String TABLE_NAME = "sdidownloadtrack";
	public static final String DB_COLUMN_ID = "_id";
	public static final String DB_COLUMN_SDI_ID = "sdiid";
	public static final String DB_COLUMN_TITLE = "title";
	public static final String DB_COLUMN_VERSION = "version";
	public static final String DB_COLUMN_ARTISTS = "artists";
	public static final String DB_COLUMN_DOWNLOAD_TRACK_ID = "trackid";
	public static final String DB_COLUMN_DOWNLOAD_STATE = "downloadstate";
	public static final String DB_COLUMN_SHOULD_QUEUE_IN_PLAYER = "shouldqueueinplayer";
	public static final String DB_COLUMN_DOWNLOAD_DATE = "downlaoddate";
	public static final String DB_COLUMN_FORMAT_SDIID = "formatsdiid";
	public static final String DB_COLUMN_DOWNLOAD_SOURCE = "downloadsource";
}

/*
 * Opens the application's SQLite database at schema version 36 and keeps its schema current.
 * onCreate builds every table at once. onUpgrade first lets each table class apply its own
 * version-range steps, then walks a version counter one step at a time for the tables this helper
 * owns. Four sub-database objects, made once per helper, are used both by these schema methods and
 * by callers through their getters. The clear methods wipe user or chart tables inside
 * transactions, and clearing chart data also empties the application model's caches, while
 * upgrades can raise the data hub's refresh-required flag.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.meldavia.android.database.JSASQLiteOpenHelper;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.table.SDIDbCacheTrack;
import uk.co.braratra.android.library.eo.database.table.SDIDbStorageFolder;

public class SDIDbHelper extends JSATypedDbHelper
{
	/**
	 * Built with the helper and shared by onCreate, onUpgrade and the getters, so callers always
	 * get the same instance.
	 */
	private final SDIReleaseGenre.ReleaseGenreDatabase releaseGenreDatabase = new SDIReleaseGenre.ReleaseGenreDatabase();
	private final SDIArtistGenre.ArtistGenreDatabase artistGenreDatabase = new SDIArtistGenre.ArtistGenreDatabase();
	private final SDIActionTimestamp.ActionTimestampDatabase actionTimestampDatabase = new SDIActionTimestamp.ActionTimestampDatabase();
	private final SDIUserActionTimestamp.UserActionTimestampDatabase userActionTimestampDatabase = new SDIUserActionTimestamp.UserActionTimestampDatabase();

	public SDIDbHelper(Context context) {
		// Version 36 is the newVersion handed to onUpgrade; SDIChartTrack.createAll replays its
		// steps up to the same 36, so the two numbers must be raised together.
		super(new JSASQLiteOpenHelper.DefaultConfig(context, "7digital.db", 36));
	}

	/**
	 * Chart and catalogue tables; the four class-built ones get their schema by replaying their
	 * upgrade steps, while sdigenre and sdichartartist are written out here with the same columns
	 * onUpgrade gives them at steps 5 and 7.
	 */
	private void createExtraTables(final SQLiteDatabase db) {
		SDINewRelease.createAll(db);
		SDIEditorialRelease.createAll(db);
		SDIChartRelease.createAll(db);
		SDIChartTrack.createAll(db);
		db.execSQL("CREATE TABLE sdigenre (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"count INTEGER, " +
				"name TEXT, " +
				"sdiid TEXT" +
				");");
		db.execSQL("CREATE TABLE sdichartartist (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"sdiid INTEGER, " +
				"chartnumber TEXT, " +
				"artistimageurl TEXT, " +
				"name TEXT" +
				");");
	}

	private static final void deleteFromTable(SQLiteDatabase db, String tableName) {
	    // Removes every row but keeps the table and its schema; the name goes straight into the
	    // SQL, so only table names belong here.
	    db.execSQL("DELETE FROM " + tableName);
	}

	private void addIsDefaultColumn(SQLiteDatabase db) {
        // Existing cards get 0 from the column default, then the card returned by
        // SDICreditCard.getFirst, if any, is set to 1, so a migrated user who has cards ends up
        // with one default.
        db.execSQL("ALTER TABLE sdicreditcard ADD COLUMN is_default INTEGER NOT NULL DEFAULT 0");
        SDICreditCard fallback = SDICreditCard.getFirst(db);
        if (fallback != null) {
            fallback.setIsDefault(1);
            fallback.update(db);
        }
    }

	@Override
	protected Map<Class<?>, JSATypedDbBase<?>> createTableMap(Context context , int version )
	{
		// LinkedHashMap keeps the storage-folder table ahead of the cache-track table whenever the
		// map is iterated.
		Map<Class<?>, JSATypedDbBase<?>> tableMap = new LinkedHashMap<>();
		tableMap.put(SDIDbeStorageFolder.class,		new SDIDbStorageFolder( this , version ) );
		tableMap.put(SDIDbeCacheTrack.class,		new SDIDbCacheTrack( context , this , version ) );

		return tableMap;
	}

	public void clearUserData( SQLiteDatabase database, boolean includeUserGeneratedData )
	{
		// All deletes share one transaction: endTransaction without setTransactionSuccessful rolls
		// everything back, so a failing delete leaves every table as it was.
		database.beginTransaction();

		try
		{
		    deleteFromTable( database , "sdiactiontimestamp" );
			deleteFromTable( database , "sdiartist" );
		    deleteFromTable( database , "sdiartistgenre" );
			deleteFromTable( database , "sdicachetrack" );
		    deleteFromTable( database , "sdicreditcard" );
			deleteFromTable( database , "sdidownloadtrack" );
			// With includeUserGeneratedData false, playlists, playlist tracks, wish list products
			// and user action timestamps survive; the other tables listed here, saved cards
			// included, are emptied in either case.
			if (includeUserGeneratedData) deleteFromTable( database , "sdiplaylist" );
			if (includeUserGeneratedData) deleteFromTable( database , "sdiplaylisttrack" );
			deleteFromTable( database , "sdirelease" );
			deleteFromTable( database , "sdireleaseartist" );
			deleteFromTable( database , "sdireleasegenre" );
			deleteFromTable( database , "sdiscrobble" );
			deleteFromTable( database , "sditrack" );
			deleteFromTable( database , "sditrackartist" );
			deleteFromTable( database , "sditrackformat" );
			if (includeUserGeneratedData) deleteFromTable( database , "SDIWISHLISTPRODUCT" );
			if (includeUserGeneratedData) deleteFromTable( database , "sdiuseractiontimestamp" );

		    database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Clears what a signed-in user leaves in the database, their playlists and wish list too (a
	 * sign-out); the shop's chart lists as well if includeChartData.
	 */
	public void clearDatabase( SQLiteDatabase database, boolean includeChartData )
	{
		clearUserData( database, true );
		// A second, separate transaction: the user data above is already committed even if this
		// one fails.
		if (includeChartData) clearChartData( database, true );
	}

	public void clearChartData( SQLiteDatabase database, boolean includeNew )
	{
		database.beginTransaction();

		try
		{
			deleteFromTable( database , "sdichartartist" );
			deleteFromTable( database , "sdichartrelease" );
			deleteFromTable( database , "sdicharttrack" );
			deleteFromTable( database , "sdieditorialrelease" );
			deleteFromTable( database , "sdigenre" );
			deleteFromTable( database , "sdinewrelease" );

			// The caches are cleared inside the transaction, so an exception from any of them
			// rolls back the table deletes too, although caches already cleared stay cleared.
			final SDIApplicationModel model = SDIApplication.getApplicationModel();
			model.getCacheSettings().clear();
			model.getCatalogueCache().clear();
			model.getCatalogueCache().reset();

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public void insertVariousArtists() {
		// Adds a fixed artist row with zero purchase and download dates; nothing here checks for
		// an existing row, so each call adds another one.
		getWritableDatabase().execSQL("INSERT INTO sdiartist " +
				"(sdiid, purchasedate, " +
				"downloaddate, " +
				"artisttype, " +
				"name, " +
				"appearsas, " +
				"url, share_url) " +
				"VALUES(209,0,0,0,'Various Artists','Various Artists'," +
				"'http://www.music-store.example/artists/various-artists/?partner=1050'," +
				"'http://www.music-store.example/artists/various-artists/?partner=1050'" +
				");");
	}

    public SDIReleaseGenre.ReleaseGenreDatabase getReleaseGenreDatabase() {
        return releaseGenreDatabase;
    }

    public SDIArtistGenre.ArtistGenreDatabase getArtistGenreDatabase() {
        return artistGenreDatabase;
    }

	/** The user's saved cards, in the order they were stored. */
	public java.util.List<SDICreditCard> getCreditCards() {
		return SDICreditCard.getAll(getReadableDatabase());
	}

	public SDIActionTimestamp.ActionTimestampDatabase getActionTimestampDatabase() {
		return actionTimestampDatabase;
	}

	public SDIUserActionTimestamp.UserActionTimestampDatabase getUserActionTimestampDatabase() {
		return userActionTimestampDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);

		// Builds the full schema directly rather than through the numbered steps in onUpgrade.
		SDITrack.createTrackTable(db);
		SDIFormat.createTable(db);
		SDIDownloadTrack.upgradeDatabase(db);
		SDIRelease.createTable(db);
		SDIArtist.createTable(db);
		SDIWishlistProduct.createTable(db);
		SDIPlaylist.createTable(db);
		SDIPlaylistTrack.createTable(db);
		db.execSQL("CREATE TABLE sditrackformat (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, formatid INTEGER);");
		db.execSQL("CREATE TABLE sditrackartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, artistid INTEGER);");
		db.execSQL("CREATE TABLE sdireleaseartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, releaseid INTEGER, artistid INTEGER);");
		db.execSQL("CREATE TABLE sdiscrobble (" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				           "trackid INTEGER, " +
				           "title TEXT, " +
				           "duration INTEGER, " +
				           "playtimestamp INTEGER, " +
				           "artistname TEXT, " +
				           "albumname TEXT, " +
				           "albumartistname TEXT, " +
				           "tracknumber INTEGER, " +
				           "sentstatus INTEGER" +
				           ");");
		// Created with is_default already present, matching what addIsDefaultColumn adds on
		// upgrade.
		db.execSQL("CREATE TABLE sdicreditcard (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdiid INTEGER, cardholdername TEXT, expirydate TEXT, last4digits TEXT, type TEXT, is_default INTEGER);");

		// Each sub-database is tried on its own: a failure is logged and the remaining tables are
		// still created.
		try {
			releaseGenreDatabase.createTable(db);
		} catch ( Exception e ) {
			JSALogUtil.logError("error creating database", e, SDIDbHelper.class);
		}

		try {
			actionTimestampDatabase.createTable(db);
		} catch ( Exception e ) {
			JSALogUtil.logError("error creating database", e, SDIDbHelper.class);
		}

		try {
			artistGenreDatabase.createTable(db);
		} catch ( Exception e ) {
			JSALogUtil.logError("error creating database", e, SDIDbHelper.class);
		}

		try {
            userActionTimestampDatabase.createTable(db);
        } catch ( Exception e ) {
            JSALogUtil.logError("error creating database", e, SDIDbHelper.class);
        }

		this.createExtraTables(db);


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);

		boolean requestRefresh = false;
		// Each table class works out from the version pair which of its steps apply; they all run
		// before the numbered chain below.
		SDITrack.upgradeSchema(db, oldVersion, newVersion);
		SDIFormat.upgradeTable(db, oldVersion, newVersion);
		SDIDownloadTrack.upgrade(db, oldVersion, newVersion);
		SDIRelease.upgradeSchema(db, oldVersion, newVersion);
		SDIArtist.upgradeTable(db, oldVersion, newVersion);
		SDINewRelease.upgradeTable(db, oldVersion, newVersion);
		SDIEditorialRelease.upgradeTable(db, oldVersion, newVersion);
		SDIChartRelease.upgradeTable(db, oldVersion, newVersion);
		SDIChartTrack.upgradeTable(db, oldVersion, newVersion);
		SDIWishlistProduct.upgradeTable(db, oldVersion, newVersion);
		SDIPlaylist.upgradeTable(db, oldVersion, newVersion);
		SDIPlaylistTrack.upgradeTable(db, oldVersion, newVersion);

		// Each block handles one version and moves the counter on, so the blocks fall through in
		// order: from 13 the sub-database tables are made, 14 requests a refresh, 16 adds the card
		// default column, and so on up to 24.
		int upgradeVersion = oldVersion;
		if (upgradeVersion == 1) {
			upgradeVersion = 2;
		}
		if (upgradeVersion == 2) {
			upgradeVersion = 3;
		}
		if (upgradeVersion == 3) {
			db.execSQL("CREATE TABLE sdiscrobble (" +
					           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					           "trackid INTEGER, " +
					           "title TEXT, " +
					           "duration INTEGER, " +
					           "playtimestamp INTEGER, " +
					           "artistname TEXT, " +
					           "albumname TEXT, " +
					           "albumartistname TEXT, " +
					           "tracknumber INTEGER, " +
					           "sentstatus INTEGER" +
					           ");");
			upgradeVersion = 4;
		}
		if (upgradeVersion == 4) {
			upgradeVersion = 5;
		}
		if (upgradeVersion == 5) {
			db.execSQL("CREATE TABLE sdicreditcard (" +
					           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					           "sdiid INTEGER, " +
					           "cardholdername TEXT, " +
					           "expirydate TEXT, " +
					           "last4digits TEXT, " +
					           "type TEXT);");
			db.execSQL("CREATE TABLE sdigenre (" +
					           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					           "count INTEGER, " +
					           "name TEXT, " +
					           "sdiid TEXT" +
					           ");");
			upgradeVersion = 6;
		}
		if (upgradeVersion == 6) {
			upgradeVersion = 7;
		}
		if (upgradeVersion == 7) {
			db.execSQL("CREATE TABLE sdichartartist (" +
					           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					           "sdiid INTEGER, " +
					           "chartnumber TEXT, " +
					           "artistimageurl TEXT, " +
					           "name TEXT" +
					           ");");
			upgradeVersion = 8;
		}
		if (upgradeVersion == 8) {
			upgradeVersion = 9;
		}
		if (upgradeVersion == 9) {
			upgradeVersion = 10;
		}
		if (upgradeVersion == 10) {
			upgradeVersion = 11;
		}
		if (upgradeVersion == 11) {
			upgradeVersion = 12;
		}
		if (upgradeVersion == 12) {
			upgradeVersion = 13;
		}
		if (upgradeVersion == 13) {

			try {
				releaseGenreDatabase.createTable(db);
			} catch ( Exception e ) {
				JSALogUtil.logError("error upgrading database", e, SDIDbHelper.class);
			}

			try {
				actionTimestampDatabase.createTable(db);
			} catch ( Exception e ) {
				JSALogUtil.logError("error upgrading database", e, SDIDbHelper.class);
			}

			upgradeVersion = 14;
		}
		if (upgradeVersion == 14) {
			requestRefresh = true;
			upgradeVersion = 15;
		}
		if (upgradeVersion == 15) {
			upgradeVersion = 16;
		}
		if (upgradeVersion == 16) {
			// Goes straight to 18; no block handles 17.
			addIsDefaultColumn(db);
			upgradeVersion = 18;
		}
		if (upgradeVersion == 18) {

			try {
				artistGenreDatabase.createTable(db);
			} catch ( Exception e ) {
				JSALogUtil.logError("error upgrading database", e, SDIDbHelper.class);
			}

			upgradeVersion = 19;
		}
		if (upgradeVersion == 19) {
			upgradeVersion = 20;
		}
		if (upgradeVersion == 20) {
			upgradeVersion = 21;
		}
		if (upgradeVersion == 21) {

			try {
				userActionTimestampDatabase.createTable(db);
			}
			catch ( Exception e ) {
				JSALogUtil.logError("error upgrading database", e, SDIDbHelper.class);
			}

			upgradeVersion = 22;
		}
		if (upgradeVersion == 22) {
			// Stores 1 under this cache-settings key as part of the move to 23.
			SDIApplication.getApplicationModel().getCacheSettings().putLong("cache_chart_tracks_date_indexed", 1L);
			upgradeVersion = 23;
		}
		if (upgradeVersion == 23) {
			upgradeVersion = 24;
			requestRefresh = true;
		}
		// The chain above stops at 24, so this block runs only when oldVersion is exactly 31, and
		// the next block only when it is exactly 33.
		if (upgradeVersion == 31) {
			upgradeVersion = 32;
			requestRefresh = true;
		}
		if (upgradeVersion == 33) {
			upgradeVersion = 34;
			requestRefresh = true;
		}

		final Context context = SDIApplication.getInstance().getApplicationContext();

		// Several steps may ask for a refresh; the flag is set once, after all of them have run.
		if ( requestRefresh )
		{
			SDIApplication.getDataHub().setRefreshRequired( true );
		}
	}
}

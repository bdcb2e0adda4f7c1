package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The editors' picks the shop shows, cached in the sdieditorialrelease table in list order.
 */
public class SDIEditorialRelease {

	public static final String TABLE_NAME = "sdieditorialrelease";

	private SDIEditorialRelease() {
	}

	/** Creates the table as it stands at the database's present version. */
	public static void createAll(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sdiid INTEGER, "
				+ "position INTEGER, "
				+ "title TEXT, "
				+ "version TEXT, "
				+ "artistname TEXT, "
				+ "artistsdiid INTEGER, "
				+ "imageurl TEXT, "
				+ "releasedate TEXT, "
				+ "price TEXT, "
				+ "shareurl TEXT);");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 36 && newVersion >= 36) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			createAll(db);
		}
	}
}

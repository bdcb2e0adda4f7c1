/*
 * Creates and resets the cache tables that the shop's release lists share, one table per list, all
 * with the same base columns.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The table of a release list the shop shows (new releases, editors' picks, charts), cached in
 * list order.
 */
final class SDIReleaseListTable {

	private SDIReleaseListTable() {
	}

	/** Creates the table as it stands at the database's present version, with any extra columns. */
	static void create(SQLiteDatabase db, String tableName, String extraColumns) {
		// extraColumns is pasted between sdiid and position, so each extra column must end in a
		// comma and space, as in "rank INTEGER, ".
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sdiid INTEGER, "
				+ extraColumns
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
	static void upgrade(SQLiteDatabase db, String tableName, String extraColumns, int oldVersion, int newVersion) {
		if (oldVersion < 36 && newVersion >= 36) {
			// Dropping first discards the cached rows; a move from 35 to 36, for example, leaves
			// the list empty.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			create(db, tableName, extraColumns);
		}
	}
}

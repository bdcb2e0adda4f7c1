package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The new releases the shop shows, cached in the sdinewrelease table in list order.
 */
public class SDINewRelease {

	public static final String TABLE_NAME = "sdinewrelease";

	private SDINewRelease() {
	}

	/** Creates the table as it stands at the database's present version. */
	public static void createAll(SQLiteDatabase db) {
		SDIReleaseListTable.create(db, TABLE_NAME, "");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		SDIReleaseListTable.upgrade(db, TABLE_NAME, "", oldVersion, newVersion);
	}
}

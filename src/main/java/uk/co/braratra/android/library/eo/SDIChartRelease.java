package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The chart releases the shop shows, cached in the sdichartrelease table in list order.
 */
public class SDIChartRelease {

	public static final String TABLE_NAME = "sdichartrelease";

	private SDIChartRelease() {
	}

	/** Creates the table as it stands at the database's present version. */
	public static void createAll(SQLiteDatabase db) {
		SDIReleaseListTable.create(db, TABLE_NAME, "chartnumber TEXT, ");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		SDIReleaseListTable.upgrade(db, TABLE_NAME, "chartnumber TEXT, ", oldVersion, newVersion);
	}
}

/*
 * Holds only the name of the editorial-release cache table and its create and upgrade steps, both
 * done through SDIReleaseListTable with no extra columns; the private constructor keeps the class
 * from being created.
 */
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
		// The empty fragment adds no columns beyond the shared release-list layout; upgradeTable
		// passes the same fragment.
		SDIReleaseListTable.create(db, TABLE_NAME, "");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		SDIReleaseListTable.upgrade(db, TABLE_NAME, "", oldVersion, newVersion);
	}
}

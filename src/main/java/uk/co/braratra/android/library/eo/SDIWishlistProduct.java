package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The user's wish list as kept on the device, the SDIWISHLISTPRODUCT table: a release or track
 * (by store id and type) with what the list shows of it.
 */
public class SDIWishlistProduct {

	public static final String TABLE_NAME = "SDIWISHLISTPRODUCT";

	private SDIWishlistProduct() {
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "productsdiid INTEGER, "
				+ "producttype TEXT, "
				+ "title TEXT, "
				+ "artistname TEXT, "
				+ "imageurl TEXT, "
				+ "addeddate INTEGER, "
				+ "UNIQUE (productsdiid, producttype));");
	}

	/** The table came with version 36 of the database, so older databases get it now. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 36 && newVersion >= 36) {
			createTable(db);
		}
	}
}

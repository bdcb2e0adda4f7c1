package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The genres of releases.
 */
public class SDIReleaseGenre {

	private SDIReleaseGenre() {
	}

	/** The sdireleasegenre table. */
	public static class ReleaseGenreDatabase {

		public static final String TABLE_NAME = "sdireleasegenre";

		public void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, releaseid INTEGER, genre TEXT, UNIQUE (releaseid, genre));");
		}

		public void addGenre(SQLiteDatabase db, long releaseid, String genre) {
			final android.content.ContentValues values = new android.content.ContentValues();
			values.put("releaseid", releaseid);
			values.put("genre", genre);
			db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
}

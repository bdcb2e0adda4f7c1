package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * The genres of artists.
 */
public class SDIArtistGenre {

	private SDIArtistGenre() {
	}

	/** The sdiartistgenre table. */
	public static class ArtistGenreDatabase {

		public static final String TABLE_NAME = "sdiartistgenre";

		public void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, artistid INTEGER, genre TEXT, UNIQUE (artistid, genre));");
		}

		public void addGenre(SQLiteDatabase db, long artistid, String genre) {
			final android.content.ContentValues values = new android.content.ContentValues();
			values.put("artistid", artistid);
			values.put("genre", genre);
			db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
}

package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * When the app last did an action (a refresh, a sync), by action name.
 */
public class SDIActionTimestamp {

	private SDIActionTimestamp() {
	}

	/** The sdiactiontimestamp table. */
	public static class ActionTimestampDatabase {

		public static final String TABLE_NAME = "sdiactiontimestamp";

		public void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (action TEXT PRIMARY KEY, timestamp INTEGER);");
		}

		/** When the action was last done, or -1 when never. */
		public long getTimestamp(SQLiteDatabase db, String action) {
			final android.database.Cursor cursor = db.rawQuery("SELECT timestamp FROM " + TABLE_NAME + " WHERE action = ?", new String[]{action});
			try {
				return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
			} finally {
				cursor.close();
			}
		}

		public void setTimestamp(SQLiteDatabase db, String action, long timestamp) {
			final android.content.ContentValues values = new android.content.ContentValues();
			values.put("action", action);
			values.put("timestamp", timestamp);
			db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}

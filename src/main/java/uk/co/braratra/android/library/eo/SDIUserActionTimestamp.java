package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

/**
 * When a user last did an action, by user and action name; kept when the user signs out.
 */
public class SDIUserActionTimestamp {

	private SDIUserActionTimestamp() {
	}

	/** The sdiuseractiontimestamp table. */
	public static class UserActionTimestampDatabase {

		public static final String TABLE_NAME = "sdiuseractiontimestamp";

		public void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (userid INTEGER, action TEXT, timestamp INTEGER, PRIMARY KEY (userid, action));");
		}

		/** When the action was last done, or -1 when never. */
		public long getTimestamp(SQLiteDatabase db, long userId, String action) {
			final android.database.Cursor cursor = db.rawQuery("SELECT timestamp FROM " + TABLE_NAME + " WHERE userid = ? AND action = ?", new String[]{Long.toString(userId), action});
			try {
				return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
			} finally {
				cursor.close();
			}
		}

		public void setTimestamp(SQLiteDatabase db, long userId, String action, long timestamp) {
			final android.content.ContentValues values = new android.content.ContentValues();
			values.put("userid", userId);
			values.put("action", action);
			values.put("timestamp", timestamp);
			db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}

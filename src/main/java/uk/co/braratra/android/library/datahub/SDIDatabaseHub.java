/*
 * Holds the application context and hands out Helper wrappers around the app-wide SDIDbHelper from
 * SDIApplication. A Helper opens the database for writing on request. PlaylistDatabaseException is
 * the checked error for playlist reads and writes.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;

/**
 * The way to the app's database for the screens.
 */
public class SDIDatabaseHub {

	private final Context mContext;

	public SDIDatabaseHub(Context context) {
		// Same rule as in the callbacks: use the application context when there is one, otherwise
		// the given context.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The database of the app the context belongs to. */
	public Helper getHelper(Context context) {
		// The context argument is not used. Every call wraps the same
		// SDIApplication.getDbHelper(), in a new Helper each time.
		return new Helper(SDIApplication.getDbHelper());
	}

	public Context getContext() {
		return mContext;
	}

	/** Gives the open database. */
	public static class Helper {

		private final SDIDbHelper mDbHelper;

		public Helper(SDIDbHelper dbHelper) {
			mDbHelper = dbHelper;
		}

		/** The database, open for writing. */
		public SQLiteDatabase getDatabase() {
			// Callers get the writable handle even when they only read.
			return mDbHelper.getWritableDatabase();
		}

		public SDIDbHelper getDbHelper() {
			return mDbHelper;
		}
	}

	/** A playlist could not be read from or written to the database. */
	public static class PlaylistDatabaseException extends Exception {

		public PlaylistDatabaseException(String message) {
			super(message);
		}

		public PlaylistDatabaseException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}

/*
 * Holds only the schema of the sdiuseractiontimestamp table. The outer class cannot be
 * instantiated, and the nested class only creates the table.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

/**
 * When a user last ran an action, by user and action name.
 */
public final class SDIUserActionTimestamp {

    private SDIUserActionTimestamp() {
    }

    /**
     * The sdiuseractiontimestamp table.
     */
    public static final class UserActionTimestampDatabase {

        public void createTable(@NonNull final SQLiteDatabase db) {
            // UNIQUE (userid, action) allows one row per user and action, so a plain insert of a
            // pair that is already present fails.
            db.execSQL("CREATE TABLE sdiuseractiontimestamp (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, action TEXT, timestamp INTEGER, UNIQUE (userid, action))");
        }

    }

}

/*
 * Defines the sdiactiontimestamp table, where the UNIQUE constraint on action allows only one row
 * per action name, stored with the time it last ran.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

/**
 * When an action last ran, by action name.
 */
public final class SDIActionTimestamp {

    private SDIActionTimestamp() {
    }

    /**
     * The sdiactiontimestamp table.
     */
    public static final class ActionTimestampDatabase {

        public void createTable(@NonNull final SQLiteDatabase db) {
            // There is no IF NOT EXISTS, so running this against a database that already has the
            // table throws. A second row with the same action breaks the UNIQUE constraint.
            db.execSQL("CREATE TABLE sdiactiontimestamp (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT UNIQUE, timestamp INTEGER)");
        }

    }

}

/*
 * Creates the table that holds each release's genres.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

/**
 * The genres of a release.
 */
public final class SDIReleaseGenre {

    /**
     * A holder only; it is never instantiated.
     */
    private SDIReleaseGenre() {
    }

    /**
     * The sdireleasegenre table.
     */
    public static final class ReleaseGenreDatabase {

        public void createTable(@NonNull final SQLiteDatabase db) {
            // There is no IF NOT EXISTS, so on a database that already has the table execSQL
            // throws.
            db.execSQL("CREATE TABLE sdireleasegenre (_id INTEGER PRIMARY KEY AUTOINCREMENT, releaseid INTEGER, genreid TEXT, name TEXT)");
        }

    }

}

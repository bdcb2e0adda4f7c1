package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

/**
 * The genres of an artist.
 */
public final class SDIArtistGenre {

    private SDIArtistGenre() {
    }

    /**
     * The sdiartistgenre table.
     */
    public static final class ArtistGenreDatabase {

        public void createTable(@NonNull final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sdiartistgenre (_id INTEGER PRIMARY KEY AUTOINCREMENT, artistid INTEGER, genreid TEXT, name TEXT)");
        }

    }

}

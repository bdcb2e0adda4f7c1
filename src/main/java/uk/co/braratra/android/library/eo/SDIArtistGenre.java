/*
 * Keeps an artist's genres in sdiartistgenre. replaceGenres rewrites the artist's rows inside one
 * transaction, getGenreNames reads the names back in the order they were inserted, and
 * ArtistGenreDatabase creates the table.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * The genres of an artist.
 */
public final class SDIArtistGenre {

    private SDIArtistGenre() {
    }

    /** Stores the artist's genres (id and name each) in place of those stored before. */
    public static void replaceGenres(@NonNull final SQLiteDatabase db, final long artistId, @NonNull final List<JSATuple<String, String>> genres) {
        // The delete and the inserts share one transaction. If anything throws, endTransaction
        // runs without setTransactionSuccessful, rolls back, and the old genres stay. An empty
        // list simply clears the artist's genres.
        db.beginTransaction();
        try {
            db.delete("sdiartistgenre", "artistid = ?", new String[]{Long.toString(artistId)});
            for (final JSATuple<String, String> genre : genres) {
                final ContentValues values = new ContentValues();
                values.put("artistid", artistId);
                // The tuple's first value is the genre id, stored as TEXT; its second value is the
                // name.
                values.put("genreid", genre.getFirst());
                values.put("name", genre.getSecond());
                db.insert("sdiartistgenre", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The names of the artist's stored genres, in the order stored; empty when none are stored. */
    @NonNull
    public static List<String> getGenreNames(@NonNull final SQLiteDatabase db, final long artistId) {
        final List<String> names = new ArrayList<>();
        // Ordered by _id, which AUTOINCREMENT makes follow insertion order, so names come back in
        // the order replaceGenres received them.
        final Cursor cursor = db.query("sdiartistgenre", new String[]{"name"}, "artistid = ?", new String[]{Long.toString(artistId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * The sdiartistgenre table.
     */
    public static final class ArtistGenreDatabase {

        public void createTable(@NonNull final SQLiteDatabase db) {
            // There is no unique key on artist and genre, so a duplicate in the list is stored
            // twice. There is no IF NOT EXISTS either, so this must run only where the table is
            // absent.
            db.execSQL("CREATE TABLE sdiartistgenre (_id INTEGER PRIMARY KEY AUTOINCREMENT, artistid INTEGER, genreid TEXT, name TEXT)");
        }

    }

}

/*
 * Turns store genre ids into display names by querying the local genre table one id at a time.
 * Artist genres are left to the artist-genre table class.
 */
package uk.co.braratra.android.library.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtistGenre;

/**
 * The shop's genres as the screens name them: a genre's code (its store id) to its name, from the
 * genres the data hub stored (the sdigenre table).
 */
public class SDIGenreModel {

	private final SDIApplicationModel mRoot;

	public SDIGenreModel(SDIApplicationModel root) {
		mRoot = root;
	}

	/** The names of the genres of the codes, in their order; codes of no stored genre are left out. */
	public List<String> getGenreNames(List<String> genreIds) {
		// The list is made before the empty check, so null or empty input returns an empty list,
		// never null.
		final List<String> names = new ArrayList<String>();
		if (genreIds == null || genreIds.isEmpty()) {
			return names;
		}
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		for (String genreId : genreIds) {
			// One query per id keeps the names in input order. An id with no row or a null name is
			// skipped, so ids a, b, c with b unknown give two names.
			final Cursor cursor = db.rawQuery("SELECT name FROM sdigenre WHERE sdiid = ? LIMIT 1", new String[]{genreId});
			try {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					names.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return names;
	}

	/** The names of the artist's genres as last stored for its store id; empty when none are. */
	public List<String> getArtistGenres(long artistId) {
		return SDIArtistGenre.getGenreNames(SDIApplication.getDbHelper().getReadableDatabase(), artistId);
	}
}

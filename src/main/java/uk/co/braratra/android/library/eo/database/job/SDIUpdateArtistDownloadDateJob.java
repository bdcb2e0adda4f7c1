/*
 * Recomputes both dates in a single UPDATE, using correlated subqueries over the artist's tracks
 * through sditrackartist.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Sets an artist's latest download and purchase dates to the latest of its tracks'.
 */
public final class SDIUpdateArtistDownloadDateJob {

	private SDIUpdateArtistDownloadDateJob() {
	}

	public static void execute(Context context, SQLiteDatabase db, long artistId) {
		// MAX over no tracks is NULL, which IFNULL turns into 0, and the same artist id fills all
		// three placeholders. For example, tracks downloaded at 100 and 250 give downloaddate 250.
		db.execSQL("UPDATE sdiartist SET"
				+ " downloaddate = IFNULL((SELECT MAX(sditrack.downloaddate) FROM sditrack INNER JOIN sditrackartist ON sditrackartist.trackid = sditrack._id WHERE sditrackartist.artistid = ?), 0),"
				+ " purchasedate = IFNULL((SELECT MAX(sditrack.purchasedate) FROM sditrack INNER JOIN sditrackartist ON sditrackartist.trackid = sditrack._id WHERE sditrackartist.artistid = ?), 0)"
				+ " WHERE _id = ?", new Object[]{artistId, artistId, artistId});
	}
}

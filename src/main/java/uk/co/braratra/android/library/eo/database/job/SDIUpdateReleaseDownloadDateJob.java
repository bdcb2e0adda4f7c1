/*
 * Recomputes sdirelease.downloaddate from the release's sditrack rows in a single UPDATE.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Sets a release's download date to the latest of its tracks' (0 when none is downloaded).
 */
public final class SDIUpdateReleaseDownloadDateJob {

	private SDIUpdateReleaseDownloadDateJob() {
	}

	public static void execute(Context context, SQLiteDatabase db, long releaseId) {
		// MAX over no rows gives NULL, which IFNULL turns into 0. The release id is bound twice,
		// once for each placeholder.
		db.execSQL("UPDATE sdirelease SET downloaddate = IFNULL((SELECT MAX(downloaddate) FROM sditrack WHERE releaseid = ?), 0) WHERE _id = ?",
				new Object[]{releaseId, releaseId});
	}
}

/*
 * Holds two small checks the screens use: a playlist name test, and a lookup of a playable item's
 * future release date in the local database.
 */
package uk.co.braratra.android.library.util;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Small checks the screens share: whether a playlist name may be used, and from when an item can
 * be had.
 */
public final class SDICommonUtil {

	private SDICommonUtil() {
	}

	/** A playlist name has something other than blanks. */
	public static boolean isValidPlaylistName(@Nullable String name) {
		// A name of blanks alone fails after trim, so "   " is rejected and " a " accepted.
		return name != null && name.trim().length() != 0;
	}

	/**
	 * The date the item is available from: its release's date while that lies ahead; null when no
	 * such date is known, i.e. the item is simply not available.
	 */
	@Nullable
	public static Date getAvailability(@NonNull SDIPlayableItem item) {
		// -1 marks an item with no release, and null is returned before any database read.
		if (item.getReleaseId() == -1L) {
			return null;
		}
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		final SDIRelease release = SDIRelease.findById(db, item.getReleaseId());
		final Date releaseDate = release != null ? release.getReleaseDateAsDate() : null;
		// Only a date strictly after now is returned; a past or current date gives null, the same
		// as a missing release or date.
		return releaseDate != null && releaseDate.after(new Date()) ? releaseDate : null;
	}
}

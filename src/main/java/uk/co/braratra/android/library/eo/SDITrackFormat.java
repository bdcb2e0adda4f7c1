/*
 * Links local tracks to the formats they come in, and classifies file extensions. Links are stored
 * by the sdiformat row id, while an SDITrackFormat object carries the format's store id.
 * getTrackFormats and saveTrackFormats translate between the two through SDIFormat. saveFormats
 * replaces all of a track's links in one transaction.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The link of a track (by row id) to a format it is available in, a row of the sditrackformat
 * table; the format by its sdiformat row id.
 */
public class SDITrackFormat {

	private static final String TABLE = "sditrackformat";

	/** File extensions of the files a locker can hold: audio first, then video and booklets. */
	private static final String[] AUDIO_FILE_FORMATS = {"mp3", "aac", "m4a", "mp4", "flac", "alac", "wav", "ogg"};
	private static final String[] OTHER_FILE_FORMATS = {"m4v", "mov", "avi", "wmv", "mkv", "pdf"};

	private long mTrackId;
	/**
	 * The format's store id, not its sdiformat row id.
	 */
	private long mFormatSdiId;

	public SDITrackFormat(long trackId, long formatSdiId) {
		mTrackId = trackId;
		mFormatSdiId = formatSdiId;
	}

	public long getTrackId() {
		return mTrackId;
	}

	public long getFormatSdiId() {
		return mFormatSdiId;
	}

	/**
	 * The format named in a locker download URL (its "formatId" parameter), or null when it
	 * names none.
	 */
	@Nullable
	public static SDITrackFormat fromDownloadUrl(String downloadUrl) {
		if (downloadUrl == null) {
			return null;
		}
		final Uri uri = Uri.parse(downloadUrl);
		// Both spellings of the parameter are tried, the camel-case one first.
		String formatId = uri.getQueryParameter("formatId");
		if (formatId == null) {
			formatId = uri.getQueryParameter("formatid");
		}
		if (formatId == null) {
			return null;
		}
		try {
			// The URL names no track, so the link gets track id -1. A URL ending in ?formatId=17
			// gives store format 17, while formatId=abc gives null.
			return new SDITrackFormat(-1L, Long.parseLong(formatId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Whether the extension is of a file a locker can hold. */
	public static boolean isKnownFileFormat(String fileExtension) {
		return isTrackFormat(fileExtension) || contains(OTHER_FILE_FORMATS, fileExtension);
	}

	/** Whether the extension is of an audio file. */
	public static boolean isTrackFormat(String fileExtension) {
		return contains(AUDIO_FILE_FORMATS, fileExtension);
	}

	private static boolean contains(String[] formats, String fileExtension) {
		if (fileExtension == null) {
			return false;
		}
		// Locale.ENGLISH lowercases the same way on every device, so "MP3" matches "mp3" whatever
		// the device's locale.
		final String lower = fileExtension.toLowerCase(Locale.ENGLISH);
		for (String format : formats) {
			if (format.equals(lower)) {
				return true;
			}
		}
		return false;
	}

	/** The formats the track is available in, known formats only. */
	public static List<SDIFormat> getFormatsForTrack(SQLiteDatabase db, long trackId) {
		final List<SDIFormat> formats = new ArrayList<SDIFormat>();
		final Cursor cursor = db.rawQuery("SELECT formatid FROM " + TABLE + " WHERE trackid = ? ORDER BY _id", new String[]{Long.toString(trackId)});
		try {
			while (cursor.moveToNext()) {
				final SDIFormat format = SDIFormat.getByDbId(db, cursor.getLong(0));
				// When getByDbId returns null, that link is dropped from the list.
				if (format != null) {
					formats.add(format);
				}
			}
		} finally {
			cursor.close();
		}
		return formats;
	}

	/**
	 * Gives the same result as getFormatsForTrack, as loadFormats does.
	 */
	public static List<SDIFormat> getFormats(SQLiteDatabase db, long trackId) {
		return getFormatsForTrack(db, trackId);
	}

	public static List<SDIFormat> loadFormats(SQLiteDatabase db, long trackId) {
		return getFormatsForTrack(db, trackId);
	}

	/** Sets the formats of the track to the given ones (by their row ids). */
	public static void saveFormats(SQLiteDatabase db, long trackId, List<SDIFormat> formats) {
		db.beginTransaction();
		try {
			// The delete and the inserts run in one transaction: if anything throws,
			// endTransaction runs without setTransactionSuccessful and the old links come back.
			db.delete(TABLE, "trackid = ?", new String[]{Long.toString(trackId)});
			for (SDIFormat format : formats) {
				// format.getDbId is the sdiformat row id, which the formatid column holds.
				insert(db, trackId, format.getDbId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The track's formats as links, with the store ids of the formats. */
	public static List<SDITrackFormat> getTrackFormats(SQLiteDatabase db, long trackId) {
		final List<SDITrackFormat> trackFormats = new ArrayList<SDITrackFormat>();
		for (SDIFormat format : getFormatsForTrack(db, trackId)) {
			// Converts each stored row id back to the format's store id.
			trackFormats.add(new SDITrackFormat(trackId, format.getSdiId()));
		}
		return trackFormats;
	}

	/**
	 * Sets the formats of the track to the given ones (by the store ids of the formats); links
	 * that are null or name a format that is not stored are left out.
	 */
	public static void saveTrackFormats(SQLiteDatabase db, long trackId, List<SDITrackFormat> trackFormats) {
		final List<SDIFormat> formats = new ArrayList<SDIFormat>();
		for (SDITrackFormat trackFormat : trackFormats) {
			// Looks up each store id to get its row. saveFormats then replaces all of the track's
			// links, so an empty or all-unknown list removes every link.
			final SDIFormat format = trackFormat != null ? SDIFormat.getBySdiId(trackFormat.mFormatSdiId, db) : null;
			if (format != null) {
				formats.add(format);
			}
		}
		saveFormats(db, trackId, formats);
	}

	/**
	 * Returns the new row id, or -1 on failure; saveFormats ignores the result.
	 */
	private static long insert(SQLiteDatabase db, long trackId, long formatDbId) {
		final ContentValues values = new ContentValues();
		values.put("trackid", trackId);
		values.put("formatid", formatDbId);
		return db.insert(TABLE, null, values);
	}
}

/*
 * Finds tracks' downloaded files in the download folder and formats track numbers for lists.
 * getTrackFile scans the folder for a store id, while findDownloadedFile rebuilds the expected
 * file name for each format, trying the highest bitrate first. getTrackFilePath and downloadTrack
 * are built on these two. TrackFile carries the identity, media type and optional file details the
 * screens open a track with.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

/**
 * Finds the downloaded files of tracks in the download folder and formats track numbers. A
 * downloaded file is named as {@link SDIDownloadTrackJob#buildTrackFileName} names it.
 */
public final class SDITrackHelper {

	private SDITrackHelper() {
	}

	/** A track's file as the screens open it: the track, its format and the kind of media. */
	public static class TrackFile {

		private final long mReleaseId;
		private final long mTrackId;
		private final long mSdiId;
		private final int mTrackType;
		private final String mMediaType;
		private final String mFormat;
		private final String mFilePath;
		private final String mTitle;

		public TrackFile(long releaseSdiId, long trackId, long sdiId, int trackType, String mediaType) {
			// Leaves format, path and title null, so getFormat reports that any downloaded format
			// will do.
			this(releaseSdiId, trackId, sdiId, trackType, mediaType, null, null, null);
		}

		/** The stored track's file. */
		public TrackFile(SDITrack track) {
			this(track.getReleaseSdiId(), track.getId(), track.getSdiId(), track.getTrackType(), track.getTrackMediaType());
		}

		public TrackFile(long releaseId, long trackId, String fileFormat, String filePath, String title) {
			// For a file given by its path, the track id also serves as the store id, the track
			// type is 1, and the media type follows from the file format.
			this(releaseId, trackId, trackId, 1, SDITrack.getMediaType(fileFormat), fileFormat, filePath, title);
		}

		private TrackFile(long releaseId, long trackId, long sdiId, int trackType, String mediaType, String format, String filePath, String title) {
			mReleaseId = releaseId;
			mTrackId = trackId;
			mSdiId = sdiId;
			mTrackType = trackType;
			mMediaType = mediaType;
			mFormat = format;
			mFilePath = filePath;
			mTitle = title;
		}

		public long getReleaseId() {
			return mReleaseId;
		}

		public long getTrackId() {
			return mTrackId;
		}

		public long getSdiId() {
			return mSdiId;
		}

		public int getTrackType() {
			return mTrackType;
		}

		public String getMediaType() {
			return mMediaType;
		}

		/** The file extension, or null when any downloaded format will do. */
		@Nullable
		public String getFormat() {
			return mFormat;
		}

		@Nullable
		public String getFilePath() {
			return mFilePath;
		}

		@Nullable
		public String getTitle() {
			return mTitle;
		}
	}

	/** The track number as lists show it: blank when unknown (below 1). */
	public static String formatTrackNumber(int trackNumber) {
		// 0 and any negative number give a blank.
		return trackNumber < 1 ? "" : Integer.toString(trackNumber);
	}

	/** The track number with its disc, "2-05" for track 5 of disc 2; the given prefix and suffix around it. */
	public static String formatTrackNumber(int trackNumber, @Nullable String prefix, @Nullable String suffix) {
		if (trackNumber < 1) {
			return "";
		}
		// The hundreds are the disc. For example, 205 gives disc 2 and "2-05", 7 gives "7", and
		// 1234 gives "12-34"; %02d pads the track part to two digits.
		final int disc = trackNumber / 100;
		final String number = disc > 0 ? String.format(Locale.ENGLISH, "%d-%02d", disc, trackNumber % 100) : Integer.toString(trackNumber);
		return (prefix != null ? prefix : "") + number + (suffix != null ? suffix : "");
	}

	/** The downloaded file of the track (by store id) in the format (extension), or any format when null; null when there is none. */
	@Nullable
	public static File getTrackFile(Context context, long sdiId, @Nullable String format) {
		final File[] files = SDIDownloadTrackJob.getDownloadFolder(context).listFiles();
		// listFiles returns null when the folder is missing or cannot be read.
		if (files == null) {
			return null;
		}
		// For id 42 this matches "42.mp3" and "Song - 42.flac", but not "142.mp3", which neither
		// equals "42.mp3" nor ends with " - 42.mp3".
		final String idPart = sdiId + ".";
		for (File file : files) {
			final String name = file.getName();
			final boolean sameTrack = name.equals(idPart + extensionOf(name)) || name.endsWith(" - " + idPart + extensionOf(name));
			// The extension is compared ignoring case, so "MP3" matches "mp3". The first match in
			// listing order wins, and listFiles gives no set order.
			if (sameTrack && (format == null || extensionOf(name).equalsIgnoreCase(format))) {
				return file;
			}
		}
		return null;
	}

	/** Path of the track's downloaded file: the one there, or where an mp3 of it goes. */
	public static String getTrackFilePath(Context context, String title, long sdiId, int trackType) {
		final File existing = getTrackFile(context, sdiId, null);
		if (existing != null) {
			return existing.getAbsolutePath();
		}
		// No file is created here; this is only where an mp3 would be named, so the path may not
		// exist yet.
		return new File(SDIDownloadTrackJob.getDownloadFolder(context), SDIDownloadTrackJob.buildTrackFileName(title, sdiId, "mp3")).getAbsolutePath();
	}

	/** The track's downloaded file and its format, trying the best format first; null when none is there. */
	@Nullable
	public static JSATuple<File, SDIFormat> findDownloadedFile(Context context, @Nullable SQLiteDatabase db, SDITrack track, List<SDIFormat> formats) {
		// A null format list gives null.
		if (formats == null) {
			return null;
		}
		// Sorts a copy, so the caller's list keeps its order.
		final List<SDIFormat> sorted = new ArrayList<SDIFormat>(formats);
		Collections.sort(sorted, SDIFormat.SORT_BITRATE_DESC);
		final File folder = SDIDownloadTrackJob.getDownloadFolder(context);
		for (SDIFormat format : sorted) {
			// Lower-cased with a fixed locale, so the file name does not change with the device's
			// language.
			final String extension = format.getFileFormat().toLowerCase(Locale.ENGLISH);
			final File file = new File(folder, SDIDownloadTrackJob.buildTrackFileName(track.getTitle(), track.getSdiId(), extension));
			// isFile is false both for a missing path and for a directory, so either moves on to
			// the next format.
			if (file.isFile()) {
				return new JSATuple<File, SDIFormat>(file, format);
			}
		}
		return null;
	}

	/**
	 * The file of a track the locker says is downloaded: the one already in the download folder.
	 * Files are fetched by the download queue, so a track without one gives null.
	 */
	@Nullable
	public static JSATuple<File, SDIFormat> downloadTrack(Context context, SQLiteDatabase db, SDITrack track, List<SDIFormat> formats) {
		// Only looks for an existing file; it never fetches one.
		return findDownloadedFile(context, db, track, formats);
	}

	private static String extensionOf(String name) {
		final int dot = name.lastIndexOf('.');
		// Takes the part after the last dot, so "a.b.mp3" gives "mp3", and a name without a dot
		// gives an empty extension.
		return dot == -1 ? "" : name.substring(dot + 1);
	}
}

/*
 * Models one row of the sdicachetrack table, which holds a track file kept on the device. The row
 * records which track it is, in which format, from which source, in what state, and in which
 * storage folder and file. The constructors store the track id as text and give each new row a
 * random file name unless one is passed in. Each constructor ends by checking the source and
 * format against the formats that source allows. Equality uses the database id once both rows have
 * one, and otherwise the track id, format id and source. getLocalFile joins the storage folder's
 * path with the file name.
 */
package uk.co.braratra.android.library.eo.database.model;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;

/**
 * Represents a cache track database entry.
 */
public class SDIDbeCacheTrack {

	/**
	 * One shared generator for the random file names made by three of the constructors.
	 */
	private static final Random random = new Random();

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_id", primaryKey = true)
	private Integer mId;

	/**
	 * Holds the track id as decimal text, so queries must match it as a string, as in
	 * Long.toString(trackId).
	 */
	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_external_id", notNull = true)
	private String mExternalId;

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_format_id", notNull = true)
	private long mFormatId;

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_track_source", notNull = true)
	private TrackSource mTrackSource;

	/**
	 * Enum values are kept by name; the database default is the name of CacheState.INCOMPLETE.
	 */
	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_cache_state", notNull = true, defaultValue = "INCOMPLETE")
	private CacheState mCacheState;

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_content_length_bytes", notNull = true)
	private Integer mContentLengthBytes;

	/**
	 * The file's directory: getLocalFile reads its path, and the constructors and setStorageFolder
	 * reject null here.
	 */
	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_storage_folder_id")
	private SDIDbeStorageFolder mStorageFolder;

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_local_filename", notNull = true)
	private String mLocalFilename;

	/**
	 * Set together with mLastAccessTimestamp by setLastAccessTimestamp, as milliseconds from
	 * Date.getTime().
	 */
	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_last_access_timestamp_unix", notNull = true, defaultValue = "0", valueMethod = "nowUnix")
	private long mLastAccessTimestampUnix;

	@JSATypedDbBase.DatabaseColumn(name = "sdicachetrack_last_access_timestamp", notNull = true, valueMethod = "now")
	private Date mLastAccessTimestamp;

	@JSATypedDbBase.DatabaseDerivedValue(method = "getDerivedTrack")
	private SDITrack mDerivedTrack;

	@JSATypedDbBase.DatabaseDerivedValue(method = "getDerivedFormat")
	private SDIFormat mDerivedFormat;

	@JSATypedDbBase.DatabaseDerivedValue(method = "getDerivedRelease")
	private SDIRelease mDerivedRelease;

	@JSAKeep
	public SDIDbeCacheTrack() {
	}

	/** C'tor (for tracks where we don't have the derived track object accessible). */
	public SDIDbeCacheTrack(long externalId,
	                        @NonNull SDIFormat format,
	                        @NonNull TrackSource trackSource,
	                        int contentLengthBytes,
	                        @NonNull SDIDbeStorageFolder storageFolder) {
		// Names the file with 32 random characters plus the format's file format in lower case.
		// For example, a format whose getFileFormat() returns "FLAC" gives a name like "<32
		// chars>.flac".
		this(externalId,
				format,
				trackSource,
				contentLengthBytes,
				JSARandomUtil.randomString(32, random) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
				storageFolder);
	}

	/** C'tor (for tracks where we don't have the derived track object accessible). */
	public SDIDbeCacheTrack(long externalId,
	                        @NonNull SDIFormat format,
	                        @NonNull TrackSource trackSource,
	                        int contentLengthBytes,
	                        @NonNull String localFilename,
	                        @NonNull SDIDbeStorageFolder storageFolder) {
		// The @NonNull annotations are not checked at run time, so null arguments are rejected
		// here explicitly.
		if (localFilename == null) {
			throw new IllegalArgumentException();
		}
		if (storageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}

		mExternalId = Long.toString(externalId);
		mFormatId = format.getDbId();
		mTrackSource = trackSource;
		// Rows made from a raw track id always start as INCOMPLETE.
		mCacheState = CacheState.INCOMPLETE;
		mContentLengthBytes = contentLengthBytes;
		mLocalFilename = localFilename;
		mStorageFolder = storageFolder;

		// Runs after the fields are set, but on failure the constructor throws, so the half-built
		// object is never returned.
		checkSourceFormat(mTrackSource, format);
	}

	/** C'tor (starts off being 'INCOMPLETE'). */
	public SDIDbeCacheTrack(@NonNull SDITrack track,
							@NonNull SDIFormat format,
	                        @NonNull TrackSource trackSource,
	                        int contentLengthBytes,
							@NonNull SDIDbeStorageFolder storageFolder) {
		// Adds a random file name, then the next constructor fixes the state to INCOMPLETE.
		this(track,
				format,
				trackSource,
				contentLengthBytes,
				JSARandomUtil.randomString(32, random) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
				storageFolder);
	}

	/** C'tor (starts off being 'INCOMPLETE'). */
	public SDIDbeCacheTrack(@NonNull SDITrack track,
							@NonNull SDIFormat format,
	                        @NonNull TrackSource trackSource,
	                        int contentLengthBytes,
	                        @NonNull String localFilename,
	                        @NonNull SDIDbeStorageFolder storageFolder) {
		this(track,
				format,
				trackSource,
				CacheState.INCOMPLETE,
				contentLengthBytes,
				localFilename,
				storageFolder);
	}

	/** C'tor (generates a random local filename). */
	public SDIDbeCacheTrack(@NonNull SDITrack track,
							@NonNull SDIFormat format,
							@NonNull TrackSource trackSource,
							@NonNull CacheState cacheState,
							int contentLengthBytes,
							@NonNull SDIDbeStorageFolder storageFolder) {
		// Same file name rule as above, but it keeps the given cache state, for example COMPLETE
		// for a file that already exists.
		this(track,
				format,
				trackSource,
				cacheState,
				contentLengthBytes,
				JSARandomUtil.randomString(32, random) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
				storageFolder);
	}

	/** C'tor (only download and stream track sources are allowed). */
	public SDIDbeCacheTrack(@NonNull SDITrack track,
	                        @NonNull SDIFormat format,
	                        @NonNull TrackSource trackSource,
	                        @NonNull CacheState cacheState,
	                        int contentLengthBytes,
	                        @NonNull String localFilename,
	                        @NonNull SDIDbeStorageFolder storageFolder) {
		// Rejects nulls before track.getId() or format.getDbId() is called, so the failure is an
		// IllegalArgumentException and not a NullPointerException.
		if (track == null || format == null || trackSource == null || cacheState == null) {
			throw new IllegalArgumentException();
		}
		if (localFilename == null) {
			throw new IllegalArgumentException();
		}

		// TRACK_DOWNLOAD and TRACK_STREAM are aliases of DOWNLOAD_TRACK and DOWNLOAD_STREAM_TRACK.
		// Preview and catalog sources throw here, although the raw-id constructors accept them.
		boolean isDownload = trackSource.equals(TrackSource.TRACK_DOWNLOAD);
		boolean isStream = trackSource.equals(TrackSource.TRACK_STREAM);

		if (!isDownload && !isStream) {
			throw new IllegalArgumentException("invalid track source: " + trackSource);
		}
		if (storageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}

		mExternalId = Long.toString(track.getId());
		mFormatId = format.getDbId();
		mTrackSource = trackSource;
		mCacheState = cacheState;
		mContentLengthBytes = contentLengthBytes;
		mLocalFilename = localFilename;
		mStorageFolder = storageFolder;

		checkSourceFormat(mTrackSource, format);
	}

	/**
	 * Checks the format-source combination is legal.
	 * @param trackSource the track source, must be an instance of {@link TrackSource}.
	 */
	private static void checkSourceFormat(TrackSource trackSource, SDIFormat format) {
		// Unlike the other checks, a format that is not allowed gives a RuntimeException instead
		// of an IllegalArgumentException.
		if (trackSource == null || format == null) {
			throw new IllegalArgumentException();
		}

		// downloads may use any format, every other source must use one of its approved formats
		if (!trackSource.equals(TrackSource.TRACK_DOWNLOAD)) {
			SDIFormat[] approvedFormats;
			if (trackSource.equals(TrackSource.TRACK_STREAM)) {
				// Each source's download job supplies the list of allowed formats. null is passed
				// for the argument in all three cases.
				approvedFormats = SDIDownloadStreamTrackJob.getSupportedFormats(null);
			} else if (trackSource.equals(TrackSource.TRACK_PREVIEW)) {
				approvedFormats = SDIDownloadPreviewTrackJob.getSupportedFormats(null);
			} else if (trackSource.equals(TrackSource.TRACK_CATALOG)) {
				approvedFormats = SDIDownloadCatalogTrackJob.getSupportedFormats(null);
			} else {
				throw new IllegalArgumentException("unknown track source: " + trackSource);
			}
			// Matches by SDIFormat.equals and yields null when the list holds no equal format.
			SDIFormat foundFormat = JSAArrayUtil.findInArray(approvedFormats, new JSAArrayUtil.FindFunction<SDIFormat>() {
				@Override
				public boolean matches(SDIFormat realTestType) {
					return realTestType.equals(format);
				}
			});
			if (foundFormat == null) {
				throw new RuntimeException("illegal cache track combination: " + trackSource + " " + format);
			}
		}
	}

	/**
	 * @deprecated use the 'getLocalFile()' variant as there is no need to pass in a context (the storage folder is already known).
	 */
	@Deprecated
	public File getFile(Context context) {
		// Ignores the context; the path comes only from the stored storage folder.
		return getLocalFile();
	}

	public Integer getId() {
		return mId;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public long getFormatId() {
		return mFormatId;
	}

	public TrackSource getTrackSource() {
		return mTrackSource;
	}

	public CacheState getCacheState() {
		return mCacheState;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SDIDbeCacheTrack) {
			SDIDbeCacheTrack other = (SDIDbeCacheTrack)o;
			// Two saved rows are equal only when their ids are equal. The other fields are
			// compared only when at least one row has no id yet.
			if (mId != null && other.mId != null) {
				return mId.equals(other.mId);
			}
			if (mExternalId.equals(other.mExternalId) && mFormatId == other.mFormatId && mTrackSource.equals(other.mTrackSource)) {
				return true;
			}
		}
		return false;
	}

	public Integer getContentLengthBytes() {
		return mContentLengthBytes;
	}

	public Date getLastAccessTimestamp() {
		return mLastAccessTimestamp;
	}

	public boolean isCached() {
		// Only COMPLETE counts; INCOMPLETE, EMPTY and a not-yet-loaded null state all give false.
		return (mCacheState != null && mCacheState.equals(CacheState.COMPLETE));
	}

	@Override
	public int hashCode() {
		// Built from the same three fields that equals uses for rows without ids.
		return mExternalId.hashCode() + JSAHashUtil.hash(mFormatId) + mTrackSource.hashCode();
	}

	public SDIFormat getDerivedFormat() {
		return mDerivedFormat;
	}

	public SDITrack getDerivedTrack() {
		return mDerivedTrack;
	}

	public SDIRelease getDerivedRelease() {
		return mDerivedRelease;
	}

	/** Get the file this track represents within its storage folder, the file may or may not exist (depending on the cacheState). */
	public File getLocalFile() {
		// The file may not exist yet, for example while the state is INCOMPLETE. A folder path
		// "/sdcard/cache" and name "ab.mp3" give "/sdcard/cache/ab.mp3".
		return new File(mStorageFolder.getPath(), mLocalFilename);
	}

	/**
	 * Takes a primitive int, so the stored length cannot be set back to null.
	 */
	public void setContentLengthBytes(int contentLengthBytes) {
		mContentLengthBytes = contentLengthBytes;
	}

	public void setLocalFilename(@NonNull String localFilename) {
		if (localFilename == null) {
			throw new IllegalArgumentException();
		}
		mLocalFilename = localFilename;
	}

	/**
	 * Writes both timestamp fields, so the Date and the numeric column always change together.
	 */
	public void setLastAccessTimestamp(@NonNull Date lastAccessTimestamp) {
		if (lastAccessTimestamp == null) {
			throw new IllegalArgumentException();
		}
		mLastAccessTimestamp = lastAccessTimestamp;
		mLastAccessTimestampUnix = lastAccessTimestamp.getTime();
	}

	public void setDerivedTrack(SDITrack derivedTrack) {
		mDerivedTrack = derivedTrack;
	}

	public void setCacheState(@NonNull CacheState cacheState) {
		if (cacheState == null) {
			throw new IllegalArgumentException();
		}
		mCacheState = cacheState;
	}

	/**
	 * Changes only which folder getLocalFile resolves against; the file on disk is not moved here.
	 */
	public void setStorageFolder(@NonNull SDIDbeStorageFolder newStorageFolder) {
		if (newStorageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}
		mStorageFolder = newStorageFolder;
	}

	@Override
	public String toString() {
		// Calls getId(), so an unsaved row prints "null" for its id.
		return " " + getId() + " " + mExternalId + " " + mFormatId + " " + mTrackSource + " " + mCacheState +
				" " + mContentLengthBytes + " " + mLocalFilename;
	}

	/**
	 * Where a cache track came from, stored by name in sdicachetrack_track_source. The short names
	 * and the other spellings the callers use are aliases of the four sources.
	 */
	public enum TrackSource {
		/**
		 * Stored by name, and SDIDatabaseJobLauncher's cache-state query matches these names.
		 * Renaming a constant therefore breaks existing rows and that query.
		 */
		DOWNLOAD_TRACK,
		DOWNLOAD_STREAM_TRACK,
		DOWNLOAD_PREVIEW_TRACK,
		DOWNLOAD_CATALOG_TRACK;

		/**
		 * Each alias points to the same constant, so == and equals hold between them, and name()
		 * gives the main name. For example, TRACK_STREAM.name() is "DOWNLOAD_STREAM_TRACK".
		 */
		public static final TrackSource a = DOWNLOAD_TRACK;
		public static final TrackSource b = DOWNLOAD_STREAM_TRACK;
		public static final TrackSource c = DOWNLOAD_PREVIEW_TRACK;
		public static final TrackSource d = DOWNLOAD_CATALOG_TRACK;
		public static final TrackSource DOWNLOAD = DOWNLOAD_TRACK;
		public static final TrackSource TRACK_DOWNLOAD = DOWNLOAD_TRACK;
		public static final TrackSource TRACK_STREAM = DOWNLOAD_STREAM_TRACK;
		public static final TrackSource TRACK_PREVIEW = DOWNLOAD_PREVIEW_TRACK;
		public static final TrackSource TRACK_CATALOG = DOWNLOAD_CATALOG_TRACK;
		/** Track-id inserts into the preview folder: previews first, catalog tracks second. */
		public static final TrackSource PRIMARY = DOWNLOAD_PREVIEW_TRACK;
		public static final TrackSource SECONDARY = DOWNLOAD_CATALOG_TRACK;
	}

	/**
	 * Download state of a cache track's file, stored by name in sdicachetrack_cache_state.
	 */
	public enum CacheState {
		/**
		 * Stored by name as well; only COMPLETE counts as a finished file, both in isCached and in
		 * the launcher's cache-state query.
		 */
		INCOMPLETE,
		COMPLETE,
		EMPTY;

		/**
		 * Aliases of the three states, equal to them under == and equals.
		 */
		public static final CacheState a = INCOMPLETE;
		public static final CacheState b = COMPLETE;
		public static final CacheState c = EMPTY;
	}
}

/*
 * stores cache-track rows through the typed database that the helper hands out for
 * SDIDbeCacheTrack, and every method returns the new object only when insertItem reports success,
 * or null when it does not. The two methods keyed by track id always look up the folder of type
 * FolderType.e, insertCacheTrackInFolderType looks up the type it is given, and the remaining two
 * take a folder from the caller and do no lookup. Each lookup goes through the storage folder
 * portal, whose getFolder returns null for no folder and throws IOException for more than one. A
 * missing folder raises IOException before any cache track is built or written.
 */
package uk.co.braratra.android.library.eo.database.portal;

import android.support.annotation.NonNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.TrackSource;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder.FolderType;

public class SDIDatabaseCacheTrackPortal {

	private final SDIDbHelper dbHelper;
	/**
	 * shared by the three lookup methods; its getFolder uses the helper's readable database, while
	 * the insert itself uses the writable one.
	 */
	private final SDIDatabaseStorageFolderPortal storageFolderPortal;

	public SDIDatabaseCacheTrackPortal(final @NonNull SDIDbHelper dbHelper, final @NonNull SDIDatabaseStorageFolderPortal storageFolderPortal) {
		this.dbHelper = dbHelper;
		this.storageFolderPortal = storageFolderPortal;
	}

	/**
	 * records a primary-source cache track by bare track id in the FolderType.e folder; any
	 * IOException here comes from the folder lookup, not from the insert.
	 */
	public @Nullable SDIDbeCacheTrack insertCacheTrack(final long trackId, @NonNull SDIFormat format, final int contentLengthBytes) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		final FolderType folderType = SDIDbeStorageFolder.FolderType.e;
		@Nullable final SDIDbeStorageFolder folder = storageFolderPortal.getFolder(folderType);
		// aborting here means a cache track is never written without a folder, and the message
		// names the type that was looked up.
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(trackId, format, SDIDbeCacheTrack.TrackSource.PRIMARY, contentLengthBytes, folder);
		// a false from insertItem becomes null, so callers must treat null as a failed write; on
		// success the caller gets the same instance that was inserted.
		return (cacheTrackDb.insertItem(cacheTrack, dbHelper.getWritableDatabase()) ? cacheTrack : null);
	}

	/**
	 * takes a whole SDITrack, and lets the caller choose the source and the folder type instead of
	 * the fixed primary source and FolderType.e.
	 */
	public @Nullable SDIDbeCacheTrack insertCacheTrackInFolderType(final @NonNull SDITrack track, final @NonNull SDIFormat format, final @NonNull TrackSource trackSource, final int contentLengthBytes, final @NonNull FolderType folderType) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		@Nullable final SDIDbeStorageFolder folder = storageFolderPortal.getFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, trackSource, contentLengthBytes, folder);
		return (cacheTrackDb.insertItem(cacheTrack, dbHelper.getWritableDatabase()) ? cacheTrack : null);
	}

	/**
	 * the caller supplies the folder, the cache state and the file name, so no folder lookup is
	 * done and a missing folder cannot cause an IOException here.
	 */
	public @Nullable SDIDbeCacheTrack insertCacheTrackWithState(final @NonNull SDITrack track, final @NonNull SDIFormat format, final @NonNull TrackSource trackSource, final @NonNull SDIDbeCacheTrack.CacheState cacheState, final int contentLengthBytes, final @NonNull String filename, final @NonNull SDIDbeStorageFolder folder) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, trackSource, cacheState, contentLengthBytes, filename, folder);
		return (cacheTrackDb.insertItem(cacheTrack, dbHelper.getWritableDatabase()) ? cacheTrack : null);
	}

	/**
	 * like insertCacheTrackWithState but without a file name, so the constructor is given only the
	 * track, format, source, state, length and folder.
	 */
	public @Nullable SDIDbeCacheTrack insertCacheTrackInFolder(final @NonNull SDITrack track, final @NonNull SDIFormat format, final @NonNull TrackSource trackSource, final SDIDbeCacheTrack.CacheState state, final int contentLengthBytes, final @NonNull SDIDbeStorageFolder folder) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, trackSource, state, contentLengthBytes, folder);
		return (cacheTrackDb.insertItem(cacheTrack, dbHelper.getWritableDatabase()) ? cacheTrack : null);
	}

	/**
	 * identical to insertCacheTrack except that the source is TrackSource.SECONDARY, so the folder
	 * rule and the null-on-failure rule are the same.
	 */
	public @Nullable SDIDbeCacheTrack insertCacheTrackFromSecondarySource(final long trackId, final @NonNull SDIFormat format, final int contentLengthBytes) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		final FolderType folderType = SDIDbeStorageFolder.FolderType.e;
		@Nullable final SDIDbeStorageFolder folder = storageFolderPortal.getFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(trackId, format, TrackSource.SECONDARY, contentLengthBytes, folder);
		return (cacheTrackDb.insertItem(cacheTrack, dbHelper.getWritableDatabase()) ? cacheTrack : null);
	}
}

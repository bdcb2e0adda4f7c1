/*
 * Wraps one file given to the player from outside the library, as a path or as a content URI, as a
 * queue item with no artist, album or artwork. Its titles come from the file name, plays are not
 * counted, and its availability checks always pass. copyToFile turns a URI item into a path item
 * by copying the content into a local file and then recording its path. The URI is transient, so
 * after serialization only a path survives.
 */
package uk.co.braratra.android.library.ui.helper;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * A single file handed to the player from outside the app, by path or by content URI. Its plays
 * are not counted.
 */
public class SDIOneShotPlayableItem extends SDIPlayQueueItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final because copyToFile fills it in for a URI item once the copy finishes.
	 */
	private String mPath;
	/**
	 * Transient, so a deserialized item has a null URI and keeps only its path, if it has one.
	 */
	private final transient Uri mUri;

	public SDIOneShotPlayableItem(@NonNull String path) {
		mPath = path;
		mUri = null;
	}

	public SDIOneShotPlayableItem(@NonNull Uri uri) {
		mPath = null;
		mUri = uri;
	}

	/** The file's path, or null while the item only has a URI. */
	@Nullable
	public String getPath() {
		return mPath;
	}

	/** The content URI, or null for an item given by path. */
	@Nullable
	public Uri getUri() {
		return mUri;
	}

	/**
	 * Copies the content of the item's URI into the file and makes the item play that file.
	 */
	public static void copyToFile(@NonNull SDIOneShotPlayableItem item, @NonNull File file) {
		// An item made from a path has nothing to copy and is left as it is.
		if (item.mUri == null) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = SDIApplication.getInstance().getContentResolver().openInputStream(item.mUri);
			// A null stream from openInputStream is turned into the same failure as a read error.
			if (in == null) {
				throw new IOException("no content for " + item.mUri);
			}
			out = new FileOutputStream(file);
			// Copies up to 8192 bytes at a time until read returns -1 at the end of the stream.
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Set only after the whole content has been written, so a failed copy leaves the path
			// unset.
			item.mPath = file.getAbsolutePath();
		} catch (IOException e) {
			// Read and write errors come back unchecked, with the URI and the file in the message.
			throw new IllegalStateException("error copying " + item.mUri + " to " + file, e);
		} finally {
			// Both streams are closed whatever happened, each guarded against null and against
			// errors on close.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * The path's last name, else the URI's last segment, else an empty string for an item with
	 * neither.
	 */
	private String name() {
		if (mPath != null) {
			return new File(mPath).getName();
		}
		return mUri != null ? mUri.getLastPathSegment() : "";
	}

	@Override
	public long P() {
		// The same -1 for every one-shot item.
		return -1L;
	}

	@Override
	public String getTitle() {
		return name();
	}

	@Override
	public String getArtistName() {
		return "";
	}

	@Override
	public String getReleaseTitle() {
		return "";
	}

	@Override
	public CharSequence getMediaTitle() {
		return name();
	}

	@Override
	public CharSequence getMediaAlbum() {
		return "";
	}

	@Override
	public CharSequence getMediaArtist() {
		return "";
	}

	@Override
	public boolean isPlayCounted() {
		return false;
	}

	@Override
	public boolean isQueueable() {
		return true;
	}

	@Override
	public boolean isReleased() {
		return true;
	}

	@Nullable
	@Override
	public String getCoverUrl() {
		return null;
	}

	@Nullable
	@Override
	public String getArtistImageUrl() {
		return null;
	}

	@Override
	public void setPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	@Override
	public void clearPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	/** Plays once its file is there. */
	@Override
	public boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
		// The connection, storage and cache arguments are ignored: any item holding a path or a
		// URI can play.
		return mPath != null || mUri != null;
	}

	@Override
	public SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState) {
		// Reported as complete whatever default is passed.
		return SDITrack.CacheState.COMPLETE;
	}

	@Override
	public boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
		return true;
	}
}

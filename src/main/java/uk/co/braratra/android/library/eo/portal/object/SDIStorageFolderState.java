/*
 * Pairs a folder with a snapshot of its availability and free space. of takes the snapshot, and
 * the fields never change afterwards, so a state is out of date once storage is removed or fills
 * up.
 */
package uk.co.braratra.android.library.eo.portal.object;

import android.support.annotation.NonNull;

import java.io.File;

/**
 * A storage folder with what was last found about it on the device: whether it can be read and
 * written, and how much space is free.
 */
public class SDIStorageFolderState<T extends SDIStorageFolder> {

	private final T mFolder;
	private final boolean mAvailable;
	private final long mFreeSpaceBytes;

	public SDIStorageFolderState(@NonNull T folder, boolean available, long freeSpaceBytes) {
		mFolder = folder;
		mAvailable = available;
		mFreeSpaceBytes = freeSpaceBytes;
	}

	/** Reads the folder's state from the file system now. */
	public static <T extends SDIStorageFolder> SDIStorageFolderState<T> of(@NonNull T folder) {
		final File file = new File(folder.getPath());
		// All three checks must pass. A missing path, a plain file or a read-only folder each
		// count as unavailable.
		final boolean available = file.isDirectory() && file.canRead() && file.canWrite();
		// Free space is read only for an available folder and is otherwise 0, so a zero here alone
		// does not tell a full folder from an unreachable one.
		return new SDIStorageFolderState<T>(folder, available, available ? file.getUsableSpace() : 0L);
	}

	@NonNull
	public T getFolder() {
		return mFolder;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	/** Whether the folder's storage is mounted, so the folder can be reached. */
	public boolean isMounted() {
		// Returns the same flag as isAvailable.
		return mAvailable;
	}

	public long getFreeSpaceBytes() {
		return mFreeSpaceBytes;
	}

	@Override
	public String toString() {
		return mFolder + " available: " + mAvailable + " free: " + mFreeSpaceBytes;
	}
}

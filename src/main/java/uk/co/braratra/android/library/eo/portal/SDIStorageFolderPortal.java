/*
 * Declares lookups over the stored storage folders, generic in the folder type so that different
 * implementations share one contract. StorageFolderPath ties a file to the folder that holds it.
 * findFolderContaining searches a given folder list, while findFolderForFile searches the folders
 * of the given types. A result can rebuild the file from the folder path and the relative path.
 */
package uk.co.braratra.android.library.eo.portal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;

/**
 * Looks up and records the storage folders that hold audio files.
 */
public interface SDIStorageFolderPortal<T extends SDIStorageFolder> {

	@NonNull
	List<T> getAllFolders();

	@NonNull
	List<T> getFoldersOfTypes(@NonNull SDIDbeStorageFolder.FolderType... folderTypes);

	@Nullable
	T getFolder(@NonNull SDIDbeStorageFolder.FolderType folderType) throws IOException;

	@NonNull
	T addFolder(@NonNull String url, @NonNull SDIDbeStorageFolder.FolderType folderType, boolean user, long freeSpaceBytes) throws IOException;

	@Nullable
	StorageFolderPath<T> findFolderContaining(@NonNull File file, @NonNull List<T> folders);

	/**
	 * Returns null when no folder of the given types holds the file.
	 */
	@Nullable
	StorageFolderPath<T> findFolderForFile(@NonNull File file, @NonNull SDIDbeStorageFolder.FolderType... folderTypes);

	/**
	 * A file's place in a storage folder: the folder and the file's path relative to it.
	 */
	class StorageFolderPath<T extends SDIStorageFolder> {

		private final T mStorageFolder;
		private final String mRelativePath;

		public StorageFolderPath(@NonNull T storageFolder, @NonNull String relativePath) {
			mStorageFolder = storageFolder;
			mRelativePath = relativePath;
		}

		@NonNull
		public T getStorageFolder() {
			return mStorageFolder;
		}

		/**
		 * Returns the same folder as getStorageFolder.
		 */
		@NonNull
		public T getFolder() {
			return mStorageFolder;
		}

		@NonNull
		public String getRelativePath() {
			return mRelativePath;
		}

		/**
		 * Returns the same value as getRelativePath.
		 */
		@NonNull
		public String getSubfolderPath() {
			return mRelativePath;
		}

		@NonNull
		public File getFile() {
			// Joins the folder's path and the relative path: folder /sdcard/Music with relative
			// path a/b.mp3 gives /sdcard/Music/a/b.mp3.
			return new File(mStorageFolder.getPath(), mRelativePath);
		}

		@Override
		public String toString() {
			return mStorageFolder + " " + mRelativePath;
		}
	}
}

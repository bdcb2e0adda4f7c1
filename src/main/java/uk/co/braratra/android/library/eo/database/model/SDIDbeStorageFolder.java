package uk.co.braratra.android.library.eo.database.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAHashUtil;

import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;

/**
 * Represents a storage folder.
 */
public class SDIDbeStorageFolder implements SDIStorageFolder {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = -7056390557016018215L;

	@JSATypedDbBase.DatabaseColumn(name = "sdistoragefolder_id", primaryKey = true)
	private Integer mId;

	/**
	 * The path is the fallback identity in equals when either folder has no database id.
	 */
	@JSATypedDbBase.DatabaseColumn(name = "sdistoragefolder_path", unique = true, notNull = true)
	private String mPath;

	@JSATypedDbBase.DatabaseColumn(name = "sdistoragefolder_folder_type", notNull = true)
	private FolderType mFolderType;

	@JSATypedDbBase.DatabaseColumn(name = "sdistoragefolder_size_bytes", notNull = true)
	private long mSizeBytes;

	@JSATypedDbBase.DatabaseColumn(name = "sdistoragefolder_primary_external_storage", notNull = true, defaultValue = "false")
	private boolean mPrimaryExternalStorage;

	@JSAKeep
	public SDIDbeStorageFolder() {
	}

	/**
	 * The path and folder type are stored as given, with no null check.
	 */
	public SDIDbeStorageFolder(@NonNull String path, @NonNull FolderType folderType, boolean isPrimaryExternalStorage, long sizeBytes) {
		mPath = path;
		mFolderType = folderType;
		mPrimaryExternalStorage = isPrimaryExternalStorage;
		mSizeBytes = sizeBytes;
	}

	@Nullable
	@Override
	public Integer getId() {
		return mId;
	}

	@NonNull
	@Override
	public String getPath() {
		return mPath;
	}

	@NonNull
	@Override
	public FolderType getFolderType() {
		return mFolderType;
	}

	@Override
	public long getSizeBytes() {
		return mSizeBytes;
	}

	@Override
	public boolean isPrimaryExternalStorage() {
		return mPrimaryExternalStorage;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SDIDbeStorageFolder)) {
			return false;
		}

		SDIDbeStorageFolder other = (SDIDbeStorageFolder)o;
		// Saved folders match by id; a folder with no id yet matches any folder with the same
		// path.
		if (mId != null && other.mId != null) {
			return mId.equals(other.mId);
		} else {
			return mPath.equals(other.mPath);
		}
	}

	@Override
	public int hashCode() {
		// Only the path is part of the hash, so a folder with no id hashes the same as a saved
		// folder with the same path, and the hash does not change once an id is set.
		return mPath.hashCode();
	}

	@Override
	public String toString() {
		return " " + mId + " " + mPath + " " + mFolderType + " " + mSizeBytes;
	}

	/**
	 * Kind of storage folder, stored by name in sdistoragefolder_folder_type: the download folder,
	 * the one on external storage, the user's custom one, the stream cache, the preview cache and
	 * the folder of partial downloads. The short names and the other spellings the callers use are
	 * aliases of these.
	 */
	public enum FolderType {
		DOWNLOAD,
		EXTERNAL_DOWNLOAD,
		CUSTOM_DOWNLOAD,
		CACHE,
		PREVIEW_CACHE,
		PARTIAL;

		public static final FolderType c = DOWNLOAD;
		public static final FolderType d = CACHE;
		public static final FolderType e = PREVIEW_CACHE;
		public static final FolderType PRIMARY = DOWNLOAD;
		public static final FolderType INTERNAL = DOWNLOAD;
		public static final FolderType SECONDARY = EXTERNAL_DOWNLOAD;
		public static final FolderType EXTERNAL = EXTERNAL_DOWNLOAD;
		public static final FolderType TERTIARY = CUSTOM_DOWNLOAD;
		public static final FolderType CUSTOM = CUSTOM_DOWNLOAD;
		public static final FolderType PREVIEW = PREVIEW_CACHE;
	}
}

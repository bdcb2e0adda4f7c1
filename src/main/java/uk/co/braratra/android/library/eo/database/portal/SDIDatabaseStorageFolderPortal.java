/*
 * reads and writes storage-folder rows through the helper's typed database, matching on the column
 * "sdistoragefolder_folder_type", which holds each FolderType name. The overloads without a
 * database argument take the readable or writable database from the helper and delegate to the
 * versions that accept one. getFolder allows at most one folder per type. findFolderForFile loads
 * the folders of the given types and returns the first one that holds the file, together with the
 * file's path relative to that folder.
 */
package uk.co.braratra.android.library.eo.database.portal;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder.FolderType;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal.StorageFolderPath;

public class SDIDatabaseStorageFolderPortal implements SDIStorageFolderPortal<SDIDbeStorageFolder> {

	private final SDIDbHelper dbHelper;

	public SDIDatabaseStorageFolderPortal(final @NonNull SDIDbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	@NonNull
	public List<SDIDbeStorageFolder> getAllFolders() {
		final JSATypedDbBase<SDIDbeStorageFolder> storageFolderDb = dbHelper.getTypedDb(SDIDbeStorageFolder.class);
		return storageFolderDb.getAllItems(dbHelper.getReadableDatabase(), true);
	}

	@NonNull
	public List<SDIDbeStorageFolder> getFoldersOfTypes(final @NonNull SQLiteDatabase db, final @NonNull SDIDbeStorageFolder.FolderType... folderTypes) {
		final JSATypedDbBase<SDIDbeStorageFolder> storageFolderDb = dbHelper.getTypedDb(SDIDbeStorageFolder.class);
		// each FolderType is mapped to its enum name, so the selection matches any row whose type
		// column equals one of the given names.
		return storageFolderDb.getSelectedItemsIn("sdistoragefolder_folder_type", JSAArrayUtil.mapArray(folderTypes, new JSAArrayUtil.MapFunction<SDIDbeStorageFolder.FolderType, String>() {
			@Override
			public String apply(final SDIDbeStorageFolder.FolderType value) {
				return value.name();
			}

		}), db, true);
	}

	@NonNull
	public List<SDIDbeStorageFolder> getFoldersOfTypes(final @NonNull SDIDbeStorageFolder.FolderType... folderTypes) {
		return getFoldersOfTypes(dbHelper.getReadableDatabase(), folderTypes);
	}

	/**
	 * uses the database the caller passes in, unlike addFolder, which uses the helper's writable
	 * database. Because a failed insert throws IOException, the returned folder is never null.
	 */
	public @NonNull SDIDbeStorageFolder insertFolder(final SQLiteDatabase db, final @NonNull String url, final @NonNull SDIDbeStorageFolder.FolderType folderType, final boolean userFolder, final long freeSpaceBytes) throws IOException {
		final JSATypedDbBase<SDIDbeStorageFolder> storageFolderDb = dbHelper.getTypedDb(SDIDbeStorageFolder.class);
		final SDIDbeStorageFolder folder = new SDIDbeStorageFolder(url, folderType, userFolder, freeSpaceBytes);
		if (!storageFolderDb.insertItem(folder, db)) throw new IOException("could not insert storage folder: " + folder);
		return folder;
	}

	@Nullable
	public SDIDbeStorageFolder getFolder(final @NonNull SQLiteDatabase db, final @NonNull SDIDbeStorageFolder.FolderType folderType) throws IOException {
		final List<SDIDbeStorageFolder> folders = dbHelper.getTypedDb(SDIDbeStorageFolder.class).getSelectedItems("sdistoragefolder_folder_type", folderType.name(), db, true);
		// no row gives null and one row gives that folder, while two or more throw; for example
		// two rows of one type produce "count: 2" in the message.
		if (folders.size() == 0) return null;
		if (folders.size() == 1) return folders.get(0);
		throw new IOException("multiple storage folders exist for type: " + folderType + ", count: " + folders.size());
	}

	@NonNull
	public SDIDbeStorageFolder addFolder(final @NonNull String url, final @NonNull SDIDbeStorageFolder.FolderType folderType, final boolean user, final long freeSpaceBytes) throws IOException {
		return insertFolder(dbHelper.getWritableDatabase(), url, folderType, user, freeSpaceBytes);
	}

	@Nullable
	public SDIDbeStorageFolder getFolder(final @NonNull FolderType folderType) throws IOException {
		return getFolder(dbHelper.getReadableDatabase(), folderType);
	}

	/**
	 * returns the first folder that contains or equals the file, with the file's path relative to it
	 *
	 */
	@Nullable
	public StorageFolderPath<SDIDbeStorageFolder> findFolderContaining(@NonNull File file, @NonNull List<SDIDbeStorageFolder> folders) {
		for (SDIDbeStorageFolder eachFolder : folders) {
			File eachFile = new File(eachFolder.getPath());
			try {
				// an IOException from the ancestry check is logged, and the loop goes on to the
				// next folder, so one failing folder does not end the search. When folders are
				// nested, list order decides which one wins.
				if (SDIApplication.getRuntimeConfig().isAncestor(eachFile, file) || eachFile.equals(file)) {
					// the relative path comes from URI relativize; for an existing directory /a/b
					// and file /a/b/c/d.mp3 this gives "c/d.mp3".
					return new StorageFolderPath<SDIDbeStorageFolder>(eachFolder, eachFile.toURI().relativize(file.toURI()).getPath());
				}
			} catch (IOException e) {
				JSALogUtil.log("error checking file ancestry: " + eachFile + " " + file, e);
			}
		}
		// reached when no folder matches, including when the list is empty.
		return null;
	}

	@Nullable
	public StorageFolderPath<SDIDbeStorageFolder> findFolderForFile(@NonNull File file, @NonNull SDIDbeStorageFolder.FolderType... folderTypes) {
		// the folders come from the readable database via getFoldersOfTypes, and the order they
		// are returned in decides which folder is found first.
		return findFolderContaining(file, getFoldersOfTypes(folderTypes));
	}
}

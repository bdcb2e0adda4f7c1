package uk.co.braratra.android.library.eo.portal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;

/**
 * Gives the last known state of the storage folders, so that callers can tell whether a cached
 * file can be reached without touching the file system.
 */
public interface SDIStorageFolderStatePortal {

	/** The states cached last, empty before the first caching. */
	@NonNull
	List<SDIStorageFolderState<SDIStorageFolder>> getStorageFolderStates();

	/** The state of the folder new downloads go to, or null when none is known. */
	@Nullable
	SDIStorageFolderState<SDIStorageFolder> getStorageFolderState();

	/** Whether the folder with this id was found readable and writable; false when unknown. */
	boolean isStorageFolderAvailable(int folderId);
}

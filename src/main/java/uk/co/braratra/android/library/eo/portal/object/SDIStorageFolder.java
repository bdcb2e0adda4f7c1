/*
 * Describes a stored folder. SDIStorageFolderState.of turns getPath into a File to probe it, and
 * the type comes from SDIDbeStorageFolder.FolderType.
 */
package uk.co.braratra.android.library.eo.portal.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

/**
 * A folder that holds downloaded or cached audio files.
 */
public interface SDIStorageFolder extends Serializable {

	/**
	 * Boxed, so it can be null and callers must check it.
	 */
	@Nullable
	Integer getId();

	@NonNull
	String getPath();

	@NonNull
	SDIDbeStorageFolder.FolderType getFolderType();

	long getSizeBytes();

	boolean isPrimaryExternalStorage();
}

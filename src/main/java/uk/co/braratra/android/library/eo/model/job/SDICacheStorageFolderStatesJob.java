package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;

/**
 * Reads the state of every storage folder from the file system and puts it in the application
 * model, the folder new downloads go to first; then broadcasts "storage_folder_states_cached".
 */
public class SDICacheStorageFolderStatesJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIStorageFolderState<SDIStorageFolder>>> {

	public static final String ACTION_STORAGE_FOLDER_STATES_CACHED = "storage_folder_states_cached";

	@Override
	public List<SDIStorageFolderState<SDIStorageFolder>> execute(Context context, Bundle params, Handler handler) {
		return cacheStorageFolderStates(context, new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()), SDIApplication.getApplicationModel());
	}

	@NonNull
	public static List<SDIStorageFolderState<SDIStorageFolder>> cacheStorageFolderStates(@NonNull Context context, @NonNull SDIStorageFolderPortal<? extends SDIStorageFolder> portal,
	                                                                                   @NonNull SDIApplicationModel model) {
		final File downloadFolder = downloadFolder(context, model);
		final List<SDIStorageFolderState<SDIStorageFolder>> states = new ArrayList<SDIStorageFolderState<SDIStorageFolder>>();
		for (SDIStorageFolder folder : portal.getAllFolders()) {
			final SDIStorageFolderState<SDIStorageFolder> state = SDIStorageFolderState.<SDIStorageFolder>of(folder);
			if (isDownloadFolderType(folder.getFolderType()) && new File(folder.getPath()).equals(downloadFolder)) {
				states.add(0, state);
			} else {
				states.add(state);
			}
		}
		model.setStorageFolderStates(states);
		JSABroadcastSender.sendAction(context, ACTION_STORAGE_FOLDER_STATES_CACHED);
		return states;
	}

	private static boolean isDownloadFolderType(SDIDbeStorageFolder.FolderType type) {
		return type == SDIDbeStorageFolder.FolderType.DOWNLOAD || type == SDIDbeStorageFolder.FolderType.EXTERNAL_DOWNLOAD
				|| type == SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD;
	}

	/** The folder downloads go to: the user's, else the default one. */
	private static File downloadFolder(Context context, SDIApplicationModel model) {
		final File custom = model.getPreferencesModel().getCustomDownloadDirectory();
		return custom != null ? custom : SDIDownloadTrackJob.getDefaultDownloadFolder(context);
	}
}

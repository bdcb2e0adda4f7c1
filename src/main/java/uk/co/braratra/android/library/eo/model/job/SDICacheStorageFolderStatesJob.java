/*
 * Runs as a background job. execute builds the database portal, takes the application model and
 * calls cacheStorageFolderStates. That static method does the work and can also be called directly
 * with another portal or model. Each stored folder is probed on disk in turn. The whole list then
 * replaces the model's states in a single call, and the broadcast is sent only after that, so
 * receivers read a complete set.
 */
package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;

/**
 * Reads the state of every storage folder from the file system (can it be reached, how much space
 * is free) into the application model, then announces that the states are cached.
 */
public class SDICacheStorageFolderStatesJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    public static void cacheStorageFolderStates(@NonNull final Context context, @NonNull final SDIDatabaseStorageFolderPortal storageFolderPortal,
                                                @NonNull final SDIApplicationModel applicationModel) {
        // The list is built in full before it is set, so the model never holds a partial list; it
        // has one state per folder, in the order the portal gives.
        final List<SDIStorageFolderState<SDIStorageFolder>> states = new ArrayList<>();
        for (final SDIDbeStorageFolder folder : storageFolderPortal.getAllFolders()) {
            // Each call checks the directory and reads its free space at that moment.
            states.add(SDIStorageFolderState.<SDIStorageFolder>of(folder));
        }
        applicationModel.setStorageFolderStates(states);
        // Sent after setStorageFolderStates, so listeners that react to the action already see the
        // new states.
        JSABroadcastSender.sendAction(context, "storage_folder_states_cached");
    }

    @Override
    public Void execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        cacheStorageFolderStates(context, new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()), SDIApplication.getApplicationModel());
        // The job has no result; all of its work is side effects.
        return null;
    }

}

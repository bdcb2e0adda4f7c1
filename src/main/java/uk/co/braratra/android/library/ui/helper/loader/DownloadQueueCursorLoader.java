/*
 * A cursor loader over the database's track query that reloads itself on the
 * "download_queue_modified" broadcast, listening from the first start until reset.
 */
package uk.co.braratra.android.library.ui.helper.loader;

import android.content.Context;
import android.content.Intent;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * Loads the user's download queue (the tracks waiting, downloading or failed) as a cursor with the
 * columns of {@link SDIDownloadTrack#buildTrackQuery(boolean)}, and loads it again whenever the
 * queue tells of a change ("download_queue_modified").
 */
public class DownloadQueueCursorLoader extends JSASQLiteDatabaseCursorLoader implements JSABroadcastReceiver {

	private final JSABroadcastHandler broadcastHandler;

	public DownloadQueueCursorLoader(final Context context) {
		super(context, SDIDownloadTrack.buildTrackQuery(false), null, SDIApplication.getDbHelper().getReadableDatabase());
		// Built here but registered only in onStartLoading, so no broadcast arrives before the
		// loader has started.
		broadcastHandler = new JSABroadcastHandler(context, this, "download_queue_modified");
	}

	@Override
	public void onAction(final String action, final Intent intent) {
		// Any action counts as a change; the base Loader then reloads at once if started, or on
		// the next start otherwise.
		onContentChanged();
	}

	@Override
	protected void onStartLoading() {
		broadcastHandler.register();
		// The receiver is registered before loading starts, so a change during the first load is
		// not missed. It stays registered while the loader is stopped and is removed only on
		// reset.
		super.onStartLoading();
	}

	@Override
	protected void onReset() {
		broadcastHandler.unregister();
		super.onReset();
	}
}

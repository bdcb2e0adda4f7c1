/*
 * Registers a broadcast receiver for the media mount and removal broadcasts. On each one, it
 * starts the jobs that refresh the storage folders and their cached states.
 */
package uk.co.braratra.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.util.SDIModelJobUtil;

/**
 * Follows external storage being mounted and removed.
 */
public final class SDIExternalStorageUtil {

	private SDIExternalStorageUtil() {
	}

	/**
	 * Registers (on the context) a receiver that, whenever external storage comes or goes,
	 * updates the storage folders and caches their states again; unregister it when done.
	 */
	public static BroadcastReceiver registerStorageStateReceiver(Context context) {
		// Each broadcast starts both services with the receiver's own context, and the receiver
		// reacts the same way to every action it listens for.
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SDIDatabaseJobLauncher.UpdateStorageFoldersIntentService.startUpdateStorageFolders(context);
				SDIModelJobUtil.CacheStorageFolderStatesIntentService.startCacheStorageFolderStates(context);
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The media broadcasts carry a file: URI as data, and a filter with no data scheme doesn't
		// match intents that have data. Without this line the receiver would never fire.
		filter.addDataScheme("file");
		context.registerReceiver(receiver, filter);
		// The caller owns the returned receiver and must unregister it on the same context.
		return receiver;
	}
}

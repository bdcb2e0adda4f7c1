/*
 * Keeps one process-wide flag for whether the screen is on, which a registered broadcast receiver
 * updates from the screen-on and screen-off broadcasts. Any thread may read it through isScreenOn.
 * The flag starts true, so the screen counts as on until a receiver is registered and a broadcast
 * arrives.
 */
package uk.co.braratra.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Keeps track of whether the screen is on.
 */
public final class SDIScreenStateUtil {

	/**
	 * Volatile, so a write from onReceive on the main thread is seen by reads on other threads.
	 */
	private static volatile boolean sScreenOn = true;

	private SDIScreenStateUtil() {
	}

	public static boolean isScreenOn() {
		return sScreenOn;
	}

	/** Registers (on the context) a receiver that follows the screen going on and off; unregister it when done. */
	public static BroadcastReceiver registerScreenStateReceiver(Context context) {
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each action is checked by name, so any other intent leaves the flag unchanged.
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					sScreenOn = true;
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					sScreenOn = false;
				}
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Every call registers a new receiver and all of them write the same static flag; keep the
		// returned one to unregister it.
		context.registerReceiver(receiver, filter);
		return receiver;
	}
}

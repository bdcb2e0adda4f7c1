/*
 * Schedules the daily playlist sync through AlarmManager and stores, in the application settings,
 * when it is next due.
 */
package uk.co.braratra.android.library.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;

/**
 * The app's alarm: once a day the user's playlists are synced with the store. The time it is next
 * due is kept in the settings, -1 while none is scheduled.
 */
public final class SDIAlarmUtil {

	private SDIAlarmUtil() {
	}

	public static void scheduleAlarm(final Context context) {
		final Intent intent = new Intent(context, SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		// Request code 0 and an equal intent each time give a matching PendingIntent. Scheduling
		// again therefore replaces the repeating alarm rather than adding a second one.
		final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. The first run is one day from now, and it is
		// inexact, so the system may shift it.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pendingIntent);
		// Stored as wall-clock time while the alarm runs on elapsed time. The value marks only the
		// first run; later repeats do not update it here.
		SDIApplication.getApplicationModel().getSettings().setNextAlarmTime(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
	}
}

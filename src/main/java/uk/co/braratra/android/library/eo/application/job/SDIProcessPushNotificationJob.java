package uk.co.braratra.android.library.eo.application.job;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.util.SDIDateUtil;

/**
 * Turns an incoming push intent into a typed notification object and lets it handle itself.
 */
public class SDIProcessPushNotificationJob extends JDHDaggerBackgroundJob {
    @Inject
    SDIApplicationModel mModel;

    /**
     * The key "intent" must match the one read in performProcessing.
     */
    public static Bundle buildArguments(Intent intent) {
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        return args;
    }

    /**
     * Returns result code 1 on success; an unknown or missing type throws and reaches
     * handleFailure, which returns 2.
     */
    public static SDIProcessPushNotificationJob$Result processNotification(Context applicationContext, Intent intent) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }
        if (SDIApplication.isSubscribed()) {
            JSALogUtil.logTagged("push notification received: " + intent, "push notifications");
        }
        createPushNotification(intent).handle(applicationContext);
        return new SDIProcessPushNotificationJob$Result(1, null);
    }

    /**
     * Reads a long extra whether it was sent as a long or as a numeric string. A stored long equal
     * to defaultValue cannot be told apart from a missing one, so it falls through to the string
     * lookup, which then returns defaultValue. E.g. with default -1, "42" yields 42 and "abc"
     * yields -1.
     */
    private static long getLongExtra(Intent intent, String key, long defaultValue) {
        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {
                long longValue = bundle.getLong(key, defaultValue);
                if (longValue != defaultValue) {
                    return longValue;
                }
            } catch (ClassCastException e) {
                JSALogUtil.logException("error parsing long value from key: " + key, e);
            }
            String fieldValue = bundle.getString(key);
            if (fieldValue != null) {
                try {
                    return Long.parseLong(fieldValue);
                } catch (NumberFormatException e2) {
                    JSALogUtil.logException("error parsing long value from string: " + fieldValue + " from key: " + key, e2);
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private static Notification buildNotification(Context context, SDIProcessPushNotificationJob$MessagePushNotification messagePushNotification) {
        Intent intent = new Intent(SDIApplication.getInstance().getApplicationContext(), SDIProcessPushNotificationJob$MessagePushNotificationOpenBroadcastReceiver.class);
        intent.putExtra("push_notification", messagePushNotification);
        // Both pending intents use request code 0 with the flag value 268435456
        // (FLAG_UPDATE_CURRENT). The open and dismiss intents target different receivers, so they
        // stay distinct, but a later notification replaces the extras of earlier pending ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SDIApplication.getInstance().getApplicationContext(), 0, intent, 268435456);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SDIApplication.getInstance().getApplicationContext());
        builder.setContentIntent(pendingIntent);
        // The light is on for 100 ms and off for 10000 ms.
        builder.setLights(-16768103, 100, 10000);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.jsamediaplayer_ic_app_white);
        builder.setColor(SDIApplication.getInstance().getApplicationContext().getResources().getColor(JSAResourceUtil.resolveAttribute(SDIApplication.getInstance().getApplicationContext(), R.attr.colorPrimary).resourceId));
        builder.setAutoCancel(true);
        builder.setContentTitle(messagePushNotification.getTitle());
        builder.setContentText(messagePushNotification.getContentText());
        if (messagePushNotification.getTickerText() != null) {
            builder.setTicker(messagePushNotification.getTickerText());
        }
        Intent dismissIntent = new Intent(SDIApplication.getInstance().getApplicationContext(), SDIProcessPushNotificationJob$MessagePushNotificationDismissBroadcastReceiver.class);
        dismissIntent.putExtra("push_notification", messagePushNotification);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(SDIApplication.getInstance().getApplicationContext(), 0, dismissIntent, 268435456);
        builder.setDeleteIntent(dismissPendingIntent);
        return builder.getNotification();
    }

    private static Calendar parseCalendar(String dateString) {
        Calendar cal = Calendar.getInstance();
        // An unparseable date string falls back to the current time.
        cal.setTime(SDIDateUtil.parseDate(dateString, new Date()));
        return cal;
    }

    private static SDIProcessPushNotificationJob$PushNotification createPushNotification(Intent intent) {
        // getExtras is dereferenced without a check, so an intent with no extras throws
        // NullPointerException here.
        String type = intent.getExtras().getString("type");
        if (type == null) {
            throw new IllegalArgumentException("message type cannot be null");
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.ARTIST.getValue())) {
            return new SDIProcessPushNotificationJob$ArtistMessagePushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.TRACK.getValue())) {
            return new SDIProcessPushNotificationJob$TrackMessagePushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.RELEASE.getValue())) {
            return new SDIProcessPushNotificationJob$ReleaseMessagePushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.RELEASE_LIST.getValue())) {
            return new SDIProcessPushNotificationJob$ReleaseListMessagePushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.SEARCH.getValue())) {
            return new SDIProcessPushNotificationJob$SearchMessagePushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.LOCKER_SYNC.getValue())) {
            return new SDIProcessPushNotificationJob$LockerSyncPushNotification(intent, null);
        }
        if (type.equals(SDIProcessPushNotificationJob$MessageType.PLAYLIST_SYNC.getValue())) {
            return new SDIProcessPushNotificationJob$PlaylistSyncPushNotification(intent, null);
        }
        throw new IllegalArgumentException("unknown message type: " + type);
    }

    public SDIProcessPushNotificationJob(Context context) {
        super(context);
    }

    @Override
    public SDIProcessPushNotificationJob$Result handleFailure(@Nullable Bundle args, @NonNull Exception exception, @Nullable JSAStoppableProcess stoppableProcess) {
        // A debug toast is always shown, but the exception is only logged once the app is ready.
        boolean z = SDIApplication.isAppReady();
        JSAShowDebugToastRunnable.showToast(getContext(), "error in " + getClass().getSimpleName(), 1);
        if (z) {
            JSALogUtil.logException("error in " + getClass().getSimpleName(), exception);
        }
        return new SDIProcessPushNotificationJob$Result(2, null);
    }

    @Override
    public SDIProcessPushNotificationJob$Result performProcessing(@Nullable Bundle args, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        Intent intent = (Intent) args.getParcelable("intent");
        return processNotification(getContext(), intent);
    }
}

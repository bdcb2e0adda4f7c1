/*
 * Turns an incoming push message into an action. PushReceiver passes the broadcast intent to
 * SDIUiApplicationJobUtil's intent service. runJob takes the intent from its arguments and calls
 * processNotification. createPushNotification picks a PushNotification subclass from the "type"
 * extra and calls handle on it. Message types post a system notification. Its open and dismiss
 * pending intents carry the message itself as a Serializable extra, which the two broadcast
 * receivers read back to start the target screen or record analytics. The locker and playlist
 * types show nothing and start a sync through the injected job launcher.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopMerchandisingGridActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;

public class SDIProcessPushNotificationJob extends JDHDaggerBackgroundJob<SDIProcessPushNotificationJob.Result> {
    @Inject
    SDIApplicationModel mModel;

    /**
     * runJob reads the intent back from the same "intent" key.
     */
    public static Bundle buildArguments(Intent intent) {
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        return args;
    }

    /**
     * Fails by throwing, not by returning a Result. Null arguments, a missing type and an unknown
     * type all throw. After handle returns, the status is always 1.
     */
    public static Result processNotification(Context applicationContext, Intent intent) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }
        // The received intent is logged only when the app reports a subscription.
        if (SDIApplication.isSubscribed()) {
            JSALogUtil.logTagged("push notification received: " + intent, "push notifications");
        }
        createPushNotification(intent).handle(applicationContext);
        return new Result(1, null);
    }

    /**
     * Tries the typed long first, then the string form. For example, "release_id" stored as the
     * string "42" reads as 42; stored as "abc", it logs the error and gives -1. A stored long
     * equal to the default also falls through to the string lookup, and ends as the default.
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

    private static Notification buildNotification(Context context, MessagePushNotification messagePushNotification) {
        // Both intents are built on the application context; the context parameter isn't read.
        Intent intent = new Intent(SDIApplication.getInstance().getApplicationContext(), MessagePushNotificationOpenBroadcastReceiver.class);
        intent.putExtra("push_notification", messagePushNotification);
        // Both pending intents use the message type's hash as request code with the flag
        // FLAG_CANCEL_CURRENT. The open and dismiss intents target different receivers, so
        // they stay distinct, and a later notification cancels the intents of an earlier one of its type.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SDIApplication.getInstance().getApplicationContext(), messagePushNotification.mType.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SDIApplication.getInstance().getApplicationContext());
        builder.setContentIntent(pendingIntent);
        // The light flashes 100 ms on and 10000 ms off.
        builder.setLights(-16768103, 100, 10000);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.jsamediaplayer_ic_app_white);
        // The accent colour is resolved from the theme's colorPrimary attribute.
        builder.setColor(SDIApplication.getInstance().getApplicationContext().getResources().getColor(JSAResourceUtil.resolveAttribute(SDIApplication.getInstance().getApplicationContext(), R.attr.colorPrimary).resourceId));
        // Auto-cancel removes the notification when it is tapped, so a tap fires only the open
        // intent.
        builder.setAutoCancel(true);
        builder.setContentTitle(messagePushNotification.getTitle());
        builder.setContentText(messagePushNotification.getContentText());
        // A ticker is set only when the message has one.
        if (messagePushNotification.getTickerText() != null) {
            builder.setTicker(messagePushNotification.getTickerText());
        }
        Intent dismissIntent = new Intent(SDIApplication.getInstance().getApplicationContext(), MessagePushNotificationDismissBroadcastReceiver.class);
        dismissIntent.putExtra("push_notification", messagePushNotification);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(SDIApplication.getInstance().getApplicationContext(), messagePushNotification.mType.hashCode(), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(dismissPendingIntent);
        return builder.getNotification();
    }

    private static Calendar parseCalendar(String dateString) {
        Calendar cal = Calendar.getInstance();
        // The current time is passed to SDIDateUtil.parseDate along with the "date" extra.
        cal.setTime(SDIDateUtil.parseDate(dateString, new Date()));
        return cal;
    }

    private static PushNotification createPushNotification(Intent intent) {
        // getExtras must not be null here; a push intent without extras fails before the type
        // check.
        String type = intent.getExtras().getString("type");
        if (type == null) {
            throw new IllegalArgumentException("message type cannot be null");
        }
        // Type values are compared exactly against MessageType, so "Artist" or any unlisted type
        // ends in the exception at the end.
        if (type.equals(MessageType.ARTIST.getValue())) {
            return new ArtistMessagePushNotification(intent);
        }
        if (type.equals(MessageType.TRACK.getValue())) {
            return new TrackMessagePushNotification(intent);
        }
        if (type.equals(MessageType.RELEASE.getValue())) {
            return new ReleaseMessagePushNotification(intent);
        }
        if (type.equals(MessageType.RELEASE_LIST.getValue())) {
            return new ReleaseListMessagePushNotification(intent);
        }
        if (type.equals(MessageType.SEARCH.getValue())) {
            return new SearchMessagePushNotification(intent);
        }
        if (type.equals(MessageType.LOCKER_SYNC.getValue())) {
            return new LockerSyncPushNotification(intent);
        }
        if (type.equals(MessageType.PLAYLIST_SYNC.getValue())) {
            return new PlaylistSyncPushNotification(intent);
        }
        throw new IllegalArgumentException("unknown message type: " + type);
    }

    /** How the processing ended: 1 handled, 2 failed. */
    public static class Result {
        private final int mStatus;

        public Result(int status, Exception exception) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }
    }

    /** The message types the push service sends, by the value of the "type" extra. */
    public enum MessageType {
        ARTIST("artist"), TRACK("track"), RELEASE("release"), RELEASE_LIST("release_list"), SEARCH("search"),
        LOCKER_SYNC("locker_sync"), PLAYLIST_SYNC("playlist_sync");

        private final String mValue;

        MessageType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /** A push message, read from the push service's intent, that knows how to handle itself. */
    public abstract static class PushNotification {
        public abstract void handle(Context context);
    }

    /**
     * A message for the user: shown as a notification with its title and text; a tap opens what it
     * names (its target), a dismissal is recorded.
     */
    public abstract static class MessagePushNotification extends PushNotification implements java.io.Serializable {
        private final String mType;
        private final String mTitle;
        private final String mContentText;
        private final String mTickerText;
        private final String mCountryCode;
        private final Calendar mDate;
        /**
         * The id, list path or query the open intent uses. For id-based types it holds the decimal
         * id, or "-1" when the extra is missing or can't be parsed.
         */
        protected final String mTarget;

        /**
         * Every field read here must be Serializable, because the whole object travels inside the
         * notification's pending intents.
         */
        MessagePushNotification(Intent intent, String target) {
            Bundle extras = intent.getExtras();
            mType = extras.getString("type");
            mTitle = extras.getString("title");
            mContentText = extras.getString("message");
            mTickerText = extras.getString("ticker");
            mCountryCode = extras.getString("country_code");
            mDate = parseCalendar(extras.getString("date"));
            mTarget = target;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getContentText() {
            return mContentText;
        }

        public String getTickerText() {
            return mTickerText;
        }

        /** The screen the message names. */
        abstract Intent createOpenIntent(Context context);

        @Override
        public void handle(Context context) {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The type is the notification tag and the id is always 0. A newer message of the same
            // type therefore replaces the one already shown, while different types show side by
            // side.
            notificationManager.notify(mType, 0, buildNotification(context, this));
            SDIAnalyticsUtil.pushNotificationDisplayed(mType, mCountryCode, mTarget, mTitle, mContentText, mDate);
        }

        void open(Context context) {
            SDIAnalyticsUtil.pushNotificationOpened(mType, mCountryCode, mTarget, mTitle, mContentText, mDate);
            // The receivers call this with a non-activity context, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from one.
            context.startActivity(createOpenIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        void dismiss() {
            SDIAnalyticsUtil.pushNotificationDismissed(mType, mCountryCode, mTarget, mTitle, mContentText, mDate);
        }
    }

    /** Opens the artist's shop screen. */
    static class ArtistMessagePushNotification extends MessagePushNotification {
        private final String mArtistName;

        ArtistMessagePushNotification(Intent intent) {
            // The id is stored as text in mTarget and parsed back when the message is opened. A
            // missing "artist_id" gives the string "-1", which parses to -1.
            super(intent, String.valueOf(getLongExtra(intent, "artist_id", -1)));
            mArtistName = intent.getStringExtra("artist_name");
        }

        @Override
        Intent createOpenIntent(Context context) {
            return SDIShopArtistDetailsActivity.createIntent(context, Long.parseLong(mTarget), mArtistName, null, null);
        }
    }

    /** Opens the release's shop screen; a track message opens the track's release. */
    static class ReleaseMessagePushNotification extends MessagePushNotification {
        ReleaseMessagePushNotification(Intent intent) {
            super(intent, String.valueOf(getLongExtra(intent, "release_id", -1)));
        }

        @Override
        Intent createOpenIntent(Context context) {
            SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
            // A missing "release_id" gives "-1" here too.
            extras.releaseId = Long.parseLong(mTarget);
            return SDIShopReleaseActivity.createIntent(context, extras, "up_home_finish");
        }
    }

    /**
     * Reads "release_id" and opens the release screen. mType still comes from the extras, so the
     * notification tag and analytics report "track".
     */
    static class TrackMessagePushNotification extends ReleaseMessagePushNotification {
        TrackMessagePushNotification(Intent intent) {
            super(intent);
        }
    }

    /** Opens a merchandising list of releases, by its path. */
    static class ReleaseListMessagePushNotification extends MessagePushNotification {
        ReleaseListMessagePushNotification(Intent intent) {
            // The target is the "list" extra, and the message title is reused as the grid's title.
            super(intent, intent.getStringExtra("list"));
        }

        @Override
        Intent createOpenIntent(Context context) {
            return SDIShopMerchandisingGridActivity.createIntent(context, getTitle(), mTarget);
        }
    }

    /** Opens the store search with the message's query. */
    static class SearchMessagePushNotification extends MessagePushNotification {
        SearchMessagePushNotification(Intent intent) {
            // The target is the "query" extra, passed unchanged to the search screen.
            super(intent, intent.getStringExtra("query"));
        }

        @Override
        Intent createOpenIntent(Context context) {
            return SDIShopSearchActivity.createIntent(context, mTarget);
        }
    }

    /** The user's locker changed on the store: it is synced again, with nothing shown. */
    static class LockerSyncPushNotification extends PushNotification {
        /**
         * The intent carries nothing this type needs.
         */
        LockerSyncPushNotification(Intent intent) {
        }

        @Override
        public void handle(Context context) {
            // The launcher is looked up from the injection graph on each message.
            JDHInjectUtil.getInstance(context, SDIApplicationJobLauncher.class).syncFullLocker();
        }
    }

    /** The user's playlists changed on the store: they are synced again, with nothing shown. */
    static class PlaylistSyncPushNotification extends PushNotification {
        PlaylistSyncPushNotification(Intent intent) {
        }

        @Override
        public void handle(Context context) {
            JDHInjectUtil.getInstance(context, SDIApplicationJobLauncher.class).startPlaylistSync();
        }
    }

    /** A tap on a message notification. */
    public static class MessagePushNotificationOpenBroadcastReceiver extends BroadcastReceiver {
        /**
         * The extra is cast straight to MessagePushNotification; buildNotification always puts one
         * under "push_notification".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MessagePushNotification) intent.getSerializableExtra("push_notification")).open(context);
        }
    }

    /** A message notification swiped away. */
    public static class MessagePushNotificationDismissBroadcastReceiver extends BroadcastReceiver {
        /**
         * Records the dismissal in analytics only; nothing is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MessagePushNotification) intent.getSerializableExtra("push_notification")).dismiss();
        }
    }

    /** Where the push service delivers a message: it is processed by the job, off the main thread. */
    public static class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only hands the intent on; the broadcast itself does no work.
            SDIUiApplicationJobUtil.ProcessPushNotificationIntentService.launch(context, intent);
        }
    }

    public SDIProcessPushNotificationJob(Context context) {
        super(context);
    }

    /**
     * The debug toast is attempted every time, but the exception is logged only once the app is
     * ready. Returns status 2.
     */
    @Override
    public Result handleError(@Nullable Bundle args, @NonNull Exception exception, @Nullable JSAStoppableProcess stoppableProcess) {
        boolean appReady = SDIApplication.isAppReady();
        JSAShowDebugToastRunnable.showToast(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        if (appReady) {
            JSALogUtil.logException("error in " + getClass().getSimpleName(), exception);
        }
        return new Result(2, null);
    }

    @Override
    public Result runJob(@Nullable Bundle args, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        // The parcelable under "intent" is the one buildArguments stored.
        Intent intent = (Intent) args.getParcelable("intent");
        return processNotification(getContext(), intent);
    }
}

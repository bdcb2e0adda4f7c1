/*
 * Builds the RemoteViews of the playback notification in two sizes from one shared routine. build
 * fills the title, the subtitle, the play/pause icon and the click actions common to both layouts,
 * and the big variant then adds the album and a previous button on top. Every button sends a named
 * action string to SDIPlayerService through a pending intent, so the notification itself holds no
 * player state.
 */
package uk.co.braratra.android.library.util;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Builds the views of the player notification: the track, its artist (or the cast device playing
 * it) and the transport buttons, which send the player service's external actions. The caller
 * sets the cover.
 */
public final class SDIAppNotificationUtil {

    private SDIAppNotificationUtil() {
    }

    /** The collapsed notification: play/pause, next and close. */
    public static RemoteViews buildContentView(Context context, SDIPlayableItem item, SDIRemoteMediaPlayer.State state, VideoCastManager castManager) {
        return build(context, R.layout.sdi_playback_notification, item, state, castManager);
    }

    /** The expanded notification: as the collapsed one, with previous and the album. */
    public static RemoteViews buildBigContentView(Context context, SDIPlayableItem item, SDIRemoteMediaPlayer.State state, VideoCastManager castManager) {
        final RemoteViews views = build(context, R.layout.sdi_playback_notification_big, item, state, castManager);
        views.setTextViewText(R.id.notification_album_text_view, item.getMediaAlbum());
        // Only the big layout gets the previous action; build has already wired the shared
        // buttons.
        views.setOnClickPendingIntent(R.id.notification_previous_button, action(context, "external_go_previous_or_restart_track"));
        return views;
    }

    private static RemoteViews build(Context context, int layoutId, SDIPlayableItem item, SDIRemoteMediaPlayer.State state, VideoCastManager castManager) {
        // A new RemoteViews is made on each call, keyed by package name, because the system
        // inflates the layout in its own process.
        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(R.id.notification_title_text_view, item.getMediaTitle());

        // A null cast manager counts as not casting, so the artist is shown.
        final boolean casting = castManager != null && castManager.isConnected();
        final CharSequence subtitle = casting
                ? context.getString(com.google.android.libraries.cast.companionlibrary.R.string.ccl_casting_to_device, castManager.getDeviceName())
                : item.getMediaArtist();
        views.setTextViewText(R.id.notification_artist_text_view, subtitle);

        // Preparing counts as playing, so the button shows pause while a track is still loading.
        final boolean playing = state.isPlayingOrPreparing();
        views.setImageViewResource(R.id.notification_play_pause_button, playing ? R.drawable.sdi_playback_notification_pause : R.drawable.sdi_playback_notification_play);
        // A failed player hides play/pause, while next and close stay usable.
        views.setViewVisibility(R.id.notification_play_pause_button, state.isFailed() ? View.GONE : View.VISIBLE);

        views.setOnClickPendingIntent(R.id.notification_play_pause_button, action(context, "external_toggle_start_pause_player"));
        views.setOnClickPendingIntent(R.id.notification_next_button, action(context, "external_go_next_track"));
        views.setOnClickPendingIntent(R.id.notification_close_button, action(context, "external_stop_player"));
        return views;
    }

    private static PendingIntent action(Context context, String action) {
        // FLAG_IMMUTABLE keeps whoever fires the intent from altering it, and Android 12 and later
        // require every pending intent to state its mutability.
        return SDIPlayerService.createPendingIntent(context, action, PendingIntent.FLAG_IMMUTABLE);
    }
}

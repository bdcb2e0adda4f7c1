/*
 * Handles two broadcasts: the noisy-audio one becomes a pause, and media button events are mapped
 * by key code to player service action strings sent through SDIPlayerService.startAction. Unknown
 * keys and key releases are ignored.
 */
package uk.co.braratra.android.library.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * Turns media buttons (headset, lock screen) into player service actions, and pauses when the
 * audio is about to come out of the speaker because the headset was unplugged.
 */
public class SDIMediaButtonAudioManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check runs first and returns at once, so a noisy broadcast is never read as a
        // button.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            SDIPlayerService.startAction(context, "external_pause_player", true);
            return;
        }

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down event and an up event; acting only on down keeps one press from
        // firing twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        final String action;
        switch (event.getKeyCode()) {
            // The headset hook button toggles play and pause, the same as the play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "external_toggle_start_pause_player";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "external_start_player";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "external_pause_player";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "external_stop_player";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "external_go_next_track";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "external_go_previous_or_restart_track";
                break;
            default:
                // Other keys return before any action is sent or the broadcast is stopped, so
                // other receivers can still handle them.
                return;
        }

        // buttons only control a player that is already running
        SDIPlayerService.startAction(context, action, true);
        // abortBroadcast is only allowed on ordered broadcasts; stopping it keeps lower-priority
        // receivers from acting on the same button.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}

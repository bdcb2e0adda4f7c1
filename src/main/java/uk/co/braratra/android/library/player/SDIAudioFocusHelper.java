/*
 * Wraps the system AudioManager for one player. requestFocus and abandonFocus both pass this
 * object as the listener, so the system later calls onAudioFocusChange here, which maps each
 * change to the player's two AudioFocusable callbacks. Abandon focus with the same helper that
 * requested it, because the listener is what identifies the request.
 */
package uk.co.braratra.android.library.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up music audio focus for a player, and tells it when focus comes and goes.
 */
public class SDIAudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusable focusable;

    public SDIAudioFocusHelper(Context context, AudioFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    /**
     * Requests focus.
     *
     * @return true if it was granted
     */
    public boolean requestFocus() {
        // Asks for lasting focus on the music stream; any result other than granted returns false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives up focus.
     *
     * @return true if it was given up
     */
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            // Only the duckable transient loss lets the player keep playing quietly; a permanent
            // or plain transient loss passes false.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false);
                break;
            // Other changes, such as transient gains, are ignored.
            default:
                break;
        }
    }

    /**
     * Hears audio focus changes.
     */
    public interface AudioFocusable {
        void onGainedAudioFocus();

        /** @param canDuck true if playing on at a lower volume is allowed */
        void onLostAudioFocus(boolean canDuck);
    }
}

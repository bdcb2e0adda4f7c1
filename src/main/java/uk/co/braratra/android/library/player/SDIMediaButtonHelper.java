/*
 * Static wrappers around the deprecated AudioManager media button calls, keeping the warning
 * suppression in one place. Unregister with the same ComponentName that was registered.
 */
package uk.co.braratra.android.library.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the headset and lock-screen media buttons.
 */
public final class SDIMediaButtonHelper {

    private SDIMediaButtonHelper() {
    }

    /** @return true where the audio manager takes a media button receiver */
    public static boolean isSupported() {
        // Always true here, so a caller's check on this never skips registration.
        return true;
    }

    @SuppressWarnings("deprecation")
    public static void registerMediaButtonEventReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    public static void unregisterMediaButtonEventReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}

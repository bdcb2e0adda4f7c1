/*
 * Static wrappers that unwrap SDIRemoteControlClientCompat to its platform client and pass it to
 * the deprecated AudioManager calls. Unregister with the same wrapper that was registered.
 */
package uk.co.braratra.android.library.player;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote control client with the audio manager.
 */
public final class SDIRemoteControlHelper {

    private SDIRemoteControlHelper() {
    }

    /** @return true where lock-screen remote control clients exist */
    public static boolean isSupported() {
        // Always true, so a caller's check on this never skips registration.
        return true;
    }

    @SuppressWarnings("deprecation")
    public static void registerRemoteControlClient(AudioManager audioManager, SDIRemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }

    @SuppressWarnings("deprecation")
    public static void unregisterRemoteControlClient(AudioManager audioManager, SDIRemoteControlClientCompat client) {
        audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
    }
}

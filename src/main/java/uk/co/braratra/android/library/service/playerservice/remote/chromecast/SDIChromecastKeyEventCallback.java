/*
 * Catches volume key presses and, when the cast manager reports a connected device, turns them
 * into volume changes on that device; every other key, and every key while disconnected, returns
 * false and goes on to normal handling.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

/**
 * While casting, the volume keys set the cast device's volume instead of the phone's.
 */
public class SDIChromecastKeyEventCallback implements KeyEvent.Callback {

    /**
     * Change per key press: the cast manager gets +0.05 for volume up and -0.05 for volume down.
     */
    private static final double VOLUME_STEP = 0.05;

    public SDIChromecastKeyEventCallback(Context appContext) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        final VideoCastManager castManager = VideoCastManager.getInstance();
        if (!castManager.isConnected()) {
            return false;
        }
        // Returning true uses up the key, so the phone's own volume does not also change.
        castManager.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_STEP : -VOLUME_STEP);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }
}

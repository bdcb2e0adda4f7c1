/*
 * Gives a cast player its name and its unreachable message; everything else, including ending
 * itself right after construction, comes from the base class.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.service.playerservice.remote.SDIUnreachableMediaPlayer;

/**
 * The player for a cast device. The cast manager here has no device connected, so the player
 * ends at once and the service goes back to the device's own player.
 */
public class SDIChromecastMediaPlayer<T, D> extends SDIUnreachableMediaPlayer<T, D> {

    /**
     * Application context, so resource lookups don't keep the caller's context alive.
     */
    private final Context context;

    public SDIChromecastMediaPlayer(@NonNull Context context, @NonNull MediaPlayerListener<T, D> listener) {
        super(listener);
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public String getName() {
        // Uses the connected device's name when the cast manager has one; with no device it is
        // null, and the generic resource label is used instead.
        final String deviceName = VideoCastManager.getInstance().getDeviceName();
        return deviceName != null ? deviceName : context.getString(R.string.sdi_playback_cast_device);
    }

    @NonNull
    @Override
    protected String getUnreachableMessage() {
        return context.getString(R.string.sdi_playback_cast_device_unreachable);
    }
}

/*
 * Gives a speaker player its name and its unreachable message, both read from string resources;
 * all playback behaviour, including ending right after construction, comes from the base class.
 */
package uk.co.braratra.android.library.service.playerservice.remote.caskeid;

import android.content.Context;
import android.support.annotation.NonNull;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.service.playerservice.remote.SDIUnreachableMediaPlayer;

/**
 * The player for a Caskeid wireless speaker. No speaker SDK is part of this build, so no speaker
 * can be reached: the player ends at once and the service goes back to the device's own player.
 */
public class SDICaskeidMediaPlayer<T, D> extends SDIUnreachableMediaPlayer<T, D> {

    /**
     * Application context, so resource lookups don't keep the caller's context alive.
     */
    private final Context context;

    public SDICaskeidMediaPlayer(@NonNull Context context, @NonNull MediaPlayerListener<T, D> listener) {
        super(listener);
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public String getName() {
        return context.getString(R.string.sdi_playback_speaker);
    }

    @NonNull
    @Override
    protected String getUnreachableMessage() {
        return context.getString(R.string.sdi_playback_speaker_unreachable);
    }
}

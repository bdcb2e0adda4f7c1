/*
 * Stands in for a remote player that has no device to talk to. Construction posts an onTerminate
 * callback to the listener's looper, so the listener hears of the end only after the constructor
 * returns and only on that looper's thread. Each prepare posts another such callback. A later
 * release sets a flag that the posted task checks. Every query gives an empty answer: null items
 * and data, -1 positions and durations, zero buffer and seek, and false for every capability.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * A remote player whose device cannot be reached: it holds nothing, refuses every prepare with a
 * message for the user, and tells its listener it has ended, so the service goes back to the
 * device's own player.
 */
public abstract class SDIUnreachableMediaPlayer<T, D> implements SDIRemoteMediaPlayer<T, D> {

    /**
     * Receives onTerminate; its looper also decides which thread the posted callbacks run on.
     */
    private final MediaPlayerListener<T, D> listener;
    private final Handler handler;
    /**
     * Set by release and read by the posted task, so a release that comes before the post runs
     * cancels the report.
     */
    private boolean released;

    protected SDIUnreachableMediaPlayer(@NonNull MediaPlayerListener<T, D> listener) {
        this.listener = listener;
        this.handler = new Handler(listener.getLooper());
        // Posting rather than calling onTerminate here means the listener gets a fully built
        // player, including subclass fields that are set after super returns, such as the context
        // that getName reads.
        terminate();
    }

    /** @return the message the user sees when a track cannot be sent to the device */
    @NonNull
    protected abstract String getUnreachableMessage();

    private void terminate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A player released before the task runs stays silent, so the listener hears
                // nothing about a player it has already released.
                if (!released) {
                    listener.onTerminate(SDIUnreachableMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @NonNull
    @Override
    public State getState() {
        return State.a;
    }

    @Override
    public void setPendingRestore(boolean pendingRestore) {
    }

    @Nullable
    @Override
    public T getCurrentItem() {
        return null;
    }

    @Override
    public void release(boolean destroying) {
        released = true;
    }

    @Nullable
    @Override
    public D getCurrentData() {
        return null;
    }

    @Override
    public int getCurrentSeekPmsec() {
        return 0;
    }

    @Override
    public boolean isCurrentPreparedToPlay() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // -1 marks an unknown position; the next-track getters use the same value.
        return -1;
    }

    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public int getBufferPercent() {
        return 0;
    }

    @Override
    public boolean play() {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void releaseCurrent() {
    }

    @Nullable
    @Override
    public T getPlayingItem() {
        return null;
    }

    @Nullable
    @Override
    public D getNextData() {
        return null;
    }

    @Override
    public int getNextPosition() {
        return -1;
    }

    @Override
    public int getNextDuration() {
        return -1;
    }

    @Override
    public int getNextBufferPercent() {
        return 0;
    }

    @Override
    public void releaseNext() {
    }

    @Override
    public boolean hasMovedToNext() {
        return false;
    }

    @Override
    public boolean isNextPrepared() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public boolean seekTo(int positionPmsec) {
        return false;
    }

    @Override
    public void prepare(@NonNull T item, @NonNull D data, int seekPmsec, boolean play) throws IOException {
        // Each failed prepare again tells the listener that the player has ended, then reports the
        // subclass's message through the exception.
        terminate();
        throw new UserMessageException(getUnreachableMessage());
    }

    @Override
    public void prepareNext(@NonNull T item, @NonNull D data, int seekPmsec) throws IOException {
        throw new UserMessageException(getUnreachableMessage());
    }
}

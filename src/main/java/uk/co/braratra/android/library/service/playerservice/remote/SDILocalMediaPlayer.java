/*
 * Plays items on the device through two platform MediaPlayer slots, a current one and a next one.
 * prepare fills the current slot and prepareNext fills the next. Whichever finishes preparing
 * second links the two with setNextMediaPlayer. When the current item completes, the slots swap,
 * so the next player becomes current without restarting. Only the current slot reports state
 * changes. During a completion the listener may prepare a new current item, drop the next one, or
 * return the item to prepare after it. Looping and volume are remembered here and applied to each
 * player that becomes current.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.OnPreparedData;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;

/**
 * The device's own player. Store tracks and previews are played from the app's media server on
 * 127.0.0.1, one-shot items from their file or uri. A prepared next item is chained to the current
 * one, so the move on to it has no gap. Made and called on the listener's looper; the platform
 * player calls back on the same looper.
 */
public class SDILocalMediaPlayer implements SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> {

    private final Context context;
    private final MediaPlayerListener<SDIPlayableItem, OnPreparedData> listener;

    /**
     * A completion that moves on swaps these two references rather than rebuilding them; the flag
     * passed to each Slot marks which one reports state changes.
     */
    private Slot current = new Slot(true);
    private Slot next = new Slot(false);
    /** Set while the listener hears a completion that moved on to the next item. */
    private boolean handingOver;
    /** Counts the current items prepared, so a completion can tell the listener prepared another. */
    private int currentPrepares;
    /**
     * Kept so that each player that becomes current gets the same looping and volume as the one
     * before it.
     */
    private boolean looping;
    private float volume = 1f;

    public SDILocalMediaPlayer(@NonNull Context context, @NonNull MediaPlayerListener<SDIPlayableItem, OnPreparedData> listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * The uri an item plays from: a one-shot item's own file or uri, a preview's stream through
     * the media server, or a track through the media server.
     */
    @NonNull
    static Uri getPlayUri(@NonNull SDIPlayableItem item) throws IOException {
        // A one-shot item with a path plays that file; otherwise its own uri is used.
        if (item instanceof SDIOneShotPlayableItem) {
            final SDIOneShotPlayableItem oneShot = (SDIOneShotPlayableItem) item;
            return oneShot.getPath() != null ? Uri.fromFile(new File(oneShot.getPath())) : oneShot.getUri();
        }
        // Every other item is served by the app's media server: a preview by getTrackSdiId(),
        // anything else by the item's P() value.
        final SDIMediaServer mediaServer = SDIApplication.getMediaServer();
        final String url = item instanceof SDIPreviewPlayableItem
                ? mediaServer.getTrackSdiUrl(((SDIPreviewPlayableItem) item).getTrackSdiId())
                : mediaServer.getTrackUrl(item.P());
        // This IOException makes Slot.prepare release the half-built player and pass the failure
        // on to whoever called prepare.
        if (url == null) {
            throw new IOException("media server not running");
        }
        return Uri.parse(url);
    }

    @Override
    public boolean canPause() {
        // Only a playing current item can pause; a paused or preparing one cannot.
        return current.state.isPlaying();
    }

    @NonNull
    @Override
    public State getState() {
        return current.state;
    }

    @Override
    public void setPendingRestore(boolean pendingRestore) {
        // the device player has no session of its own to restore
    }

    @Nullable
    @Override
    public SDIPlayableItem getCurrentItem() {
        return current.item;
    }

    @Override
    public void release(boolean destroying) {
        // the service being destroyed hears of no more state changes
        next.release(destroying);
        current.release(destroying);
    }

    @Nullable
    @Override
    public OnPreparedData getCurrentData() {
        return current.data;
    }

    @Override
    public int getCurrentSeekPmsec() {
        return current.seekPmsec;
    }

    @Override
    public boolean isCurrentPreparedToPlay() {
        return current.play;
    }

    @Override
    public int getCurrentPosition() {
        return current.position();
    }

    @Override
    public int getDuration() {
        return current.duration();
    }

    @Override
    public int getBufferPercent() {
        return current.bufferedPercent;
    }

    @Override
    public boolean play() {
        final State state = current.state;
        // Starting needs a prepared, paused or completed player. While preparing, the play flag
        // given to prepare starts playback instead, and after stop the item must be prepared
        // again.
        if (current.player == null || !(state.isPrepared() || state.isPaused() || state.isCompleted())) {
            return false;
        }
        current.player.start();
        // Because this is the current slot, setState reports the change to the listener.
        current.setState(State.e);
        return true;
    }

    @Override
    public void pause() {
        if (current.state.isPlaying()) {
            current.player.pause();
            current.setState(State.d);
        }
    }

    @Override
    public void stop() {
        final State state = current.state;
        // An idle, preparing or failed player is left alone. After a stop, play and seekTo refuse
        // until there is a new prepare.
        if (state.isPlaying() || state.isPaused() || state.isPrepared() || state.isCompleted()) {
            current.player.stop();
            current.setState(State.f);
        }
    }

    @Override
    public void releaseCurrent() {
        current.release();
    }

    @Nullable
    @Override
    public SDIPlayableItem getPlayingItem() {
        // While the listener hears a completion that moved on, the slots have not yet swapped, so
        // the item now playing is still in next.
        return handingOver ? next.item : current.item;
    }

    @Nullable
    @Override
    public OnPreparedData getNextData() {
        return next.data;
    }

    @Override
    public int getNextPosition() {
        return next.position();
    }

    @Override
    public int getNextDuration() {
        return next.duration();
    }

    @Override
    public int getNextBufferPercent() {
        return next.bufferedPercent;
    }

    @Override
    public void releaseNext() {
        // Unlinks the current player first, so it does not hand over to a player that is about to
        // be released.
        if (current.player != null) {
            current.player.setNextMediaPlayer(null);
        }
        next.release();
    }

    @NonNull
    @Override
    public String getName() {
        // The device model serves as the player's display name.
        return Build.MODEL;
    }

    @Override
    public boolean hasMovedToNext() {
        // a skip always prepares the new current item; only completions move on to the next
        return false;
    }

    @Override
    public boolean isNextPrepared() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void setVolume(float volume) {
        // Stored even when there is no player. A slot applies it when it prepares as current and
        // again on a swap; until then the next player keeps its own volume.
        this.volume = volume;
        if (current.player != null) {
            current.player.setVolume(volume, volume);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (current.player != null) {
            current.player.setLooping(looping);
        }
    }

    @Override
    public boolean seekTo(int positionPmsec) {
        final State state = current.state;
        // Seeking while preparing is refused; the seekPmsec given to prepare covers that case.
        if (current.player == null || !(state.isPrepared() || state.isPlaying() || state.isPaused() || state.isCompleted())) {
            return false;
        }
        current.player.seekTo(positionPmsec);
        return true;
    }

    @Override
    public void prepare(@NonNull SDIPlayableItem item, @NonNull OnPreparedData data, int seekPmsec, boolean play) throws IOException {
        // Releasing next first also unlinks it. Releasing current reports idle to the listener
        // before the new item reports preparing.
        releaseNext();
        current.release();
        // Counted so that onCurrentCompleted can tell whether the listener prepared a new current
        // item during its callback.
        currentPrepares++;
        current.prepare(item, data, seekPmsec, play);
    }

    @Override
    public void prepareNext(@NonNull SDIPlayableItem item, @NonNull OnPreparedData data, int seekPmsec) throws IOException {
        // Any earlier next item is dropped. The next slot never starts on its own and, because it
        // is not current, gets no looping, volume or state reports.
        releaseNext();
        next.prepare(item, data, seekPmsec, false);
    }

    private void chainNext() {
        // Both slots' onPrepared call this, so whichever is ready second makes the link. A current
        // item that is still preparing, or has already completed, is not linked.
        if (current.player != null && next.state.isPrepared() && (current.state.isPrepared() || current.state.isPlaying() || current.state.isPaused())) {
            current.player.setNextMediaPlayer(next.player);
            next.chained = true;
        }
    }

    private void onCurrentCompleted() {
        // The platform has already started a linked next player; a prepared but unlinked one must
        // be started here. Anything else, such as a next item still preparing, counts as no move.
        final boolean movedOn = next.chained || next.state.isPrepared();
        if (!movedOn) {
            // With nothing to move to, the current slot reports completion and the listener hears
            // d.
            current.setState(State.c);
            listener.onCompletion(OnCompletionState.d);
            return;
        }
        if (!next.chained) {
            next.player.start();
        }
        final OnCompletionState completionState = next.chained ? OnCompletionState.a : OnCompletionState.b;
        // Raised only for the callback, so that getPlayingItem reports the next item; the finally
        // block lowers it even if the listener throws.
        handingOver = true;
        final int preparesBefore = currentPrepares;
        final OnCompletionResult<SDIPlayableItem, OnPreparedData> result;
        try {
            result = listener.onCompletion(completionState);
        } finally {
            handingOver = false;
        }
        if (currentPrepares != preparesBefore) {
            // the listener has prepared another current item instead
            return;
        }
        if (next.player == null) {
            // the listener dropped the next item: playback ends here
            current.setState(State.c);
            return;
        }
        // the next slot becomes the current one; the player plays on, so its state is unchanged
        final Slot old = current;
        // The flag is cleared before the release, so the old slot's move to idle is not reported.
        old.current = false;
        old.release();
        current = next;
        current.current = true;
        // The link belonged to the old pair; the new pair is linked again once a new next item is
        // prepared.
        current.chained = false;
        next = old;
        // The new current player gets the kept looping and volume. Its state is assigned directly,
        // not through setState, so the listener hears no state change for the swap.
        current.player.setLooping(looping);
        current.player.setVolume(volume, volume);
        current.state = State.e;
        // Prepares only when the listener returned both an item and its data. A failure goes to
        // onPlayerError rather than to the completion caller.
        if (result != null && result.getNextItem() != null && result.getNextData() != null) {
            try {
                next.prepare(result.getNextItem(), result.getNextData(), result.getSeekPmsec(), false);
            } catch (IOException e) {
                listener.onPlayerError(e);
            }
        }
    }

    /**
     * One platform player with the item it plays.
     */
    private final class Slot implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

        /**
         * Only the slot marked current reports state, starts on prepare and takes looping and
         * volume; the flag moves to the other slot on a swap.
         */
        private boolean current;
        private MediaPlayer player;
        private SDIPlayableItem item;
        private OnPreparedData data;
        private int seekPmsec;
        private boolean play;
        private int bufferedPercent;
        /**
         * True once the current player hands over to this slot's player through
         * setNextMediaPlayer.
         */
        private boolean chained;
        private State state = State.a;

        Slot(boolean current) {
            this.current = current;
        }

        void prepare(SDIPlayableItem item, OnPreparedData data, int seekPmsec, boolean play) throws IOException {
            this.item = item;
            this.data = data;
            this.seekPmsec = seekPmsec;
            this.play = play;
            // Each prepare builds a fresh platform player, and this slot listens to all of its
            // callbacks.
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
            try {
                player.setDataSource(context, getPlayUri(item));
            } catch (IOException | RuntimeException e) {
                release();
                throw e;
            }
            if (current) {
                player.setLooping(looping);
                player.setVolume(volume, volume);
            }
            player.prepareAsync();
            // Preparing is asynchronous; onPrepared finishes the work on the looper.
            setState(State.b);
        }

        int position() {
            // Returns -1 while idle, preparing, stopped or failed, without asking the player.
            return player != null && (state.isPrepared() || state.isPlaying() || state.isPaused() || state.isCompleted()) ? player.getCurrentPosition() : -1;
        }

        int duration() {
            return player != null && (state.isPrepared() || state.isPlaying() || state.isPaused() || state.isCompleted()) ? player.getDuration() : -1;
        }

        void release() {
            release(false);
        }

        /**
         * silently skips the listener; otherwise a current slot reports its move to idle.
         */
        void release(boolean silently) {
            if (player != null) {
                player.release();
                player = null;
            }
            item = null;
            data = null;
            bufferedPercent = 0;
            chained = false;
            if (silently) {
                state = State.a;
            } else {
                setState(State.a);
            }
        }

        void setState(State newState) {
            final State oldState = state;
            state = newState;
            // Reports only for the current slot and only on a real change, always passing true for
            // the current queue item.
            if (current && oldState != newState) {
                listener.onStateChanged(true, oldState, newState);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores callbacks from any player other than the one this slot now holds.
            if (mp != player) {
                return;
            }
            // Seeks before starting, so playback begins at the requested offset.
            if (seekPmsec > 0) {
                mp.seekTo(seekPmsec);
            }
            // Only a current slot asked to play starts. A next slot, or one prepared with play
            // false, waits as prepared.
            if (current && play) {
                mp.start();
                setState(State.e);
            } else {
                setState(State.g);
            }
            chainNext();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The next player's own completion is ignored; only the current slot ends an item.
            if (mp == player && current) {
                onCurrentCompleted();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != player) {
                return true;
            }
            // Through setState, only a current slot's failure reaches onStateChanged, but
            // onPlaybackError hears from both slots, with the flag telling which.
            setState(State.h);
            listener.onPlaybackError(current, what, extra, true);
            // Returning true tells the platform the error is handled, so it does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp != player) {
                return;
            }
            // Kept for getBufferPercent or getNextBufferPercent and passed on with the slot's
            // current flag.
            bufferedPercent = percent;
            listener.onBufferingUpdate(current, percent);
        }
    }
}

/*
 * Defines the contract between the player service and each media player it drives, plus the values
 * they exchange. The service calls prepare for the current item and prepareNext for the one after
 * it. The player answers through MediaPlayerListener with state changes, buffering, errors and
 * completions. The OnCompletionResult returned from onCompletion tells the player what to prepare
 * next. State is the player's raw state, which SDIPlayerServiceUtil.PlayerState folds for the UI.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * A player the player service plays its queue through: the device's own player or a remote one
 * (a cast device, a Caskeid speaker). It holds a current item and, for gapless playback, a
 * prepared next item. Every call is made on the listener's looper, and every callback comes back
 * on it.
 *
 * @param <T> the item type
 * @param <D> the data handed in with an item to prepare
 */
public interface SDIRemoteMediaPlayer<T, D> {

    /** @return true when the player can pause now */
    boolean canPause();

    /** @return the player's state */
    @NonNull
    State getState();

    /** Says whether a queue restore is pending, so the player does not report its empty start. */
    void setPendingRestore(boolean pendingRestore);

    /** @return the current item, null when none is prepared */
    @Nullable
    T getCurrentItem();

    /** Releases the player; destroying is true when the service itself goes. */
    void release(boolean destroying);

    /** @return the data of the current item, null when none is prepared */
    @Nullable
    D getCurrentData();

    /** @return the seek position the current item was prepared with, in ms */
    int getCurrentSeekPmsec();

    /** @return true when the current item was prepared to play */
    boolean isCurrentPreparedToPlay();

    /** @return the current play position in ms, -1 when unknown */
    int getCurrentPosition();

    /** @return the current item's duration in ms, -1 when unknown */
    int getDuration();

    /** @return the current item's buffered percent */
    int getBufferPercent();

    /** Starts or resumes playing; false when it cannot. */
    boolean play();

    /** Pauses. */
    void pause();

    /** Stops. */
    void stop();

    /** Drops the current item. */
    void releaseCurrent();

    /** @return the item the player is on: the next item once it has moved on to it */
    @Nullable
    T getPlayingItem();

    /** @return the data of the prepared next item, null when none */
    @Nullable
    D getNextData();

    /** @return the next player's play position in ms, -1 when unknown */
    int getNextPosition();

    /** @return the next item's duration in ms, -1 when unknown */
    int getNextDuration();

    /** @return the next item's buffered percent */
    int getNextBufferPercent();

    /** Drops the prepared next item. */
    void releaseNext();

    /** @return the name of the player, for display */
    @NonNull
    String getName();

    /** @return true when the player has moved on to its prepared next item */
    boolean hasMovedToNext();

    /** @return true when the next item the player moved on to is prepared */
    boolean isNextPrepared();

    /** @return true when the player plays on this device, so audio focus and volume apply */
    boolean isLocal();

    /** Sets the volume, 0 to 1. */
    void setVolume(float volume);

    /** Loops the current item (repeat one). */
    void setLooping(boolean looping);

    /** Seeks the current item; false when it cannot. */
    boolean seekTo(int positionPmsec);

    /** Prepares item as the current item, from seekPmsec, playing once prepared when play is set. */
    void prepare(@NonNull T item, @NonNull D data, int seekPmsec, boolean play) throws IOException;

    /** Prepares item as the next item, for a gapless move on. */
    void prepareNext(@NonNull T item, @NonNull D data, int seekPmsec) throws IOException;

    /**
     * Player states. The predicates isIdle() to isFailed() each test for one constant;
     * isPlayingOrPreparing() is true while playing or preparing.
     */
    enum State {
        /** Idle: nothing prepared. */
        a,
        /** Preparing. */
        b,
        /** Playback completed. */
        c,
        /** Paused. */
        d,
        /** Playing. */
        e,
        /** Stopped. */
        f,
        /** Prepared, not started. */
        g,
        /** Failed. */
        h;

        public boolean isIdle() {
            return this == a;
        }

        public boolean isPreparing() {
            return this == b;
        }

        public boolean isCompleted() {
            return this == c;
        }

        public boolean isPaused() {
            return this == d;
        }

        public boolean isPlaying() {
            return this == e;
        }

        public boolean isStopped() {
            return this == f;
        }

        public boolean isPrepared() {
            return this == g;
        }

        public boolean isFailed() {
            return this == h;
        }

        /** @return true while playing or preparing */
        public boolean isPlayingOrPreparing() {
            // True for e and b, the constants that isPlaying and isPreparing test.
            return this == e || this == b;
        }
    }

    /**
     * How the current item completed.
     */
    enum OnCompletionState {
        /** The player moved on to the prepared next item without a gap. */
        a,
        /** The player moved on to the prepared next item. */
        b,
        /** The player had no next item prepared. */
        c,
        /** The item completed and nothing follows. */
        d
    }

    /**
     * The service's answer to a completion: the next item to prepare after the one the player
     * moved on to, or nothing.
     */
    class OnCompletionResult<T, D> {

        /**
         * Both nextItem and nextData are needed; the local player prepares nothing when either is
         * null.
         */
        @Nullable private final T nextItem;
        @Nullable private final D nextData;
        private final int seekPmsec;

        public OnCompletionResult() {
            // The empty answer: nothing more to prepare.
            this(null, null, 0);
        }

        public OnCompletionResult(@Nullable T nextItem, @Nullable D nextData, int seekPmsec) {
            this.nextItem = nextItem;
            this.nextData = nextData;
            this.seekPmsec = seekPmsec;
        }

        @Nullable
        public T getNextItem() {
            return nextItem;
        }

        @Nullable
        public D getNextData() {
            return nextData;
        }

        public int getSeekPmsec() {
            return seekPmsec;
        }
    }

    /**
     * Hears a player. Every callback comes on getLooper().
     */
    interface MediaPlayerListener<T, D> {

        /**
         * The looper the player must be called on and must call back on.
         */
        @NonNull
        Looper getLooper();

        /**
         * Returns what to prepare after the item the player moved on to, or null. The local player
         * lets the listener call prepare or releaseNext from inside this callback.
         */
        @Nullable
        OnCompletionResult<T, D> onCompletion(@NonNull OnCompletionState state);

        void onTerminate(@NonNull SDIRemoteMediaPlayer player);

        /**
         * currentQueueItem is true for the current slot and false for the prepared next one.
         */
        void onBufferingUpdate(boolean currentQueueItem, int percent);

        /**
         * The local player passes the platform error's what and extra codes in the two int
         * arguments, always with showError true.
         */
        void onPlaybackError(boolean currentQueueItem, int readyState, int preparingState, boolean showError);

        /**
         * The local player reports only its current slot's changes, so it always passes true.
         */
        void onStateChanged(boolean currentQueueItem, State oldState, State newState);

        /**
         * The local player calls this when preparing the item named in an OnCompletionResult
         * fails.
         */
        void onPlayerError(@Nullable IOException error);
    }

    /**
     * A player failure with a message for the user.
     */
    class UserMessageException extends IOException {

        public UserMessageException(String message) {
            super(message);
        }

        /** @return the message for the user */
        public String getUserMessage() {
            // The user message is the exception message itself.
            return getMessage();
        }
    }
}

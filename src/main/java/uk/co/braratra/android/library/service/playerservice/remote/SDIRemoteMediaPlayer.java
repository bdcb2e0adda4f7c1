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
    boolean a();

    /** @return the player's state */
    @NonNull
    State b();

    /** Says whether a queue restore is pending, so the player does not report its empty start. */
    void b(boolean pendingRestore);

    /** @return the current item, null when none is prepared */
    @Nullable
    T c();

    /** Releases the player; destroying is true when the service itself goes. */
    void c(boolean destroying);

    /** @return the data of the current item, null when none is prepared */
    @Nullable
    D d();

    /** @return the seek position the current item was prepared with, in ms */
    int e();

    /** @return true when the current item was prepared to play */
    boolean f();

    /** @return the current play position in ms, -1 when unknown */
    int g();

    /** @return the current item's duration in ms, -1 when unknown */
    int h();

    /** @return the current item's buffered percent */
    int i();

    /** Starts or resumes playing; false when it cannot. */
    boolean j();

    /** Pauses. */
    void k();

    /** Stops. */
    void l();

    /** Drops the current item. */
    void m();

    /** @return the item the player is on: the next item once it has moved on to it */
    @Nullable
    T o();

    /** @return the data of the prepared next item, null when none */
    @Nullable
    D p();

    /** @return the next player's play position in ms, -1 when unknown */
    int r();

    /** @return the next item's duration in ms, -1 when unknown */
    int s();

    /** @return the next item's buffered percent */
    int t();

    /** Drops the prepared next item. */
    void u();

    /** @return the name of the player, for display */
    @NonNull
    String v();

    /** @return true when the player has moved on to its prepared next item */
    boolean w();

    /** @return true when the next item the player moved on to is prepared */
    boolean x();

    /** @return true when the player plays on this device, so audio focus and volume apply */
    boolean y();

    /** Sets the volume, 0 to 1. */
    void a(float volume);

    /** Loops the current item (repeat one). */
    void a(boolean looping);

    /** Seeks the current item; false when it cannot. */
    boolean a(int positionPmsec);

    /** Prepares item as the current item, from seekPmsec, playing once prepared when play is set. */
    void a(@NonNull T item, @NonNull D data, int seekPmsec, boolean play) throws IOException;

    /** Prepares item as the next item, for a gapless move on. */
    void a(@NonNull T item, @NonNull D data, int seekPmsec) throws IOException;

    /**
     * Player states. The predicates a() to h() each test for the constant of the same letter;
     * i() is true while playing or preparing.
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

        public boolean a() {
            return this == a;
        }

        public boolean b() {
            return this == b;
        }

        public boolean c() {
            return this == c;
        }

        public boolean d() {
            return this == d;
        }

        public boolean e() {
            return this == e;
        }

        public boolean f() {
            return this == f;
        }

        public boolean g() {
            return this == g;
        }

        public boolean h() {
            return this == h;
        }

        /** @return true while playing or preparing */
        public boolean i() {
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

        @Nullable private final T nextItem;
        @Nullable private final D nextData;
        private final int seekPmsec;

        public OnCompletionResult() {
            this(null, null, 0);
        }

        public OnCompletionResult(@Nullable T nextItem, @Nullable D nextData, int seekPmsec) {
            this.nextItem = nextItem;
            this.nextData = nextData;
            this.seekPmsec = seekPmsec;
        }

        @Nullable
        public T a() {
            return nextItem;
        }

        @Nullable
        public D b() {
            return nextData;
        }

        public int c() {
            return seekPmsec;
        }
    }

    /**
     * Hears a player. Every callback comes on getLooper().
     */
    interface MediaPlayerListener<T, D> {

        @NonNull
        Looper getLooper();

        @Nullable
        OnCompletionResult<T, D> onCompletion(@NonNull OnCompletionState state);

        void onTerminate(@NonNull SDIRemoteMediaPlayer player);

        void onBufferingUpdate(boolean currentQueueItem, int percent);

        void onPlaybackError(boolean currentQueueItem, int readyState, int preparingState, boolean showError);

        void onStateChanged(boolean currentQueueItem, State oldState, State newState);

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
        public String a() {
            return getMessage();
        }
    }
}

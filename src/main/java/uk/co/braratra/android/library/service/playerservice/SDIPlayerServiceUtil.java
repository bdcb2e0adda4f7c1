/*
 * Holds the types the player service exchanges with its media players and publishes to the player
 * model; the class has no state of its own. PlayerState folds the media player's eight-valued
 * SDIRemoteMediaPlayer.State into six values for the UI. QueueParams, which never changes once
 * built, says how a new queue starts. Each item a player prepares travels inside an OnPreparedData
 * together with its mutable PrepareTrackParams, and the player hands that data back. StateWriter
 * is the one interface through which all of this state is published.
 */
package uk.co.braratra.android.library.service.playerservice;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Types the player service shares with its players and with the player model it publishes to.
 */
public final class SDIPlayerServiceUtil {

    /**
     * Private and empty, so the class is never instantiated and only groups the nested types.
     */
    private SDIPlayerServiceUtil() {
    }

    /**
     * The player state as the UI sees it, folded from the state of the active media player.
     */
    public enum PlayerState {
        /** No player state: the service has stopped or not yet published. */
        a,
        /** Preparing (buffering) a track. */
        b,
        /** Playing. */
        c,
        /** Paused. */
        d,
        /** Stopped, completed, or prepared and not started. */
        e,
        /** The player failed. */
        f;

        /**
         * Alias of a, the value fromMediaPlayerState returns for an idle media player, so callers
         * can name the empty state.
         */
        public static final PlayerState PlayerNullState = a;

        /**
         * Folds a media player state into the published player state.
         */
        @NonNull
        public static PlayerState fromMediaPlayerState(@NonNull SDIRemoteMediaPlayer.State state) {
            // Each State predicate tests a single constant, so at most one branch matches and the
            // order of the checks does not change the result. Completed, stopped and
            // prepared-but-not-started states match none of them and fall through to e; for
            // example, a media player in State.c or State.g publishes as e.
            if (state.isPreparing()) {
                return b;
            }
            if (state.isPlaying()) {
                return c;
            }
            if (state.isPaused()) {
                return d;
            }
            if (state.isFailed()) {
                return f;
            }
            if (state.isIdle()) {
                return a;
            }
            return e;
        }

        /** @return true while a track is being prepared */
        public boolean isPreparing() {
            return this == b;
        }

        /**
         * Tests the same constant as isPreparing, so the two always agree: a track being prepared
         * counts as buffering.
         */
        public boolean isBuffering() {
            return this == b;
        }

        /** @return true while playing */
        public boolean isPlaying() {
            return this == c;
        }

        public boolean isPaused() {
            return this == d;
        }

        /**
         * Because fromMediaPlayerState also folds completed and prepared states into e, this is
         * true after a track ends and while a prepared track waits to start.
         */
        public boolean isStopped() {
            return this == e;
        }
    }

    /**
     * Repeat modes, cycled a -> b -> c -> a.
     */
    public enum RepeatMode {
        /** No repeat. */
        a,
        /** Repeat the whole queue. */
        b,
        /** Repeat the current track. */
        c;

        public static final RepeatMode REPEAT_ALL = b;
    }

    /**
     * How a new queue is played: the start position and offset, whether to play and to go on to
     * the next track when one cannot play, and whether to shuffle.
     */
    public static class QueueParams implements Serializable {

        /**
         * All fields are final, so an instance never changes after construction; a different start
         * position needs a new object, made with the copy constructor.
         */
        private static final long serialVersionUID = 1L;

        private final int position;
        private final int seekPmsec;
        private final boolean play;
        private final boolean goNextOnPlaybackError;
        private final boolean shuffle;

        public QueueParams(int position, int seekPmsec, boolean play, boolean goNextOnPlaybackError, boolean shuffle) {
            this.position = position;
            this.seekPmsec = seekPmsec;
            this.play = play;
            this.goNextOnPlaybackError = goNextOnPlaybackError;
            this.shuffle = shuffle;
        }

        /**
         * Shorthand that starts at offset 0 with shuffle off.
         */
        public QueueParams(int position, boolean play, boolean goNextOnPlaybackError) {
            this(position, 0, play, goNextOnPlaybackError, false);
        }

        /** A copy of params that starts at another position. */
        public QueueParams(@NonNull QueueParams params, int position) {
            // Takes every other field from params, so only the position differs; params must not
            // be null.
            this(position, params.seekPmsec, params.play, params.goNextOnPlaybackError, params.shuffle);
        }

        /** @return the queue position to start at */
        public int getPosition() {
            return position;
        }

        /** @return the position in the track to start at, in ms */
        public int getSeekPmsec() {
            return seekPmsec;
        }

        /** @return true to start playing */
        public boolean isPlay() {
            return play;
        }

        /** @return true to go on to the next track when the first cannot play */
        public boolean isGoNextOnPlaybackError() {
            return goNextOnPlaybackError;
        }

        /** @return true to shuffle the queue */
        public boolean isShuffle() {
            return shuffle;
        }

        @Override
        public String toString() {
            // Prints the values in constructor order without field names, for example
            // QueueParams{3, 0, true, false, false}.
            return "QueueParams{" + position + ", " + seekPmsec + ", " + play + ", " + goNextOnPlaybackError + ", " + shuffle + "}";
        }
    }

    /**
     * How one track prepare goes: whether a failure goes on to the next track, how many retries
     * are left, and whether its analytics have been logged.
     */
    public static class PrepareTrackParams {

        private final boolean goNextOnPlaybackError;
        /**
         * Unlike QueueParams, this class is mutable and not Serializable. Because OnPreparedData
         * keeps the instance it is given, changes to retries or analyticsLogged made through its
         * getParams() are seen by every holder of that data.
         */
        private int retries;
        private boolean analyticsLogged;

        public PrepareTrackParams(boolean goNextOnPlaybackError, int retries, boolean analyticsLogged) {
            this.goNextOnPlaybackError = goNextOnPlaybackError;
            this.retries = retries;
            this.analyticsLogged = analyticsLogged;
        }

        /** @return true when a failure goes on to the next track */
        public boolean isGoNextOnPlaybackError() {
            return goNextOnPlaybackError;
        }

        /** @return the retries left */
        public int getRetries() {
            return retries;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        /** @return true once the prepare analytics are logged */
        public boolean isAnalyticsLogged() {
            return analyticsLogged;
        }

        public void setAnalyticsLogged(boolean analyticsLogged) {
            this.analyticsLogged = analyticsLogged;
        }

        @Override
        public String toString() {
            return "PrepareTrackParams{" + goNextOnPlaybackError + ", " + retries + ", " + analyticsLogged + "}";
        }
    }

    /**
     * What the service hands the player with an item to prepare, and gets back when it is
     * prepared: the item, its prepare params and when the prepare began.
     */
    public static class OnPreparedData {

        /**
         * The item and params references are stored as given, so the params object is shared
         * rather than copied.
         */
        private final SDIPlayableItem item;
        private final PrepareTrackParams params;
        private final long startTimeMs;

        public OnPreparedData(@NonNull SDIPlayableItem item, @NonNull PrepareTrackParams params) {
            this.item = item;
            this.params = params;
            // The clock is read when this object is built, and the object is made before it is
            // passed to a player's prepare call.
            this.startTimeMs = System.currentTimeMillis();
        }

        /** @return the item prepared */
        public SDIPlayableItem getItem() {
            return item;
        }

        /** @return the prepare params */
        public PrepareTrackParams getParams() {
            return params;
        }

        /** @return when the prepare began, in ms since the epoch */
        public long getStartTimeMs() {
            return startTimeMs;
        }
    }

    /**
     * Where the player service publishes its state (the player model's writer).
     */
    public interface StateWriter {

        /** Publishes the player state. */
        void writePlayerState(PlayerState playerState);

        /** Publishes the active player's name, as SDIRemoteMediaPlayer.getName() gives it. */
        void writePlayerInfo(String mediaPlayerInfo);

        /** Publishes the live, read-only play queue. */
        void writePlayQueue(List<SDIPlayableItem> playQueue);

        /** Publishes the queue size. */
        void writePlayQueueSize(int queueSize);

        /** Says the play queue has changed. */
        void notifyPlayQueueChanged();

        /** Publishes the current track's duration in ms, -1 when unknown. */
        void writeDuration(int durationPmsec);

        /** Publishes the current track's buffered percent. */
        void writeBufferPercent(int bufferPercent);

        /** Publishes the last known play position in ms, -1 when unknown. */
        void writeLastPosition(int position);

        /** Publishes the queue position, -1 for none. */
        void writeQueuePosition(int queuePosition);

        /** Publishes the previous item. */
        void writePreviousItem(SDIPlayableItem item);

        /** Publishes the current item. */
        void writeCurrentItem(SDIPlayableItem item);

        /** Publishes the next item. */
        void writeNextItem(SDIPlayableItem item);

        /** Publishes whether shuffle is on. */
        void writeShuffleEnabled(boolean shuffleEnabled);

        /** Publishes the repeat mode. */
        void writeRepeatMode(RepeatMode repeatMode);
    }
}

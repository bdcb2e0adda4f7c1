package nz.co.meldavia.android.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 A {@code MediaPlayer} subclass with state-based checking and notifications.
 Calls that are not valid in the current state are logged and ignored instead of being passed on to the {@code MediaPlayer}.
 This {@code MediaPlayer} subclass supports notification of state changes and of buffering starting and ending.
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {

    /**
     The state of the media player.
     <ul>
     <li>{@link #IDLE}</li>
     <li>{@link #INITIALIZED}</li>
     <li>{@link #PREPARING}</li>
     <li>{@link #PREPARED}</li>
     <li>{@link #STARTED}</li>
     <li>{@link #PAUSED}</li>
     <li>{@link #STOPPED}</li>
     <li>{@link #PLAYBACK_COMPLETED}</li>
     <li>{@link #END}</li>
     <li>{@link #ERROR}</li>
     </ul>
     */
    public enum State {
        /**
         Idle state. The media player is in this state initially or after a {@link #reset()} call.
         There is no media source and the media player is unprepared.
         */
        IDLE,
        /**
         Initialized state. The media player is in this state after a {@link #setDataSource(android.content.Context, android.net.Uri)} or similar call from the {@link #IDLE} state.
         The media source is set, but the media player is unprepared.
         */
        INITIALIZED,
        /**
         Preparing state. The media player is in this state after an asynchronous preparation call and before the preparation is completed.
         */
        PREPARING,
        /**
         Prepared state. The media player is in this state after a blocking {@link #prepare()} call or after an asynchronous preparation call has completed.
         It is now ready to begin playback with a {@link #start()} call.
         */
        PREPARED,
        /**
         Started state. The media player is in this state after a {@link #start()} call from the {@link #PREPARED}, {@link #PAUSED}, or {@link #PLAYBACK_COMPLETED} states.
         Playback is currently in progress.
         */
        STARTED,
        /**
         Paused state. The media player is in this state after a {@link #pause()} call from the {@link #STARTED} state.
         Playback is paused and may be resumed with a {@link #start()} call.
         */
        PAUSED,
        /**
         Stopped state. The media player is in this state after a {@link #stop()} call from the {@link #PREPARED}, {@link #STARTED}, {@link #PAUSED}, or {@link #PLAYBACK_COMPLETED} states.
         It must be prepared again with a {@link #prepare()} or {@link #prepareAsync()} call to begin playback.
         */
        STOPPED,
        /**
         Playback-completed state. The media player is in this state after its media source has been fully consumed <i>and</i> looping is disabled.
         */
        PLAYBACK_COMPLETED,
        /**
         End state. The media player is in this state after a {@link #release()} call. The object is now useless and must be discarded.
         */
        END,
        /**
         Error state. The media player has encountered a playback error.
         The error is passed to the error listener, if set.
         A {@link #reset()} is required to return the media player to the {@link #IDLE} state. It can then be reused with a new media source or {@link #release()} can be called.
         */
        ERROR;

        public boolean isIdle() {return this == IDLE;}
        public boolean isInitialized() {return this == INITIALIZED;}
        public boolean isPreparing() {return this == PREPARING;}
        public boolean isPrepared() {return this == PREPARED;}
        public boolean isStarted() {return this == STARTED;}
        public boolean isPaused() {return this == PAUSED;}
        public boolean isStopped() {return this == STOPPED;}
        public boolean isPlaybackCompleted() {return this == PLAYBACK_COMPLETED;}
        public boolean isEnd() {return this == END;}
        public boolean isError() {return this == ERROR;}
    }

    /**
     A listener for state change events.
     */
    public interface OnStateChangeListener {
        void onStateChanged(JSAStatefulMediaPlayer player, State previousState, State newState);
    }

    /**
     A listener for buffering changed events.
     This consolidates {@link MediaPlayer#MEDIA_INFO_BUFFERING_START} and {@link MediaPlayer#MEDIA_INFO_BUFFERING_END} events.
     */
    public interface OnBufferingChangeListener {
        void onBufferingChanged(MediaPlayer player, boolean buffering);
    }

    /**
     A listener for playback completion while looping events.
     */
    public interface OnLoopingCompletionListener {
        void onLoopingCompleted(MediaPlayer player);
    }

    /**
     Defines the strategy by which the data source was most recently set.

     @see nz.co.meldavia.android.media.JSAStatefulMediaPlayer.State#INITIALIZED
     */
    public enum DataSourceOrigin {
        /**
         The data source was set by passing a {@link Uri}.
         */
        URI, //resource, or file, or remote address
        /**
         The data source was set by passing in an open {@link FileDescriptor}
         */
        FILE_DESCRIPTOR,
        /**
         The data source was set by passing in an absolute path.
         */
        STRING
    }

    /**
     The current media player state.
     */
    private State state = State.IDLE;
    /**
     * This holds the state in effect when the last error arrived. It is null once a user error
     * listener has handled that error.
     */
    private State stateBeforeError;
    private final JSALogger logger;
    private final boolean debugLogging;
    /**
     The origin of the most recent data source requested.
     This only really applies when the media player is in or has been in the {@link State#INITIALIZED} state.
     */
    private DataSourceOrigin dataSourceOrigin;
    /**
     Listens for state change events
     */
    private OnStateChangeListener stateChangeListener;
    /**
     Listens for buffering changed events
     */
    private OnBufferingChangeListener bufferingChangeListener;
    /**
     Listens for errors
     */
    private OnErrorListener errorListener;
    /**
     Listens for completion events
     */
    private OnCompletionListener completionListener;
    /**
     Listens for completion events when looping
     */
    private OnLoopingCompletionListener loopingCompletionListener;
    /**
     Listens for prepared events
     */
    private OnPreparedListener preparedListener;
    /**
     Listens for buffering events
     */
    private OnBufferingUpdateListener bufferingUpdateListener;
    /**
     Listens for various miscellaneous events
     */
    private OnInfoListener infoListener;
    private final Handler handler;
    /**
     The granularity of buffering. The buffering update listener is only notified when the percentage moves into another step of this size.
     */
    private int bufferingGranularity = 1;
    /**
     The percentage of the current data source that is buffered and ready for playback.
     */
    private int bufferingPercent;
    /**
     * This is true between a buffering-start info event and the next buffering end, start, pause,
     * stop, reset or release. It is written only under this object's lock.
     */
    private boolean buffering;
    /**
     * This is the next player last passed successfully to the superclass. Null means none is
     * queued.
     */
    private MediaPlayer nextMediaPlayer;

    public JSAStatefulMediaPlayer() {
        this(false);
    }

    public JSAStatefulMediaPlayer(boolean debugLogging) {
        this(debugLogging, new JSAAndroidLogger());
    }

    public JSAStatefulMediaPlayer(boolean debugLogging, @NonNull JSALogger logger) {
        // The internal listeners are installed on the superclass once, here. The public
        // setOn...Listener overrides only store the caller's listener, so state tracking runs
        // before any user callback and cannot be displaced.
        super.setOnErrorListener(new InternalOnErrorListener());
        super.setOnCompletionListener(new InternalOnCompletionListener());
        super.setOnPreparedListener(new InternalOnPreparedListener());
        super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
        super.setOnInfoListener(new InternalOnInfoListener());
        this.debugLogging = debugLogging;
        this.logger = logger;
        if (debugLogging) {
            logState();
        }
        // Callbacks are posted to the looper of the constructing thread when it has one. Otherwise
        // they go to the main looper, so a handler always exists even when the player is built on
        // a plain worker thread.
        if (Looper.myLooper() != null) {
            handler = new Handler(Looper.myLooper());
            return;
        }
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     Creates a new {@link JSAStatefulMediaPlayer} on the thread of the given {@link Handler}, so its callbacks are posted to that thread's looper, and waits until it is created.
     Must not be called on the handler's own thread, which would wait for itself.

     @param handler the handler of the thread that the player belongs to.
     @param debugLogging whether the player logs its state changes.
     @return the new player.
     */
    public static JSAStatefulMediaPlayer create(@NonNull Handler handler, final boolean debugLogging) {
        final JSAStatefulMediaPlayer[] result = new JSAStatefulMediaPlayer[1];
        final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();
        lock.lock();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The player is created on the thread running this runnable, so its handler uses that
                // thread's looper when it has one.
                result[0] = new JSAStatefulMediaPlayer(debugLogging);
                // The lock is released only after the result slot is filled, so a waiting thread reads a
                // constructed player.
                lock.unlock();
            }
        });
        // waits until the runnable has released the lock
        lock.lock();
        lock.unlock();
        return result[0];
    }

    /**
     Calls {@link #start()} on the thread of this player's {@link Handler}, after the work already posted there.
     */
    public void postStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // start() ignores the call, apart from a warning, unless the player is in a startable
                // state when this runs.
                start();
            }
        });
    }

    /**
     Notify the buffering listener that buffering has stopped.
     Triggered when the media player is started, paused, stopped, reset or released.
     */
    private void notifyBufferingStopped() {
        // The flag is cleared under the lock, but the listener is invoked outside it. A second
        // call sees buffering already false and returns, so each stop is reported once.
        synchronized (this) {
            if (!buffering) {
                return;
            }
            buffering = false;
        }
        postToHandler(new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the runnable executes rather than when it is
                // posted. The listener current at delivery time receives the event.
                OnBufferingChangeListener bufferingListener = bufferingChangeListener; //local copy
                if (bufferingListener != null) {
                    bufferingListener.onBufferingChanged(JSAStatefulMediaPlayer.this, false);
                }
            }
        });
    }

    /**
     Tries to set the next media player and looping.
     If both a non-null next media player and looping are passed, the next media player is dropped unless {@code overrideLooping} is set, in which case looping is dropped.

     @param mp the next media player.
     @param looping whether the current media player should loop.
     @param overrideLooping whether looping gives way to a non-null {@code mp}.
     @see #canSetNextMediaPlayer()
     @see #queueNextMediaPlayer(android.media.MediaPlayer, boolean)
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyNextMediaPlayer(@Nullable MediaPlayer mp, boolean looping, boolean overrideLooping) {
        // A non-null next player and looping cannot both apply. Either the next player is dropped
        // (overrideLooping false) or looping is dropped (overrideLooping true). When mp is null,
        // or looping is false, both requests pass through unchanged.
        boolean nullifyMediaPlayer = mp != null && looping && !overrideLooping;
        boolean disableLooping = mp != null && looping && overrideLooping;
        if (nullifyMediaPlayer) {
            logger.warn("JSAStatefulMediaPlayer", "non-null next media player and looping were requested. next media player now requested null.");
        } else if (disableLooping) {
            logger.warn("JSAStatefulMediaPlayer", "non-null next media player and looping were requested. looping now requested false.");
        }
        MediaPlayer nextMediaPlayerToApply = nullifyMediaPlayer ? null : mp;
        boolean loopingToApply = !disableLooping && looping;
        synchronized (this) {
            try {
                if (canSetNextMediaPlayer()) {
                    // The super call is skipped when the requested player is the same reference
                    // already applied. For example, setLooping passes the stored next player back
                    // in, so only looping actually changes.
                    if (nextMediaPlayerToApply != nextMediaPlayer) {
                        super.setNextMediaPlayer(nextMediaPlayerToApply);
                        // The cached reference is updated only after the super call returns. If
                        // the call throws, the cache still matches what the underlying player
                        // holds.
                        nextMediaPlayer = nextMediaPlayerToApply;
                    }
                } else {
                    logger.warn("JSAStatefulMediaPlayer", "can't set next media player in state: " + state + ". ignoring.");
                }
                // Looping is checked and applied on its own. A next player can be refused in a
                // given state while looping is still applied, and the reverse can also happen.
                if (canSetLooping()) {
                    super.setLooping(loopingToApply);
                } else {
                    logger.warn("JSAStatefulMediaPlayer", "can't set looping in state: " + state + ". ignoring.");
                }
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling setNextMediaPlayer in state: " + state + " with next: " + mp + ", looping: " + looping + " and next override: " + overrideLooping);
                throw e;
            }
        }
    }

    /**
     If the calling thread is the media player's handler thread and the media player's lock is not held, the passed {@code Runnable} is run on the calling thread.
     Else, the passed {@code Runnable} is posted to the {@link Handler} of this {@code MediaPlayer}.

     @param runnable the {@code Runnable} to run or enqueue.
     */
    private void postToHandler(Runnable runnable) {
        // This must be sampled before any other step, because callers such as setState reach this
        // method while inside synchronized(this).
        boolean holdsLock = Thread.holdsLock(this);
        // The runnable runs inline only on the handler's own thread and only when this object's
        // monitor is not held. If the lock is held, for example when called from setState, the
        // runnable is posted, so listener code never runs inside the player's lock.
        if (handler.getLooper() == Looper.myLooper() && !holdsLock) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     Attempts to set the state of the {@code JSAStatefulMediaPlayer}.
     The state is only updated when the provided state is different than the current state.
     After the state is updated, the {@code JSAStatefulMediaPlayer} debug log is updated and the state change listener, if any, is notified.

     @param state The state to set to.
     @throws IllegalArgumentException if the state passed is null.
     */
    private void setState(@NonNull final State state) {
        // This checks explicitly despite the @NonNull annotation, because the annotation is not
        // enforced at runtime.
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        synchronized (this) {
            // Setting the same state again is a no-op. No log entry is written and the listener is
            // not notified, so listeners only ever see real transitions.
            if (state != this.state) {
                // previous and state are captured here because the posted runnable may run after
                // further transitions. The listener is therefore given this transition's values,
                // not whatever is current when it runs.
                final State previous = this.state; //final to be accessible by listener in callback
                this.state = state;
                logState();
                // Because setState is always entered with the lock held, this always posts to the
                // handler, even when already on the handler thread.
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        OnStateChangeListener stateChangeListener = JSAStatefulMediaPlayer.this.stateChangeListener;
                        if (stateChangeListener != null) {
                            stateChangeListener.onStateChanged(JSAStatefulMediaPlayer.this, previous, state);
                        }
                    }
                });
            }
        }
    }

    private void setStateBeforeError(State state) {
        stateBeforeError = state;
    }

    /**
     Notify the buffering listener to reset to zero percent.
     Triggered when the media player is released, reset or stopped.
     */
    private void notifyBufferingReset() {
        synchronized (this) {
            // A percent that is already zero sends nothing, so repeated reset, stop or release
            // calls do not repeat the zero update.
            if (bufferingPercent == 0) {
                return;
            }
            bufferingPercent = 0;
        }
        postToHandler(new Runnable() {
            @Override
            public void run() {
                OnBufferingUpdateListener updateBufferListener = bufferingUpdateListener; //local copy
                if (updateBufferListener != null) {
                    updateBufferListener.onBufferingUpdate(JSAStatefulMediaPlayer.this, 0);
                }
            }
        });
    }

    protected void logError(int what, int extra) {
        if (!debugLogging) {
            return;
        }
        logger.debug("JSAStatefulMediaPlayer", this + " error " + what + " " + extra + " - " + System.identityHashCode(this));
    }

    /**
     Sets the next media player to be played and whether the current media player should loop.
     If a non-null next media player is passed together with looping, looping is disabled.

     @param mp the next mediaplayer to be played.
     @param looping whether the current mediaplayer should loop.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void queueNextMediaPlayer(@Nullable MediaPlayer mp, boolean looping) {
        applyNextMediaPlayer(mp, looping, true);
    }

    protected void setDataSourceOrigin(DataSourceOrigin dataSourceOrigin) {
        synchronized (this) {
            if (dataSourceOrigin != this.dataSourceOrigin) {
                this.dataSourceOrigin = dataSourceOrigin;
            }
        }
    }

    /**
     Sets a callback for when buffering starts and ends.

     @param bufferingChangeListener The buffering changed listener.
     */
    public void setOnBufferingChangeListener(OnBufferingChangeListener bufferingChangeListener) {
        this.bufferingChangeListener = bufferingChangeListener;
    }

    /**
     Sets a callback for the media player state change events.

     @param stateChangeListener The state change listener.
     */
    public void setOnStateChangeListener(OnStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     Attaches an auxiliary effect to the media player.
     This method must be called after data source is set.
     The effect may only be attached if the media player is not in the {@link State#IDLE}, {@link State#PREPARING}, {@link State#ERROR}, or {@link State#END} states.

     @param effectId system wide unique id of the effect.
     @see android.media.audiofx.AudioEffect
     @see JSAStatefulMediaPlayer.State
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void attachAuxEffect(int effectId) {
        synchronized (this) {
            if (hasActiveSession()) {
                try {
                    super.attachAuxEffect(effectId);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling attachAuxEffect in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't attach aux effect in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Returns the current media player state

     @return The current media player state.
     @see JSAStatefulMediaPlayer.State
     */
    public State getState() {
        return state;
    }

    /**
     Returns whether the media player is buffering.

     @return True if the player is buffering, else false.
     */
    public boolean isBuffering() {
        return buffering;
    }

    /**
     Returns the current buffering percentage.
     This is the percentage of the current data source that is buffered and ready for playback.
     This method returns zero when no data source has been set.

     @return The current buffering percentage.
     @see MediaPlayer.OnBufferingUpdateListener
     */
    public int getBufferingPercent() {
        return bufferingPercent;
    }

    /**
     Returns whether the media player is waiting for a {@link MediaPlayer#prepareAsync()} call to complete.

     @return True If a {@link MediaPlayer#prepareAsync()} call is pending.
     */
    public boolean isPreparing() {
        synchronized (this) {
            return state == State.PREPARING;
        }
    }

    /**
     Returns whether the media player is in the {@link State#PREPARED} state.

     @return True If playback is currently prepared to be started, but not playing or paused.
     */
    public boolean isPrepared() {
        synchronized (this) {
            return state == State.PREPARED;
        }
    }

    /**
     Whether it is valid to call {@link #attachAuxEffect(int)}.

     @return True unless {@link #state} is {@link State#IDLE}, {@link State#PREPARING}, {@link State#ERROR}, or {@link State#END}.
     */
    public boolean hasActiveSession() {
        synchronized (this) {
            return state != State.IDLE && state != State.PREPARING && state != State.ERROR && state != State.END;
        }
    }

    /**
     Gets the current playback position.
     When the position cannot be queried in the current state, zero is returned.

     @return The current position in milliseconds, or zero.
     @see JSAStatefulMediaPlayer#canGetPosition()
     */
    @Override
    public int getCurrentPosition() {
        // Outside the valid states this returns zero instead of throwing, so a zero result cannot
        // be told apart from a real position of zero.
        synchronized (this) {
            if (canGetPosition()) {
                try {
                    return super.getCurrentPosition();
                } catch (IllegalStateException e) {
                    // The logger is final and set in the constructor. These checks matter only if
                    // this method runs before construction completes, such as from superclass
                    // code.
                    if (logger != null) {
                        logger.error("JSAStatefulMediaPlayer", "error calling getCurrentPosition in state: " + state);
                    }
                    throw e;
                }
            } else {
                if (logger != null) {
                    logger.warn("JSAStatefulMediaPlayer", "can't get current position in state: " + state + ". returning zero.");
                }
                return 0;
            }
        }
    }

    /**
     Gets the duration of the current data source.
     When the duration cannot be queried in the current state, zero is returned.

     @return The duration in milliseconds, or zero.
     @see JSAStatefulMediaPlayer#canGetDuration()
     */
    @Override
    public int getDuration() {
        synchronized (this) {
            if (canGetDuration()) {
                try {
                    return super.getDuration();
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling getDuration in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't get video duration in state: " + state + ". returning zero.");
                return 0;
            }
        }
    }

    /**
     Gets the height for the media player's video source.
     When the height cannot be queried in the current state, zero is returned.

     @return The height of the video, or zero.
     @see JSAStatefulMediaPlayer#canGetVideoSize()
     */
    @Override
    public int getVideoHeight() {
        synchronized (this) {
            if (canGetVideoSize()) {
                try {
                    return super.getVideoHeight();
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling getVideoHeight in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't get video height in state: " + state + ". returning zero.");
                return 0;
            }
        }
    }

    /**
     Gets the width for the media player's video source.
     When the width cannot be queried in the current state, zero is returned.

     @return The width of the video, or zero.
     @see JSAStatefulMediaPlayer#canGetVideoSize()
     */
    @Override
    public int getVideoWidth() {
        synchronized (this) {
            if (canGetVideoSize()) {
                try {
                    return super.getVideoWidth();
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling getVideoWidth in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't get video width in state: " + state + ". returning zero.");
                return 0;
            }
        }
    }

    /**
     Whether it is valid to call {@link #getCurrentPosition()}.

     @return True if {@link #state} is not {@link State#IDLE}, {@link State#PREPARING}, {@link State#ERROR}, or {@link State#END}.
     */
    public boolean canGetPosition() {
        synchronized (this) {
            return state != State.IDLE && state != State.PREPARING && state != State.ERROR && state != State.END;
        }
    }

    /**
     Whether it is valid to call {@link #getDuration()}.

     @return True if {@link #state} is {@link State#PREPARED}, {@link State#STARTED}, {@link State#STOPPED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED}.
     */
    public boolean canGetDuration() {
        synchronized (this) {
            return state == State.PREPARED || state == State.STARTED || state == State.STOPPED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
        }
    }

    /**
     Whether the media player is playing.

     @return False if {@link #state} is {@link State#IDLE}, {@link State#ERROR}, or {@link State#END}, else whether the underlying player is playing.
     */
    @Override
    public boolean isPlaying() {
        synchronized (this) {
            // PREPARING, INITIALIZED and STOPPED still query the underlying player here. Only
            // IDLE, ERROR and END short-circuit to false.
            if (state == State.IDLE || state == State.ERROR || state == State.END) {
                return false;
            } else {
                try {
                    return super.isPlaying();
                } catch (IllegalStateException e) {
                    if (logger != null) {
                        logger.error("JSAStatefulMediaPlayer", "error calling isPlaying in state: " + state);
                    }
                    throw e;
                }
            }
        }
    }

    /**
     Whether it is valid to call {@link #getVideoWidth()} or {@link #getVideoHeight()}.

     @return True if {@link #state} is {@link State#PREPARED}, {@link State#STARTED}, {@link State#STOPPED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED}.
     */
    public boolean canGetVideoSize() {
        synchronized (this) {
            return state == State.PREPARED || state == State.STARTED || state == State.STOPPED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
        }
    }

    /**
     Whether it is valid to call {@link #setLooping(boolean)}.

     @return True unless {@link #state} is {@link State#ERROR} or {@link State#END}.
     */
    public boolean canSetLooping() {
        synchronized (this) {
            return state != State.ERROR && state != State.END;
        }
    }

    /**
     Whether it is valid to call {@link #pause()}.

     @return True if {@link #state} is {@link State#STARTED} or {@link State#PAUSED}.
     */
    public boolean canPause() {
        synchronized (this) {
            return state == State.STARTED || state == State.PAUSED;
        }
    }

    /**
     Whether it is valid to call {@link #prepare()} or {@link #prepareAsync()}.

     @return True if {@link #state} is {@link State#INITIALIZED} or {@link State#STOPPED}.
     */
    public boolean canPrepare() {
        synchronized (this) {
            return state == State.INITIALIZED || state == State.STOPPED;
        }
    }

    /**
     Whether it is valid to call {@link #seekTo(int)}.

     @return True if {@link #state} is {@link State#PREPARED}, {@link State#STARTED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED}.
     */
    public boolean canSeek() {
        synchronized (this) {
            return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
        }
    }

    /**
     Whether it is valid to call {@link #setAudioSessionId(int)}.

     @return True if {@link #state} is {@link State#IDLE}.
     */
    public boolean isIdle() {
        synchronized (this) {
            return state == State.IDLE;
        }
    }

    /**
     Whether it is valid to call {@link #setAudioStreamType(int)}.

     @return True if {@link #state} is not {@link State#ERROR} or {@link State#END}.
     */
    public boolean canSetAudioStreamType() {
        synchronized (this) {
            return state != State.ERROR && state != State.END;
        }
    }

    /**
     Pauses playback. Call {@link #start()} to resume.
     The media player must be in the {@link State#STARTED} or {@link State#PAUSED} states for this call to succeed, else it is ignored.
     If successful, {@link #state} is updated to {@link State#PAUSED}. {@link #notifyBufferingStopped()} is then called.

     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void pause() throws IllegalStateException {
        synchronized (this) {
            if (!canPause()) {
                logger.warn("JSAStatefulMediaPlayer", "can't pause in state: " + state + ". ignoring.");
                return;
            }
            try {
                super.pause();
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling pause in state: " + state);
                throw e;
            }
            // The state changes only after super.pause() returns normally. If it throws, the
            // tracked state is left as it was.
            setState(State.PAUSED);
        }
        // This is called outside the synchronized block, so the buffering flag and lock are
        // handled by notifyBufferingStopped itself.
        notifyBufferingStopped();
    }

    /**
     Prepares the player for playback, synchronously.
     The media player must be in the {@link State#INITIALIZED} or {@link State#STOPPED} states for this call to succeed, else it is ignored.
     If successful, {@link #state} is updated to {@link State#PREPARED}.

     @throws IOException If the data source cannot be read.
     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        synchronized (this) {
            if (canPrepare()) {
                try {
                    super.prepare();
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling prepare in state: " + state);
                    throw e;
                }
                // super.prepare() blocks while this lock is held, so other synchronized calls on
                // this player wait until preparation finishes. An IOException propagates without
                // changing the state.
                setState(State.PREPARED);
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't prepare in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Prepares the player for playback, asynchronously.
     After {@code prepareAsync} returns, this media player will call the {@link OnPreparedListener} when it is prepared to be started.
     The media player must be in the {@link State#INITIALIZED} or {@link State#STOPPED} states for this call to succeed, else it is ignored.
     If successful, {@link #state} is updated to {@link State#PREPARING}.

     @throws IllegalStateException If the underlying media player rejects the call.
     @see OnPreparedListener
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        synchronized (this) {
            if (canPrepare()) {
                try {
                    super.prepareAsync();
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling prepareAsync in state: " + state);
                    throw e;
                }
                // PREPARING is set after prepareAsync returns. InternalOnPreparedListener only
                // moves to PREPARED from PREPARING, so a prepared callback arriving in any other
                // state is ignored.
                setState(State.PREPARING);
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't prepare async in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Whether it is valid to call {@link #setVolume(float, float)}.

     @return True if {@link #state} is not {@link State#ERROR} or {@link State#END}.
     */
    public boolean canSetVolume() {
        synchronized (this) {
            return state != State.ERROR && state != State.END;
        }
    }

    /**
     Whether it is valid to call {@link #start()}.

     @return True if {@link #state} is {@link State#PREPARED}, {@link State#STARTED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED}.
     */
    public boolean canStart() {
        synchronized (this) {
            return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
        }
    }

    /**
     Releases resources associated with this MediaPlayer object.
     If {@link #state} is {@link State#END}, the method returns immediately.
     Otherwise the state is set to {@link State#END}, the data source origin is reset to null, and {@link #notifyBufferingStopped()} is called, followed by {@link #notifyBufferingReset()}.
     The media player cannot be started or prepared again, and the instance is now useless.

     @see JSAStatefulMediaPlayer#reset()
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void release() {
        synchronized (this) {
            // Releasing twice is a silent no-op. No log entry is written and no buffering events
            // are sent.
            if (state == State.END) {
                return;
            }
            try {
                super.release();
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling release in state: " + state);
                throw e;
            }
            // The data source origin is cleared together with the state change, so END and IDLE
            // never keep an origin from an earlier source.
            setState(State.END);
            setDataSourceOrigin(null);
        }
        // Stop is sent before reset, so listeners see buffering end before the percent drops to
        // zero.
        notifyBufferingStopped();
        notifyBufferingReset();
    }

    /**
     Resets the MediaPlayer to its uninitialized state.
     If the {@link #state} is {@link State#END}, then this method has no effect.
     After calling this method, you will have to initialize it again by setting the data source and calling {@link #prepare()} or {@link #prepareAsync()}.
     The state is reset to {@link State#IDLE}, the data source origin is reset to null, and {@link #notifyBufferingStopped()} is called, followed by {@link #notifyBufferingReset()}.

     @see JSAStatefulMediaPlayer#release()
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void reset() {
        synchronized (this) {
            // Once released, reset does nothing. The player cannot return to IDLE after END.
            if (state == State.END) {
                return;
            }
            try {
                super.reset();
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling reset in state: " + state);
                throw e;
            }
            setState(State.IDLE);
            setDataSourceOrigin(null);
            nextMediaPlayer = null;
        }
        notifyBufferingStopped();
        notifyBufferingReset();
    }

    /**
     Whether it is valid to call {@link #stop()}.

     @return True if {@link #state} is {@link State#PREPARED}, {@link State#STARTED}, {@link State#STOPPED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED}.
     */
    public boolean canStop() {
        synchronized (this) {
            return state == State.PREPARED || state == State.STARTED || state == State.STOPPED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
        }
    }

    /**
     Seeks to specified time position.
     The call is ignored unless the media player is in a state where seeking is valid.

     @param msec The offset in milliseconds from the start to seek to.
     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer#canSeek()
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        synchronized (this) {
            if (canSeek()) {
                try {
                    super.seekTo(msec);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling seekTo in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't seek in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Sets the audio session ID.
     This is only applied in the {@link State#IDLE} state, else it is ignored.

     @param sessionId The audio session ID.
     @throws IllegalArgumentException If {@code sessionId} is out of range.
     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            // Despite its name, isIdle is the gate for the audio session id. The id can only be
            // set before a data source is given.
            if (isIdle()) {
                try {
                    super.setAudioSessionId(sessionId);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setAudioSessionId in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't set session id in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Sets the audio stream type for this MediaPlayer.
     See {@link android.media.AudioManager} for a list of stream types.

     @param streamType The audio stream type
     @see android.media.AudioManager
     */
    @Override
    public void setAudioStreamType(int streamType) {
        synchronized (this) {
            if (canSetAudioStreamType()) {
                try {
                    super.setAudioStreamType(streamType);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setAudioStreamType in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't set audio stream type in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Sets the content of this MediaPlayer from the given URI.
     The call is ignored unless the player is in the idle state.

     @param context the Context to use when resolving the Uri
     @param uri the Content URI of the data you want to play
     @throws IOException
     @throws IllegalArgumentException
     @throws SecurityException
     @throws IllegalStateException
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        synchronized (this) {
            // Outside IDLE the call is dropped silently: there is no log entry and no exception.
            // IOException, IllegalArgumentException and SecurityException from super propagate,
            // and in that case the state stays IDLE.
            if (state == State.IDLE) {
                try {
                    super.setDataSource(context, uri);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setDataSource in state: " + state + " with uri: " + uri);
                    throw e;
                }
                setState(State.INITIALIZED);
                // The origin is set only after the state moves to INITIALIZED, so a failed set
                // leaves the previous origin, which is null after reset.
                setDataSourceOrigin(DataSourceOrigin.URI);
            }
        }
    }

    /**
     Sets the content of this MediaPlayer from the given URI and headers.
     The call is ignored unless the player is in the idle state.

     @param context the Context to use when resolving the Uri
     @param uri the Content URI of the data you want to play.
     @param headers the headers to send along with the request to the data source.
     @throws IOException
     @throws IllegalArgumentException
     @throws SecurityException
     @throws IllegalStateException if the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        synchronized (this) {
            if (state == State.IDLE) {
                try {
                    super.setDataSource(context, uri, headers);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setDataSource in state: " + state + " with uri: " + uri);
                    throw e;
                }
                setState(State.INITIALIZED);
                setDataSourceOrigin(DataSourceOrigin.URI);
            }
        }
    }

    /**
     Sets the content of this MediaPlayer to the source described by the file descriptor.
     The call is ignored unless the player is in the idle state.

     @param fd the FileDescriptor for the file you want to play.
     @throws IOException
     @throws IllegalArgumentException if the FileDescriptor is not valid.
     @throws IllegalStateException if the underlying media player rejects the call.
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (state == State.IDLE) {
                try {
                    super.setDataSource(fd);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setDataSource in state: " + state + " with file descriptor: " + fd);
                    throw e;
                }
                setState(State.INITIALIZED);
                setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
            }
        }
    }

    /**
     Sets the content of this MediaPlayer to the part of the source described by the file descriptor.
     The call is ignored unless the player is in the idle state.

     @param fd the FileDescriptor for the file you want to play.
     @param offset the offset into the file where the data to be played starts, in bytes.
     @param length the length in bytes of the data to be played.
     @throws IOException
     @throws IllegalArgumentException if the FileDescriptor is not valid.
     @throws IllegalStateException if the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (state == State.IDLE) {
                try {
                    super.setDataSource(fd, offset, length);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setDataSource in state: " + state + " with file descriptor: " + fd);
                    throw e;
                }
                setState(State.INITIALIZED);
                setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
            }
        }
    }

    /**
     Sets the data source (file-path or http/rtsp URL) to use.
     The call is ignored unless the player is in the idle state.

     @param path the path of the file, or the http/rtsp URL of the stream you want to play.
     @throws IOException
     @throws IllegalArgumentException
     @throws IllegalStateException if the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (state == State.IDLE) {
                try {
                    super.setDataSource(path);
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setDataSource in state: " + state + " with path: " + path);
                    throw e;
                }
                setState(State.INITIALIZED);
                setDataSourceOrigin(DataSourceOrigin.STRING);
            }
        }
    }

    /**
     Sets the player to be looping or non-looping.
     If both looping and a next media player were requested, then the next media player is implicitly removed with a setNextMediaPlayer(null) call.

     @param looping whether to loop or not.
     @see #isLooping()
     */
    @Override
    public void setLooping(boolean looping) {
        synchronized (this) {
            if (canSetLooping()) {
                try {
                    // From JELLY_BEAN onward, looping goes through applyNextMediaPlayer with the
                    // stored next player and no override. Enabling looping while a next player is
                    // queued therefore clears that next player.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        applyNextMediaPlayer(nextMediaPlayer, looping, false);
                    } else {
                        super.setLooping(looping);
                    }
                } catch (IllegalStateException e) {
                    logger.error("JSAStatefulMediaPlayer", "error calling setLooping in state: " + state);
                    throw e;
                }
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't set looping in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Sets the next media player to be played, keeping the current looping setting.
     If a non-null next media player is passed while looping, looping is disabled.
     The call is ignored unless {@link #canSetNextMediaPlayer()} is true.

     @param mp the next mediaplayer to be played.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setNextMediaPlayer(MediaPlayer mp) {
        synchronized (this) {
            if (canSetNextMediaPlayer()) {
                // The current looping value is passed with an override. A non-null mp therefore
                // turns looping off instead of being dropped.
                queueNextMediaPlayer(mp, isLooping());
            } else {
                logger.warn("JSAStatefulMediaPlayer", "can't set next media player in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Register a callback to be invoked when the buffered percentage of the media source changes.

     @param listener the callback that will be run
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Only the field is replaced. The superclass keeps the internal listener installed by the
        // constructor, which forwards granularity-filtered updates to this listener.
        this.bufferingUpdateListener = listener;
    }

    /**
     Register a callback to be invoked when the end of a media source has been reached during playback without looping.

     @param listener the callback that will be run.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     Register a callback to be invoked when an error has happened during an asynchronous operation.

     @param listener the callback that will be run.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // The stored listener is consulted only after the internal listener has moved the state to
        // ERROR.
        this.errorListener = listener;
    }

    /**
     Register a callback to be invoked when a buffering-change or another miscellaneous event occurs.

     @param listener the callback that will be run.
     @see JSAStatefulMediaPlayer#setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener)
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     Register a callback to be invoked when the media source is ready for playback.

     @param listener the callback that will be run.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     Sets the volume for this player.

     @param leftVolume volume for the left channel.
     @param rightVolume volume for the right channel.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (this) {
            if (canSetVolume()) {
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (IllegalStateException e) {
                    this.logger.error("JSAStatefulMediaPlayer", "error calling setVolume in state: " + state);
                    throw e;
                }
            } else {
                this.logger.warn("JSAStatefulMediaPlayer", "can't set volume in state: " + state + ". ignoring.");
            }
        }
    }

    /**
     Starts or resumes playback.
     The media player must be in the {@link State#PREPARED}, {@link State#STARTED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED} states for this call to succeed, else it is ignored.
     If successful, {@link #state} is updated to {@link State#STARTED}. {@link #notifyBufferingStopped()} is then called.

     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void start() throws IllegalStateException {
        synchronized (this) {
            if (!canStart()) {
                logger.warn("JSAStatefulMediaPlayer", "can't start in state: " + state + ". ignoring.");
                return;
            }
            try {
                super.start();
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling start in state: " + state);
                throw e;
            }
            // Starting always clears the buffering flag and notifies, even if a buffering-start
            // event is still outstanding.
            setState(State.STARTED);
        }
        notifyBufferingStopped();
    }

    /**
     Stops playback.
     The media player must be in the {@link State#PREPARED}, {@link State#STARTED}, {@link State#STOPPED}, {@link State#PAUSED}, or {@link State#PLAYBACK_COMPLETED} states for this call to succeed, else it is ignored.
     If successful, {@link #state} is updated to {@link State#STOPPED}. {@link #notifyBufferingStopped()} is then called, followed by {@link #notifyBufferingReset()}.

     @throws IllegalStateException If the underlying media player rejects the call.
     @see JSAStatefulMediaPlayer.State
     */
    @Override
    public void stop() throws IllegalStateException {
        synchronized (this) {
            if (!canStop()) {
                logger.warn("JSAStatefulMediaPlayer", "can't stop in state: " + state + ". ignoring.");
                return;
            }
            try {
                super.stop();
            } catch (IllegalStateException e) {
                logger.error("JSAStatefulMediaPlayer", "error calling stop in state: " + state);
                throw e;
            }
            // Stopping from STOPPED is allowed by canStop. It calls super again, leaves the state
            // unchanged (setState ignores the repeat) and still clears buffering.
            setState(State.STOPPED);
        }
        notifyBufferingStopped();
        notifyBufferingReset();
    }

    /**
     Whether it is valid to call {@link #setNextMediaPlayer(android.media.MediaPlayer)}.

     @return {@code true}, except while the media player is in the {@link State#IDLE}, {@link State#END}, or {@link State#PLAYBACK_COMPLETED} states.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean canSetNextMediaPlayer() {
        synchronized (this) {
            // PLAYBACK_COMPLETED is excluded here, though canSetLooping allows that state. A next
            // player can only be queued before playback finishes.
            return state != State.IDLE && state != State.END && state != State.PLAYBACK_COMPLETED;
        }
    }

    protected void logState() {
        if (!debugLogging) {
            return;
        }
        logger.debug("JSAStatefulMediaPlayer", this + " " + state.toString() + " - " + System.identityHashCode(this));
    }

    private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            boolean shouldNotify;
            synchronized (JSAStatefulMediaPlayer.this) {
                // Only crossings of a granularity step trigger a notification. With a granularity
                // of 10, moving from 34 to 39 gives 3 == 3, so nothing is sent, while moving from
                // 39 to 40 gives 3 != 4, so the listener fires. With the default granularity of 1,
                // every change in value notifies. The stored percent is always updated, whether or
                // not a notification follows.
                shouldNotify = (bufferingPercent / bufferingGranularity != percent / bufferingGranularity);
                bufferingPercent = percent;
            }
            OnBufferingUpdateListener bufferingListener = bufferingUpdateListener; //local copy
            if (!shouldNotify || bufferingListener == null) {
                return;
            }
            bufferingListener.onBufferingUpdate(mp, percent);
        }
    }

    private class InternalOnCompletionListener implements OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer player)
        {
            boolean isNotLooping;
            synchronized (JSAStatefulMediaPlayer.this)
            {
                // A completion arriving after release is dropped, so no listener fires for a
                // released player.
                if (state == State.END)
                {
                    return;
                }
                // The looping flag is read from the underlying player under the lock. The state
                // moves to PLAYBACK_COMPLETED only when not looping, so a looping player stays
                // STARTED across each wrap.
                isNotLooping = !isLooping();
                if (isNotLooping && state != State.ERROR)
                {
                    // The state changes before the completion listener runs, so the listener
                    // already sees PLAYBACK_COMPLETED through getState().
                    setState(State.PLAYBACK_COMPLETED);
                }
            }
            if (isNotLooping)
            {
                OnCompletionListener completionListener = JSAStatefulMediaPlayer.this.completionListener; //local copy
                if (completionListener != null)
                {
                    completionListener.onCompletion(player);
                }
                return;
            }
            // A looping completion goes only to the looping listener, never to the normal
            // completion listener.
            OnLoopingCompletionListener loopingCompletionListener = JSAStatefulMediaPlayer.this.loopingCompletionListener; //local copy
            if (loopingCompletionListener != null)
            {
                loopingCompletionListener.onLoopingCompleted(player);
            }
        }
    }

    private class InternalOnErrorListener implements OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (JSAStatefulMediaPlayer.this) {
                // Returning true after release marks the error as handled, so the superclass does
                // not go on to report completion.
                if (state == State.END) {
                    return true;
                }
                // The previous state is saved before switching to ERROR. It is cleared only after
                // a user listener has run. With no listener, the method returns first and the
                // saved state is kept.
                setStateBeforeError(state);
                setState(State.ERROR);
            }
            OnErrorListener errorListener = JSAStatefulMediaPlayer.this.errorListener; //local copy
            if (errorListener == null) {
                // Returning false with no listener means the error is unhandled, so MediaPlayer
                // may then invoke the completion callback.
                return false;
            }
            boolean handled = errorListener.onError(mp, what, extra);
            setStateBeforeError(null);
            logError(what, extra);
            return handled;
        }
    }

    private class InternalOnInfoListener implements OnInfoListener {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            boolean shouldNotify;
            boolean nowBuffering;
            synchronized (JSAStatefulMediaPlayer.this) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // The flag changes only on real transitions, so a repeated BUFFERING_START or
                    // BUFFERING_END is not passed to the change listener. Other info codes leave
                    // the flag untouched.
                    shouldNotify = !buffering;
                    nowBuffering = true;
                    buffering = true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    shouldNotify = buffering;
                    nowBuffering = false;
                    buffering = false;
                } else {
                    shouldNotify = false;
                    nowBuffering = false;
                }
            }
            // Unlike state changes, buffering changes from info events are delivered directly on
            // the callback thread, not through the handler.
            OnBufferingChangeListener changeListener = bufferingChangeListener; //local copies
            if (shouldNotify && changeListener != null) {
                changeListener.onBufferingChanged(JSAStatefulMediaPlayer.this, nowBuffering);
            }
            OnInfoListener infoListener = JSAStatefulMediaPlayer.this.infoListener; //local copy
            // With no info listener the event counts as unhandled. Buffering events are still
            // given to the info listener after the change listener.
            return infoListener != null && infoListener.onInfo(mp, what, extra);
        }
    }

    private class InternalOnPreparedListener implements OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (JSAStatefulMediaPlayer.this) {
                // Only an asynchronous preparation reaches PREPARED here. The prepared callback is
                // dropped, and the user listener is not called, if the state is no longer
                // PREPARING, for example after a reset.
                if (!state.equals(State.PREPARING)) {
                    return;
                }
                setState(State.PREPARED);
            }
            // The user listener runs outside the lock and after the state is PREPARED, so calling
            // start() from it is accepted.
            OnPreparedListener prepListener = JSAStatefulMediaPlayer.this.preparedListener; //local copy
            if (prepListener != null) {
                prepListener.onPrepared(mp);
            }
        }
    }
}

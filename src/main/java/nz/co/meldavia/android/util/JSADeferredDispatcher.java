/*
 * Debounces requests on the main thread: each dispatch removes the posted runnable and posts it
 * again after the delay, so only the last request of a burst reaches run. The target is held
 * weakly, and started, pending and value are plain fields shared by dispatch, cancel and the
 * posted runnable.
 */
package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs work for a target on the UI thread a delay after it was last asked for, so that a burst
 * of requests (e.g. seek bar drags) runs the work once, with the latest value.
 * <p>
 * Requests count only between {@link #start()} and {@link #stop()}. When {@link #run(Object)}
 * returns false the work was not done and is tried again after the delay. {@link #terminate(Object,
 * boolean)} follows every run that finished (true), and every pending run that was cancelled or
 * stopped (false).
 * </p>
 *
 * @param <V> the type of the value passed with a request
 * @param <T> the type of the target
 */
public abstract class JSADeferredDispatcher<V, T> {

    /**
     * Weakly held, so a collected target drops its pending work without terminate being called.
     */
    private final WeakReference<T> target;
    private final long delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            dispatchNow();
        }
    };

    private boolean started;
    private boolean pending;
    private V value;

    public JSADeferredDispatcher(T target, long delayMillis) {
        this.target = new WeakReference<>(target);
        this.delayMillis = delayMillis;
    }

    /** Runs the work for the target; false when it could not be done yet. */
    protected abstract boolean run(T target);

    /** Ends a request: after a run that finished, or when a pending run was cancelled. */
    protected abstract void terminate(T target, boolean finishedNaturally);

    /** The value of the latest request. */
    protected V getValue() {
        return value;
    }

    public void start() {
        started = true;
    }

    /** Stops taking requests and cancels the pending one. */
    public void stop() {
        cancel();
        started = false;
    }

    /** Asks for the work, to run after the delay (restarting the delay of a pending request). */
    public void dispatch() {
        if (!started) {
            return;
        }
        // Example with a 300 ms delay: requests at 0, 100 and 200 ms each remove the previous
        // post, so run is called once, at 500 ms.
        handler.removeCallbacks(runnable);
        pending = true;
        handler.postDelayed(runnable, delayMillis);
    }

    /** Asks for the work with the value. */
    public void dispatch(V value) {
        if (!started) {
            return;
        }
        // The value is stored only while started, so a request made before start() leaves the
        // previous value in place.
        this.value = value;
        dispatch();
    }

    /** Cancels the pending request, if any. */
    public void cancel() {
        handler.removeCallbacks(runnable);
        // terminate(false) follows only a pending request, so calling cancel or stop with nothing
        // pending, or a second time, calls nothing.
        if (pending) {
            pending = false;
            T current = target.get();
            if (current != null) {
                terminate(current, false);
            }
        }
    }

    public boolean isPending() {
        return pending;
    }

    private void dispatchNow() {
        T current = target.get();
        // A stopped dispatcher or a collected target ends the request here, with no terminate
        // call.
        if (current == null || !started) {
            pending = false;
            return;
        }
        if (run(current)) {
            pending = false;
            terminate(current, true);
        } else {
            // pending stays true while the work is retried, so a cancel during a retry still calls
            // terminate(false); each retry waits the full delay again.
            handler.postDelayed(runnable, delayMillis);
        }
    }
}

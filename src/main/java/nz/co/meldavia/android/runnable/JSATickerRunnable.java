/*
 * Calls onTick on a Handler's thread at a fixed interval until it is stopped or a tick limit is
 * reached. start either runs the first tick at once or schedules it. run counts the tick, calls
 * tick, and then reschedules itself or stops. stop removes pending posts and resets the count, so
 * a later start begins afresh; SimpleTicker forwards each tick to an OnTickListener.
 */
package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.SystemClock;

public abstract class JSATickerRunnable implements Runnable {

    protected final Handler handler;
    protected long interval;
    protected boolean immediate;
    /**
     * -1 means unlimited; 0 makes start stop straight away.
     */
    protected int maxTicks;
    protected int tickCount;
    protected boolean running;


    public JSATickerRunnable(long interval) {
        this(interval, false);
    }

    public JSATickerRunnable(long interval, boolean immediate) {
        // new Handler() binds to the calling thread's Looper, so these constructors must be called
        // on a thread that has one.
        this(new Handler(), interval, immediate);
    }

    public JSATickerRunnable(Handler handler, long interval) {
        this(handler, interval, false);
    }

    public JSATickerRunnable(Handler handler, long interval, boolean immediate) {
        this(handler, interval, immediate, -1);
    }

    public JSATickerRunnable(Handler handler, long interval, boolean immediate, int maxTicks) {
        // Rejects a null handler, a negative interval or a limit below -1.
        if (handler == null || interval < 0)
            throw new IllegalArgumentException();
        if (maxTicks < -1)
            throw new IllegalArgumentException();
        this.handler = handler;
        this.interval = interval;
        this.immediate = immediate;
        this.maxTicks = maxTicks;
    }

    private boolean hasRemainingTicks() {
        if (maxTicks == -1)
            return true;
        return tickCount < maxTicks;
    }

    public abstract void onTick();

    /**
     * Called once per tick after tickCount has been incremented; the default just calls onTick.
     */
    public void tick(JSATickerRunnable ticker) {
        onTick();
    }

    protected void scheduleNext() {
        // Uses uptime, so the delay does not advance while the device is in deep sleep.
        handler.postAtTime(this, SystemClock.uptimeMillis() + interval);
    }

    public void start() {
        if (running)
            return;
        running = true;
        if (!hasRemainingTicks()) {
            stop();
            return;
        }
        // With immediate set, the first tick runs synchronously on the caller's thread rather than
        // through the handler.
        if (immediate)
            this.run();
        else
            scheduleNext();
    }

    public void stop() {
        if (!running)
            return;
        running = false;
        handler.removeCallbacks(this);
        tickCount = 0;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public void run() {
        // Ignores runs while stopped, such as a direct call after stop.
        if (!running)
            return;
        tickCount ++;
        tick(this);
        // Example with maxTicks 1: tickCount becomes 1 and no ticks remain, so stop resets
        // tickCount to 0 and a later start can tick once more.
        if (hasRemainingTicks())
            scheduleNext();
        else
            stop();
    }


    public static class SimpleTicker extends JSATickerRunnable {

        private final OnTickListener listener;


        public SimpleTicker(long interval, OnTickListener listener) {
            super(interval);
            if (listener == null)
                throw new IllegalArgumentException();
            this.listener = listener;
        }

        public SimpleTicker(Handler handler, long interval, boolean immediate, int maxTicks, OnTickListener listener) {
            super(handler, interval, immediate, maxTicks);
            if (listener == null)
                throw new IllegalArgumentException();
            this.listener = listener;
        }

        @Override
        public void onTick() {
            this.listener.onTick();
        }
    }

    public interface OnTickListener {

        public void onTick();

    }

}

/*
 * Runs each started intent's onHandleIntent on a background thread, at most maxConcurrent at a
 * time, and queues or drops the rest. onStartCommand decides under lock whether an intent runs, is
 * queued or is ignored. startIntent sends it to a pooled or new HandlerThread through
 * ServiceHandler, or to a fresh plain Thread. On completion, onIntentDone or the Thread's finally
 * block removes the intent from the running list and starts the next queued one; handler threads
 * may then wait idle for idleTimeout to be reused. All three collections are guarded by lock, and
 * once isIdle reports true, shutdown clears them and calls stopSelf.
 */
package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSAMultiThreadedService extends Service implements JSAStoppableProcess {

    /**
     * HANDLER_THREAD reuses idle looper threads; THREAD starts a new Thread for each intent.
     */
    public enum ThreadType {HANDLER_THREAD, THREAD}

    private final String name;
    private final ThreadType threadType;
    private final int maxConcurrent;
    private final Object lock = new Object();
    /**
     * How long an idle handler thread waits for another intent before quitting; 0 turns pooling
     * off, because onIntentDone treats a zero idle time as not poolable.
     */
    private final long idleTimeout;
    /**
     * Main-looper handler on which the idle timers run; it is null in THREAD mode, where no
     * TimedHandlerThread is ever created.
     */
    private final Handler handler;
    private final List<TimedHandlerThread> idleThreads = new ArrayList<TimedHandlerThread>();
    private final Queue<Intent> queuedIntents = new LinkedList<Intent>();
    private final List<Intent> runningIntents = new ArrayList<Intent>();
    /**
     * Limits the queue only for fresh intents; redelivered or retried intents (nonzero flags) are
     * always queued.
     */
    private int maxQueueSize = Integer.MAX_VALUE;
    /**
     * Latest start ID, passed to stopSelf(int) so the stop is ignored if a newer start has
     * arrived.
     */
    private int startId;
    private boolean redeliver;
    private boolean destroyed;
    private OnRunIntentListener runListener;
    private OnQueueIntentListener queueListener;


    public JSAMultiThreadedService(String name) {
        this(name, 1);
    }

    public JSAMultiThreadedService(String name, int maxConcurrent) {
        this(name, maxConcurrent, ThreadType.HANDLER_THREAD);
    }

    public JSAMultiThreadedService(String name, int maxConcurrent, ThreadType threadType) {
        // Default idle timeout of 2000 ms.
        this(name, maxConcurrent, threadType, 2000L);
    }

    public JSAMultiThreadedService(String name, int maxConcurrent, ThreadType threadType, long idleTimeout) {
        if (maxConcurrent < 1)
            throw new IllegalArgumentException();
        if (threadType == null)
            throw new IllegalArgumentException();
        this.name = name;
        this.threadType = threadType;
        this.maxConcurrent = maxConcurrent;
        this.idleTimeout = idleTimeout;
        this.handler = !this.threadType.equals(ThreadType.HANDLER_THREAD) ? null : new Handler(Looper.getMainLooper());
    }

    /**
     * Called from an idle thread's timer on the main looper. It removes the thread from the pool
     * and quits its looper, then shuts the service down if that left it idle.
     */
    private void removeIdleThread(final TimedHandlerThread thread) {
        boolean shutdown = false;
        synchronized (this.lock) {
            // remove returns false when the thread was already taken for new work or cleared by
            // shutdown, and its looper is then left alone.
            if (this.idleThreads.remove(thread) && thread.getLooper() != null)
                thread.getLooper().quit();
            if (this.isIdle())
                shutdown = true;
        }
        if (shutdown) shutdown();
    }

    private Thread startIntent(Intent intent) {
        return this.threadType == ThreadType.HANDLER_THREAD ? this.runOnHandlerThread(intent) : this.startThread(intent);
    }

    /**
     * Quits every pooled thread's looper, stops its timer and empties all three collections, then
     * asks the framework to stop the service for the latest start ID.
     */
    private void shutdown() {
        synchronized (this.lock) {
            for (TimedHandlerThread thread : this.idleThreads) {
                if (thread.getLooper() != null)
                    thread.getLooper().quit();
                thread.stopIdleTimer();
            }
            this.idleThreads.clear();
            this.runningIntents.clear();
            this.queuedIntents.clear();
        }
        this.stopSelf(this.startId);
    }

    /**
     * Runs one intent on a new background thread; the finally block frees its running slot even
     * when onHandleIntent throws.
     */
    private Thread startThread(final Intent intent) {
        Thread pt = new Thread(new Runnable() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void run() {
                // Set here so it lowers the worker's own priority, not the caller's.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                boolean finished;
                try {
                    // Intents marked with the ignore action skip onHandleIntent but still pass
                    // through the finally block.
                    if (JSAObjectUtil.areEqual(intent.getAction(), "JSAMultiThreadedService_IgnoreIntentAction"))
                        return;
                    onHandleIntent(intent);
                } finally {
                    synchronized (lock) {
                        // If the service is now idle there is nothing to start; otherwise the next
                        // queued intent, if any, starts on yet another new thread.
                        finished = finishIntent(intent);
                        if (!finished)
                            startNextQueued();
                    }
                    if (finished)
                        shutdown();
                }
            }
        });
        pt.start();
        return pt;
    }

    /**
     * Takes a pooled thread and stops its timer, or starts a new one, then posts the intent to a
     * ServiceHandler on that thread's looper. For a new thread, getLooper blocks until its looper
     * is ready.
     */
    private TimedHandlerThread runOnHandlerThread(Intent intent) {
        TimedHandlerThread thread = null;
        synchronized (this.lock) {
            if (this.idleThreads.size() != 0) {
                // Takes the thread that has been idle longest, since onIntentDone appends to the
                // end.
                thread = this.idleThreads.remove(0);
                thread.stopIdleTimer();
            }
        }
        if (thread == null) {
            thread = new TimedHandlerThread();
            thread.start();
        }
        ServiceHandler sh = new ServiceHandler(thread.getLooper());
        sh.sendMessage(sh.obtainMessage(0, intent));
        return thread;
    }

    /**
     * Removes the intent from the running list and reports whether the service is now idle.
     */
    private boolean finishIntent(Intent intent) {
        synchronized (this.lock) {
            this.runningIntents.remove(intent);
            return this.isIdle();
        }
    }

    /**
     * Moves the head of the queue into the running list and starts it, returning its thread, or
     * null when the queue is empty. Both callers hold the lock already, which works because Java
     * monitors are reentrant.
     */
    private Thread startNextQueued() {
        Intent next;
        synchronized (this.lock) {
            if (this.queuedIntents.size() == 0)
                return null;
            next = this.queuedIntents.remove();
            this.runningIntents.add(next);
        }
        return this.startIntent(next);
    }

    protected abstract void onHandleIntent(Intent intent);

    /**
     * Runs on the handler thread after each intent and decides whether that thread takes more
     * work, waits idle in the pool, or quits.
     */
    protected void onIntentDone(Looper looper, Intent intent) {
        // The cast holds because ServiceHandler instances are created only on TimedHandlerThread
        // loopers.
        TimedHandlerThread thread = (TimedHandlerThread) Thread.currentThread();
        boolean idleThread = thread.getIdleTime() != 0L;
        boolean finished;
        synchronized (this.lock) {
            if (idleThread)
                this.idleThreads.add(thread);
            finished = this.finishIntent(intent);
            Thread continueThread = finished ? null : startNextQueued();
            // the next queued intent may have been handed to this very thread
            boolean stayAlive = thread == continueThread;
            // Example with pooling on and one queued intent: the thread joins idleThreads,
            // startNextQueued takes it back, stayAlive is true and its looper keeps running. With
            // an empty queue instead, the thread stays in the pool and its timer starts.
            if (stayAlive || finished)
                idleThread = false;
            if (idleThread)
                thread.startIdleTimer();
            // A thread that is neither pooled nor reused ends its loop; when the service is
            // finished, a thread just added to the pool is also quit here and shutdown then clears
            // it.
            if (!idleThread && !stayAlive)
                looper.quit();
        }
        if (finished)
            shutdown();
    }

    @Override
    public boolean isStopped() {
        return this.destroyed;
    }

    protected String describe() {
        return "JSAMultiThreadedService [" + this.name + "]";
    }

    /**
     * The base class never reports idle, so shutdown happens only through subclasses that override
     * this.
     */
    protected boolean isIdle() {
        return false;
    }

    public String getName() {
        return this.name;
    }

    public int getQueuedCount() {
        return this.queuedIntents.size();
    }

    public int getRunningCount() {
        return this.runningIntents.size();
    }

    public int getIdleThreadCount() {
        return this.idleThreads.size();
    }

    /**
     * Checked only for fresh intents in onStartCommand, so it applies to later calls.
     */
    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
        // Only the queue is cleared; intents already running carry on.
        synchronized (this.lock) {
            this.queuedIntents.clear();
        }
    }

    /**
     * Under lock, the intent runs if a slot is free and the run listener, when set, accepts it;
     * otherwise it may be queued, and failing that it is marked with the ignore action. Example
     * with maxConcurrent 2 and two running: a fresh intent is queued if fewer than maxQueueSize
     * are waiting and the queue listener, if any, accepts it, while a redelivered one is queued
     * regardless.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        // Clears the flag set by onDestroy when the service is started again.
        this.destroyed = false;
        boolean success, serviceIntent;
        synchronized (this.lock) {
            success = this.runningIntents.size() < this.maxConcurrent;
            if (success && this.runListener != null) {
                OnRunIntentAction action = this.runListener.onRunIntent(intent, Collections.unmodifiableCollection(this.runningIntents), Collections.unmodifiableCollection(this.queuedIntents));
                success = action.accepted;
            }
            if (success) this.runningIntents.add(intent);
            // Nonzero flags mean START_FLAG_REDELIVERY or START_FLAG_RETRY, that is, an intent the
            // system is delivering again.
            serviceIntent = flags != 0;
            boolean queuing = !success && (serviceIntent || this.queuedIntents.size() < this.maxQueueSize);
            // The queue listener is consulted only for fresh intents that passed the size check,
            // and it may also drop intents already queued.
            OnQueueIntentAction action = queuing && !serviceIntent && this.queueListener != null ? this.queueListener.onQueueIntent(intent, Collections.unmodifiableCollection(this.runningIntents), Collections.unmodifiableCollection(this.queuedIntents)) : null;
            if (action != null && action.toRemove != null)
                this.queuedIntents.removeAll(action.toRemove);
            // The listener's decision replaces the queuing outcome computed above.
            if (action != null)
                queuing = action.accepted;
            if (queuing)
                this.queuedIntents.add(intent);
            else if (!success)
                intent.setAction("JSAMultiThreadedService_IgnoreIntentAction");
        }
        if (success)
            this.startIntent(intent);
        return this.redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }


    /**
     * Lets a client veto running an intent that has a free slot; it receives read-only views of
     * both collections.
     */
    public interface OnRunIntentListener {

        public OnRunIntentAction onRunIntent(Intent intent, Collection<Intent> runningIntents, Collection<Intent> queuedIntents);

    }

    public static class OnRunIntentAction {

        private boolean accepted;

    }

    /**
     * Decides whether a rejected fresh intent is queued and which queued intents to remove.
     */
    public interface OnQueueIntentListener {

        public OnQueueIntentAction onQueueIntent(Intent intent, Collection<Intent> runningIntents, Collection<Intent> queuedIntents);

    }

    public static class OnQueueIntentAction {

        private boolean accepted;
        private Collection<Intent> toRemove;

    }

    /**
     * Handles one intent per message; the finally block calls onIntentDone even when
     * onHandleIntent throws, so the slot is released and the thread is pooled or quit.
     */
    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Intent intent = (Intent) message.obj;
            try {
                if (JSAObjectUtil.areEqual(intent.getAction(), "JSAMultiThreadedService_IgnoreIntentAction"))
                    return;
                onHandleIntent(intent);
            } finally {
                onIntentDone(this.getLooper(), intent);
            }
        }

    }

    /**
     * Background-priority handler thread named by describe(); its one-shot idle ticker runs on the
     * main looper and removes the thread from the pool after idleTimeout.
     */
    private final class TimedHandlerThread extends HandlerThread implements JSATickerRunnable.OnTickListener {

        private final JSATickerRunnable.SimpleTicker idleTicker;


        public TimedHandlerThread() {
            super(JSAMultiThreadedService.this.describe(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // With maxTicks 1 and no immediate tick, the ticker fires once, idleTimeout after
            // startIdleTimer, unless stopIdleTimer runs first.
            this.idleTicker = new JSATickerRunnable.SimpleTicker(JSAMultiThreadedService.this.handler, JSAMultiThreadedService.this.idleTimeout, false, 1, this);
        }

        @Override
        public void onTick() {
            JSAMultiThreadedService.this.removeIdleThread(this);
        }

        /**
         * Returns the configured idle timeout, not the time spent idle; zero means the thread is
         * never pooled.
         */
        public long getIdleTime() {
            return this.idleTicker.getInterval();
        }

        public void startIdleTimer() {
            this.idleTicker.start();
        }

        public void stopIdleTimer() {
            this.idleTicker.stop();
        }

    }

}

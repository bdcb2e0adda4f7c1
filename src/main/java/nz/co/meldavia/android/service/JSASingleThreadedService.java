/*
 * Runs each start command's intent, in order, on one background HandlerThread that is created and
 * started with the service object. onStartCommand posts each intent as a message carrying its
 * start ID in arg1. ServiceHandler passes that message to onHandleMessage, whose default hands the
 * intent to onHandleIntent. Helpers let subclasses run code on, or assert, the service or UI
 * thread, and stopServiceThread ends both the thread and the service from within it.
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
import android.support.annotation.NonNull;

public abstract class JSASingleThreadedService extends Service {

    private final HandlerThread thread;
    private final String name;
    private ServiceHandler handler;
    private boolean redeliver;


    public JSASingleThreadedService(String name) {
        super();
        this.name = name;
        // getThreadName and getThreadPriority are called from this constructor, so subclass
        // overrides run before the subclass's own fields are initialised.
        this.thread = new HandlerThread(this.getThreadName(), this.getThreadPriority());
        this.thread.start();
        // getLooper waits until the new thread's looper exists.
        this.handler = new ServiceHandler(this.thread.getLooper());
    }

    protected int getThreadPriority() {
        return android.os.Process.THREAD_PRIORITY_BACKGROUND;
    }

    protected abstract void onHandleIntent(Intent intent);

    /**
     * Override this to use the start ID in message.arg1; the default ignores it.
     */
    protected void onHandleMessage(@NonNull Message message) {
        this.onHandleIntent((Intent) message.obj);
    }

    /**
     * Runs inline when already on the service thread, so the runnable never waits behind itself;
     * otherwise it is queued after pending intents.
     */
    protected void runOnServiceThread(Runnable runnable) {
        if (Thread.currentThread() != this.thread)
            this.handler.post(runnable);
        else
            runnable.run();
    }

    protected String getThreadName() {
        return "JSASingleThreadedService [" + this.name + "]";
    }

    protected Handler getHandler() {
        return this.handler;
    }

    protected boolean isOnServiceThread() {
        return Thread.currentThread() == this.thread;
    }

    protected void ensureServiceThread() {
        if (this.isOnServiceThread())
            return;
        Thread cur = Thread.currentThread();
        throw new IllegalStateException("expected service thread but was " + cur.getName());
    }

    protected boolean isOnUiThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    protected void ensureUiThread() {
        if (this.isOnUiThread())
            return;
        Thread cur = Thread.currentThread();
        throw new IllegalStateException("expected ui thread but was " + cur.getName());
    }

    /**
     * Must be called from the service thread; quit discards messages still queued, and stopSelf
     * without an ID stops the service regardless of later starts.
     */
    protected void stopServiceThread() {
        this.ensureServiceThread();
        this.thread.quit();
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quits the looper before calling super, discarding any intents not yet handled.
        this.thread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message m = this.handler.obtainMessage(0, intent);
        m.arg1 = startId;
        this.handler.sendMessage(m);
        return this.redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @SuppressLint("HandlerLeak")
    protected final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            JSASingleThreadedService.this.onHandleMessage(msg);
        }

    }

}

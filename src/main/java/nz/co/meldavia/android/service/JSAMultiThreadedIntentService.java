/*
 * Intent-service variant of the multi-threaded service that reports itself idle once no intent is
 * queued or running and no pooled handler thread remains. Reporting idle is what lets the base
 * class shut down.
 */
package nz.co.meldavia.android.service;

public abstract class JSAMultiThreadedIntentService extends JSAMultiThreadedService {

    public JSAMultiThreadedIntentService(String name) {
        this(name, 1);
    }

    public JSAMultiThreadedIntentService(String name, int maxConcurrent) {
        super(name, maxConcurrent);
    }

    public JSAMultiThreadedIntentService(String name, int maxConcurrent, long idleTimeout) {
        super(name, maxConcurrent, ThreadType.HANDLER_THREAD, idleTimeout);
    }

    public JSAMultiThreadedIntentService(String name, int maxConcurrent, ThreadType threadType) {
        super(name, maxConcurrent, threadType);
    }

    @Override
    protected String describe() {
        return "JSAMultiThreadedIntentService [" + this.getName() + "]";
    }

    @Override
    protected boolean isIdle() {
        // Pooled idle threads count as activity, so shutdown waits until each one's idle timeout
        // has expired.
        return this.getQueuedCount() == 0 && this.getRunningCount() == 0 && this.getIdleThreadCount() == 0;
    }

}

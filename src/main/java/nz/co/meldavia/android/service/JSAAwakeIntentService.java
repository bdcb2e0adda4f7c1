/*
 * Keeps the CPU awake while the multi-threaded service is started, holding one lazily created
 * partial wake lock from onStart until onDestroy. When a log interval is set, onStart also starts
 * a ticker that logs at verbose level how long the service has been running. onDestroy then logs
 * the total run time and stops that ticker. The ticker comes from the method named shutdown, which
 * only builds it and stops nothing.
 */
package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

public abstract class JSAAwakeIntentService extends JSAMultiThreadedIntentService {

    private PowerManager.WakeLock wakeLock;
    private final String name;
    private final String wakeLockTag;
    private long logInterval;
    private long startTime;
    private JSATickerRunnable ticker;


    public JSAAwakeIntentService(String name, String wakeLockTag) {
        super(name, 1);
        this.name = name;
        this.wakeLockTag = wakeLockTag;
    }

    public JSAAwakeIntentService(String name, String wakeLockTag, int maxConcurrent) {
        super(name, maxConcurrent);
        this.name = name;
        this.wakeLockTag = wakeLockTag;
    }

    public JSAAwakeIntentService(String name, String wakeLockTag, int maxConcurrent, long logInterval) {
        super(name, maxConcurrent);
        this.name = name;
        this.wakeLockTag = wakeLockTag;
        // Zero or negative disables logging; positive values are raised to at least one second, so
        // 250 becomes 1000 and 5000 stays 5000.
        this.logInterval = logInterval > 0 ? Math.max(1000, logInterval) : 0;
    }

    public JSAAwakeIntentService(String name, String wakeLockTag, int maxConcurrent, long logInterval, long idleTimeout) {
        super(name, maxConcurrent, idleTimeout);
        this.name = name;
        this.wakeLockTag = wakeLockTag;
        this.logInterval = logInterval > 0 ? Math.max(1000, logInterval) : 0;
    }

    public JSAAwakeIntentService(String name, String wakeLockTag, int maxConcurrent, long logInterval, ThreadType threadType) {
        super(name, maxConcurrent, threadType);
        this.name = name;
        this.wakeLockTag = wakeLockTag;
        this.logInterval = logInterval > 0 ? Math.max(1000, logInterval) : 0;
    }

    protected PowerManager.WakeLock getWakeLock(Context context) {
        // Synchronized so that concurrent callers share a single wake lock instance.
        synchronized (this) {
            if (this.wakeLock != null)
                return this.wakeLock;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.wakeLockTag);
            // Reference counted, so each acquire needs a matching release; the held checks in
            // onStart and onDestroy keep this class's count at one or less.
            this.wakeLock.setReferenceCounted(true);
            return this.wakeLock;
        }
    }

    protected JSATickerRunnable shutdown() {
        // No tick limit and no immediate tick; the ticker's Handler binds to the Looper of the
        // thread calling shutdown, which is the one running onStart.
        return new JSATickerRunnable(this.logInterval) {
            @Override
            public void onTick() {
                long millis = System.currentTimeMillis();
                JSALogUtil.logVerbose("service running for " + JSATimeUtil.formatDuration(millis - JSAAwakeIntentService.this.startTime) + " (" + JSAAwakeIntentService.this.name + ")", JSAAwakeIntentService.class, this.getClass());
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getWakeLock(this.getApplicationContext()).isHeld())
            getWakeLock(this.getApplicationContext()).release();
        // Logging and ticker cleanup happen only when logging is enabled and onStart has run.
        if (this.logInterval == 0 || this.startTime == 0)
            return;
        JSALogUtil.logDebug("releasing wake lock (" + this.name + ")", this.getClass());
        long current = System.currentTimeMillis();
        JSALogUtil.logDebug("service run for " + JSATimeUtil.formatDuration(current - this.startTime) + " (" + this.name + ")", this.getClass());
        if (this.ticker != null)
            this.ticker.stop();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (!getWakeLock(getApplicationContext()).isHeld())
            getWakeLock(getApplication()).acquire();
        // Reset on every start, so reported durations count from the latest start.
        this.startTime = System.currentTimeMillis();
        if (this.logInterval == 0)
            return;
        JSALogUtil.logDebug("acquiring wake lock (" + this.name + ")", this.getClass());
        // Stops the previous ticker so that only one logs at a time.
        if (this.ticker != null)
            this.ticker.stop();
        this.ticker = this.shutdown();
        this.ticker.start();
    }

}

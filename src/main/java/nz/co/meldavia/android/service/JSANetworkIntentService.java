/*
 * Adds no behaviour to the awake intent service. It only forwards its parent's constructors,
 * leaving out the one taking an idle timeout, so subclasses always get the default 2000 ms idle
 * timeout.
 */
package nz.co.meldavia.android.service;

public abstract class JSANetworkIntentService extends JSAAwakeIntentService {

    public JSANetworkIntentService(String name, String wakeLockTag) {
        super(name, wakeLockTag);
    }

    public JSANetworkIntentService(String name, String wakeLockTag, int maxConcurrent) {
        super(name, wakeLockTag, maxConcurrent);
    }

    public JSANetworkIntentService(String name, String wakeLockTag, int maxConcurrent, long logInterval) {
        super(name, wakeLockTag, maxConcurrent, logInterval);
    }

    public JSANetworkIntentService(String name, String wakeLockTag, int maxConcurrent, long logInterval, ThreadType threadType) {
        super(name, wakeLockTag, maxConcurrent, logInterval, threadType);
    }

}

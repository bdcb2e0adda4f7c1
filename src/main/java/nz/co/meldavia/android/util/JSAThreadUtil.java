package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers: running work on the UI thread, posting to the current thread's loop, and
 * running work on background threads.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAThreadUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("JSAThreadUtil"));

    private static Handler uiHandler;

    private static synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the runnable at once when called on the UI thread, else posts it to the UI thread. */
    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            getUiHandler().post(runnable);
        }
    }

    /** Posts the runnable to the UI thread, even when called on it. */
    public static void postToUiThread(Runnable runnable) {
        getUiHandler().post(runnable);
    }

    public static void postToUiThreadDelayed(Runnable runnable, long delayMillis) {
        getUiHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * Posts the runnable to the loop of the calling thread, so it runs on this thread after the
     * caller returns. A thread without a loop posts to the UI thread.
     */
    public static void post(Runnable runnable) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        new Handler(looper).post(runnable);
    }

    /** Runs the runnable on a background thread. */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Maps every item with the function on up to {@code maxThreadCount} threads named after
     * {@code name}, and returns the results in the order of the items. Waits for all of them.
     * An exception thrown by the function is rethrown here once all items are done.
     */
    public static <S, T> List<T> mapParallel(List<? extends S> items, final JSAArrayUtil.MapFunction<S, T> mapFunc,
                                             int maxThreadCount, String name) {
        final int count = items.size();
        final List<T> results = new ArrayList<>(Collections.<T>nCopies(count, null));
        if (count == 0) {
            return results;
        }
        final ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(maxThreadCount, count)),
                new NamedThreadFactory(name));
        final RuntimeException[] failure = new RuntimeException[1];
        try {
            for (int i = 0; i < count; i++) {
                final int index = i;
                final S item = items.get(i);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            T result = mapFunc.apply(item);
                            synchronized (results) {
                                results.set(index, result);
                            }
                        } catch (RuntimeException e) {
                            synchronized (results) {
                                if (failure[0] == null) {
                                    failure[0] = e;
                                }
                            }
                        }
                    }
                });
            }
            pool.shutdown();
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                // keep waiting
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while mapping in parallel", e);
        }
        synchronized (results) {
            if (failure[0] != null) {
                throw failure[0];
            }
            return results;
        }
    }

    /**
     * A lock that is either held or free, and that any thread may release: one thread locks it
     * and waits in a second {@link #lock()} until another thread {@link #unlock()}s it.
     */
    public static final class BinaryLock {

        private final Semaphore semaphore = new Semaphore(1);

        /** Takes the lock, waiting while it is held. */
        public void lock() {
            semaphore.acquireUninterruptibly();
        }

        /** Frees the lock; freeing a free lock leaves it free. */
        public synchronized void unlock() {
            if (semaphore.availablePermits() == 0) {
                semaphore.release();
            }
        }

        public boolean isLocked() {
            return semaphore.availablePermits() == 0;
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}

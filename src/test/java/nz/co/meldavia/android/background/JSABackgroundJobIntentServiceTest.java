/*
 * Checks the retry limit of JSABackgroundJobIntentService with a job that throws for a set number
 * of tries before it syncs. Two services are started with different failure counts. Both share the
 * static calls list and a latch that each job counts down once, either on success or in its error
 * handler. With a limit of 1, a job failing once syncs on its second try, and a job failing five
 * times reaches its error handler after two tries.
 */
package nz.co.meldavia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSABackgroundJobIntentServiceTest {

    /**
     * This list is synchronized because the jobs run off the test thread and may append at the
     * same time.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each test replaces the latch before starting services, and each job counts it down exactly
     * once.
     */
    static CountDownLatch done;

    /** Fails as many times as the bundle says, then syncs. */
    public static class FlakySyncJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {
        /**
         * This count is kept across tries, which the expected "a try, a try, a synced" shows are
         * made on the same job object.
         */
        private int failures;

        @Override
        public Void execute(Context context, Bundle params, Handler handler) throws Exception {
            calls.add(params.getString("name") + " try");
            // The post-increment compares before counting: with failures set to 1, try 0 throws
            // and try 1 goes on to sync.
            if (failures++ < params.getInt("failures")) {
                throw new IOException("offline");
            }
            calls.add(params.getString("name") + " synced");
            done.countDown();
            return null;
        }

        @Override
        public Void handleErrorBasic(Context context, Bundle params, Exception e, Handler handler) {
            calls.add(params.getString("name") + " error " + e.getMessage());
            done.countDown();
            return null;
        }
    }

    public static class RetryOnceService extends JSABackgroundJobIntentService<FlakySyncJob> {
        public RetryOnceService() {
            super(FlakySyncJob.class);
            // A limit of 1 allows one retry, so each request gets at most two tries.
            setRetryLimit(1);
        }
    }

    private static void start(String name, int failures, int startId) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putInt("failures", failures);
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(RetryOnceService.class, new Intent(context, RetryOnceService.class).putExtra("bundle", bundle))
                .create().startCommand(0, startId);
    }

    @Test
    public void aFailedJobRunsOnceMoreBeforeItsErrorIsHandled() throws Exception {
        calls.clear();
        done = new CountDownLatch(2);
        start("a", 1, 1);
        start("b", 5, 2);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        // The list is copied before iterating, because the jobs' calls can interleave; they are
        // then split by their name prefix.
        for (String call : new ArrayList<>(calls)) {
            (call.startsWith("a") ? a : b).add(call);
        }
        assertEquals(Arrays.asList("a try", "a try", "a synced"), a);
        // b would fail five times, but it stops after two tries and its error is handled with the
        // exception message.
        assertEquals(Arrays.asList("b try", "b try", "b error offline"), b);
    }
}

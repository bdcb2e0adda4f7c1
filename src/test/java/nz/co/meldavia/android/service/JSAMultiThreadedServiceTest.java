/*
 * Starts an intent service whose single worker is a plain thread. A shared latch and a volatile
 * field let the test check that the work runs at background thread priority. It also checks that
 * the test's own thread keeps the priority it had before the start.
 */
package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSAMultiThreadedServiceTest {

    /**
     * Written on the worker thread and read on the test thread; volatile makes the write visible
     * to the reader.
     */
    static volatile int workerPriority;
    /**
     * Each test creates a fresh latch before the service starts; onHandleIntent counts it down
     * only after it has recorded the priority.
     */
    static CountDownLatch done;

    public static class PlainThreadService extends JSAMultiThreadedIntentService {
        public PlainThreadService() {
            super("plain", 1, ThreadType.THREAD);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Read inside onHandleIntent, so this is the priority of whichever thread handles the
            // intent.
            workerPriority = Process.getThreadPriority(Process.myTid());
            done.countDown();
        }
    }

    @Test
    public void aPlainThreadRunsAtBackgroundPriorityAndTheCallerKeepsItsOwn() throws Exception {
        done = new CountDownLatch(1);
        int callerPriority = Process.getThreadPriority(Process.myTid());
        Robolectric.buildService(PlainThreadService.class, new Intent(RuntimeEnvironment.getApplication(), PlainThreadService.class))
                .create().startCommand(0, 1);

        // Waits up to ten seconds for the worker, so a worker that never runs fails the test
        // instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, workerPriority);
        // Fails if the priority was lowered on the calling thread rather than only on the worker.
        assertEquals(callerPriority, Process.getThreadPriority(Process.myTid()));
    }
}

/*
 * Exercises JSABackgroundJob both through its intent service and directly through Helper.runJob.
 * TrackJob reads a track name and an offline flag from the bundle; when offline it throws an
 * IOException, and otherwise it records the track and returns a done message. Its error handler
 * records the failure and returns a fixed value. The first test starts two services and waits on a
 * shared latch for both outcomes, and the second calls the runner on the test thread and checks
 * the returned value on both paths.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSABackgroundJobTest {

    /**
     * This list is synchronized because the services' jobs record from other threads.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    static CountDownLatch done;

    public static class TrackJob extends JSABackgroundJob.SimpleBackgroundJob<String> {
        @Override
        public String execute(Context context, Bundle params, Handler handler) throws Exception {
            if (params.getBoolean("offline")) {
                throw new IOException("offline");
            }
            calls.add("ran " + params.getString("track"));
            // Each job counts down once, whether it succeeds here or fails into handleErrorBasic,
            // so a latch of 2 waits for both services.
            done.countDown();
            return "done " + params.getString("track");
        }

        @Override
        public String handleErrorBasic(Context context, Bundle params, Exception e, Handler handler) {
            calls.add("error " + e.getMessage());
            done.countDown();
            return "failed";
        }
    }

    public static class TrackJobService extends JSABackgroundJobIntentService<TrackJob> {
        public TrackJobService() {
            super(TrackJob.class);
        }
    }

    private static Bundle args(String track, boolean offline) {
        Bundle bundle = new Bundle();
        bundle.putString("track", track);
        bundle.putBoolean("offline", offline);
        return bundle;
    }

    @Test
    public void aJobRunsOnTheServiceWithTheBundleItWasStartedWith() throws Exception {
        calls.clear();
        done = new CountDownLatch(2);
        Context context = RuntimeEnvironment.getApplication();
        // The job's arguments travel as the "bundle" extra of the start intent.
        Robolectric.buildService(TrackJobService.class, new Intent(context, TrackJobService.class).putExtra("bundle", args("intro", false)))
                .create().startCommand(0, 1);
        Robolectric.buildService(TrackJobService.class, new Intent(context, TrackJobService.class).putExtra("bundle", args("outro", true)))
                .create().startCommand(0, 2);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(calls.contains("ran intro"));
        assertTrue(calls.contains("error offline"));
    }

    @Test
    public void theRunnerGivesTheJobsResultOrWhatItsErrorHandlerMakesOfAFailure() {
        // The latch is set because the job counts down even when run directly, although nothing
        // waits on it here.
        done = new CountDownLatch(2);
        // This process always reports that it is not stopped.
        JSAStoppableProcess running = new JSAStoppableProcess() {
            @Override
            public boolean isStopped() {
                return false;
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // The handler argument is null, and runJob returns execute's own result.
        assertEquals("done intro", JSABackgroundJob.Helper.runJob(new TrackJob(), context, args("intro", false), null, running));
        // The extra boolean selects another runJob overload; with false, the IOException still
        // comes back as handleErrorBasic's "failed".
        assertEquals("failed", JSABackgroundJob.Helper.runJob(new TrackJob(), context, args("intro", true), null, running, false));
    }
}

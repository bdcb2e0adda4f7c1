package nz.co.jsarx.android.observable;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JRXBackgroundJobObservableTest {

    private static String run(JSABackgroundJob<String> job, Bundle bundle) {
        return JRXBackgroundJobObservable.create(RuntimeEnvironment.getApplication(), job,
                new JRXBackgroundJobObservable.BundleOnExecute(bundle)).toBlocking().single();
    }

    @Test
    public void theJobRunsWithTheBundleAndItsOwnErrorHandlingAnswersForAFailure() {
        JSABackgroundJob<String> job = new JSABackgroundJob.SimpleBackgroundJob<String>() {
            @Override
            public String executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) {
                if (params.getBoolean("fail")) {
                    throw new IllegalStateException("failed");
                }
                return stoppable.isStopped() ? "stopped" : params.getString("name");
            }

            @Override
            public String handleErrorBasic(Context context, Bundle params, Exception e, Handler handler) {
                return e.getMessage();
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("name", "ran");
        assertEquals("ran", run(job, bundle));
        bundle.putBoolean("fail", true);
        assertEquals("failed", run(job, bundle));
    }
}

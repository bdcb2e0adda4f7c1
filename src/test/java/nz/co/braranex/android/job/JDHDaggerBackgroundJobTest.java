/*
 * Runs a JDHDaggerBackgroundJob subclass through JRXBackgroundJobObservable under the test
 * application of JDDAppCompatActivityTest, whose graph provides the application model. The job
 * answers with whether its field was injected, or throws when the bundle asks it to. Its
 * handleError turns the exception into its message, which the observable then emits in place of a
 * result.
 */
package nz.co.braranex.android.job;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;

import nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivityTest;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = JDDAppCompatActivityTest.TestApplication.class)
public class JDHDaggerBackgroundJobTest {

    public static class TestJob extends JDHDaggerBackgroundJob<String> {
        /**
         * The graph fills this field; TestModule lists TestJob among its injected types so that it
         * can.
         */
        @Inject @InjectApplicationModel JSAModel mModel;

        public TestJob(Context context) {
            super(context);
        }

        @Override
        public String runJob(Bundle params, JSAStoppableProcess stoppable) {
            // The fail flag is read from the bundle passed to the observable, and it sends the run
            // into handleError.
            if (params.getBoolean("fail")) {
                throw new IllegalStateException("failed");
            }
            return mModel != null ? "injected" : "not injected";
        }

        @Override
        public String handleError(Bundle params, Exception e, JSAStoppableProcess stoppable) {
            return e.getMessage();
        }
    }

    private static String run(boolean fail) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fail", fail);
        // toBlocking().single() waits for exactly one emitted value, so both the success path and
        // the error path must emit one.
        return JRXBackgroundJobObservable.create(context, new TestJob(context),
                new JRXBackgroundJobObservable.BundleOnExecute(bundle)).toBlocking().single();
    }

    @Test
    public void theJobIsInjectedAsItIsMadeAndItsOwnHandlerAnswersForAFailure() {
        assertEquals("injected", run(false));
        assertEquals("failed", run(true));
    }
}

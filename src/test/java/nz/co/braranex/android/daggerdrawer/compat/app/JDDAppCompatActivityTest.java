package nz.co.braranex.android.daggerdrawer.compat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dagger.Module;
import dagger.Provides;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.app.JDDReleaseActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.meldavia.android.model.JSAModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = JDDAppCompatActivityTest.TestApplication.class)
public class JDDAppCompatActivityTest {

    public static class TestApplication extends JDHDaggerApplication {
        JSAModel modelAtStartup;
        int startups;

        @Override
        protected Object[] getModules() {
            return new Object[]{new TestModule()};
        }

        @Override
        protected void onStartup() {
            startups++;
            modelAtStartup = getModel();
        }
    }

    @Module(injects = {TestApplication.class, JDDActionBarActivity.class})
    static class TestModule {
        static final JSAModel MODEL = new JSAModel() {
        };

        @Provides @InjectApplicationModel JSAModel provideApplicationModel() {
            return MODEL;
        }

        @Provides @InjectActivityContainer JDDActivityContainer provideActivityContainer() {
            return new JDDReleaseActivityContainer();
        }
    }

    @Test
    public void eachActivityIsInjectedWithAContainerOfItsOwn() {
        JDDActionBarActivity first = Robolectric.buildActivity(JDDActionBarActivity.class).create().start().get();
        JDDActionBarActivity second = Robolectric.buildActivity(JDDActionBarActivity.class).create().get();

        assertTrue(first.getActivityContainer() instanceof JDDReleaseActivityContainer);
        assertNotSame(first.getActivityContainer(), second.getActivityContainer());
    }

    @Test
    public void theApplicationStartsOnceWithTheModelOfItsGraph() {
        TestApplication application = (TestApplication) RuntimeEnvironment.getApplication();

        assertEquals(1, application.startups);
        assertSame(TestModule.MODEL, application.modelAtStartup);
    }
}

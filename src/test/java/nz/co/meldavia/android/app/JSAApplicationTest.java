/*
 * Robolectric tests of JSAApplication, run with TestApplication as the app. It supplies an empty
 * model, turns version tracking on and records each onVersionUpgrade call as "prev>curr". The
 * first test checks the upgrade from -1 reported at start, the version stored in the default
 * preferences, and a receiver that hears only its own action. The second test checks that
 * getActions for a provider grows as its actions are broadcast.
 */
package nz.co.meldavia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = JSAApplicationTest.TestApplication.class)
public class JSAApplicationTest {

    public static class TestApplication extends JSAApplication {
        final List<String> upgrades = new ArrayList<>();

        @Override
        protected JSAModel createModel() {
            // An anonymous subclass with no overrides, so the tests depend on no model behaviour
            // of their own.
            return new JSAModel() {
            };
        }

        @Override
        protected boolean isVersionTrackingEnabled() {
            return true;
        }

        @Override
        protected void onVersionUpgrade(int prevVersion, int currVersion) {
            upgrades.add(prevVersion + ">" + currVersion);
        }
    }

    @Test
    public void startingRecordsTheVersionAndRegisteredReceiversHearTheirActions() throws Exception {
        // Robolectric builds the application from @Config, so the cast to TestApplication holds.
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        int version = JSAApplicationUtil.getVersionCode(app);
        // Expects exactly one call, with -1 as the previous version; for version code 7 the list
        // must be just "-1>7".
        assertEquals(Collections.singletonList("-1>" + version), app.upgrades);

        final CountDownLatch written = new CountDownLatch(1);
        // The test waits on this latch before reading the preference, at most 5 seconds, so a
        // runnable that never runs fails the test instead of hanging it.
        JSAModel.Trojan.execute(app.getModel(), new Runnable() {
            @Override
            public void run() {
                written.countDown();
            }
        });
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // Reads the stored version with -1 as the default, so an unwritten key fails the assertion
        // unless the version code is itself -1.
        assertEquals(version, PreferenceManager.getDefaultSharedPreferences(app).getInt("jsaapplication_current_application_version", -1));

        final List<String> heard = new ArrayList<>();
        app.registerReceiver("track_changed", new JSABroadcastReceiver() {
            @Override
            public void onAction(String action, Intent intent) {
                heard.add(action);
            }
        });
        app.sendBroadcast(new Intent("track_changed"));
        // A second action that the receiver did not register, to show that delivery filters by
        // action.
        app.sendBroadcast(new Intent("other_action"));
        // Broadcasts are delivered through the main looper, so it is drained before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // A singleton list rules out both a duplicate delivery and the unregistered action.
        assertEquals(Collections.singletonList("track_changed"), heard);
    }

    @Test
    public void askingForAProvidersActionsKeepsItReceiving() {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        JSABroadcastActionProvider provider = new JSABroadcastActionProvider() {
            @Override
            public Set<String> getActions() {
                return new HashSet<>(Arrays.asList("first_action", "second_action"));
            }
        };
        app.registerActionProvider(provider);

        app.sendBroadcast(new Intent("first_action"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the action actually broadcast is present, although the provider declares two.
        assertEquals(Collections.singleton("first_action"), app.getActions(provider));

        app.sendBroadcast(new Intent("second_action"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second action is added while the first is kept.
        assertEquals(new HashSet<>(Arrays.asList("first_action", "second_action")), app.getActions(provider));
    }
}

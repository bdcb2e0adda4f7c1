/*
 * Tests JSAModel's property store. setValue sends a JSAPropertyChangeEvent to the registered
 * listeners, records the dispatched property names, and saves the persistent properties to a file
 * in background work. PlayerModel exposes current_track and volume, and only volume is persistent.
 * Trojan reaches into the model to install the dispatch listener, reset values, load from the file
 * and queue work on the model's executor; awaitBackgroundWork depends on that executor running its
 * work in order.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAModelTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static class PlayerModel extends JSAModel {
        File file;

        void setTrack(String track) {
            setValue("current_track", track);
        }

        void setVolume(int volume) {
            setValue("volume", volume);
        }

        /**
         * Returns whatever the test set; the persistence test points two models at the same file
         * so the second one can read what the first saved.
         */
        @Override
        protected File getModelFile() {
            return file;
        }

        /**
         * Only volume is persistent, so a model loaded from the file gets the volume but never
         * current_track.
         */
        @Override
        protected boolean isPersistent(String propertyName) {
            return "volume".equals(propertyName);
        }
    }

    static class Listener implements JSAOnEventListener<JSAPropertyChangeEvent> {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            heard.add(event.getPropertyName() + "=" + event.getValue());
        }

        /**
         * eventNames limits this method to current_track events, and the expected order shows it
         * runs after onEvent for the same change.
         */
        @JSAModel.EventMethod(eventNames = {"current_track"})
        void onEventTrack(JSAPropertyChangeEvent event) {
            heard.add("track method " + event.getValue());
        }
    }

    @Test
    public void listenersHearEachRealChangeUntilTheyAreRemoved() {
        PlayerModel model = new PlayerModel();
        Listener listener = new Listener();
        JSAModel.SimpleEventDispatchListener dispatched = new JSAModel.SimpleEventDispatchListener();
        // The dispatch listener is installed before any change so that it records every dispatched
        // name.
        JSAModel.Trojan.setEventDispatchListener(model, dispatched);
        model.addListener(listener);

        model.setTrack("intro");
        // Setting the same value again is not a change, so no second event is heard.
        model.setTrack("intro");
        model.setVolume(5);
        model.removeListener(listener);
        // Heard after removal by the dispatch record only, not by the listener.
        model.setTrack("outro");

        assertEquals(Arrays.asList("current_track=intro", "track method intro", "volume=5"), listener.heard);
        // An event compares equal to a String that holds its property name.
        assertTrue(new JSAPropertyChangeEvent("volume", 5).equals("volume"));
        assertEquals(new HashSet<>(Arrays.asList("current_track", "volume")), dispatched.getEvents());

        // Resetting with the dispatched names clears those values, so current_track becomes null
        // and the dispatch record is left empty.
        JSAModel.Trojan.reset(model, dispatched.getEvents());
        assertEquals(null, model.getValue("current_track"));
        assertEquals(Collections.emptySet(), dispatched.getEvents());
    }

    @Test
    public void persistentValuesAreSavedAndLoadedIntoANewModelWhileTheLoadIsCurrent() throws Exception {
        File file = new File(temp.getRoot(), "model.ser");
        PlayerModel model = new PlayerModel();
        model.file = file;
        model.setTrack("intro");
        model.setVolume(7);
        // Waits until the save queued by setVolume has finished before a second model reads the
        // file.
        awaitBackgroundWork(model);

        PlayerModel loaded = new PlayerModel();
        loaded.file = file;
        final Set<String> keys = new HashSet<>();
        // isCurrentVersion returning true lets the load apply, and onLoadError adds "error" so
        // that any failure shows up in the keys assertion.
        JSAModel.Trojan.loadModel(loaded, new JSAModelBaseSerialize.OnLoadModelIntoListener() {
            public void onLoadStarted() {
            }

            public void onKeyLoaded(String key) {
                keys.add(key);
            }

            public boolean isCurrentVersion() {
                return true;
            }

            public Set<String> getLoadedKeys() {
                return keys;
            }

            public void onLoadError(Exception e, boolean emptyCache) {
                keys.add("error");
            }
        });
        awaitBackgroundWork(loaded);
        // Runs whatever the load queued on the main looper before the values are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the persistent key was loaded, and no error was reported.
        assertEquals(Collections.singleton("volume"), keys);
        assertEquals(Integer.valueOf(7), loaded.getValue("volume", 0));
        assertEquals(null, loaded.getValue("current_track"));
    }

    /** The model's background work runs in order, so this returns once the work before it is done. */
    private static void awaitBackgroundWork(JSAModel model) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        JSAModel.Trojan.execute(model, new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The wait is capped at 5 seconds, so a stuck executor fails the test instead of hanging
        // it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}

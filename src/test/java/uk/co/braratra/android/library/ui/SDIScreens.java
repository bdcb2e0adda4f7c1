/*
 * Static helpers that drive the whole app under Robolectric for UI tests. launch builds the
 * launcher screen, takes the intent it started and waits until the settings hold a country code;
 * open then turns such an intent into a live activity by reading the class name from its
 * component. nextStarted drains the app's queue of started intents until one names the wanted
 * class. signInWithLocker sets credentials and waits for a locker sync to store a given release.
 * showUntil steps the main looper a frame at a time and draws the window, so frame-driven code
 * runs between checks.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;

/** What the UI tests of the player and the base screen share: opening screens, time and frames going by, the signed-in user's music. */
final class SDIScreens {

	/**
	 * Only static helpers, so no instances.
	 */
	private SDIScreens() {
	}

	/** The app from its launcher, up with its country; returns the screen the launcher starts, not yet built. */
	static Intent launch() throws Exception {
		// setup() takes the launcher through create, start and resume, so it has started its next
		// screen before the queue is read below.
		Robolectric.buildActivity(SDIShopLaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// getNextStartedActivity removes the oldest queued intent, so later reads of the queue see
		// only screens started after this one.
		final Intent home = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertTrue(SDIAppRunner.runUntil(() -> SDIApplication.getApplicationModel().getSettings().hasCountryCode(), 20000));
		return home;
	}

	/** The shop home, as the launcher opens it. */
	static Activity openShopHome() throws Exception {
		return open(launch());
	}

	/** The screen an intent names, built from that intent. */
	static <T extends Activity> T open(final Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		final Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the app starts of this class (others started meanwhile are passed over); null after 20 s. */
	static Intent nextStarted(final Class<? extends Activity> screen) throws Exception {
		// One-element array so the lambda can hand the found intent out; it stays null if nothing
		// matches.
		final Intent[] next = new Intent[1];
		SDIAppRunner.runUntil(() -> {
			// Each poll empties the queue, so intents for other classes or without a component are
			// consumed and never seen by later calls.
			for (Intent started; (started = shadowOf(SDIAppRunner.app()).getNextStartedActivity()) != null; ) {
				if (started.getComponent() != null && screen.getName().equals(started.getComponent().getClassName())) {
					next[0] = started;
					return true;
				}
			}
			return false;
		}, 20000);
		return next[0];
	}

	/** The test account signs in, and its locker (the release Low Tide, 4001) is stored on the device. */
	static SDIRelease signInWithLocker() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		new SDIApplicationJobLauncher(SDIAppRunner.app()).syncFullLocker();
		final SDIRelease[] release = new SDIRelease[1];
		// The assignment keeps the latest lookup of id 4001, type 0, and the wait also needs the
		// update model idle, so the sync is over and not merely the row written.
		assertTrue(SDIAppRunner.runUntil(() -> (release[0] = SDIRelease.findBySdiIdAndType(SDIApplication.getDbHelper().getReadableDatabase(), 4001, 0)) != null
				&& !model.getUpdateModel().isUpdating(), 20000));
		return release[0];
	}

	/**
	 * Lets time pass on the screen as on a device (delayed work runs, the display draws its frames, started services
	 * run) until the condition holds; false after 20 s of it.
	 */
	static boolean showUntil(final Activity screen, final Callable<Boolean> condition) throws Exception {
		final View root = screen.getWindow().getDecorView();
		// Math.max(1, …) because a window not yet laid out reports 0 by 0, and createBitmap
		// rejects zero sizes.
		final Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		// Wall-clock deadline, separate from the looper's virtual time that idleFor advances.
		final long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			// Advances the main looper 16 ms, about one frame at 60 Hz, running the tasks that
			// fall due in it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(frame);
			// A short runUntil with bound 20 lets other work move, then the condition gets one
			// more direct check before the next frame.
			if (SDIAppRunner.runUntil(condition, 20) || condition.call()) {
				return true;
			}
		}
		return false;
	}
}

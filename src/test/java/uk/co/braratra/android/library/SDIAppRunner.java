package uk.co.braratra.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.stubserver.StubStoreData;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * Runs the app under Robolectric as a device would: the stand-in store is up on 127.0.0.1 and the
 * store setting points at it before the app is made; the services the app starts are created and
 * handed their intents (one instance per service while it runs), and the main looper runs what
 * other threads post to it.
 */
final class SDIAppRunner {

	private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<>();
	private static int sStartId;

	private SDIAppRunner() {
	}

	/** A stand-in store with the shipped data, and the app's store setting pointed at it. */
	static StubStoreServer startStore() throws Exception {
		final StubStoreServer store = new StubStoreServer(StubStoreData.load()).start(0);
		System.setProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, store.baseUrl());
		return store;
	}

	static SDIUiApplication app() {
		return (SDIUiApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the started services and the main looper until the condition holds; false on timeout. */
	static boolean runUntil(final Callable<Boolean> condition, final long timeoutMillis) throws Exception {
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null) {
				startService(intent);
			} else if (condition.call()) {
				return true;
			} else {
				Thread.sleep(20);
			}
		}
		return false;
	}

	/** Runs for a while, as the app would left alone. */
	static void run(final long millis) throws Exception {
		runUntil(() -> false, millis);
	}

	@SuppressWarnings("unchecked")
	private static void startService(final Intent intent) throws Exception {
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = sRunning.get(name);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			sRunning.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++sStartId);
	}

	/** Ends the services still running (as the process ends). */
	static void stopServices() {
		for (final ServiceController<? extends Service> controller : sRunning.values()) {
			controller.destroy();
		}
		sRunning.clear();
	}
}

/*
 * Static helpers that drive the app's services and looper across tests, keeping their state in
 * static fields: one controller per service class name, the names already created, the names
 * started in order, a running start id, and the store port. runUntil is the driving loop: it idles
 * the main looper, takes each pending started-service intent off the application shadow and runs
 * it through startService, and checks the condition only when no start is pending. stopServices
 * must run between tests: it drains AsyncTask work, disables the downloader and forgets every
 * controller, so the next test builds fresh services.
 */
package uk.co.braratra.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.stubserver.StubStoreData;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * Runs the app under Robolectric as a device would: the stand-in store is up on 127.0.0.1 and the
 * store setting points at it before the app is made; a bound service is created and bound through
 * its own binder; a started service is created when first started and handed the intents it is
 * started with, until it stops itself; the main looper runs what other threads post to it.
 */
public final class SDIAppRunner {

	/**
	 * Keyed by service class name; an entry goes when its service stopped itself and is started
	 * again, on destroyService, or on stopServices.
	 */
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Names whose create() has already run; service() builds a controller without creating it, so
	 * this set decides whether create() is still due.
	 */
	private static final Set<String> sCreated = new HashSet<>();
	/**
	 * One entry per start, duplicates included, in start order.
	 */
	private static final List<String> sStarted = new ArrayList<>();
	/**
	 * Incremented before each startCommand, so ids start at 1; stopServices never resets it, so
	 * ids keep rising across tests.
	 */
	private static int sStartId;
	/**
	 * 0 until the first startStore; later calls pass the recorded port back so the base URL stays
	 * the same.
	 */
	private static int sStorePort;

	private SDIAppRunner() {
	}

	/** A stand-in store with the shipped data, and the app's store setting pointed at it. */
	public static StubStoreServer startStore() throws Exception {
		// one address for the whole run: the app reads the store setting once (SDIConstants' URLs)
		final StubStoreServer store = new StubStoreServer(StubStoreData.load()).start(sStorePort);
		sStorePort = store.port();
		// The base URL property is set here, so it must be in place before the app reads it.
		System.setProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, store.baseUrl());
		// binding to a service creates it and hands over its own binder, as on a device
		System.setProperty("robolectric.bindRealServices", "true");
		return store;
	}

	public static void stopStore(final StubStoreServer store) {
		store.stop();
		// Both properties are cleared so they cannot carry over into later test classes.
		System.clearProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY);
		System.clearProperty("robolectric.bindRealServices");
	}

	public static SDIUiApplication app() {
		return (SDIUiApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the started services and the main looper until the condition holds; false on timeout. */
	public static boolean runUntil(final Callable<Boolean> condition, final long timeoutMillis) throws Exception {
		// A wall-clock deadline, checked only between passes, so a long idle or start can run past
		// it.
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// Taking the next intent removes it from the shadow's queue, so each start is run
			// exactly once.
			final Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null) {
				startService(intent);
			} else if (condition.call()) {
				return true;
			} else {
				// The pause gives background threads time to post their work to the main looper.
				Thread.sleep(20);
			}
		}
		return false;
	}

	/**
	 * Runs the main looper until no AsyncTask runs or waits: a task left blocked on a delivery to
	 * the main looper (a Volley future) when a test ends holds every later test's tasks.
	 */
	private static boolean runUntilTasksDone(final long timeoutMillis) throws Exception {
		// The cast holds because AsyncTask's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
		final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Done when no worker is busy and nothing waits in the queue.
		return runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), timeoutMillis);
	}

	/** Runs for a while, as the app would left alone. */
	public static void run(final long millis) throws Exception {
		// The condition is never true, so this runs for the full time and the false result is
		// ignored.
		runUntil(() -> false, millis);
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(final String name, final Intent intent) throws Exception {
		ServiceController<? extends Service> controller = sServices.get(name);
		if (controller == null) {
			// The controller is built by reflection from the class name and held with no lifecycle
			// call yet.
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
			sServices.put(name, controller);
		}
		return controller;
	}

	/** A service that stopped itself ends; the next start makes a new one. */
	private static void startService(final Intent intent) throws Exception {
		// The intent must name its component, because its class name is the key for all three
		// collections.
		final String name = intent.getComponent().getClassName();
		sStarted.add(name);
		ServiceController<? extends Service> controller = sServices.get(name);
		// A service that stopped itself is destroyed and forgotten, so service() builds a fresh
		// one whose create() runs again.
		if (controller != null && sCreated.contains(name) && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			sServices.remove(name);
			sCreated.remove(name);
		}
		controller = service(name, intent);
		// add returns true only for a name not yet created, so create() runs once per controller.
		if (sCreated.add(name)) {
			controller.create();
		}
		// Each start gets flags 0 and a new start id.
		controller.withIntent(intent).startCommand(0, ++sStartId);
	}

	/** The class names of the services started (by runUntil) since the last stopServices, in order. */
	public static List<String> startedServices() {
		// A copy, so later starts do not change the list the caller holds.
		return new ArrayList<>(sStarted);
	}

	/**
	 * The next screen of the class given that was started, oldest first, with its request code
	 * (-1 for a start not for a result); starts before it are passed over.
	 */
	public static ShadowActivity.IntentForResult nextStarted(final Class<? extends Activity> screen) {
		// Each call takes one entry off the queue, so non-matching starts are consumed and lost;
		// the result is null once the queue is empty.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(app()).getNextStartedActivityForResult()) != null; ) {
			// Starts with no component are passed over.
			if (started.intent.getComponent() != null && screen.getName().equals(started.intent.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	/** The system destroys a running service. */
	public static void destroyService(final Class<? extends Service> serviceClass) {
		sCreated.remove(serviceClass.getName());
		// A controller for the class must exist, since the removed value is used without a check.
		sServices.remove(serviceClass.getName()).destroy();
	}

	/** The process ends: downloads stop, and the services go without being destroyed. */
	public static void stopServices() {
		try {
			// the screens' background tasks end first, so none holds AsyncTask's executor for the next test
			runUntilTasksDone(20000);
		} catch (Exception e) {
			// Wraps checked exceptions; a timeout only returns false, and that result is ignored
			// here.
			throw new AssertionError(e);
		}
		SDIApplication.getDownloader().setEnabled(false);
		// Controllers are dropped without destroy(), as when the process dies.
		sServices.clear();
		sCreated.clear();
		// sStartId is deliberately left as it is.
		sStarted.clear();
	}
}

/*
 * Builds the dependency graph the server tests run in and provides helpers they share. startServer
 * must run before any job reads its endpoints, because it points the base URL system property at
 * the new server's address. offMain then lets a worker thread block on that server while the test
 * thread keeps the main looper moving.
 */
package uk.co.braratra.commons;

import android.content.Context;
import android.os.Looper;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.meldavia.android.model.JSAModel;

import org.robolectric.Shadows;

import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJobTest;
import uk.co.braratra.commons.module.SCMCoreModule;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.stubserver.StubStoreData;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The graph the SCM tests run in: SCMCoreModule with the stand-in server's consumer, and the
 * stand-in server itself (stubs/), started afresh on a free port that the endpoints' setting names.
 */
public class SCMTestApplication extends JDHDaggerApplication {

	/**
	 * The single access token that every test signing server requests passes in.
	 */
	public static final SCMServerUtil.ServerAccessToken ANN = new SCMServerUtil.ServerAccessToken("ann-token", "ann-token-secret");

	@Override
	protected Object[] getModules() {
		return new Object[]{new SCMCoreModule(), new TestModule(this)};
	}

	public static StubStoreServer startServer() throws Exception {
		// Port 0 lets the system pick a free port, so each test gets its own server without
		// clashes.
		final StubStoreServer server = new StubStoreServer(StubStoreData.load()).start(0);
		System.setProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, server.baseUrl());
		return server;
	}

	/** Runs a blocking server call off the main thread, which meanwhile delivers Volley's answers. */
	public static <T> T offMain(final Callable<T> call) throws Exception {
		final FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Polls every 5 ms, idling the main looper each time; without that the worker would wait
		// forever on answers posted to the main thread. task.get then returns the value, or
		// rethrows the call's failure wrapped in an ExecutionException.
		while (!task.isDone()) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	/**
	 * complete = false lets this module rely on bindings that SCMCoreModule supplies, and library
	 * = true permits provides methods that nothing listed here injects.
	 */
	@Module(injects = {SCMTestApplication.class, SCMSyncUserPlaylistsJobTest.MemorySyncJob.class}, complete = false, library = true)
	static final class TestModule {
		private final Context mContext;

		TestModule(final Context context) {
			mContext = context;
		}

		@Provides
		@InjectApplicationContext
		Context provideContext() {
			return mContext;
		}

		@Provides
		SCMServerUtil.OauthConsumer provideConsumer() {
			return new SCMServerUtil.OauthConsumer("stub-consumer-key", "stub-consumer-secret");
		}

		@Provides
		@InjectApplicationModel
		JSAModel provideModel() {
			// An anonymous subclass with no overrides.
			return new JSAModel() {
			};
		}
	}
}

package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.test.VisibleForTesting;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * Base application that owns the model and dispatches broadcast actions to registered receivers.
 */
public abstract class JSAApplication extends Application implements JSABroadcastReceiver {

	/************************************************************************/
	/*** Fields *************************************************************/
	/************************************************************************/

	/**
	 * Caches whether the application is debuggable
	 */
	private Boolean cachedDebuggable;

	/**
	 * Maps each action to its receivers in registration order. It is only modified inside
	 * registerReceiver, under the lock on this.
	 */
	private final Map<String, List<JSABroadcastReceiver>> broadcastReceivers = new HashMap<>();

	/**
	 * Created while the Application is constructed, so it posts to the main thread.
	 */
	private final Handler mainHandler = new Handler();
	private final JSAModel.SimpleEventDispatchListener dispatchListener =
		new JSAModel.SimpleEventDispatchListener();

	private JSAModel model;
	private JSALoggedBroadcastHandler broadcastHandler;

	/**
	 * -1 means no model load is current. Load listeners compare their own version against this to
	 * tell whether they are stale. It is volatile so that readers on other threads see resets.
	 */
	private volatile int currentModelVersion = -1;
	/**
	 * Only ever incremented, so every load gets a distinct version. The first load, started from
	 * onCreate, gets 0.
	 */
	private int modelVersionCounter = 0;

	protected void onVersionUpgrade(int prevVersion, int currVersion) {

	}

	/************************************************************************/
	/*** Methods: Protected *************************************************/
	/************************************************************************/

	protected boolean isProxyEnabled() {
		return false;
	}

	protected String getProxyHost() {
		return null;
	}

	protected int getProxyPort() {
		return 0;
	}

	protected abstract JSAModel createModel();

	protected boolean isVersionTrackingEnabled() {
		return false;
	}

	protected JSAModel getModel() { return model; }

	/**
	 * global action bar enable for activity helper
	 */
	protected boolean isActionBarEnabled() {
		return false;
	};

	/**
	 * Convenience strongly typed method to register a single background service mapped to
	 * a single action.
	 */
	protected final void registerServiceAction(String action,
	                                           Class<? extends JSABackgroundJobIntentService> serviceClass) {
		registerReceiver(action, new StartServiceBroadcastReceiver(serviceClass));
	}

	/**
	 * Called once the application is ready: on create if shouldInitializeOnCreate returns true,
	 * and after the model is loaded for a tracked activity.
	 */
	protected void onApplicationReady() {
	}

	protected void onBaseContextAttached(Context base) {}

	/** Convenience typed method to register a single static action (broadcast) */
	protected final void registerBroadcastAction(String action) {
		// broadcastHandler is only created in onCreate. Calling this earlier, for example from
		// onBaseContextAttached, throws.
		if (broadcastHandler == null) {
			throw new IllegalStateException(
				"broadcast handler not yet initialised in attachBaseContext");
		}
		broadcastHandler.addAction(action);
	}

	/**
	 * Convenience method to register a single broadcast receiver for an action.
	 */
	protected final void registerReceiver(String action, JSABroadcastReceiver receiver) {
		synchronized (this) {
			if (broadcastHandler == null) {
				throw new IllegalStateException(
					"broadcast handler not yet initialised in attachBaseContext");
			}

			List<JSABroadcastReceiver> receivers = broadcastReceivers.get(action);
			if (receivers == null) {
				receivers = new ArrayList<JSABroadcastReceiver>();
			}
			// Duplicates are not filtered: registering the same receiver twice makes it run twice
			// per broadcast.
			receivers.add(receiver);
			broadcastReceivers.put(action, receivers);

			broadcastHandler.addAction(action);
			// register is called again on every registration, after the action has been added.
			broadcastHandler.register();
		}
	}

	/**
	 * Adds an action provider to handle dynamic set of broadcast actions
	 */
	public final void registerActionProvider(JSABroadcastActionProvider provider) {
		if (broadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}

		broadcastHandler.addProvider(provider);
	}

	/**
	 * Called when an activity is launched from an INTENT.
	 *
	 * Gives the application an opportunity to manage the model.
	 *
	 * @param activity Activity being created
	 * @param intent Intent the activity was started with
	 */
	void onActivityIntent(Activity activity, Intent intent) {
		// Sanity check.

		if (intent == null) {
			throw new IllegalArgumentException();
		}

		// Decide if it is the "launcher" INTENT.
		// If so then the model needs to be reset.

		boolean isLaunchActivity = false;

		// ACTION_MAIN resets the model; when the load conditions below also hold, it is then
		// loaded again.
		if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_MAIN))) {
			isLaunchActivity = true;
		}

		boolean performLoadModel = false;

		// Check the model needs updating.

		if (!isDebuggable()) {
			// Never load model if it is not in "debug mode".
		} else if (!shouldLoadModel()) {
			// Never load model if flag set.
		} else if (!isTrackedActivity(activity)) {
			// Only certain activities can load the model.
		} else {
			performLoadModel = true;
		}

		if (isLaunchActivity) {
			// Reset the model; pending loads are no longer current.

			synchronized (model) {
				// Setting -1 makes every outstanding listener's isCurrentVersion return false, so
				// a load still in flight counts as stale.
				currentModelVersion = -1;
				JSAModel.Trojan.reset(model, dispatchListener.getEvents());
			}
		}

		if (performLoadModel) {
			// See if model needs updating, then load and give feedback.

			synchronized (model) {
				// The version bump and the start of the load happen under the same lock as reset.
				// This keeps a reset and a new load from interleaving.
				JSAModel.Trojan.prepareLoad(model);

				// Prepare new version of model load record
				// (this needs to be done inside synchronized block so guarantee uniqueness)

				currentModelVersion = modelVersionCounter++;

				// Load model, gives feedback on completion

				JSAModel.Trojan.loadModel(model, new OnLoadModelIntoListener(currentModelVersion));

				// Notify application is ready.

				onApplicationReady();
			}
		}
	}

	/**
	 * Return true if the given activity triggers a model load when an INTENT is received.
	 *
	 * May be overridden in a subclass.
	 * The default implementation is non-specific and returns false.
	 *
	 * @param activity Activity to test
	 * @return Return true if the given activity triggers a model load
	 */
	protected boolean isTrackedActivity(Activity activity) {
		return false;
	}

	/**
	 * Indicates if the model is to be loaded from persistent data.
	 *
	 * @return True if model data should be loaded
	 */
	@VisibleForTesting
	protected boolean shouldLoadModel() {
		return true;
	}

	/**
	 * Indicates if onApplicationReady is to be called on application create.
	 *
	 * Mainly for testing.
	 *
	 * @return True if should be "fully" initialised immediately,
	 * false if will be done later.
	 */
	@VisibleForTesting
	protected boolean shouldInitializeOnCreate() {
		return true;
	}

	/**
	 * Returns this application as its own application context.
	 */
	@Override
	public Context getApplicationContext() {
		// Returns this application rather than the base context's application context.
		return this;
	}

	/**
	 * Final pass-through of attachBaseContext that notifies onBaseContextAttached.
	 */
	@Override
	protected final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so broadcastHandler is still null here and the register methods
		// would throw.
		onBaseContextAttached(base);
	}

	public final Set<String> getActions(JSABroadcastActionProvider broadcastActionProvider) {
		if (broadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}

		// Reports the provider's actions received since it was added; the provider stays registered.
		return broadcastHandler.getActionsSinceAdded(broadcastActionProvider);
	}

	/************************************************************************/
	/*** Methods: Override **************************************************/
	/************************************************************************/

	/*
	* Called when the application is starting, before
	* any other application objects have been created.
	* Implementations should be as quick as possible (for example using
	* lazy initialisation of state) since the time spent in this function
	* directly impacts the performance of starting the first activity,
	* service, or receiver in a process.
	* If you override this method, be sure to call super.onCreate().
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before createModel so that subclasses can register receivers from there onward.
		broadcastHandler = new JSALoggedBroadcastHandler(this, this);

		model = createModel();
		if (model == null) {
			throw new IllegalStateException("model must not be null");
		}
		// The listener is attached before any load or reset, so model events are collected from
		// the first load.
		JSAModel.Trojan.setEventDispatchListener(model, dispatchListener);

		if (isActionBarEnabled()) {
			JSAActionBarUtil.init(this);
		}

		// The proxy properties are set before the model load starts. isDebuggable can already read
		// the attached base context here.
		configureProxy();
		loadModel();

		// Must follow createModel, because the version write is run through the model.
		checkAppVersion();

		if (shouldInitializeOnCreate()) {
			onApplicationReady();
		}
	}

	/*
	 * This method is for use in emulated process environments.
	 * It will never be called on a production Android device,
	 * where processes are removed by simply killing them;
	 * no user code (including this callback) is executed when doing so.
	 */
	@Override
	public void onTerminate() {
		if (broadcastHandler != null) {
			broadcastHandler.unregister();
		}

		super.onTerminate();
	}

	/**
	 * Unboxing a null cachedDebuggable throws NPE, which is used as the not-yet-cached signal. A
	 * false returned without a base context is not cached, so later calls try again.
	 */
	public boolean isDebuggable() {
		try {
			// Just try to return the cached value
			return cachedDebuggable;
		} catch (NullPointerException e) {
			// Not cached yet; the base context may not be attached
			if (getBaseContext() == null) {
				return false;
			}

			cachedDebuggable = JSAApplicationUtil.isDebuggable(getBaseContext());
			return cachedDebuggable;
		}
	}

	/**
	 * Developer mode (the developer menu items) is on in debuggable builds.
	 */
	public boolean isDevMode() {
		return isDebuggable();
	}

	/**
	 * The JSA options menu of the activities is shown in developer mode.
	 */
	public boolean isOptionsMenuEnabled() {
		return isDevMode();
	}

	public final Handler getMainHandler() {
		return mainHandler;
	}

	private void loadModel() {
		if (model == null) {
			throw new IllegalArgumentException("model cannot be null");
		}

		// A version is consumed even when shouldLoadModel is false.
		currentModelVersion = modelVersionCounter++;

		if (shouldLoadModel()) {
			JSAModel.Trojan.loadModel(model, new OnLoadModelIntoListener(currentModelVersion));
		}
	}

	private void checkAppVersion() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int currentVersion = JSAApplicationUtil.getVersionCode(getApplicationContext());

		if (isVersionTrackingEnabled()) {
			// A first install reads -1, so onVersionUpgrade(-1, current) fires for any
			// non-negative version code.
			int prevVersion = prefs.getInt("jsaapplication_current_application_version", -1);
			if (prevVersion < currentVersion) {
				onVersionUpgrade(prevVersion, currentVersion);
			}
		}

		// The current version is written on every start, even when tracking is disabled.
		JSAPreferenceUtil.WriteSharedPreferenceRunable writeTask = new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs,
				"jsaapplication_current_application_version", currentVersion);

		JSAModel.Trojan.execute(model, writeTask);
	}

	private void configureProxy() {
		if (isDebuggable() && isProxyEnabled() && getProxyHost() != null) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", getProxyHost());
			// Only applied when debuggable. The port comes from getProxyPort, which defaults to 0.
			System.getProperties().put("proxyPort", Integer.toString(getProxyPort()));
		}
	}

	/************************************************************************/
	/*** Classes ************************************************************/
	/************************************************************************/

	public static class Trojan {

		/**
		 * Exposes the package-private onActivityIntent to callers outside this package.
		 */
		public static void dispatch(JSAApplication application, Activity activity, Intent intent) {
			application.onActivityIntent(activity, intent);
		}
	}

	/**
	 * Remembers which keys were pulled in from model load
	 */
	class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {

		private final Set<String> loadedKeys = new HashSet<>();
		private final int modelVersion;

		public OnLoadModelIntoListener(int modelVersion) {
			this.modelVersion = modelVersion;
		}

		@Override
		public void onLoadStarted() {

		}

		@Override
		public void onKeyLoaded(String key) {
			loadedKeys.add(key);
		}

		@Override
		public boolean isCurrentVersion() {
			// Becomes false once a newer load has started or the model has been reset to -1.
			return currentModelVersion == modelVersion;
		}

		@Override
		public Set<String> getLoadedKeys() {
			return loadedKeys;
		}

		@Override
		public void onLoadError(Exception e, boolean emptyCache) {
			// Errors are only logged when the cache came back empty; other load errors are
			// dropped.
			if(emptyCache) {
				JSALogUtil.logError("error loading model", e, JSAApplication.class, this.getClass());
			}
		}
	}

	protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {

		private final Class<? extends JSABackgroundJobIntentService> serviceClass;

		public StartServiceBroadcastReceiver(Class<? extends JSABackgroundJobIntentService> serviceClass) {
			this.serviceClass = serviceClass;
		}

		@Override
		public void onAction(String action, Intent intent) {
			// The action and intent are ignored; each broadcast just starts the service class.
			JSABackgroundJobIntentService.start(getApplicationContext(), serviceClass);
		}
	}

	@Override
	public void onAction(String action, Intent broadcastIntent) {
		List<JSABroadcastReceiver> receivers = broadcastReceivers.get(action);
		// Actions with no registered receivers are ignored.
		if(receivers == null || receivers.size() == 0) {
			return;
		}

		for(JSABroadcastReceiver receiver : receivers) {
			receiver.onAction(action, broadcastIntent);
		}
	}

} // End of class

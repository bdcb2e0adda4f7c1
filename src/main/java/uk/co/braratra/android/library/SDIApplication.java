/*
 * Base application class for a media app that builds its Dagger graph from createModules, keeps
 * itself and the injected context in static fields, and exposes static getters that return its
 * injected collaborators or, while no instance exists, resolve the same type through JDHInjectUtil
 * with the static context. Its onStartup override sets the theme and registers the model listener,
 * storage and screen receivers, action-to-service mappings, the media router callback and media
 * store observers. The same override starts the stream and media servers and launches a series of
 * background jobs. Broadcast actions and model property changes then drive the download queue and
 * data hub refreshes, and a static daemon thread pool and held-broadcast map serve the wider app.
 * onTerminate undoes the receiver and listener registration and closes the database helper.
 */
package uk.co.braratra.android.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.test.VisibleForTesting;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.simpleframework.xml.Serializer;

import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.alarm.SDIAlarmUtil;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences;
import uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences;
import uk.co.braratra.android.library.dagger.SDICoreModule;
import uk.co.braratra.android.library.dagger.SDIRemoteMediaModule;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.application.util.SDIApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.model.util.SDIModelJobUtil;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIExternalStorageUtil;
import uk.co.braratra.android.library.util.SDIScreenStateUtil;
import uk.co.braratra.commons.module.SCMCoreModule;
import uk.co.braratra.commons.util.SCMServerUtil;

public abstract class SDIApplication extends JDHDaggerApplication implements JSABroadcastReceiver,
		JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Assigned in the constructor; every static getter tests it for null to choose between the
	 * injected field and a lookup through JDHInjectUtil.
	 */
	private static SDIApplication sInstance;

	/**
	 * Static, so the fallback paths of the static getters, getScreenDensityDpi and getContext can
	 * read it without an instance; those paths need it set first.
	 */
	@Inject
	@InjectApplicationContext
	static Context sContext;
	@Inject
	Serializer mSerializer;
	@Inject
	@InjectPublicSharedPreferences
	SharedPreferences mPublicSharedPreferences;
	@Inject
	@InjectPrivateSharedPreferences
	SharedPreferences mPrivateSharedPreferences;
	@Inject
	Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;
	@Inject
	ObjectMapper mObjectMapper;
	@Inject
	SDIImageLoader mLegacyImageLoader;
	@Inject
	SDIDbHelper mDbHelper;
	/**
	 * onStartup reads settings through both this field and the model from getTypedModel, which are
	 * separate references.
	 */
	@Inject
	SDIApplicationModel mApplicationModel;
	@Inject
	JSAMemoryBundleManager mMemoryBundleManager;
	@Inject
	RequestQueue mVolleyRequestQueue;
	@Inject
	ImageLoader mVolleyImageLoader;
	@Inject
	SDIRuntimeConfig mRuntimeConfig;
	@Inject
	SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
	@Inject
	SDIStreamService mStreamService;
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject
	SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
	@Inject
	KeyEvent.Callback mGlobalKeyEventCallback;
	@Inject
	MediaRouteSelector mMediaRouteSelector;
	@Inject
	MediaRouter.Callback mMediaRouterCallback;
	@Inject
	SDIApplicationJobLauncher mApplicationJobLauncher;
	@Inject
	SDIMediaServer mMediaServer;
	@Inject
	SDIDatabaseJobLauncher mDatabaseJobLauncher;
	/**
	 * Lazy wrappers build their object on the first get(), so the downloader, queue, device state,
	 * data hub and event bus are not created until a getter, onAction or onEvent first asks for
	 * them.
	 */
	@Inject
	Lazy<SDIDeviceState> mDeviceState;
	@Inject
	Lazy<SDIDownloader> mDownloader;
	@Inject
	Lazy<SDIDownloadQueue> mDownloadQueue;
	@Inject
	Lazy<SDIDataHub> mDataHub;
	@Inject
	Lazy<EventBus> mEventBus;

	/**
	 * Kept statically so onTerminate can unregister exactly the receivers onStartup registered;
	 * each stays null if onStartup never ran.
	 */
	private static BroadcastReceiver storageReceiver;
	private static BroadcastReceiver screenStateReceiver;

	/**
	 * The instance is published before injection fills the fields, so a static getter called in
	 * that window returns a null field rather than using its fallback.
	 */
	public SDIApplication() {
		SDIApplication.sInstance = this;
	}

	/**
	 * True only when an instance exists and its isDebugBuild reports true, the same result as
	 * isDebug.
	 */
	public static boolean isAppReady() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDebugBuild();
	}

	/** The build is a debug build. */
	public static boolean isDebug() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDebugBuild();
	}

	/**
	 * Delegates to isDebugEnabled, which as written in this class returns false whatever the
	 * build.
	 */
	public static boolean isAppStarted() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDebugEnabled();
	}

	/**
	 * Both this and isLoggingEnabled delegate to isVerboseLoggingEnabled, which itself follows
	 * isDebugBuild.
	 */
	public static boolean isSessionActive() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isVerboseLoggingEnabled();
	}

	public static boolean isLoggingEnabled() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isVerboseLoggingEnabled();
	}

	/**
	 * Delegates to isDebugBuildType, whose comparison of two different string literals makes it
	 * return false as written here.
	 */
	public static boolean isPremiumActive() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDebugBuildType();
	}

	/**
	 * Delegates to isTestModeEnabled, which returns false on both of its paths.
	 */
	public static boolean isTrialActive() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isTestModeEnabled();
	}

	/**
	 * Delegates to isDeveloperOptionsEnabled, so the result follows isDebugBuild.
	 */
	public static boolean isSignedIn() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDeveloperOptionsEnabled();
	}

	/**
	 * Delegates to isDebugMenuEnabled, so the result also follows isDebugBuild.
	 */
	public static boolean isSubscribed() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDebugMenuEnabled();
	}

	/**
	 * Each deprecated getter below uses the same pattern: the instance's injected field when the
	 * instance exists, otherwise a fresh lookup of the same type from the object graph via the
	 * static context.
	 */
	@Deprecated
	public static SDIDbHelper getDbHelper() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDbHelper;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDbHelper.class);
	}

	@Deprecated
	public static SDIImageLoader getLegacyImageLoader() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mLegacyImageLoader;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIImageLoader.class);
	}

	@Deprecated
	public static ObjectMapper getObjectMapper() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mObjectMapper;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, ObjectMapper.class);
	}

	@Deprecated
	public static SDIRuntimeConfig getRuntimeConfig() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mRuntimeConfig;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIRuntimeConfig.class);
	}

	@Deprecated
	public static Serializer getSerializer() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mSerializer;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, Serializer.class);
	}

	@Deprecated
	public static SharedPreferences getPublicPreferences() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mPublicSharedPreferences;
		}
		// The fallback reads the default shared preferences for the static context rather than
		// going through the graph.
		return PreferenceManager.getDefaultSharedPreferences(SDIApplication.sContext);
	}

	@Deprecated
	public static SharedPreferences getPrivatePreferences() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mPrivateSharedPreferences;
		}
		// The fallback opens the private file named by SDIHelper in MODE_PRIVATE, so it must match
		// the name the injected binding uses to see the same values.
		return SDIApplication.sContext.getSharedPreferences(SDIHelper.getPrivatePreferencesName(SDIApplication.sContext), Context.MODE_PRIVATE);
	}

	@Deprecated
	public static SCMServerUtil.OauthConsumer getOauthConsumer() {
		if (SDIApplication.sInstance != null) {
			// The Provider is asked on every call, so whether callers share one consumer depends
			// on how the binding is scoped.
			return SDIApplication.sInstance.mOauthConsumer.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SCMServerUtil.OauthConsumer.class);
	}

	@Deprecated
	public static JSAMemoryBundleManager getMemoryBundleManager() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mMemoryBundleManager;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, JSAMemoryBundleManager.class);
	}

	/** The broadcasts kept for stopped screens, by the handler of each screen. */
	private final Map<JSABroadcastHandler, JSATuple<JSABroadcastHandler, List<Intent>>> mHeldBroadcasts = new HashMap<>();

	/**
	 * Keeps the broadcasts of the handler's actions that arrive from now on (while its screen is
	 * stopped), until {@link #releaseBroadcasts} hands them over.
	 */
	public void holdBroadcasts(final JSABroadcastHandler handler) {
		// All reads and writes of the map happen under its own lock; a second hold for a handler
		// already held returns at once and keeps the first holder and its list.
		synchronized (mHeldBroadcasts) {
			if (mHeldBroadcasts.containsKey(handler)) {
				return;
			}
			// The holder's receiver appends to this list while releaseBroadcasts copies it outside
			// the map lock, so the list carries its own synchronization.
			final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());
			// The holder listens for the same actions as the handler but only records each intent,
			// in arrival order.
			final JSABroadcastHandler holder = new JSABroadcastHandler(this, new JSABroadcastReceiver() {
				@Override
				public void onAction(String action, Intent intent) {
					intents.add(intent);
				}
			}, handler.getActions().toArray(new String[0]));
			holder.register();
			// Keyed by the caller's handler, so releaseBroadcasts must be given that same handler
			// object to find the holder.
			mHeldBroadcasts.put(handler, new JSATuple<JSABroadcastHandler, List<Intent>>(holder, intents));
		}
	}

	/** Stops keeping the handler's broadcasts; returns those that arrived (none when not held). */
	public List<Intent> releaseBroadcasts(final JSABroadcastHandler handler) {
		final JSATuple<JSABroadcastHandler, List<Intent>> held;
		synchronized (mHeldBroadcasts) {
			// Removing under the lock means two concurrent releases cannot both get the same held
			// list; the loser sees null.
			held = mHeldBroadcasts.remove(handler);
		}
		if (held == null) {
			// A handler that was never held, or already released, gets a new empty list.
			return new ArrayList<Intent>();
		}
		// Unregistering before the copy means no intent can arrive after the snapshot is taken;
		// the returned ArrayList is the caller's own and does not track later changes.
		held.getFirst().unregister();
		return new ArrayList<Intent>(held.getSecond());
	}

	/** The app's analytics tracker (the screens' name for it). */
	public static SDIAnalyticsUtil.AnalyticsTracker getTracker() {
		return getAnalyticsTracker();
	}

	@Deprecated
	public static SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mAnalyticsTracker;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIAnalyticsUtil.AnalyticsTracker.class);
	}

	@Deprecated
	public static RequestQueue getRequestQueue() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mVolleyRequestQueue;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, RequestQueue.class);
	}

	@Deprecated
	public static ImageLoader getImageLoader() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mVolleyImageLoader;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, ImageLoader.class);
	}

	/**
	 * Measures the default display through the static context's WindowManager, so sContext must be
	 * set; the value is the densityDpi bucket, not the physical pixels per inch.
	 */
	public static int getScreenDensityDpi() {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) SDIApplication.sContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.densityDpi;
	}

	@Deprecated
	public static SDIMediaServer getMediaServer() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mMediaServer;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIMediaServer.class);
	}

	/**
	 * Both UI helpers only post through JSAThreadUtil, so the runnable runs later even when called
	 * from the UI thread.
	 */
	public static final void runOnUiThread(final Runnable runnable) {
		JSAThreadUtil.postToUiThread(runnable);
	}

	public static final void runOnUiThreadDelayed(final Runnable runnable, final long delayMillis) {
		JSAThreadUtil.postToUiThreadDelayed(runnable, delayMillis);
	}

	/** Runs the work on a background thread of the app's shared pool. */
	public static void execute(final Runnable runnable) {
		SDIApplication.sBackgroundExecutor.execute(runnable);
	}

	/**
	 * A cached pool creates threads on demand and reuses idle ones, so execute never queues behind
	 * a fixed thread count; daemon threads named sdi-background do not hold the process open.
	 */
	private static final java.util.concurrent.Executor sBackgroundExecutor = java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "sdi-background");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * One shared UpdateManager; its isEnabled always returns true.
	 */
	private static final UpdateManager sUpdateManager = new UpdateManager();

	/** The app update check: whether this build looks for newer versions of itself. */
	public static UpdateManager getUpdateManager() {
		return SDIApplication.sUpdateManager;
	}

	/**
	 * The app update check: the home screen schedules the daily update alarm while it is enabled,
	 * and the alarm asks the store for the current version. This build checks.
	 */
	public static class UpdateManager {

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * The toast is centred with zero offsets and uses sInstance as its context, so it needs an
	 * instance to exist by the time the runnable runs.
	 */
	public static final void showToast(final String text, final int duration) {
		SDIApplication.runOnUiThread(new JSAShowToastRunnable(SDIApplication.sInstance, text, duration, Gravity.CENTER, 0, 0));
	}

	/**
	 * Same as showToast but posted after delayMillis on the UI thread.
	 */
	public static final void showToastDelayed(final String text, final int duration, final long delayMillis) {
		SDIApplication.runOnUiThreadDelayed(new JSAShowToastRunnable(SDIApplication.sInstance, text, duration, Gravity.CENTER, 0, 0), delayMillis);
	}

	/**
	 * The string is resolved on the calling thread through getInstance, before the toast is
	 * posted.
	 */
	public static final void showToastResource(final int resourceId, final int duration) {
		SDIApplication.showToast(getInstance().getString(resourceId), duration);
	}

	@Deprecated
	public static SDIStreamService getStreamService() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mStreamService;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIStreamService.class);
	}

	@Deprecated
	public static SDIPlayerServiceLauncher getPlayerServiceLauncher() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mPlayerServiceLauncher;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIPlayerServiceLauncher.class);
	}

	@Deprecated
	public static SDIDatabasePlaylistJobLauncher getPlaylistJobLauncher() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDatabasePlaylistJobLauncher;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDatabasePlaylistJobLauncher.class);
	}

	@Deprecated
	public static KeyEvent.Callback getGlobalKeyEventCallback() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mGlobalKeyEventCallback;
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, KeyEvent.Callback.class);
	}

	@Deprecated
	public static SDIDownloader getDownloader() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDownloader.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDownloader.class);
	}

	@Deprecated
	public static SDIDownloadQueue getDownloadQueue() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDownloadQueue.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDownloadQueue.class);
	}

	@Deprecated
	public static SDIDeviceState getDeviceState() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDeviceState.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDeviceState.class);
	}

	@Deprecated
	public static SDIDataHub getDataHub() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mDataHub.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIDataHub.class);
	}

	@Deprecated
	public static EventBus getEventBus() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.mEventBus.get();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, EventBus.class);
	}

	/**
	 * Watches both external and internal audio, including descendant URIs; the Handler is bound to
	 * the looper of the thread that calls this, so onChange runs there.
	 */
	private void registerMediaStoreObservers() {
		final ContentResolver contentResolver = getContentResolver();
		contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				// Each change notification triggers a local media refresh through the data hub
				// with the same false argument onStartup uses.
				SDIApplication.getDataHub().refreshLocalMedia(false);
				super.onChange(selfChange);
			}
		});
		contentResolver.registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				SDIApplication.getDataHub().refreshLocalMedia(false);
				super.onChange(selfChange);
			}
		});
	}

	/**
	 * Module order is core, remote media, then commons core; getModules passes the application
	 * itself as the context.
	 */
	@VisibleForTesting
	public static Object[] createModules(@NonNull final Context context) {
		return new Object[]{
				new SDICoreModule(context),
				new SDIRemoteMediaModule(context),
				new SCMCoreModule()
		};
	}

	public static SDIApplication getInstance() {
		return sInstance;
	}

	/** The application's context. */
	public static Context getContext() {
		return sContext;
	}

	/**
	 * The instance path returns the model held by the base class through getTypedModel, not the
	 * injected mApplicationModel field.
	 */
	@Deprecated
	public static SDIApplicationModel getApplicationModel() {
		if (SDIApplication.sInstance != null) {
			return SDIApplication.sInstance.getTypedModel();
		}
		return JDHInjectUtil.getInstance(SDIApplication.sContext, SDIApplicationModel.class);
	}

	/**
	 * False without an instance; otherwise whatever isDemoMode returns, which is false unless a
	 * subclass overrides it.
	 */
	public static boolean isDemoModeEnabled() {
		if (SDIApplication.sInstance == null) {
			return false;
		}

		return SDIApplication.sInstance.isDemoMode();
	}

	public abstract Class<? extends Activity> getLauncherActivityClass();

	public abstract boolean isBrandedBuild();

	public abstract void initialiseBrand();

	/**
	 * Returns exactly isDebugBuild's result.
	 */
	public boolean isVerboseLoggingEnabled() {
		if (isDebugBuild()) {
			return true;
		}

		return false;
	}

	/**
	 * The literal "release" never equals "debug", so this returns false regardless of
	 * isDebugBuild.
	 */
	public boolean isDebugBuildType() {
		if (isDebugBuild() && "release".equals("debug")) {
			return true;
		}

		return false;
	}

	/**
	 * The if body is empty, so both paths return false.
	 */
	public boolean isTestModeEnabled() {
		if (isDebugBuild()) {
		}

		return false;
	}

	/**
	 * Returns exactly isDebugBuild's result; isDebugMenuEnabled below does the same.
	 */
	public boolean isDeveloperOptionsEnabled() {
		if (isDebugBuild()) {
			return true;
		}

		return false;
	}

	public boolean isDebugMenuEnabled() {
		if (isDebugBuild()) {
			return true;
		}

		return false;
	}

	/**
	 * Two independent checks: the rescan and the tidy jobs can both be scheduled in one upgrade. A
	 * last-known code of -1 counts as in range for both rescan tests and passes both tidy tests
	 * since -1 is below 70 and 15540.
	 */
	@Override
	protected void onVersionUpgrade(final int mLastKnownVersionCode, final int mCurrentVersionCode) {
		// Full rescan needs last in 66..69 or -1 and current in 70..14999; for example 67 to 70
		// rescans, while 65 to 70 does not.
		final boolean rescanMediaStoreFull = (mLastKnownVersionCode == -1 || (mLastKnownVersionCode >= 66 && mLastKnownVersionCode <= 69)) && (mCurrentVersionCode < 15000 && mCurrentVersionCode >= 70);
		// Partial rescan needs last in 15500..15530 or -1 and current at least 15540; for example
		// 15520 to 15540 rescans, while 15535 to 15540 does not.
		final boolean rescanMediaStorePartial = (mLastKnownVersionCode == -1 || (mLastKnownVersionCode >= 15500 && mLastKnownVersionCode <= 15530)) && (mCurrentVersionCode >= 15540);
		if (rescanMediaStoreFull || rescanMediaStorePartial) {
			// Only the download directory is handed to the media scanner, not the whole storage.
			SDIServiceJobUtil.ScanWithMediaScannerIntentService.scheduleScanPath(getApplicationContext(), SDIDownloadTrackJob.getDownloadDirectoryPath(getApplicationContext()));
		}
		// For example 68 to 71 both rescans and tidies, while 67 to 70 rescans but skips the tidy
		// because current is below 71.
		final boolean tidyMediaStoreFull = (mLastKnownVersionCode <= 70 && mCurrentVersionCode < 15000 && mCurrentVersionCode >= 71);
		// For example -1 to 15550 passes both the partial rescan and the partial tidy, while 15520
		// to 15540 rescans without tidying.
		final boolean tidyMediaStorePartial = (mLastKnownVersionCode <= 15540 && mCurrentVersionCode >= 15550);
		if (tidyMediaStoreFull || tidyMediaStorePartial) {
			SDIFileSystemJobUtil.TidyMediaStoreIntentService.startTidyMediaStore(getApplicationContext());
		}
	}

	@Override
	public void onAction(final String action, final Intent intent) {
		// The base class handles the action first; action must be non-null since equals is called
		// on it.
		super.onAction(action, intent);
		if (action.equals("download_queue_modified")) {
			// Reaching here forces creation of the lazy downloader if nothing has asked for it
			// yet.
			mDownloader.get().processQueue();
		} else if (action.equals("user_login_successful")) {
			// Only these two actions are registered as broadcast actions in registerSyncActions.
			SDIApplication.getDataHub().refreshUserContent(false);
		}
	}

	@Override
	protected Object[] getModules() {
		return createModules(this);
	}

	@Override
	public final Context getApplicationContext() {
		// Falls back to the application itself when the base returns null, so callers of this
		// final method never receive null.
		final Context applicationContext = super.getApplicationContext();
		if (applicationContext != null) {
			return applicationContext;
		}

		return this;
	}

	protected SDIApplicationModel getTypedModel() {
		// Throws ClassCastException if the base class holds a model that is not an
		// SDIApplicationModel.
		return (SDIApplicationModel) super.getModel();
	}

	@Override
	protected JSAModel getModel() {
		return getTypedModel();
	}

	@Override
	protected boolean shouldInitialise() {
		return true;
	}

	@Override
	protected void onStartup() {
		super.onStartup();
		// Injected fields are used straight after super.onStartup, so injection must be done by
		// then.
		setTheme(mRuntimeConfig.getThemeResId());
		getApplicationModel().registerListener(this);

		// Both receivers are stored statically for onTerminate to unregister.
		storageReceiver = SDIExternalStorageUtil.registerStorageStateReceiver(this);
		screenStateReceiver = SDIScreenStateUtil.registerScreenStateReceiver(this);
		getLegacyImageLoader();
		registerSyncActions();
		registerMediaRouter();

		if (mRuntimeConfig.hasPartner()) {
			SDIServiceJobUtil.UpdatePartnerDetailsIntentService.schedulePartnerDetailsUpdate(this);
		}

		// Country code lookup runs only while the settings lack one; onEvent reacts to a
		// country_code property change by refreshing country content.
		if (!mApplicationModel.getSettings().hasCountryCode()) {
			SDIApplicationJobUtil.DetermineCountryCodeIntentService.launch(this);
		}

		// Only the auto-upgrade and user-download sources are cleared here.
		SDIDatabaseJobLauncher.ClearCompletedDownloadsIntentService.startClearCompletedDownloads(this, new SDIDownloadTrack.DownloadSource[]{
				SDIDownloadTrack.DownloadSource.AUTO_UPGRADE,
				SDIDownloadTrack.DownloadSource.USER_DOWNLOAD
		});
		SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateNotificationCancelled(this);
		SDIDatabaseJobLauncher.UpdateStorageFoldersIntentService.startUpdateStorageFolders(this);
		SDIModelJobUtil.CacheStorageFolderStatesIntentService.startCacheStorageFolderStates(this);
		mStreamService.start();
		mMediaServer.start();
		SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startSpringCleanCacheTracks(this);

		// Both flags are read once and reused below; reading the device state creates the lazy
		// SDIDeviceState.
		final boolean shopAvailable = SDIShopHelper.isShopAvailable();
		final boolean deviceReady = getDeviceState().isReady();

		if (shopAvailable && deviceReady) {
			mApplicationJobLauncher.startPlaylistSync();
		}

		// The alarm is scheduled only while the stored next alarm time is the -1 value.
		if (getApplicationModel().getSettings().getNextAlarmTime() == -1L) {
			SDIAlarmUtil.scheduleAlarm(this);
		}

		// The user id goes out as a decimal string, to the crash reporter and the analytics
		// tracker, only when the shop is available and the id is not the -1 default; the user name
		// call needs only the shop.
		final long userId = getTypedModel().getUserId(-1L);
		if (shopAvailable && userId != -1L) {
			Crashlytics.a(Long.toString(userId));
		}
		if (shopAvailable) {
			Crashlytics.b(getTypedModel().getUserName());
		}
		if (shopAvailable && userId != -1L) {
			mAnalyticsTracker.setUserId(String.valueOf(userId));
		}

		// User content refreshes only with the shop available and not yet loaded, while local
		// media refreshes whenever it is not yet loaded.
		if (shopAvailable && !mApplicationModel.getSettings().isUserContentLoaded()) {
			SDIApplication.getDataHub().refreshUserContent(false);
		}
		if (!mApplicationModel.getSettings().isLocalMediaLoaded()) {
			SDIApplication.getDataHub().refreshLocalMedia(false);
		}

		final Intent remoteControlIntent = new Intent(this, SDIGear2RemoteControlService.class);
		// The remote control service is started on every startup.
		startService(remoteControlIntent);

		final int startupFlag = SDIConstants.STARTUP_FLAG;
		// The startup flag is set after the jobs above have been launched, and the media store
		// observers are registered last.
		getApplicationModel().getSettings().setFlag(startupFlag, true);
		registerMediaStoreObservers();
	}

	@Override
	public boolean isDebugBuild() {
		// isDemoModeEnabled reads sInstance, so demo mode only counts once the instance exists.
		if (super.isDebugBuild() || isDemoModeEnabled()) {
			return true;
		}

		return false;
	}

	@Override
	protected boolean isDebugEnabled() {
		// The if body is empty, so this returns false either way.
		if (isDebugBuild()) {
		}

		return false;
	}

	@Override
	protected String getServerHost() {
		// Host and port are fixed values with no build or config dependence in this class.
		return "192.168.0.4";
	}

	@Override
	protected int getServerPort() {
		return 8888;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// The strict thread policy is set before super.onCreate, so it already covers the base
		// class's startup on this thread; penaltyLog only logs violations. The version check keeps
		// StrictMode, added in Gingerbread, off older devices, which is why NewApi lint is
		// suppressed.
		if (isDebugBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		}

		super.onCreate();
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		// The two checks are separate ifs, so one event could trigger both blocks.
		if (event.equals("storage_folder_state")) {
			SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateNotificationFailed(this);
			mDownloader.get().processQueue();
		}

		if (event.equals("country_code")) {
			// The refresh is subscribed on the io scheduler with no callbacks, so its result is
			// discarded.
			mDataHub.get().refreshCountryContent().subscribeOn(Schedulers.io()).subscribe();
		}
	}

	@Override
	public void onTerminate() {
		// Each receiver is unregistered only if onStartup set it.
		if (SDIApplication.storageReceiver != null) {
			unregisterReceiver(SDIApplication.storageReceiver);
		}

		if (SDIApplication.screenStateReceiver != null) {
			unregisterReceiver(SDIApplication.screenStateReceiver);
		}

		getApplicationModel().unregisterListener(this);
		if (mDbHelper != null) {
			// The database helper is closed before the notification job starts, and
			// super.onTerminate runs last.
			mDbHelper.close();
		}

		SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateNotificationCancelled(getApplicationContext());
		super.onTerminate();
	}

	/**
	 * Public and non-final, so a subclass can enable demo mode, which also makes isDebugBuild and
	 * the flags built on it true.
	 */
	public boolean isDemoMode() {
		return false;
	}

	/**
	 * Whether the player only plays through a media route (a cast device), so that only a cast
	 * player keeps its notification; this app plays on the device too.
	 */
	public boolean isPlayerEnabled() {
		return false;
	}

	/**
	 * Called by the download queue once it has set up the features its downloads need from the
	 * server; the app has nothing more to start then.
	 */
	public void onFeatureInit() {
	}

	/**
	 * download_queue_modified and user_login_successful are also broadcast actions that onAction
	 * handles, besides starting their mapped services; several playlist edit actions share the
	 * playlist sync service.
	 */
	protected void registerSyncActions() {
		registerBroadcastAction("download_queue_modified");
		registerActionService("download_queue_modified", SDIModelJobUtil.UpdateModelDownloadReleaseIntentService.class);
		registerActionService("track_cache_state_updated", SDIModelJobUtil.UpdateModelDownloadReleaseIntentService.class);
		registerActionService("locker_update", SDIDatabaseJobLauncher.UpdateSessionPurchasedDownloadQueueIntentService.class);

		registerBroadcastAction("user_login_successful");
		registerActionService("user_login_successful", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_tracks_added_to_playlist_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_added_by_user_to_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_track_moved_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_soft_deleted_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_track_deleted_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);
		registerActionService("playlist_renamed_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.class);

		// Chains the storage jobs: updated storage folders start the state caching service, and
		// cached states start the cache clean service.
		registerActionService("database_storage_folders_updated", SDIModelJobUtil.CacheStorageFolderStatesIntentService.class);
		registerActionService("storage_folder_states_cached", SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.class);
	}

	protected void registerMediaRouter() {
		// CALLBACK_FLAG_PERFORM_ACTIVE_SCAN makes the router actively search for routes matching
		// the injected selector for as long as this callback stays added.
		MediaRouter.getInstance(this).addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}
}

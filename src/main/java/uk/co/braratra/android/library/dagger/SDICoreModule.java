/*
 * Builds the application-wide Dagger 1 bindings from one application Context. Most services are
 * first contributed as JDHPrioritisedObject holders into sets qualified as "prioritised". A
 * matching plain provider then reads that set through the Injected helper, lets
 * JDHPrioritisedObject.getPrioritised choose one entry, and clears the helper's field. Other
 * modules in the same graph can add their own holders to those sets, so the object handed out
 * depends on what all modules contribute. Injected is a singleton that each unwrap provider
 * depends on, and its Lazy fields defer building each set until that provider calls get().
 */
package uk.co.braratra.android.library.dagger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.DefaultQueueFactory;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.JobQueue;
import com.birbit.android.jobqueue.QueueFactory;
import com.birbit.android.jobqueue.cachedQueue.CachedJobQueue;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.inMemoryQueue.SimpleInMemoryPriorityQueue;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.eventbus.ticket.callbacks.JSAEventBusTicketMaster;
import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.ticket.JSATicketMaster;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDataHubCallbacks;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.datahub.SDINetworkHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControl;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.state.SDIPhysicalDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIKeyEventUtil;
import uk.co.braratra.android.library.util.SDIVolleyUtil;
import uk.co.braratra.commons.module.core.SCMServerConfig;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.logger.SDAndroidLogger;
import uk.co.braratra.playback.logger.SDLogger;

@Module(
        injects = {SDIApplication.class, SDICoreModule.Injected.class, SDIDatabasePlaylistPortal.class, SDIApplicationJobLauncher.class,
                SDISyncPlaylistsJob.class, SDIUpdateLoggedInUserIdJob.class, SDIMoveCompleteDownloadTracksJob.class, SDIPlayerService.class,
                SDIGear2RemoteControlService.class, SDIDbHelper.class, SDIImageLoader.class, ObjectMapper.class, SDIRuntimeConfig.class,
                Serializer.class, SCMServerUtil.OauthConsumer.class, JSAMemoryBundleManager.class, SDIAnalyticsUtil.AnalyticsTracker.class,
                RequestQueue.class, ImageLoader.class, SDIMediaServer.class, SDIStreamService.class, SDIPlayerServiceLauncher.class,
                SDIDatabasePlaylistJobLauncher.class, KeyEvent.Callback.class, SDIDownloader.class, SDIDownloadQueue.class,
                SDIDeviceState.class, SDIDataHub.class, EventBus.class, SDIApplicationModel.class,
                SDIDataHub.ObjectGraphDependencies.class, SDINetworkHub.class, SDIPlaylistPortal.class},
        staticInjections = {SDIApplication.class, SDIMediaServer.class, SDIStreamableUtil.class, SDIFailoverStreamableUtil.class,
                SDIDetermineCountryCodeJob.class},
        complete = false,
        library = true)
public class SDICoreModule {
    // This is the module's only state. Every provider that builds an Android-bound object reads
    // this context rather than taking one from the graph.
    private final Context appContext;

    // The caller should pass the application context. This same object is also bound under
    // @InjectApplicationContext, and the singletons built from it live as long as the graph.
    public SDICoreModule(Context appContext) {
        this.appContext = appContext;
    }


    // Returns a job-queue factory whose persistent queue is a CachedJobQueue over
    // SimpleInMemoryPriorityQueue, built from the given configuration and session id. Jobs marked
    // persistent are therefore kept in process memory rather than written to storage. The method
    // is static and keeps no state, so each call yields a fresh factory.
    @NonNull
    public static QueueFactory createQueueFactory() {
        return new DefaultQueueFactory() {
            @Override
            public JobQueue createPersistentQueue(Configuration configuration, long sessionId) {
                // Jobs are held in an in-memory priority queue.
                return new CachedJobQueue(new SimpleInMemoryPriorityQueue(configuration, sessionId)) {
                };
            }
        };
    }

    // This is the unqualified Context binding. It returns the same object as the
    // @InjectApplicationContext binding.
    @Provides @Singleton public Context getContext() {
        return appContext;
    }


    // Sizes the bitmap cache at one eighth of the app's memory class. getMemoryClass reports
    // megabytes, so a class of 64 gives 64 × 1024 × 1024 = 67,108,864 bytes and a cache budget of
    // 8,388,608. The int product stays in range only while the memory class is below 2048. The
    // binding is a singleton, so every consumer shares one cache.
    @Provides @Singleton public ImageLoader provideImageLoader(RequestQueue requestQueue) {
        final ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClassBytes = activityManager.getMemoryClass() * 1024 * 1024;
        final VolleyUtil.BitmapLruCache bitmapLruCache = new VolleyUtil.BitmapLruCache(memClassBytes / 8);
        return new ImageLoader(requestQueue, bitmapLruCache);
    }


    // Contributes the JobManager at priority 0. Its configuration uses createQueueFactory, so jobs
    // queued as persistent stay in memory.
    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<JobManager> provideJobManagerHolder(Context applicationContext) {
        Configuration configuration = new Configuration.Builder(appContext)
                .queueFactory(createQueueFactory())
                .build();
        return new JDHPrioritisedObject<>(0, new JobManager(configuration));
    }


    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDownloadQueue> provideDownloadQueueHolder(final Context applicationContext,
                                                                                                  final SDLogger logger,
                                                                                                  final SDIDbHelper dbHelper,
                                                                                                  final SDIDatabaseCacheTrackPortal cacheTrackPortal,
                                                                                                  final SDIDatabaseStorageFolderPortal storageFolderPortal,
                                                                                                  final SDIDeviceState deviceState) {
        // The anonymous Dependencies hands back the arguments captured from this provider. The
        // queue therefore works with the same logger, database helper, portals and device state
        // that the graph supplies to everyone else.
        SDIDownloadQueue.Dependencies dependencies = new SDIDownloadQueue.Dependencies() {
            @NonNull @Override public SDLogger logger() {
                return logger;
            }


            @NonNull @Override public SDIDbHelper dbHelper() {
                return dbHelper;
            }


            @NonNull @Override public SDIDeviceState deviceState() {
                return deviceState;
            }


            @NonNull @Override public SDIDatabaseCacheTrackPortal cacheTrackPortal() {
                return cacheTrackPortal;
            }


            @NonNull @Override public SDIDatabaseStorageFolderPortal storageFolderPortal() {
                return storageFolderPortal;
            }
        };
        return new JDHPrioritisedObject<>(0, new SDIDownloadQueue(applicationContext, dependencies));
    }


    // The ticket master is tied to the injected EventBus, which provideEventBus resolves to the
    // library's process-wide default bus.
    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<JSATicketMaster> provideTicketMasterHolder(EventBus eventBus) {
        return new JDHPrioritisedObject<>(0, new JSAEventBusTicketMaster(eventBus));
    }


    // Unlike most holders this one is not @Singleton, so every rebuild of the set re-runs it and
    // re-reads the stored consumer key and secret. Both must be present in private preferences. If
    // either is null, for example when only the key has been saved, the consumer from the runtime
    // config is used instead.
    @Provides(type = Provides.Type.SET) @Named("prioritised") JDHPrioritisedObject<SCMServerUtil.OauthConsumer> provideOauthConsumerHolder(SDIRuntimeConfig applicationConfig, @InjectPrivateSharedPreferences SharedPreferences privatePreferences) {
        String consumerKey = privatePreferences.getString("OAUTH_CONSUMER_KEY", null);
        String consumerSecret = privatePreferences.getString("OAUTH_CONSUMER_SECRET", null);
        SCMServerUtil.OauthConsumer oauthConsumer;

        if (consumerKey != null && consumerSecret != null) {
            oauthConsumer = new SCMServerUtil.OauthConsumer(consumerKey, consumerSecret);
        } else {
            oauthConsumer = applicationConfig.getOauthConsumer();
        }
        return new JDHPrioritisedObject<>(0, oauthConsumer);
    }


    /**
     * The downloader starts downloading as soon as it is built, so resolving this holder has the
     * side effect of beginning work.
     */
    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDownloader> provideDownloaderHolder(SDIDownloadQueue downloadQueue, @InjectPrivateSharedPreferences SharedPreferences privatePreferences, SDLogger logger) {
        // The queue argument comes through provideDownloadQueue, so that unwrap runs before the
        // downloader exists.
        SDIDownloader downloader = SDIDownloader.create(downloadQueue, privatePreferences, logger);
        // Start downloading.
        downloader.startDownloading(true);
        return new JDHPrioritisedObject<>(0, downloader);
    }

    // Remove the injection placeholders.
    @Provides @Singleton JSATicketMaster provideTicketMaster(Injected injected) {
        // getPrioritised picks one entry from the holders contributed to the set and returns its
        // object. The field is then cleared so Injected no longer keeps the set. Singleton scope
        // makes this run once per graph, which the clearing relies on, since a second run would
        // find the field null.
        JSATicketMaster ticketMaster = JDHPrioritisedObject.getPrioritised(injected.mTicketMaster.get());
        injected.mTicketMaster = null;
        return ticketMaster;
    }

    // The cast throws ClassCastException if the chosen root model is not an SDIApplicationModel.
    @Provides @Singleton SDIApplicationModel provideApplicationModel(@InjectApplicationModel JSAModel applicationModel) {
        return (SDIApplicationModel)applicationModel;
    }

    // Both portals are singletons, so the cache-track portal shares the same storage-folder portal
    // instance that provideStorageFolderPortal builds.
    @Provides @Singleton public SDIDatabaseCacheTrackPortal provideCacheTrackPortal(SDIDbHelper dbHelper, SDIDatabaseStorageFolderPortal storageFolderPortal) {
        return new SDIDatabaseCacheTrackPortal(dbHelper, storageFolderPortal);
    }

    @Provides @Singleton public SDIDatabaseStorageFolderPortal provideStorageFolderPortal(SDIDbHelper dbHelper) {
        return new SDIDatabaseStorageFolderPortal(dbHelper);
    }



    @Provides @Singleton public SCMServerConfig provideServerConfig(final SDIRuntimeConfig runtimeConfig) {
        return new SimpleServerConfig(runtimeConfig);
    }

    @Provides @Singleton @InjectApplicationContext public Context getApplicationContext() {
        return appContext;
    }

    @Provides @Singleton JobManager provideJobManager(Injected injected) {
        // This follows the same choose-then-clear step. Consumers get the manager configured in
        // provideJobManagerHolder unless another module's holder is chosen instead.
        JobManager jobManager = JDHPrioritisedObject.getPrioritised(injected.mJobManager.get());
        injected.mJobManager = null;
        return jobManager;
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDataHub> provideDataHubHolder(Context applicationContext) {
        return new JDHPrioritisedObject<>(0, new SDIDataHub(new SDIDataHub.ObjectGraphDependencies(applicationContext)));
    }

    // The player model is not built separately. It is read from the application model, so it
    // follows whichever root model was chosen and is subject to the same cast rule as
    // provideApplicationModel.
    @Provides @Singleton public SDIPlayerModel providePlayerModel(@InjectApplicationModel JSAModel applicationModel) {
        return ((SDIApplicationModel)applicationModel).getPlayerModel();
    }

    // A Google Analytics tracker is always built from the configured id. When the runtime config
    // also supplies a tracker, both are wrapped in a ProxyAnalyticsTracker; when it returns null,
    // the Google tracker is returned alone.
    @Provides @Singleton public SDIAnalyticsUtil.AnalyticsTracker provideAnalyticsTracker(SDIRuntimeConfig runtimeConfig) {
        final String googleAnalyticsAppId = runtimeConfig.getGoogleAnalyticsId();
        SDIAnalyticsUtil.AnalyticsTracker googleAnalyticsTracker = new SDIAnalyticsUtil.LoggedGoogleAnalyticsTracker(appContext, googleAnalyticsAppId);


        SDIAnalyticsUtil.AnalyticsTracker runtimeConfigAnalyticsTracker = runtimeConfig.getAnalyticsTracker();
        if (runtimeConfigAnalyticsTracker != null) {
            return new SDIAnalyticsUtil.ProxyAnalyticsTracker(googleAnalyticsTracker, runtimeConfigAnalyticsTracker);
        }
        return googleAnalyticsTracker;
    }

    @Provides @Singleton EventBus provideEventBus() {
        // EventBus.getDefault returns the library's process-wide instance. Code that posts to the
        // default bus without going through injection therefore reaches the same subscribers.
        return EventBus.getDefault();
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDataHubCallbacks> provideDataHubCallbacksHolder(Context applicationCotext) {
        return new JDHPrioritisedObject<>(0, new SDIDataHubCallbacks(new SDIDataHubCallbacks.ObjectGraphDependencies(applicationCotext)));
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDataHub provideDataHub(Injected injected) {
        // The first get() on the lazy set runs provideDataHubHolder, which constructs the hub and
        // its ObjectGraphDependencies.
        SDIDataHub dataHub = JDHPrioritisedObject.getPrioritised(injected.mDataHub.get());
        injected.mDataHub = null;
        return dataHub;
    }

    @Provides @Singleton public SDIStreamModel provideStreamModel(@InjectApplicationModel JSAModel applicationModel) {
        return ((SDIApplicationModel)applicationModel).getStreamModel();
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDLogger> provideSDLoggerHolder() {
        // This wraps the shared SDAndroidLogger instance rather than creating a new logger.
        return new JDHPrioritisedObject<>(0, SDAndroidLogger.getInstance());
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDINetworkHub> provideNetworkHubHolder(Context applicationContext) {
        return new JDHPrioritisedObject<>(0, new SDINetworkHub(applicationContext));
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDataHubCallbacks provideDataHubCallbacks(Injected injected) {
        SDIDataHubCallbacks dataHubCallbacks = JDHPrioritisedObject.getPrioritised(injected.mDataHubCallbacks.get());
        injected.mDataHubCallbacks = null;
        return dataHubCallbacks;
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<JSALogger> provideJSALoggerHolder() {
        return new JDHPrioritisedObject<>(0, JSAAndroidLogger.getInstance());
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDatabaseHub> provideDatabaseHubHolder(Context applicationContext) {
        return new JDHPrioritisedObject<>(0, new SDIDatabaseHub(applicationContext));
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDINetworkHub provideNetworkHub(Injected injected) {
        SDINetworkHub networkHub = JDHPrioritisedObject.getPrioritised(injected.mNetworkHub.get());
        injected.mNetworkHub = null;
        return networkHub;
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton JDHPrioritisedObject<SDIDeviceState> provideDeviceStateHolder() {
        // SDIPhysicalDeviceState is the implementation this module contributes. It is built from
        // the module's context.
        return new JDHPrioritisedObject<>(0, new SDIPhysicalDeviceState(appContext));
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDatabaseHub provideDatabaseHub(Injected injected) {
        SDIDatabaseHub databaseHub = JDHPrioritisedObject.getPrioritised(injected.mDatabaseHub.get());
        injected.mDatabaseHub = null;
        return databaseHub;
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton public JDHPrioritisedObject<RequestQueue> provideRequestQueueHolder() {
        // This is the only holder in this module with priority 1; every other holder here uses 0.
        return new JDHPrioritisedObject<>(1, SDIVolleyUtil.createRequestQueue(appContext));
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDownloader provideDownloader(Injected injected) {
        // The first get() on this lazy set runs provideDownloaderHolder. The first request for
        // SDIDownloader is therefore what starts downloading.
        SDIDownloader downloader = JDHPrioritisedObject.getPrioritised(injected.mDownloader.get());
        injected.mDownloader = null;
        return downloader;
    }

    @Provides @Singleton public JSAMemoryBundleManager provideMemoryBundleManager() {
        return new JSAMemoryBundleManager();
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDownloadQueue provideDownloadQueue(Injected injected) {
        // This unwrap also runs indirectly when provideDownloaderHolder asks the graph for
        // SDIDownloadQueue.
        SDIDownloadQueue downloadQueue = JDHPrioritisedObject.getPrioritised(injected.mDownloadQueue.get());
        injected.mDownloadQueue = null;
        return downloadQueue;
    }

    @Provides(type = Provides.Type.SET_VALUES) @Named("prioritised") @Singleton public Set<JDHPrioritisedObject<SDIRuntimeConfig>> provideRuntimeConfigHolderSet() {
        // SET_VALUES with an empty set declares the prioritised SDIRuntimeConfig set without
        // adding an entry. The set binding therefore exists, and the entries come only from what
        // other modules contribute.
        return new HashSet<>();
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDLogger provideSDLogger(Injected injected) {
        // SDLogger and JSALogger are resolved through separate sets. Each one's entry from this
        // module wraps its Android logger singleton at priority 0.
        SDLogger sdLogger = JDHPrioritisedObject.getPrioritised(injected.mSDLogger.get());
        injected.mSDLogger = null;
        return sdLogger;
    }

    // Remove the injection placeholders.
    @Provides @Singleton JSALogger provideJSALogger(Injected injected) {
        JSALogger jsaLogger = JDHPrioritisedObject.getPrioritised(injected.mJSALogger.get());
        injected.mJSALogger = null;
        return jsaLogger;
    }

    @Provides @Singleton public SDIMediaServer provideMediaServer() {
        return new SDIMediaServer(appContext);
    }

    // Remove the injection placeholders.
    @Provides @Singleton SDIDeviceState provideDeviceState(Injected injected) {
        SDIDeviceState deviceState = JDHPrioritisedObject.getPrioritised(injected.mDeviceState.get());
        injected.mDeviceState = null;
        return deviceState;
    }

    @Provides @Singleton public SDIStreamService provideStreamService() {
        return new SDIStreamService(appContext);
    }

    // The gear2 name yields a real SDIGear2RemoteControl. The unqualified SDIRemoteControl binding
    // further down returns null, so only injection sites that ask for this name receive an object.
    @Provides @Named("gear2") @Singleton public SDIRemoteControl provideRemoteControl() {
        return new SDIGear2RemoteControl(appContext);
    }

    @Provides public SCMServerUtil.OauthConsumer provideOauthConsumer(Injected injected) {
        // The Provider inside the Lazy rebuilds the set on each get(). Because neither this method
        // nor provideOauthConsumerHolder is scoped, every injection sees the preference values
        // stored at that moment. Unlike the other unwraps, the field is not cleared, because it is
        // read again on every call.
        SCMServerUtil.OauthConsumer oauthConsumer = JDHPrioritisedObject.getPrioritised(injected.mOauthConsumer.get().get());
        return oauthConsumer;
    }

    // Remove the injection placeholders.
    @Provides @Singleton public SDIRuntimeConfig provideRuntimeConfig(Injected injected) {
        // This module adds no SDIRuntimeConfig holder, only the empty set declaration. The config
        // chosen here therefore comes from holders added by other modules.
        SDIRuntimeConfig runtimeConfig = JDHPrioritisedObject.getPrioritised(injected.mRuntimeConfig.get());
        injected.mRuntimeConfig = null;
        return runtimeConfig;
    }

    @Provides @Singleton public SDIRemoteControl provideNullRemoteControl() {
        return null;
    }

    @Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton public JDHPrioritisedObject<JSAModel> provideApplicationModelHolder() {
        // Contributes a plain SDIApplicationModel, built from the module's context, as this
        // module's root model at priority 0.
        return new JDHPrioritisedObject<>(0, new SDIApplicationModel(appContext));
    }

    // Remove the injection placeholders.
    @Provides @Singleton @InjectApplicationModel JSAModel provideApplicationModelRoot(Injected injected) {
        // The root chosen here feeds provideApplicationModel, providePlayerModel and
        // provideStreamModel, and each of them casts it to SDIApplicationModel.
        JSAModel applicationModelRoot = JDHPrioritisedObject.getPrioritised(injected.mApplicationModelRoot.get());
        injected.mApplicationModelRoot = null;
        return applicationModelRoot;
    }

    @Provides @Singleton public SDIImageLoader provideSDIImageLoader() {
        return new SDIImageLoader(appContext);
    }

    @Provides @Singleton public SDIDbHelper provideDbHelper() {
        return new SDIDbHelper(appContext);
    }

    @Provides @Singleton public SDIPlaylistPortal providePlaylistPortal() {
        return new SDIDatabasePlaylistPortal(appContext);
    }

    @Provides @Singleton public SDIDatabaseJobLauncher provideDatabaseJobLauncher() {
        return new SDIDatabaseJobLauncher(appContext);
    }

    @Provides @Singleton public SDIDatabasePlaylistJobLauncher provideDatabasePlaylistJobLauncher() {
        return new SDIDatabasePlaylistJobLauncher(appContext);
    }

    @Provides @Singleton public SDIPlayerServiceLauncher providePlayerServiceLauncher() {
        return new SDIPlayerServiceLauncher(appContext, SDIPlayerService.class);
    }

    @Provides @Singleton public SDIApplicationJobLauncher provideApplicationJobLauncher() {
        return new SDIApplicationJobLauncher(appContext);
    }

    @Provides @Singleton @InjectPrivateSharedPreferences public SharedPreferences providePrivatePreferences() {
        // Mode 0 is Context.MODE_PRIVATE. The file name is derived from the context by SDIHelper.
        final String privatePreferencesName = SDIHelper.getPrivatePreferencesName(appContext);
        return appContext.getSharedPreferences(privatePreferencesName, 0);
    }

    @Provides @Singleton @InjectPublicSharedPreferences public SharedPreferences providePublicPreferences() {
        // Public settings use the package's default preferences file, which is separate from the
        // private file above.
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    @Provides @Singleton public KeyEvent.Callback provideKeyEventCallback() {
        // Key events go to a proxy over a list, which currently holds only the Chromecast
        // callback. Further handlers can be appended to the list before the proxy is built.
        List<KeyEvent.Callback> keyEventCallbackList = new ArrayList<>();
        keyEventCallbackList.add(new SDIChromecastKeyEventCallback(appContext));
        return new SDIKeyEventUtil.KeyEventCallbackProxy(keyEventCallbackList);
    }

    @Provides @Singleton public Injected provideInjected() {
        // This is built once per graph. It is passed with the application context to
        // JDHInjectUtil.inject before any unwrap provider reads its fields.
        Injected injected = new Injected();
        JDHInjectUtil.inject(appContext, injected);

        return injected;
    }

    // Holds one lazy handle per prioritised set. Lazy lets this object be created before any set
    // is built. Each unwrap provider, except the OAuth one, nulls its field after use so the
    // holder drops the set.
    static final class Injected {
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<JobManager>>> mJobManager;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDataHub>>> mDataHub;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDataHubCallbacks>>> mDataHubCallbacks;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDINetworkHub>>> mNetworkHub;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDatabaseHub>>> mDatabaseHub;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDownloader>>> mDownloader;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDownloadQueue>>> mDownloadQueue;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDLogger>>> mSDLogger;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<JSALogger>>> mJSALogger;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIDeviceState>>> mDeviceState;
        /**
         * The Provider wrapper lets each get() rebuild the unscoped consumer set instead of
         * reusing the first result.
         */
        @Inject @Named("prioritised") Lazy<Provider<Set<JDHPrioritisedObject<SCMServerUtil.OauthConsumer>>>> mOauthConsumer;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<SDIRuntimeConfig>>> mRuntimeConfig;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<JSATicketMaster>>> mTicketMaster;
        @Inject @Named("prioritised") Lazy<Set<JDHPrioritisedObject<JSAModel>>> mApplicationModelRoot;
    }

    // Reads the key and secret from the runtime config on each call rather than copying them at
    // construction.
    private static final class SimpleServerConfig implements SCMServerConfig {

        private final SDIRuntimeConfig config;

        public SimpleServerConfig(SDIRuntimeConfig config) {
            this.config = config;
        }

        @Override
        public String getConsumerKey() {
            return config.getConsumerKey();
        }

        @Override
        public String getConsumerSecret() {
            return config.getConsumerSecret();
        }
    }
}

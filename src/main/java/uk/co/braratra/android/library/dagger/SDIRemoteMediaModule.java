/*
 * Supplies singletons for routing playback to cast devices: a media-router callback, a cast
 * manager and a route selector. All three are built from one application context, and the cast
 * pieces also use the runtime config's cast application id and cast-enabled flag.
 */
package uk.co.braratra.android.library.dagger;

import android.app.Activity;
import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback;

@Module(complete = false, library = true)
public class SDIRemoteMediaModule {

    private final Context appContext;

    public SDIRemoteMediaModule(Context appContext) {
        this.appContext = appContext;
    }

    @Provides @Singleton public MediaRouter.Callback provideRouterCallback() {
        return new SDIMediaRouterCallback(appContext);
    }

    @Provides @Singleton public VideoCastManager provideVideoCastManager(SDIRuntimeConfig runtimeConfig) {
        // The cast configuration starts from the runtime config's cast application id. The manager
        // is then initialised once against the application context.
        CastConfiguration castConfiguration = new CastConfiguration.Builder(runtimeConfig.getCastApplicationId())
                .b()
                .a(Activity.class)
                .a();
        return VideoCastManager.initialize(appContext, castConfiguration);
    }

    @Provides @Singleton public MediaRouteSelector provideMediaRouteSelector(SDIRuntimeConfig runtimeConfig) {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        // When casting is disabled no control category is added, so the selector that is built has
        // no categories.
        if (runtimeConfig.isCastEnabled()) {
            builder.addControlCategory(CastMediaControlIntent.a(runtimeConfig.getCastApplicationId()));
        }
        return builder.build();
    }

}

/*
 * Static helper that runs a container's destroy callbacks when the container's activity is
 * destroyed. register hooks one lifecycle callback on the application. That callback waits for
 * that exact activity instance, removes itself and then dispatches, so each registration fires
 * once and leaves nothing registered on the application.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Ties a {@link JDDActivityContainer} to the lifecycle of its activity.
 *
 */
public final class JDDActivity {

    private JDDActivity() {
    }

    /**
     * Tells the container's lifecycle callbacks when its activity is destroyed. A container that
     * has inflated no content has no activity and is left as it is.
     *
     * @param container the container
     */
    public static void register(@NonNull final JDDActivityContainer container) {
        final Activity activity = container.activity;
        // Call this after inflateContent, which is what sets the activity; before that it returns
        // without hooking anything.
        if (activity == null) {
            return;
        }
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // An identity test: another instance of the same activity class, such as one
                // recreated after rotation, does not match.
                if (destroyed == activity) {
                    // Removed before dispatching, so the callback runs only once and the
                    // application stops holding the container.
                    application.unregisterActivityLifecycleCallbacks(this);
                    container.dispatchDestroy();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}

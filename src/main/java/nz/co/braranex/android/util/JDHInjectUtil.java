/*
 * Both public methods find the graph the same way, from the application object reached through any
 * context, so callers never hold the graph themselves. inject fills an instance's members, while
 * getInstance asks the graph for one binding.
 */
package nz.co.braranex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerApplication;

/**
 * Injects objects from the graph of the application, which is a {@link JDHDaggerApplication}.
 *
 */
public final class JDHInjectUtil {

    private JDHInjectUtil() {
    }

    /**
     * Injects the members of the instance.
     *
     * @param context  any context of the application
     * @param instance the object to inject
     */
    public static void inject(@NonNull Context context, @NonNull Object instance) {
        getObjectGraph(context).inject(instance);
    }

    /**
     * Returns the graph's instance of the type.
     *
     * @param context any context of the application
     * @param type    the type
     * @return the instance
     */
    public static <T> T getInstance(@NonNull Context context, @NonNull Class<T> type) {
        return getObjectGraph(context).get(type);
    }

    private static ObjectGraph getObjectGraph(Context context) {
        // The cast throws ClassCastException when the application class is not a
        // JDHDaggerApplication.
        return ((JDHDaggerApplication) context.getApplicationContext()).getObjectGraph();
    }
}

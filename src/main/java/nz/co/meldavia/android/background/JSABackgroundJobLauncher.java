/*
 * Holds the application context rather than the given one, so a launcher does not keep an Activity
 * alive.
 */
package nz.co.meldavia.android.background;

import android.content.Context;

/**
 * Base of the classes that start a group of background jobs; holds the application context the
 * jobs are started with.
 */
public abstract class JSABackgroundJobLauncher {

    private final Context context;

    public JSABackgroundJobLauncher(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected Context getContext() {
        return context;
    }
}

/*
 * Shows a toast only when the application is debuggable, optionally putting a shared static prefix
 * before its text. The static showToast helpers check their arguments, build the runnable on the
 * caller's thread and hand it to JSAThreadUtil.runOnUiThread. When run, it asks
 * JSAApplicationUtil.isDebuggable about its application context and, only if that returns true,
 * builds and shows the toast through the inherited createToast.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowDebugToastRunnable extends JSAShowToastRunnable {

    /**
     * Read when a runnable is constructed, so setPrefix affects only runnables created afterwards;
     * null means no prefix.
     */
    private static String prefix;


    public JSAShowDebugToastRunnable(@NonNull Context context, @StringRes int text, int duration) {
        // The resource is resolved here, on the constructing thread, and the prefix is then
        // applied to the resolved string.
        this(context, context.getString(text), duration);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
        // Example: prefix "dbg: " with text "Saved" gives "dbg: Saved"; the concatenation turns
        // any styled CharSequence into a plain String.
        super(context, prefix != null ? prefix + text : text, duration);
    }

    /**
     * Only context is checked here, because a resource ID cannot be null.
     */
    public static void showToast(@NonNull Context context, @StringRes int text, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
    }

    public static void showToast(@NonNull Context context, @NonNull CharSequence text) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        if (text == null)
            throw new NullPointerException("text cannot be null");
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text));
    }

    public static void showToast(@NonNull Context context, @NonNull CharSequence text, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        if (text == null)
            throw new NullPointerException("text cannot be null");
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
    }

    /**
     * Returns without showing anything when the application is not debuggable.
     */
    private static void showIfDebug(Context context, JSAShowDebugToastRunnable runnable) {
        if (!JSAApplicationUtil.isDebuggable(context))
            return;
        runnable.createToast().show();
    }

    public static void setPrefix(String prefix) {
        JSAShowDebugToastRunnable.prefix = prefix;
    }

    @Override
    public void run() {
        showIfDebug(getContext(), this);
    }
}

/*
 * Static helpers that check their arguments and hand an intent to Context.sendBroadcast;
 * sendAction builds a bare intent that carries only the action string.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Base class for classes that allow sending broadcasts using {@link Context#sendBroadcast(Intent)}.
 */
@Deprecated
public abstract class JSABroadcastSender {

    public static void send(@NonNull Context context, @NonNull Intent intent) {
        // The annotations do not stop null at run time, so each helper throws NullPointerException
        // with a named message before touching the context.
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        if (intent == null) { throw new NullPointerException("intent cannot be null"); }

        context.sendBroadcast(intent);
    }

    public static void sendAction(@NonNull Context context, @NonNull String action) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        if (action == null) { throw new NullPointerException("action cannot be null"); }

        context.sendBroadcast(new Intent(action));
    }
}

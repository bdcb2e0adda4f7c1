package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Generic class to encapsulate handling of Android broadcasts.
 *
 * Ensures {@link BroadcastReceiver#onReceive(Context, Intent)} can be handled by a method containing logic.
 */
@Deprecated
public class JSABroadcastHandler implements JSABroadcastActionProvider {

    /** The {@link Context} for the handler */
    private final Context appContext;

    /** set of intent actions this handler is interested in */
    private final Set<String> actions;

    /** internal broadcast receiver which will forward to the handler */
    private final BroadcastReceiver systemReceiver;

    /** The custom receiver to send onAction events to. */
    private final JSABroadcastReceiver receiver;

    /**
     * True only between a successful register and the next unregister; guards against double
     * registration with the context.
     */
    protected boolean started;

    private final boolean logUnregisterErrors;

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        this(context, receiver, new String[0]);
    }

    /**
     * Null actions in the varargs are added as-is; only addAction rejects null.
     */
    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean logUnregisterErrors, String... actions) {
        this.logUnregisterErrors = logUnregisterErrors;
        if (context == null || receiver == null) {
            throw new IllegalArgumentException();
        }

        // The application context is held so the handler does not keep a short-lived component
        // alive.
        this.appContext = context.getApplicationContext();
        this.receiver = receiver;
        // Built before the action set is filled, so an overriding createReceiver must not read the
        // actions.
        this.systemReceiver = createReceiver();

        this.actions = new HashSet<>();

        for (String action : actions) {
            this.actions.add(action);
        }
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        this(context, receiver, true, actions);
    }

    /**
     * Gets an immutable set of the actions being handled by this handler.
     *
     * @return a set of the actions being handled by this handler.
     */
    @Override
    public Set<String> getActions() {
        // A read-only view, not a copy: later addAction calls show through it.
        return Collections.unmodifiableSet(actions);
    }

    /**
     * Adds an action to be handled by this handler and registers the underlying receiver again so that it includes
     * the new action.
     *
     * @return true if the action was added otherwise false.
     */
    public boolean addAction(String action) {
        synchronized (this) {
            if (action == null) { return false; }
            boolean added = actions.add(action);
            if (!added) { return false; }
            // The filter is fixed at registration, so the receiver must be re-registered for the
            // new action to arrive. If the handler was never started, this also registers it.
            reregister();
            return true;
        }
    }

    protected BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the thread the context delivers broadcasts on; the action passed is
                // whatever the intent carries and may be null.
                JSABroadcastHandler.this.receiver.onAction(intent.getAction(), intent);
            }
        };
    }

    protected IntentFilter createIntentFilter() {
        synchronized (this) {
            IntentFilter filter = new IntentFilter();

            // Goes through getActionSet so subclasses can widen the filter, as the logged handler
            // does with its providers.
            for (String action : getActionSet()) {
                filter.addAction(action);
            }

            return filter;
        }
    }

    protected Set<String> getActionSet() {
        synchronized (this) {
            return this.actions;
        }
    }

    protected JSABroadcastReceiver getReceiver() {
        return this.receiver;
    }

    /**
     * Registers this handler.
     */
    public void register() {
        synchronized (this) {
            if (this.started) {
                return;
            }

            // With an empty action set the filter matches nothing, yet the receiver is still
            // registered.
            this.appContext.registerReceiver(this.systemReceiver, createIntentFilter());
            this.started = true;
        }
    }

    /**
     * Unregisters this handler.
     */
    public void unregister() {
        synchronized (this) {
            if (!this.started) {
                return;
            }

            // The started flag is cleared in finally so a rethrown failure still leaves the
            // handler marked stopped and register can run again.
            try {
                try {
                    this.appContext.unregisterReceiver(this.systemReceiver);
                } catch (IllegalArgumentException ex) {
                    // Unregistering a receiver the context does not know throws
                    // IllegalArgumentException; depending on the flag it is logged and swallowed
                    // or passed on.
                    if (logUnregisterErrors) {
                        JSALogUtil.logError("error unregistering receiver", ex, JSABroadcastHandler.class);
                    } else {
                        throw ex;
                    }
                }
            } finally {
                this.started = false;
            }
        }
    }

    /**
     * Unregisters the {@link BroadcastReceiver} if this handler is currently registered, then registers it.
     */
    protected void reregister() {
        synchronized (this) {
            // Unregister already returns early when not started; the check only skips the call.
            if (this.started) {
                unregister();
            }
            register();
        }
    }
}

package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Class to ensure that the broadcast receiver is only ever fired once. Once broadcast is fired the receiver will proceed to
 * unregister itself.
 *
 */
@Deprecated
public abstract class JSAOneShotBroadcastHandler extends JSABroadcastHandler {

    /**
     * The handler field must be set before any broadcast arrives, or onAction throws
     * NullPointerException.
     */
    protected static class InternalBroadcastReceiver implements JSABroadcastReceiver {

        protected JSAOneShotBroadcastHandler handler;

        @Override
        public void onAction(String action, Intent intent) {
            // if broadcast was handled
            if (handler.handleBroadcast(action, intent)) {
                // Unregisters only when handleBroadcast reports the broadcast as handled;
                // otherwise it keeps listening.
                handler.unregister();
            }
        }
    }

    public JSAOneShotBroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        super(context, receiver, actions);
    }

    /**
     * Registers this handler unless it is already registered or
     * {@link JSAOneShotBroadcastHandler#handleBroadcast(String, Intent)} reports the broadcast as handled when called
     * with null arguments.
     *
     * {@inheritDoc}
     */
    @Override
    public void register() {
        // Reads started outside the lock, so two threads may both get past this; super.register
        // checks again under the lock.
        if (this.started) {
            return;
        }

        // Calls handleBroadcast with null action and intent so a subclass can report the condition
        // is already met and skip registering entirely. Subclasses must accept the null arguments.
        if (handleBroadcast(null, null)) {
            return;
        }

        super.register();
    }

    /**
     * Handles the broadcast event to see if the handle was successful
     *
     * @param action
     *              intent action string handled
     * @param intent
     *              the {@link Intent} broadcast to handle
     * @return true if the receiver should be unregistered otherwise false.
     */
    protected abstract boolean handleBroadcast(String action, Intent intent);
}

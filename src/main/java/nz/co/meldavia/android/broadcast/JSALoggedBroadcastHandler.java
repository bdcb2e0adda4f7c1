/*
 * Extends the broadcast handler so that each received broadcast stamps its action with the current
 * time in lastReceived before it is forwarded to the receiver. Providers can be attached, and each
 * one gets a start timestamp. Because getActionSet is overridden, a provider's actions join the
 * handler's own in the intent filter, and every add or remove re-registers the handler. Queries
 * then report which of a provider's actions arrived at or after a given time.
 */
package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Class that adds a log of broadcasts received to {@link JSABroadcastHandler}.
 */
@Deprecated
public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

    /** mapping of broadcast actions to most recent time received. */
    final private Map<String, Long> lastReceived = new HashMap<>();

    /**
     * Weak keys let an attached provider be garbage collected without removeProvider; once gone,
     * its actions drop out of the filter the next time it is rebuilt.
     */
    final private Map<JSABroadcastActionProvider, BroadcastLogInfo> providerLogs;

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        this(context, receiver, new String[0]);
    }

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean logUnregisterErrors, String... actions) {
        super(context, receiver, logUnregisterErrors, actions);
        providerLogs = new WeakHashMap<>();
    }

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        this(context, receiver, true, actions);
    }

    /**
     * Gets the provider's actions that were last received at or after the specified start time.
     *
     * @param startTime
     *                  the time to get events since.
     * @return set of received broadcasts since start time.
     */
    public Set<String> getActionsSince(JSABroadcastActionProvider provider, long startTime) {
        if (provider == null) {
            throw new IllegalArgumentException();
        }

        Set<String> receivedList = new HashSet<>();

        // Only the provider's actions are checked, and an action never received has no entry and
        // is skipped. Only the latest time is kept, so with startTime 1000, an action received at
        // 900 and again at 1200 is included, but one last seen at 999 is not.
        for (String action : provider.getActions()) {
            Long timeReceived = lastReceived.get(action);
            if (timeReceived == null) {
                continue;
            }

            if (timeReceived >= startTime) {
                receivedList.add(action);
            }
        }

        return receivedList;
    }

    public void addProvider(JSABroadcastActionProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException();
        }

        // A provider that is already attached keeps its original timestamp, and no re-registration
        // happens.
        if (providerLogs.containsKey(provider)) {
            return;
        }

        providerLogs.put(provider, new BroadcastLogInfo());
        // Rebuilds the filter so the provider's actions are received. This also registers the
        // handler if it was not registered before.
        reregister();
    }

    @Override
    protected BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stamp is written before forwarding, so a receiver that queries from onAction
                // sees this broadcast counted.
                lastReceived.put(intent.getAction(), System.currentTimeMillis());
                JSALoggedBroadcastHandler.this.getReceiver().onAction(intent.getAction(), intent);
            }
        };
    }

    /**
     * Gets the provider's actions received since it was added, leaving the provider registered.
     */
    public Set<String> getActionsSinceAdded(JSABroadcastActionProvider provider) {
        BroadcastLogInfo info = providerLogs.get(provider);
        return info == null ? new HashSet<String>() : getActionsSince(provider, info.timestamp);
    }

    public Set<String> removeProvider(JSABroadcastActionProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException();
        }

        // The provider is removed before reregister so its actions leave the new filter. The
        // result is still computed from the timestamp it was added with.
        BroadcastLogInfo info = providerLogs.remove(provider);

        if (info == null) {
            return new HashSet<>();
        }

        reregister();
        return getActionsSince(provider, info.timestamp);
    }

    @Override
    protected Set<String> getActionSet() {
        synchronized (this) {
            // A fresh set on each call, so merging provider actions never alters the handler's own
            // action set.
            Set<String> actions = new HashSet<>();
            actions.addAll(super.getActionSet());

            for (JSABroadcastActionProvider provider : providerLogs.keySet()) {
                actions.addAll(provider.getActions());
            }

            return actions;
        }
    }

    private static final class BroadcastLogInfo {

        /**
         * Milliseconds from System.currentTimeMillis at the moment the provider was added.
         */
        private final long timestamp;

        private BroadcastLogInfo() {
            timestamp = System.currentTimeMillis();
        }
    }
}

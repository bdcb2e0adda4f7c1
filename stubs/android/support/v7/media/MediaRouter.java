package android.support.v7.media;

import android.content.Context;

/**
 * Stand-in for mediarouter-v7's MediaRouter (not served here). There are no route providers on
 * this machine: the router holds the callbacks it is given and never finds a route, so no cast
 * route is ever selected.
 */
public class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter sInstance;

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
    }

    public void removeCallback(Callback callback) {
    }

    /** The device's own route: no other route is ever found here. */
    public RouteInfo getSelectedRoute() {
        return DEFAULT_ROUTE;
    }

    private static final RouteInfo DEFAULT_ROUTE = new RouteInfo("DEFAULT_ROUTE");

    /** A route a router can send media to. */
    public static class RouteInfo {
        private final String id;

        public RouteInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isDefault() {
            return this == DEFAULT_ROUTE;
        }

        /** The device's own route plays locally and matches no cast selector. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            return !isDefault();
        }
    }

    /** Hears route selection changes. */
    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}

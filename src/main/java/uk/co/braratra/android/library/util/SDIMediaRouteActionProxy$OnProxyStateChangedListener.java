package uk.co.braratra.android.library.util;

/**
 * Receives ProxyState changes of SDIMediaRouteActionProxy.
 */
interface OnProxyStateChangedListener {
    void onProxyStateChanged(SDIMediaRouteActionProxy.ProxyState state);
}

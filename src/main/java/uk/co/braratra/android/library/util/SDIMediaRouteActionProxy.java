package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

/**
 * The media route (cast) button for places that have no menu item of their own: it holds a
 * {@link MediaRouteActionProvider} for the selector, opens its route chooser on
 * {@link #performAction()}, and tells its listener when a route is selected or unselected until
 * {@link #release()}.
 */
public class SDIMediaRouteActionProxy {

	/**
	 * Whether media goes to a route the proxy's selector matches.
	 */
	public enum ProxyState {
		/** No route is selected: media plays on the device. */
		DISCONNECTED,
		/** A route is selected: media goes to it. */
		CONNECTED
	}

	/**
	 * Receives ProxyState changes of SDIMediaRouteActionProxy.
	 */
	public interface OnProxyStateChangedListener {
		void onProxyStateChanged(SDIMediaRouteActionProxy.ProxyState state);
	}

	private final MediaRouteActionProvider actionProvider;
	@Nullable
	private final OnProxyStateChangedListener listener;
	private final MediaRouter router;
	private final MediaRouter.Callback routerCallback;
	private ProxyState state = ProxyState.DISCONNECTED;

	public SDIMediaRouteActionProxy(@NonNull Context context, @NonNull MediaRouteSelector selector, @Nullable OnProxyStateChangedListener listener) {
		this.listener = listener;
		this.actionProvider = new MediaRouteActionProvider(context);
		this.actionProvider.setRouteSelector(selector);
		this.router = MediaRouter.getInstance(context);
		this.routerCallback = new MediaRouter.Callback() {
			@Override
			public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
				setState(ProxyState.CONNECTED);
			}

			@Override
			public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
				setState(ProxyState.DISCONNECTED);
			}
		};
		router.addCallback(selector, routerCallback, 0);
		MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute();
		if (!selectedRoute.isDefault() && selectedRoute.matchesSelector(selector)) {
			state = ProxyState.CONNECTED;
		}
	}

	/**
	 * Opens the route chooser, as a tap on the media route button does; nothing happens while no
	 * route button can be made.
	 */
	public void performAction() {
		View routeButton = actionProvider.onCreateActionView();
		if (routeButton != null) {
			routeButton.performClick();
		}
	}

	/**
	 * Takes the proxy's callback off the process-wide router, which would otherwise keep the proxy,
	 * its listener and its context; the owner calls it when it is destroyed.
	 */
	public void release() {
		router.removeCallback(routerCallback);
	}

	public ProxyState getState() {
		return state;
	}

	private void setState(ProxyState newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		if (listener != null) {
			listener.onProxyStateChanged(newState);
		}
	}
}

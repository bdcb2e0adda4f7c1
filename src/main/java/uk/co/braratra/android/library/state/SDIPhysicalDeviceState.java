/*
 * Answers each SDIDeviceState question from the platform ConnectivityManager. The active network
 * is looked up again on every call, so each answer reflects the moment it is asked and nothing is
 * kept between calls. A missing connectivity service or no active network makes every query return
 * false.
 */
package uk.co.braratra.android.library.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device state as the device's connectivity service reports it, read on each call.
 */
public class SDIPhysicalDeviceState implements SDIDeviceState {

	private final Context mContext;

	public SDIPhysicalDeviceState(Context context) {
		// Keeps the application context when there is one, so holding this object does not keep a
		// shorter-lived context alive.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private NetworkInfo activeNetwork() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	}

	@Override
	public boolean isNetworkConnected() {
		final NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	@Override
	public boolean isNetworkConnecting() {
		final NetworkInfo network = activeNetwork();
		// True only between starting to connect and being connected; once connected, this turns
		// false and isNetworkConnected turns true.
		return network != null && network.isConnectedOrConnecting() && !network.isConnected();
	}

	@Override
	public boolean isWifiConnected() {
		final NetworkInfo network = activeNetwork();
		// Ethernet counts as Wi-Fi here: a connected network of either type makes this true.
		return network != null && network.isConnected()
				&& (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	@Override
	public boolean isMetered() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null && connectivityManager.isActiveNetworkMetered();
	}
}

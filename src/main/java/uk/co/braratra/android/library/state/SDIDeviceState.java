package uk.co.braratra.android.library.state;

/**
 * What the device offers now: a network connection and what kind it is.
 */
public interface SDIDeviceState {

	boolean isNetworkConnected();

	boolean isNetworkConnecting();

	boolean isWifiConnected();

	/** Whether the connection is charged by the amount of data (a mobile connection). */
	boolean isMetered();

	/** Whether the device can do the app's online work now: it is connected. */
	default boolean isReady() {
		return isNetworkConnected();
	}

	/** Connected, under the player service's name. */
	default boolean a() {
		return isNetworkConnected();
	}

	/** Metered, under the player service's name. */
	default boolean b() {
		return isMetered();
	}

	default boolean isConnected() {
		return isNetworkConnected();
	}

	default boolean isNetworkAvailable() {
		return isNetworkConnected();
	}

	default boolean isOnline() {
		return isNetworkConnected();
	}

	default boolean isOnWifi() {
		return isWifiConnected();
	}
}

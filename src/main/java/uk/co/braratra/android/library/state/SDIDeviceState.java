/*
 * Implementations supply four network facts, and every other method is a default built from them,
 * mostly plain aliases of isNetworkConnected or isWifiConnected. Download permission combines the
 * connection type with the download model's bandwidth override.
 */
package uk.co.braratra.android.library.state;

import uk.co.braratra.android.library.SDIApplication;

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

	/** Connected, but not over Wi-Fi: a mobile connection. */
	default boolean isMobile() {
		// Any connected link that is not Wi-Fi counts as mobile.
		return isNetworkConnected() && !isWifiConnected();
	}

	default boolean isCellularConnected() {
		return isMobile();
	}

	default boolean isMobileEnabled() {
		return isMobile();
	}

	default boolean isWifi() {
		return isWifiConnected();
	}

	default boolean isWifiEnabled() {
		return isWifiConnected();
	}

	/** "wifi", "mobile" or "none". */
	default String getConnectionType() {
		// Wi-Fi is checked first, so a device that reports Wi-Fi but not isNetworkConnected still
		// gives "wifi".
		return isWifiConnected() ? "wifi" : isNetworkConnected() ? "mobile" : "none";
	}

	/** Downloads over a mobile connection need the user's consent. */
	default boolean canDownloadOnMobileConnection() {
		return SDIApplication.getApplicationModel().getDownloadModel().isOverrideBandwidthChecks();
	}

	/** Whether a download may start now: over Wi-Fi, or over a mobile connection with consent. */
	default boolean canDownloadOnThisConnection() {
		// Example: on mobile without the override, false || (true && false) gives false; with the
		// override it gives true.
		return isWifiConnected() || (isMobile() && canDownloadOnMobileConnection());
	}
}

/*
 * Holds the app's shared startup flag, the file extensions a locker can hold, the fixed store
 * endpoint URLs, and the event posted after a purchase.
 */
package uk.co.braratra.android.library;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * Constants shared across the app. The store URLs are built from the store server's base URL
 * setting as it stands when this class is first loaded (see {@link SDIRuntimeConfig}).
 */
public final class SDIConstants {

	/** Settings flag set once startup has launched its jobs. */
	public static final int STARTUP_FLAG = 1;

	/** File extensions (lower case) of the video files a locker can hold. */
	public static final String[] VIDEO_FILE_FORMATS = {"mp4", "m4v", "mov", "avi", "wmv", "mkv"};
	/** File extensions (lower case) of the booklets a locker can hold. */
	public static final String[] PDF_FILE_FORMATS = {"pdf"};

	/**
	 * Fixed with the application instance of that moment. Unlike SDIBasketHelper, which reads the
	 * setting on each call, these URLs never change afterwards.
	 */
	private static final String STORE_BASE_URL = SDIRuntimeConfig.getStoreBaseUrl(SDIApplication.getInstance());

	/**
	 * The only one of these four paths without the version segment.
	 */
	public static final String LOCKER_URL = STORE_BASE_URL + "/user/locker";
	public static final String CARDS_URL = STORE_BASE_URL + "/1.2/user/payment/card";
	public static final String CREATE_ACCOUNT_URL = STORE_BASE_URL + "/1.2/user/signup";
	public static final String ARTIST_RELEASES_URL = STORE_BASE_URL + "/1.2/artist/releases";

	/** Posted on the event bus after a purchase went through. */
	public static class ItemsPurchasedBusEvent {
	}

	private SDIConstants() {
	}
}

/*
 * Routes the music screens and the player to the store: artists by their catalogue id or by a
 * search for their name, and releases by their catalogue id.
 */
package uk.co.braratra.android.library;

import android.app.Activity;

import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchActivity;

/**
 * Opens the store's artist and release screens from the music screens and the player.
 */
public class SDIScreenSizeHelper {

	/**
	 * Artists of this source type are the store's own, so their id is a catalogue id.
	 */
	private static final int SOURCE_TYPE_STORE = 0;

	private SDIScreenSizeHelper() {
	}

	/**
	 * Opens the store's screen of an artist given by its catalogue id.
	 */
	public static void openArtist(Activity activity, String artistName, long artistSdiId, String artistImageUrl) {
		// The image URL may be null, as the other openArtist passes it.
		SDIShopArtistDetailsActivity.start(activity, artistSdiId, artistName, artistImageUrl, null);
	}

	/**
	 * Opens the store's screen of an artist of the user's music: a store artist (source type 0)
	 * by its id, any other (music from the device) through a store search for its name.
	 */
	public static void openArtist(Activity activity, long sourceId, int sourceType, String artistName) {
		// An id of 0 or below does not count as a catalogue id even for a store artist, so it
		// falls through to the search. With neither a usable id nor a name, nothing opens.
		if (sourceType == SOURCE_TYPE_STORE && sourceId > 0) {
			openArtist(activity, artistName, sourceId, null);
		} else if (artistName != null) {
			activity.startActivity(SDIShopSearchActivity.createIntent(activity, artistName));
		}
	}

	/**
	 * The same as openArtist(activity, sourceId, sourceType, artistName).
	 */
	public static void showArtist(Activity activity, long sourceId, int sourceType, String artistName) {
		openArtist(activity, sourceId, sourceType, artistName);
	}

	/**
	 * Opens the store's screen of a release given by its catalogue id.
	 */
	public static void openRelease(Activity activity, long releaseSdiId) {
		final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		// Only the release id is set in the extras; every other field keeps its default.
		extras.releaseId = releaseSdiId;
		SDIShopReleaseActivity.start(activity, extras, "up_home_finish");
	}
}

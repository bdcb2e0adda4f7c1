/*
 * Splits download state in two. Transient queue flags and track events go through the root
 * application model as properties its listeners hear. User settings are read from and written to
 * the default shared preferences on every call, with nothing cached here, and writes commit
 * synchronously. The queued-release check queries the database directly. When the runtime config
 * locks the format, the high-quality and FLAC settings read false whatever is stored.
 */
package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * The download queue's published state (which tracks finished or failed, whether it is starting,
 * whether storage ran low) and the user's download settings, which live in the default
 * preferences.
 */
public class SDIDownloadModel {

	/**
	 * Property names under which the root model stores and announces queue state; listeners match
	 * on these strings.
	 */
	public static final String PROPERTY_INITIALISING = "download_initialising";
	public static final String PROPERTY_STORAGE_LOW = "download_storage_low";
	public static final String PROPERTY_TRACK_DOWNLOADED = "download_track_downloaded";
	public static final String PROPERTY_TRACK_FAILED = "download_track_failed";

	/**
	 * Keys in the default preferences; PREF_OVERRIDE_BANDWIDTH_CHECKS holds the consent that
	 * setNoWifiDownloadConsent writes.
	 */
	public static final String PREF_AUTO_UPGRADE_CACHE = "auto_upgrade_cache";
	public static final String PREF_OVERRIDE_BANDWIDTH_CHECKS = "download_no_wifi_consent";
	public static final String PREF_PREFERRED_DOWNLOAD_FORMAT = "preferred_download_format";
	public static final String PREF_DOWNLOAD_FLAC_IF_AVAILABLE = "download_flac_if_available";
	public static final String PREF_HIGH_QUALITY_DOWNLOADS = "high_quality_downloads";

	private final SDIApplicationModel mRoot;

	public SDIDownloadModel(SDIApplicationModel root) {
		mRoot = root;
	}

	/**
	 * Fetched on every read and write rather than held in a field.
	 */
	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mRoot.getContext());
	}

	// region queue state

	public boolean isInitialising() {
		// Reads false when the property was never set in this process.
		return mRoot.getProperty(PROPERTY_INITIALISING, Boolean.FALSE);
	}

	public void setInitialising(boolean initialising) {
		mRoot.setProperty(PROPERTY_INITIALISING, initialising);
	}

	public boolean isStorageLow() {
		return mRoot.getProperty(PROPERTY_STORAGE_LOW, Boolean.FALSE);
	}

	/**
	 * The flag stays true once set, until resetStorageLow clears it.
	 */
	public void setStorageLow() {
		mRoot.setProperty(PROPERTY_STORAGE_LOW, Boolean.TRUE);
	}

	public void resetStorageLow() {
		mRoot.setProperty(PROPERTY_STORAGE_LOW, Boolean.FALSE);
	}

	/** Tells the listeners that the track (by its database id) finished downloading. */
	public void setTrackDownloaded(long trackId) {
		// Sent as an event whose value is the track id; no getter here reads it back.
		mRoot.notifyPropertyChanged(PROPERTY_TRACK_DOWNLOADED, trackId);
	}

	/** Tells the listeners that the track (by its database id) failed to download. */
	public void setTrackFailed(long trackId) {
		mRoot.notifyPropertyChanged(PROPERTY_TRACK_FAILED, trackId);
	}

	/** Whether a track of the release (by database id) waits in the download queue. */
	public boolean isReleaseQueued(long releaseId) {
		// Looks for any download row of the release that is not in the downloaded state. LIMIT 1
		// stops at the first such row, so a release with 11 tracks downloaded and 1 failed still
		// counts as queued. Both values are bound as parameters.
		final Cursor cursor = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT 1 FROM " + SDIDownloadTrack.TABLE_NAME
				+ " JOIN sditrack ON sditrack._id = " + SDIDownloadTrack.TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_TRACK_ID
				+ " WHERE sditrack.releaseid = ? AND " + SDIDownloadTrack.TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_STATE + " != ? LIMIT 1",
				new String[]{Long.toString(releaseId), Integer.toString(SDIDownloadTrack.DownloadState.DOWNLOADED)});
		try {
			// moveToFirst is true only when such a row exists; the finally closes the cursor on
			// every path, including an exception.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	// endregion

	// region settings

	/** Whether cached (streamed) copies of owned tracks are upgraded to downloads. */
	public boolean isAutoUpgradeCacheEnabled() {
		return preferences().getBoolean(PREF_AUTO_UPGRADE_CACHE, false);
	}

	/** Whether the user agreed to download without Wi-Fi. */
	public boolean isOverrideBandwidthChecks() {
		return preferences().getBoolean(PREF_OVERRIDE_BANDWIDTH_CHECKS, false);
	}

	public void setNoWifiDownloadConsent(boolean consent) {
		// commit writes synchronously, and its boolean result is ignored.
		preferences().edit().putBoolean(PREF_OVERRIDE_BANDWIDTH_CHECKS, consent).commit();
	}

	public String getPreferredDownloadFormat() {
		// MP3 is returned when the user has never chosen a format.
		return preferences().getString(PREF_PREFERRED_DOWNLOAD_FORMAT, "MP3");
	}

	public void setPreferredDownloadFormat(String format) {
		preferences().edit().putString(PREF_PREFERRED_DOWNLOAD_FORMAT, format).commit();
	}

	public boolean isDownloadFlacIfAvailable() {
		// The stored choice is kept while the format is locked and only reads false; a lock with a
		// stored true gives false.
		return canDownloadHighQuality() && preferences().getBoolean(PREF_DOWNLOAD_FLAC_IF_AVAILABLE, false);
	}

	public void setDownloadFlacIfAvailable(boolean flac) {
		preferences().edit().putBoolean(PREF_DOWNLOAD_FLAC_IF_AVAILABLE, flac).commit();
	}

	public boolean isHighQualityDownloads() {
		return canDownloadHighQuality() && preferences().getBoolean(PREF_HIGH_QUALITY_DOWNLOADS, false);
	}

	public void setHighQualityDownloads(boolean highQuality) {
		preferences().edit().putBoolean(PREF_HIGH_QUALITY_DOWNLOADS, highQuality).commit();
	}

	/** High quality formats are offered unless the build locks the download format. */
	public boolean canDownloadHighQuality() {
		return !SDIApplication.getRuntimeConfig().isDownloadFormatLocked();
	}

	// endregion
}

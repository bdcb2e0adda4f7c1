/*
 * Reads each preference straight from the default shared preferences with a fixed default, and
 * writes with a synchronous commit. Writes made through putBoolean, putString or
 * setCustomDownloadDirectory also notify the root model's listeners under the preference key; some
 * other setters write without notifying. Shop identity comes from the root model's settings, and
 * cache dates from its separate cache settings store.
 */
package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.android.volley.Cache;

import java.io.File;
import java.util.Calendar;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob;

/**
 * The user's preferences, kept in the default preferences that the preference screen edits. A
 * change made through this model is told to the application model's listeners under the
 * preference's key.
 */
public class SDIPreferencesModel {

	public static final String PREF_CUSTOM_DOWNLOAD_DIRECTORY = "custom_download_directory";
	public static final String PREF_CUSTOM_DOWNLOAD_FOLDER_ID = "custom_download_folder_id";
	public static final String PREF_SHOW_LOCAL_MUSIC = "show_local_music";
	public static final String PREF_SHUFFLE = "shuffle";
	public static final String PREF_GAPLESS_PLAYBACK = "gapless_playback";
	public static final String PREF_INTERESTED_IN_PROMOTIONS = "interested_in_promotions";
	public static final String PREF_RESCAN_LOCAL_MUSIC = "rescan_local_music";
	public static final String PREF_UPGRADE_STREAM_TRACKS = "upgrade_stream_tracks";
	public static final String PREF_CURRENT_HOME_PAGE = "current_home_page";
	public static final String PREF_LASTFM_USERNAME = "lastfm_username";
	public static final String PREF_LASTFM_PASSWORD = "lastfm_password";
	public static final String PREF_LASTFM_CREDENTIALS_SAVED = "lastfm_credentials_saved";
	public static final String PREF_LAST_ACTIVE_DATE = "last_active_date";
	public static final String PREF_REGION = "region";

	private final SDIApplicationModel mRoot;

	public SDIPreferencesModel(SDIApplicationModel root) {
		mRoot = root;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mRoot.getContext());
	}

	/**
	 * The commit comes first, so a listener that reads the preference when notified sees the new
	 * value.
	 */
	private void putBoolean(String key, boolean value) {
		preferences().edit().putBoolean(key, value).commit();
		mRoot.notifyPropertyChanged(key, value);
	}

	private void putString(String key, String value) {
		preferences().edit().putString(key, value).commit();
		mRoot.notifyPropertyChanged(key, value);
	}

	/** Whether tracks may play one into the other without a gap. */
	public boolean isGaplessPlayback() {
		// Gapless playback defaults to on; SDIPlayerModel.setGaplessPlaybackPermitted writes this
		// same key.
		return preferences().getBoolean(PREF_GAPLESS_PLAYBACK, true);
	}

	// region downloads

	/** The folder the user chose for downloads, or null for the default one. */
	@Nullable
	public File getCustomDownloadDirectory() {
		// No stored path means the default folder; a stored path is wrapped in a File without
		// checking that it exists.
		final String path = preferences().getString(PREF_CUSTOM_DOWNLOAD_DIRECTORY, null);
		return path != null ? new File(path) : null;
	}

	/** The id of the storage folder recorded for the custom download folder, -1 when none. */
	public int getCustomDownloadFolderId() {
		return preferences().getInt(PREF_CUSTOM_DOWNLOAD_FOLDER_ID, -1);
	}

	public void setCustomDownloadDirectory(File directory, int storageFolderId) {
		// Path and folder id go in one commit, so they are stored together. A null directory
		// passes null to putString, which removes the key, and the getter then returns null.
		preferences().edit()
				.putString(PREF_CUSTOM_DOWNLOAD_DIRECTORY, directory != null ? directory.getAbsolutePath() : null)
				.putInt(PREF_CUSTOM_DOWNLOAD_FOLDER_ID, storageFolderId)
				.commit();
		// The notification carries the File, or null, not the path string.
		mRoot.notifyPropertyChanged(PREF_CUSTOM_DOWNLOAD_DIRECTORY, directory);
	}

	public boolean canDownload() {
		return mRoot.isDownloadEnabled();
	}

	public void setUpgradeStreamTracks(boolean upgrade) {
		putBoolean(PREF_UPGRADE_STREAM_TRACKS, upgrade);
	}

	// endregion

	// region shop

	public String getCountryCode() {
		return mRoot.getSettings().getCountryCode();
	}

	public String getShopId() {
		return mRoot.getSettings().getShopId();
	}

	/** The region charts are asked for: the chosen one, else the country. */
	public String getRegion() {
		final String region = preferences().getString(PREF_REGION, null);
		// Only a missing key falls back to the settings' country.
		return region != null ? region : mRoot.getSettings().getCountry();
	}

	public boolean isInterestedInPromotions() {
		return preferences().getBoolean(PREF_INTERESTED_IN_PROMOTIONS, false);
	}

	public void setInterestedInPromotions(boolean interested) {
		putBoolean(PREF_INTERESTED_IN_PROMOTIONS, interested);
	}

	public boolean isPromotionsEnabled() {
		return isInterestedInPromotions();
	}

	/** When the app was last in use; now when it never was. */
	public Calendar getLastActiveDate() {
		// -1 marks a date never stored; the Calendar then keeps the moment it was created.
		final Calendar calendar = Calendar.getInstance();
		final long time = preferences().getLong(PREF_LAST_ACTIVE_DATE, -1L);
		if (time != -1L) {
			calendar.setTimeInMillis(time);
		}
		return calendar;
	}

	public void setLastActiveDate(Calendar date) {
		preferences().edit().putLong(PREF_LAST_ACTIVE_DATE, date.getTimeInMillis()).commit();
	}

	/** The date a page of cached catalogue content was served, or the default. */
	public long getCacheDate(String key, int page, long defaultValue) {
		// Each page has its own key: key k with page 2 reads k_2.
		return mRoot.getCacheSettings().getLong(key + "_" + page, defaultValue);
	}

	public void setCacheDate(String key, int page, Cache.Entry entry) {
		// Stores the cache entry's server date, so a page's date follows what the server sent
		// rather than the device clock.
		mRoot.getCacheSettings().putLong(key + "_" + page, entry.serverDate);
	}

	/** Keeps the size of the store's artist chart, as its last page fetched gave it. */
	public void setChartArtistsMetadata(SDIGetChartArtistsJob.Metadata metadata) {
		// -1 is stored when there is no metadata, so the getter reads that case the same as never
		// stored.
		mRoot.getCacheSettings().putLong("chart_artists_total_items", metadata == null ? -1L : metadata.getTotalItems());
	}

	/** The size of the store's artist chart, -1 when not known. */
	public int getChartArtistsTotalItems() {
		return (int) mRoot.getCacheSettings().getLong("chart_artists_total_items", -1L);
	}

	// endregion

	// region music

	public boolean isShowLocalMusic() {
		return preferences().getBoolean(PREF_SHOW_LOCAL_MUSIC, true);
	}

	public boolean isShuffle() {
		return preferences().getBoolean(PREF_SHUFFLE, false);
	}

	public boolean isRescanLocalMusicEnabled() {
		return preferences().getBoolean(PREF_RESCAN_LOCAL_MUSIC, true);
	}

	public int getCurrentHomePage(int defaultPage) {
		// The caller supplies the default, so an unsaved home page reads as whatever page the
		// caller passes.
		return preferences().getInt(PREF_CURRENT_HOME_PAGE, defaultPage);
	}

	public void setCurrentHomePage(int page) {
		preferences().edit().putInt(PREF_CURRENT_HOME_PAGE, page).commit();
	}

	public void setLastfmUsername(String username) {
		putString(PREF_LASTFM_USERNAME, username);
	}

	public void setLastfmPassword(String password) {
		preferences().edit().putString(PREF_LASTFM_PASSWORD, password).commit();
	}

	public void setLastfmCredentialsSaved(boolean saved) {
		putBoolean(PREF_LASTFM_CREDENTIALS_SAVED, saved);
	}

	// endregion
}

package uk.co.braratra.android.library.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.OnPreparedData;
import uk.co.braratra.android.library.service.playerservice.remote.SDILocalMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * What this build of the app is: where the store server is, its OAuth consumer, and which
 * features it offers. The store's base URL comes from the setting {@link #PREF_STORE_BASE_URL}
 * (default preferences) or the system property of the same name, and is
 * http://127.0.0.1:{@value #DEFAULT_STORE_PORT} otherwise.
 */
public class SDIRuntimeConfig {

	public static final String PREF_STORE_BASE_URL = "store_base_url";
	public static final int DEFAULT_STORE_PORT = 8089;
	public static final String DEFAULT_STORE_BASE_URL = "http://127.0.0.1:" + DEFAULT_STORE_PORT;

	private final Context mContext;

	public SDIRuntimeConfig(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The store server's base URL, without a trailing slash, read from the setting each time. */
	public static String getStoreBaseUrl(Context context) {
		String url = null;
		if (context != null) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			url = preferences.getString(PREF_STORE_BASE_URL, null);
		}
		if (url == null || url.length() == 0) {
			url = System.getProperty(PREF_STORE_BASE_URL, DEFAULT_STORE_BASE_URL);
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String getStoreBaseUrl() {
		return getStoreBaseUrl(mContext);
	}

	// region server and services

	public String getConsumerKey() {
		return "sdi-android";
	}

	public String getConsumerSecret() {
		return "sdi-android-secret";
	}

	public SCMServerUtil.OauthConsumer getOauthConsumer() {
		return new SCMServerUtil.OauthConsumer(getConsumerKey(), getConsumerSecret());
	}

	public String getGoogleAnalyticsId() {
		return "UA-00000000-0";
	}

	/** A second analytics tracker for this build; none. */
	public SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker() {
		return null;
	}

	public String getCastApplicationId() {
		return "CC1AD845";
	}

	public boolean isCastEnabled() {
		return false;
	}

	public boolean hasPartner() {
		return false;
	}

	// endregion

	// region look and player

	public int getThemeResId() {
		return R.style.SDITheme;
	}

	public int a() {
		return getThemeResId();
	}

	/** The player that plays on the device, the default remote media player type. */
	public SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> a(Context context, SDIPlayerService playerService) {
		return new SDILocalMediaPlayer(context, playerService);
	}

	/** Told when the player starts an item at a position; this build records nothing. */
	public void a(SDIPlayableItem item, int position) {
	}

	/** Whether tracks that are not out yet may go into the play queue. */
	public boolean B() {
		return false;
	}

	/** Whether plays are scrobbled. */
	public boolean j() {
		return isLastfmEnabled();
	}

	/**
	 * Whether the folder holds the file somewhere below it, comparing canonical paths so links and
	 * dots do not matter.
	 */
	public boolean isAncestor(File folder, File file) throws IOException {
		final String folderPath = folder.getCanonicalPath();
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null) {
			if (parent.getPath().equals(folderPath)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	public String buildShareMessage(SDIRelease release) {
		return mContext.getString(R.string.sdi_share_release, release.getTitle(), release.getShareUrl());
	}

	public String buildTrackShareMessage(SDITrack track) {
		return mContext.getString(R.string.sdi_share_track, track.getTitle(), track.getShareUrl());
	}

	// endregion

	// region feature flags

	public boolean isShopEnabled() {
		return true;
	}

	public boolean isStreamingEnabled() {
		return true;
	}

	public boolean isStreamingMode() {
		return false;
	}

	public boolean isOfflineModeEnabled() {
		return false;
	}

	public boolean allowsUncachedPlayback() {
		return true;
	}

	public boolean isAudioCacheOnly() {
		return false;
	}

	public boolean isCachingEnabled() {
		return true;
	}

	public boolean isCatalogCachingSupported() {
		return true;
	}

	public boolean shouldDisableUnplayableTracks() {
		return true;
	}

	public boolean isDownloadFormatLocked() {
		return false;
	}

	public boolean isDiscountEnabled() {
		return false;
	}

	public boolean isSalePriceEnabled() {
		return false;
	}

	public boolean isGenreEnabled() {
		return true;
	}

	public boolean isHelpEnabled() {
		return true;
	}

	public boolean isLastfmEnabled() {
		return false;
	}

	public boolean isNewsletterEnabled() {
		return true;
	}

	public boolean isPromotionsEnabled() {
		return true;
	}

	public boolean isPlaylistEnabled() {
		return true;
	}

	public boolean isPrivacyPolicyEnabled() {
		return true;
	}

	public boolean isRefreshOptionEnabled() {
		return true;
	}

	public boolean isRestrictionEnabled() {
		return false;
	}

	public boolean isReviewEnabled() {
		return false;
	}

	public boolean isShareEnabled() {
		return true;
	}

	// endregion
}

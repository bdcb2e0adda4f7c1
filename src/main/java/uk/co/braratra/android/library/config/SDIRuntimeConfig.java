package uk.co.braratra.android.library.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.OnPreparedData;
import uk.co.braratra.android.library.service.playerservice.remote.SDILocalMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * What this build of the app is: where the store server is, its OAuth consumer, and which
 * features it offers. The store's base URL is the one setting the SCM endpoints read too: the
 * system property {@value SCMServerEndpointsImpl#BASE_URL_PROPERTY}, else the string resource
 * scm_server_base_url (http://127.0.0.1 and a port).
 */
public class SDIRuntimeConfig {

	private final Context mContext;

	public SDIRuntimeConfig(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The store server's base URL, without a trailing slash. */
	public static String getStoreBaseUrl(Context context) {
		final String url = System.getProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY,
				context != null ? context.getString(R.string.scm_server_base_url) : null);
		if (url == null) {
			throw new IllegalStateException("store server base URL not set: " + SCMServerEndpointsImpl.BASE_URL_PROPERTY);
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

	// region screens

	/**
	 * Opens the shop: its home screen, SDIShopHomeActivity (named here, as it comes into the build
	 * with the shop's screens).
	 */
	public void launchShop(Context context) {
		context.startActivity(new Intent().setClassName(context, "uk.co.braratra.android.library.ui.SDIShopHomeActivity"));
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

	public String getShareMessage(SDIChartTrack track) {
		return mContext.getString(R.string.sdi_share_track, track.getTitle(), track.getShareUrl());
	}

	public String buildTrackShareMessage(SDITrack track) {
		return mContext.getString(R.string.sdi_share_track, track.getTitle(), track.getShareUrl());
	}

	// endregion

	// region shop home

	/** How a grid of the shop lays out its cards. */
	public enum SpanConfig {
		STANDARD,
		SHOP_GRID,
		RELEASE_CARDS
	}

	/** An editorial section of the shop's home: its key, the link it opens and its grid. */
	public static class DynamicEditorialInfo {

		private final String mKey;
		private final String mLink;
		private final SpanConfig mSpanConfig;

		public DynamicEditorialInfo(String key, String link, SpanConfig spanConfig) {
			mKey = key;
			mLink = link;
			mSpanConfig = spanConfig;
		}

		public String getKey() {
			return mKey;
		}

		public String getLink() {
			return mLink;
		}

		public SpanConfig getSpanConfig() {
			return mSpanConfig;
		}
	}

	/** A merchandising list of the shop's home, by the store's list key, and its grid. */
	public static class DynamicMerchandisingFragmentContainer {

		public final String key;
		public final SpanConfig spanConfig;

		public DynamicMerchandisingFragmentContainer(String key, SpanConfig spanConfig) {
			this.key = key;
			this.spanConfig = spanConfig;
		}
	}

	/** The editorial sections of the shop's home, in order. */
	public List<DynamicEditorialInfo> getEditorialInfos() {
		return Collections.singletonList(new DynamicEditorialInfo("staff-picks", getStoreBaseUrl() + "/1.2/merchandising/list/staff-picks", SpanConfig.SHOP_GRID));
	}

	/** The merchandising lists of the shop's home, in order. */
	public List<DynamicMerchandisingFragmentContainer> getMerchandisingContainers() {
		return Collections.singletonList(new DynamicMerchandisingFragmentContainer("new-releases", SpanConfig.RELEASE_CARDS));
	}

	// endregion

	// region feature flags

	/** Whether a user is signed in to the store: the app holds their access token. */
	public boolean isSignedIn() {
		return SDIApplication.getApplicationModel().getAccessToken() != null;
	}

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

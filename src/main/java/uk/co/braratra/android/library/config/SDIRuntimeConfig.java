/*
 * Answers the app's questions about this build. It covers server URLs (system properties, with
 * string resources as fallback), OAuth and analytics ids, screens opened by class name, share
 * texts, the shop home layout, and fixed feature flags. The graph's instance, made by UiModule,
 * keeps a context for the share texts and the base URL. The static URL getters work without an
 * instance.
 */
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

	private long mTimestamp;

	private final Context mContext;

	public SDIRuntimeConfig(Context context) {
		// Keeps the application context when there is one, so this long-lived object does not hold
		// an activity. A context without one is kept as given.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The store server's base URL, without a trailing slash. */
	public static String getStoreBaseUrl(Context context) {
		// The property wins over the resource. With a null context and no property, the default is
		// null and the check below throws.
		final String url = System.getProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY,
				context != null ? context.getString(R.string.scm_server_base_url) : null);
		if (url == null) {
			throw new IllegalStateException("store server base URL not set: " + SCMServerEndpointsImpl.BASE_URL_PROPERTY);
		}
		// Only one trailing slash is removed, so a value ending in "//" keeps one slash.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String getStoreBaseUrl() {
		return getStoreBaseUrl(mContext);
	}

	/** The setting that points the newsletter sign-up at another address than the mailing-list service's. */
	public static final String NEWSLETTER_URL_PROPERTY = "newsletter.server.url";

	/**
	 * Where the newsletter sign-up posts: the system property {@value #NEWSLETTER_URL_PROPERTY},
	 * else the string resource sdi_newsletter_url (the stand-in store on this machine), else the
	 * mailing-list service's own URL given.
	 */
	public static String getNewsletterUrl(String defaultUrl) {
		// Null before the application exists; then only the property or defaultUrl can count.
		final Context context = SDIApplication.getInstance();
		final String configured = context != null ? context.getString(R.string.sdi_newsletter_url) : null;
		final String url = System.getProperty(NEWSLETTER_URL_PROPERTY, configured);
		// Empty counts as unset, so an empty property or resource falls through to defaultUrl.
		return url == null || url.length() == 0 ? defaultUrl : url;
	}

	// region server and services

	public String getConsumerKey() {
		return "sdi-android";
	}

	public String getConsumerSecret() {
		return "sdi-android-secret";
	}

	public SCMServerUtil.OauthConsumer getOauthConsumer() {
		// A new consumer on every call, built from the key and secret above.
		return new SCMServerUtil.OauthConsumer(getConsumerKey(), getConsumerSecret());
	}

	public String getGoogleAnalyticsId() {
		return "UA-00000000-0";
	}

	/** A second analytics tracker for this build; none. */
	public SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker() {
		// Always null here, so callers must check before using it.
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
		// Named by class so this class compiles without the shop's screens. If the activity is not
		// in the build, startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent().setClassName(context, "uk.co.braratra.android.library.ui.SDIShopHomeActivity"));
	}

	/** The intent that starts the app as its launcher does, with the extras given (may be null). */
	public Intent getLauncherIntent(Context context, boolean newTask, android.os.Bundle extras) {
		// Takes the running application's launcher class, SDIShopLaunchActivity under
		// SDIUiApplication.
		final Intent intent = new Intent(context, SDIApplication.getInstance().getLauncherActivityClass());
		if (newTask) {
			// Required when the context is not an activity, for example a service or a widget.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// putExtras returns the same intent, so both branches return that one intent.
		return extras != null ? intent.putExtras(extras) : intent;
	}

	/**
	 * Opens the sign-in screen, SDILoginActivity (named here, as it comes into the build with the
	 * account screens), over the screen that asks ({@code fromShop}: the shop, the only caller).
	 */
	public void showLogin(Context context, boolean fromShop) {
		context.startActivity(new Intent().setClassName(context, "uk.co.braratra.android.library.ui.SDILoginActivity"));
	}

	/**
	 * Opens the sign-in screen with a wish-list change (the wish-list job's arguments) that it
	 * makes once the user is signed in.
	 */
	public void requestLogin(Context context, android.os.Bundle wishlistArguments) {
		// CLEAR_TOP brings an existing sign-in screen in the task back to the top instead of
		// stacking another. The wish-list bundle travels under WISHLIST_EXTRA.
		context.startActivity(new Intent().setClassName(context, "uk.co.braratra.android.library.ui.SDILoginActivity")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("WISHLIST_EXTRA", wishlistArguments));
	}

	/**
	 * Opens the way into the shop for someone without an account: the sign-up screen,
	 * SDICreateAccountActivity, whose success the sign-in screen that asks gets back.
	 */
	public void showShopAccess(android.app.Activity activity) {
		// The calling activity's onActivityResult must match request code 104 to receive the
		// sign-up result.
		activity.startActivityForResult(new Intent().setClassName(activity, "uk.co.braratra.android.library.ui.SDICreateAccountActivity"), 104);
	}

	/**
	 * Tells the user that the store (and what comes from it, such as downloads) is not open to
	 * them: in a dialog, or with {@code asDialog} false in a toast.
	 */
	public void showShopRestricted(android.app.Activity activity, boolean asDialog) {
		if (asDialog) {
			// The support AlertDialog needs an activity with an AppCompat theme.
			new android.support.v7.app.AlertDialog.Builder(activity)
					.setTitle(R.string.sdi_shop_restricted_title)
					.setMessage(R.string.sdi_shop_restricted_message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		} else {
			android.widget.Toast.makeText(activity, R.string.sdi_shop_restricted_message, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/** A time mark a screen leaves here (the play queue screen sets -10 as it opens). */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	/** Opens the screen this build starts with: the shop. */
	public void launch(Context context) {
		launchShop(context);
	}

	// endregion

	// region look and player

	public int getThemeResId() {
		return R.style.SDITheme;
	}

	/** The player that plays on the device, the default remote media player type. */
	public SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> createLocalMediaPlayer(Context context, SDIPlayerService playerService) {
		return new SDILocalMediaPlayer(context, playerService);
	}

	/** Told when the player starts an item at a position; this build records nothing. */
	public void onItemStarted(SDIPlayableItem item, int position) {
	}

	/** Whether tracks that are not out yet may go into the play queue. */
	public boolean canQueueUnreleasedTracks() {
		return false;
	}

	/**
	 * Whether the folder holds the file somewhere below it, comparing canonical paths so links and
	 * dots do not matter.
	 */
	public boolean isAncestor(File folder, File file) throws IOException {
		// Both paths are made canonical, so ".." parts and symbolic links resolve before
		// comparing. Either call can throw IOException.
		final String folderPath = folder.getCanonicalPath();
		// Starts at the parent, so a folder is not its own ancestor. For example, folder /m and
		// file /m/x/y.mp3 match at the second step: /m/x, then /m.
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null) {
			// An exact string comparison of canonical paths.
			if (parent.getPath().equals(folderPath)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	public String buildShareMessage(SDIRelease release) {
		// The title and the share URL fill the format arguments in that order.
		return mContext.getString(R.string.sdi_share_release, release.getTitle(), release.getShareUrl());
	}

	public String getShareMessage(SDIChartTrack track) {
		// Chart tracks and catalogue tracks share the sdi_share_track format.
		return mContext.getString(R.string.sdi_share_track, track.getTitle(), track.getShareUrl());
	}

	public String buildTrackShareMessage(SDITrack track) {
		return mContext.getString(R.string.sdi_share_track, track.getTitle(), track.getShareUrl());
	}

	// endregion

	// region shop home

	/**
	 * How a grid of the shop lays out its cards. A home section shows as many releases as its
	 * span S1 to S4 gives (the integers sdi_span_s1 to sdi_span_s4).
	 */
	public enum SpanConfig {
		STANDARD,
		SHOP_GRID,
		RELEASE_CARDS,
		S1,
		S2,
		S3,
		S4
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
		// getStoreBaseUrl drops a trailing slash, so the joined link has a single slash before the
		// path. The list is immutable.
		return Collections.singletonList(new DynamicEditorialInfo("new-albums", getStoreBaseUrl() + "/1.2/merchandising/list/new-albums", SpanConfig.S2));
	}

	/** The merchandising lists of the shop's home, in order. */
	public List<DynamicMerchandisingFragmentContainer> getMerchandisingContainers() {
		// Immutable, like the editorial list, so callers cannot add sections to it.
		return Collections.singletonList(new DynamicMerchandisingFragmentContainer("new-releases", SpanConfig.S2));
	}

	// endregion

	// region feature flags

	/** Whether a user is signed in to the store: the app holds their access token. */
	public boolean isSignedIn() {
		// Any non-null token counts; whether it is still valid is not checked here.
		return SDIApplication.getApplicationModel().getAccessToken() != null;
	}

	/**
	 * This and the flags below are fixed for this build; none reads settings or the server.
	 */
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

	/** Whether plays are scrobbled. */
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
		return true;
	}

	public boolean isShareEnabled() {
		return true;
	}

	// endregion
}

/*
 * Holds the app's shared state and hands out its child models. Values live in the JSAModel store
 * through getValue and setValue, which tell the listeners, while state kept in preferences is
 * written directly and announced with notifyPropertyChanged. Many getters are aliases returning
 * the same instance. The inner Settings, CacheSettings, NetworkModel and StateModel read the outer
 * model's context, preferences and properties, so they exist only through it. setLoggedInUserId
 * succeeds only after setEmail stored the same email, and setCredentials with a new token drops
 * the stored id, so the id must be set again afterwards.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.model.SDIGenreModel;
import uk.co.braratra.android.library.model.SDIUpdateModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;

/**
 * The app's root model. Its properties are the app's live state; a change of one is told to the
 * listeners as a property change event named after the property. The signed-in user, the shop
 * and the other settings are kept in the private preferences, so they outlive the process; the
 * child models (player, download, preferences, stream) keep their properties here too.
 */
public class SDIApplicationModel extends JSAModel implements SDIStorageFolderStatePortal {

	// property (event) names
	public static final String PROPERTY_COUNTRY_CODE = "country_code";
	public static final String PROPERTY_STORAGE_FOLDER_STATE = "storage_folder_state";
	public static final String PROPERTY_PLAYLIST_SYNC = "sync_playlists_running";
	public static final String PROPERTY_DETERMINING_COUNTRY_CODE = "on_determining_country_code_change";
	public static final String PROPERTY_GEAR2_FILE_TRANSFER = "gear2_file_transfer_enabled";
	public static final String PROPERTY_LOGGED_IN_USER = "logged_in_user";
	/** The access token was set or cleared (the shop home rebuilds its drawer: the wish list is for signed-in users). */
	public static final String PROPERTY_ACCESS_TOKEN = "access_token";
	public static final String PROPERTY_SESSION_PURCHASED = "session_purchased_sdi_ids";
	public static final String PROPERTY_SESSION_PURCHASED_DOWNLOADS = "session_purchased_download_sdi_ids";
	public static final String PROPERTY_SHOP_HOME_FACETS = "shop_home_facets";
	public static final String PROPERTY_GEAR_SYNC = "gear_sync_running";
	public static final String PROPERTY_PLAYLISTS_SYNCED = "playlists_synced";

	// private preference keys
	static final String KEY_USER_ID = "user_id";
	static final String KEY_USER_NAME = "user_name";
	static final String KEY_USER_EMAIL = "user_email";
	static final String KEY_ACCESS_TOKEN = "access_token";
	static final String KEY_ACCESS_TOKEN_SECRET = "access_token_secret";

	/**
	 * The application context when there is one, so the long-lived model does not hold on to the
	 * activity or service that built it.
	 */
	private final Context mContext;
	private final Settings mSettings;
	private final CacheSettings mCacheSettings;
	private final CatalogueCache mCatalogueCache = new CatalogueCache();
	private final SDIPlayerModel mPlayerModel;
	private final SDIDownloadModel mDownloadModel;
	private final SDIPreferencesModel mPreferencesModel;
	private final SDIStreamModel mStreamModel;
	private final SDIWishlistModel mWishlistModel;
	private final SDIShopHomeModel mShopHomeModel;
	private final NetworkModel mNetworkModel;
	/**
	 * Field initializers, this one and the next four, run before the constructor body, so they are
	 * built while mSettings and the models assigned there are still null.
	 */
	private final StateModel mStateModel = new StateModel();
	private final SDIBasketModel mBasketModel = new SDIBasketModel();
	private final SDIYourMusicModel mYourMusicModel = new SDIYourMusicModel(this);
	private final SDIUpdateModel mUpdateModel = new SDIUpdateModel(this);
	private final SDIGenreModel mGenreModel = new SDIGenreModel(this);

	public SDIApplicationModel(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mSettings = new Settings();
		mCacheSettings = new CacheSettings();
		mPlayerModel = new SDIPlayerModel(this);
		mDownloadModel = new SDIDownloadModel(this);
		mPreferencesModel = new SDIPreferencesModel(this);
		mStreamModel = new SDIStreamModel(this);
		mWishlistModel = new SDIWishlistModel(this);
		mShopHomeModel = new SDIShopHomeModel(this);
		mNetworkModel = new NetworkModel();
	}

	public Context getContext() {
		return mContext;
	}

	// region properties for the child models

	/** The property's value, or the default when it has none. */
	public <T> T getProperty(String propertyName, T defaultValue) {
		return getValue(propertyName, defaultValue);
	}

	/** Sets the property and tells the listeners when it changed; true if it changed. */
	public boolean setProperty(String propertyName, Object value) {
		return setValue(propertyName, value);
	}

	/** Tells the listeners of a change that is not kept as a value here. */
	public void notifyPropertyChanged(String propertyName, Object value) {
		// Nothing is stored, so getProperty under the same name keeps returning the old value or
		// the default.
		dispatchPropertyChange(propertyName, value);
	}

	// endregion

	// region listeners, under each name the callers use

	public boolean register(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		// register and addOnEventListener add to the same list the three removal methods take
		// from, so a listener added under one name is removed under any.
		return addListener(listener);
	}

	public boolean unregister(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return removeListener(listener);
	}

	public boolean addOnEventListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return addListener(listener);
	}

	public boolean removeOnEventListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return removeListener(listener);
	}

	public boolean removeEventListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return removeListener(listener);
	}

	// endregion

	// region child models

	public SDIPlayerModel getPlayerModel() {
		// All five player getters return the one SDIPlayerModel, so queue and playback state
		// changed through one is seen through the others.
		return mPlayerModel;
	}

	public SDIPlayerModel getPlayer() {
		return mPlayerModel;
	}

	public SDIPlayerModel getPlayQueue() {
		return mPlayerModel;
	}

	public SDIPlayerModel getPlayQueueModel() {
		return mPlayerModel;
	}

	public SDIPlayerModel getPlaybackModel() {
		return mPlayerModel;
	}

	/** How the user's music is sorted and filtered. */
	public SDIYourMusicModel getYourMusicModel() {
		return mYourMusicModel;
	}

	/** The shop's genre names. */
	public SDIGenreModel getGenreModel() {
		return mGenreModel;
	}

	/** Whether the locker update is running. */
	public SDIUpdateModel getUpdateModel() {
		return mUpdateModel;
	}

	public SDIDownloadModel getDownloadModel() {
		return mDownloadModel;
	}

	public SDIWishlistModel getWishlistModel() {
		return mWishlistModel;
	}

	/** The basket the shop's screens fill and the purchase screen buys. */
	public SDIBasketModel getBasketModel() {
		return mBasketModel;
	}

	/** The basket model, as the checkout reads it (its voucher code). */
	public SDIBasketModel getCheckoutModel() {
		return mBasketModel;
	}

	public SDIShopHomeModel getShopHomeModel() {
		return mShopHomeModel;
	}

	/** The preferences, which say whether gapless playback is allowed. */
	public SDIPreferencesModel getPreferencesModel() {
		return mPreferencesModel;
	}

	public SDIStreamModel getStreamModel() {
		return mStreamModel;
	}

	public NetworkModel getNetworkModel() {
		return mNetworkModel;
	}

	public StateModel getStateModel() {
		return mStateModel;
	}

	public Settings getSettings() {
		// Every Settings getter here, and getUserAccount and getUser below, return the single
		// Settings instance, whose values live in preferences, not in fields.
		return mSettings;
	}

	public Settings getStorage() {
		return mSettings;
	}

	public Settings getShopSettings() {
		return mSettings;
	}

	public Settings getMusicSettings() {
		return mSettings;
	}

	public Settings getPlaybackSettings() {
		return mSettings;
	}

	public Settings getLibrarySettings() {
		return mSettings;
	}

	public Settings getCastSettings() {
		return mSettings;
	}

	public Settings getAutoUpgradeSettings() {
		return mSettings;
	}

	public CacheSettings getCacheSettings() {
		return mCacheSettings;
	}

	public CatalogueCache getCatalogueCache() {
		// One cache for the life of the process; clearing CacheSettings does not empty it.
		return mCatalogueCache;
	}

	public ApiConfig getApiConfig() {
		// Always the shared DEFAULT instance; nothing here switches versions.
		return ApiConfig.DEFAULT;
	}

	// endregion

	// region the signed-in user

	SharedPreferences privatePreferences() {
		// The file is opened by name on every call; the platform hands back the same
		// SharedPreferences object for a name within a process, so a commit is seen by the next
		// read.
		return mContext.getSharedPreferences(SDIHelper.getPrivatePreferencesName(mContext), Context.MODE_PRIVATE);
	}

	SharedPreferences publicPreferences() {
		// The default preferences file, where Settings reads the sort method, the on-device-only
		// and fast shuffle flags and writes auto-upgrade.
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/** The signed-in user's id, or the default when none is known. */
	public long getUserId(long defaultValue) {
		// The default comes back before setLoggedInUserId stored an id, and again after sign-out
		// or a token change removed it.
		return privatePreferences().getLong(KEY_USER_ID, defaultValue);
	}

	/** Where the user's wish-list additions come from, as the store records them: this app. */
	public String getWishlistSource() {
		return mContext.getPackageName();
	}

	public long getLoggedInUserId(long defaultValue) {
		return getUserId(defaultValue);
	}

	/**
	 * Stores the id of the signed-in user, unless another user signed in while it was looked up.
	 *
	 * @return false when the given email is no longer the signed-in user's
	 */
	public boolean setLoggedInUserId(long userId, String email) {
		// The email check and the write share the model's monitor, so they are one step for other
		// code locking this model; listeners are told only after the lock is released.
		synchronized (this) {
			final String loggedInEmail = getLoggedInUserEmail();
			// Example: the id for one account arrives after another email was stored; the emails
			// differ and nothing is written. A null stored email also refuses.
			if (loggedInEmail == null || !loggedInEmail.equals(email)) {
				return false;
			}
			// commit writes synchronously, so the id is stored before the event fires.
			privatePreferences().edit().putLong(KEY_USER_ID, userId).commit();
		}
		notifyPropertyChanged(PROPERTY_LOGGED_IN_USER, userId);
		return true;
	}

	public String getUserName() {
		return privatePreferences().getString(KEY_USER_NAME, null);
	}

	public String getUsername() {
		return getUserName();
	}

	public String getLoggedInUserEmail() {
		return privatePreferences().getString(KEY_USER_EMAIL, null);
	}

	public String getUserEmail() {
		return getLoggedInUserEmail();
	}

	/** The email last entered to sign in, or the default. */
	public String getStoredEmail(String defaultValue) {
		return privatePreferences().getString(KEY_USER_EMAIL, defaultValue);
	}

	/** Stores the e-mail the user signs in with, which is also their user name. */
	public void setEmail(String email) {
		// Both keys hold the email, so getUserName, getUsername and getStoredEmail all return it
		// afterwards.
		privatePreferences().edit().putString(KEY_USER_EMAIL, email).putString(KEY_USER_NAME, email).commit();
	}

	/**
	 * Stores the credentials a sign-in gave: the user's OAuth access token and its secret. A new
	 * token's user id is looked up again.
	 */
	public void setCredentials(String accessToken, String tokenSecret) {
		final String previous = getLoggedInAccessToken();
		// Example: stored token a and new token b remove the user id so it is looked up again; the
		// same token, or no previous token, keeps it.
		if (previous != null && !previous.equals(accessToken)) {
			privatePreferences().edit().remove(KEY_USER_ID).commit();
		}
		setAccessToken(accessToken, tokenSecret);
	}

	/** Stores the signed-in user's access token and its secret; nulls sign the user out. */
	public void setAccessToken(String token, String secret) {
		// One editor and one commit, so the token, the secret and the id change together.
		final SharedPreferences.Editor editor = privatePreferences().edit();
		// Either value null counts as sign-out: all three keys are removed, not just the missing
		// one.
		if (token == null || secret == null) {
			editor.remove(KEY_ACCESS_TOKEN).remove(KEY_ACCESS_TOKEN_SECRET).remove(KEY_USER_ID);
		} else {
			editor.putString(KEY_ACCESS_TOKEN, token).putString(KEY_ACCESS_TOKEN_SECRET, secret);
		}
		editor.commit();
		// Both events go out on sign-in and sign-out alike, carrying the token, which is null
		// after sign-out.
		notifyPropertyChanged(PROPERTY_LOGGED_IN_USER, token);
		notifyPropertyChanged(PROPERTY_ACCESS_TOKEN, token);
	}

	/** The signed-in user's access token and secret, or null when nobody is signed in. */
	@Nullable
	public JSATuple<String, String> getAccessToken() {
		final SharedPreferences preferences = privatePreferences();
		final String token = preferences.getString(KEY_ACCESS_TOKEN, null);
		final String secret = preferences.getString(KEY_ACCESS_TOKEN_SECRET, null);
		// A token without a secret, or a secret without a token, counts as nobody signed in.
		return (token != null && secret != null) ? new JSATuple<String, String>(token, secret) : null;
	}

	public JSATuple<String, String> getPublicPreferences() {
		// The same tuple as getAccessToken and getUserOauthKeys.
		return getAccessToken();
	}

	public JSATuple<String, String> getUserOauthKeys() {
		return getAccessToken();
	}

	public String getLoggedInAccessToken() {
		return privatePreferences().getString(KEY_ACCESS_TOKEN, null);
	}

	/** The app's consumer key and secret. */
	public JSATuple<String, String> getOauthKeys() {
		// A new tuple read from the runtime config on every call; nothing is stored in
		// preferences.
		return new JSATuple<String, String>(SDIApplication.getRuntimeConfig().getConsumerKey(), SDIApplication.getRuntimeConfig().getConsumerSecret());
	}

	public JSATuple<String, String> getOauthCredentials() {
		return getOauthKeys();
	}

	public JSATuple<String, String> getOAuthConsumerCredentials() {
		return getOauthKeys();
	}

	public SharedPreferences getPrivatePreferences() {
		return privatePreferences();
	}

	/** The tag this install reports itself by: the app's package name. */
	public String getAppTag() {
		// The same value as getWishlistSource.
		return mContext.getPackageName();
	}

	// endregion

	// region state flags

	/**
	 * The application's premium status, the gate of the download queue.
	 */
	public boolean isPremiumActive() {
		return SDIApplication.isPremiumActive();
	}

	public boolean isPremium() {
		return isPremiumActive();
	}

	public boolean isPlaylistSyncInProgress() {
		// False until a sync has been reported, since the property starts with no value.
		return getValue(PROPERTY_PLAYLIST_SYNC, Boolean.FALSE);
	}

	/** Sets whether a playlist sync runs; a finished sync counts as the playlists being synced. */
	public void setPlaylistSyncInProgress(boolean inProgress) {
		// Set first, so listeners of the running flag hear of the finished sync before the synced
		// flag turns true.
		setValue(PROPERTY_PLAYLIST_SYNC, inProgress);
		if (!inProgress) {
			// The first finished sync sets it; no method here sets it back to false.
			setValue(PROPERTY_PLAYLISTS_SYNCED, Boolean.TRUE);
		}
	}

	public boolean isPlaylistSyncRunning() {
		return isPlaylistSyncInProgress();
	}

	public boolean isSyncPlaylistsRunning() {
		return isPlaylistSyncInProgress();
	}

	public boolean isDeterminingCountryCode() {
		return getValue(PROPERTY_DETERMINING_COUNTRY_CODE, Boolean.FALSE);
	}

	public void setDeterminingCountryCode(boolean determining) {
		setValue(PROPERTY_DETERMINING_COUNTRY_CODE, determining);
	}

	public boolean isGear2FileTransferEnabled() {
		return getValue(PROPERTY_GEAR2_FILE_TRANSFER, Boolean.FALSE);
	}

	public void setGear2FileTransferEnabled(boolean enabled) {
		setValue(PROPERTY_GEAR2_FILE_TRANSFER, enabled);
	}

	public boolean isGearAvailable() {
		return isGear2FileTransferEnabled();
	}

	public boolean isStreamingEnabled() {
		return mStreamModel.isStreamingEnabled();
	}

	public boolean isOfflineMode() {
		return mStreamModel.isOfflineMode();
	}

	public boolean isCacheStreamedMusic() {
		return mStreamModel.isCacheStreamedMusic();
	}

	public boolean isStreamCachingEnabled() {
		// Both must hold: the runtime config allows caching and the stream model keeps streamed
		// music.
		return mCacheSettings.isCachingEnabled() && mStreamModel.isCacheStreamedMusic();
	}

	public boolean isPreviewCachingEnabled() {
		return mCacheSettings.isCachingEnabled();
	}

	public boolean isCatalogCachingEnabled() {
		// Needs caching allowed and catalogue caching supported, both from the runtime config.
		return mCacheSettings.isCachingEnabled() && SDIApplication.getRuntimeConfig().isCatalogCachingSupported();
	}

	/** Whether new downloads go to the phone's own storage rather than a removable or custom folder. */
	public boolean isUsingPhoneStorage() {
		final SDIStorageFolderState<SDIStorageFolder> state = getStorageFolderState();
		// No cached states yet, or a download folder not among them, counts as phone storage.
		return state == null || state.getFolder().isPrimaryExternalStorage();
	}

	public boolean isDownloadEnabled() {
		// Offline mode turns downloads off even where the shop is enabled; hasDownloadQuota gives
		// the same answer.
		return SDIApplication.getRuntimeConfig().isShopEnabled() && !isOfflineMode();
	}

	public boolean isGearSyncRunning() {
		return getValue(PROPERTY_GEAR_SYNC, Boolean.FALSE);
	}

	public void setGearSyncRunning(boolean running) {
		setValue(PROPERTY_GEAR_SYNC, running);
	}

	/** Whether playlists have been synced with the server since the app started. */
	public boolean isPlaylistsSynced() {
		return getValue(PROPERTY_PLAYLISTS_SYNCED, Boolean.FALSE);
	}

	/** Starts a sync of the playlists with the server. */
	public void syncPlaylists() {
		// Returns without waiting for the sync; the in-progress flag changes only through
		// setPlaylistSyncInProgress.
		new SDIApplicationJobLauncher(mContext).startPlaylistSync();
	}

	/** The player bar shows while there is something in the play queue. */
	public boolean isShowPlayerBar() {
		return mPlayerModel.hasPlayQueueItems();
	}

	public boolean hasDownloadQuota() {
		return isDownloadEnabled();
	}

	public Settings getUserAccount() {
		return mSettings;
	}

	public Settings getUser() {
		return mSettings;
	}

	/** The shop's country with its currency. */
	public Country getCountry() {
		// A new Country each call, so a changed country code is picked up at once.
		return new Country(mSettings.getCountry());
	}

	/** Store ids of the releases and tracks bought in this session. */
	public Set<Long> getSessionPurchasedSdiIds() {
		// Empty until the first purchase is added; the stored set is unmodifiable.
		return getValue(PROPERTY_SESSION_PURCHASED, Collections.<Long>emptySet());
	}

	public void addSessionPurchasedSdiIds(Set<Long> sdiIds) {
		// Copies before adding, so the stored set is never changed in place and setValue gets a
		// new value; repeated ids collapse. Example: {1, 2} plus {2, 3} stores {1, 2, 3}.
		final Set<Long> purchased = new HashSet<Long>(getSessionPurchasedSdiIds());
		purchased.addAll(sdiIds);
		setValue(PROPERTY_SESSION_PURCHASED, Collections.unmodifiableSet(purchased));
	}

	/** Store ids of the session's purchases that have been put in the download queue. */
	public Set<Long> getSessionPurchasedDownloadSdiIds() {
		return getValue(PROPERTY_SESSION_PURCHASED_DOWNLOADS, Collections.<Long>emptySet());
	}

	public void setSessionPurchasedDownloadSdiIds(Set<Long> sdiIds) {
		// Replaces rather than adds, storing a copy the caller's later changes can't reach; a null
		// set throws from the HashSet constructor.
		setValue(PROPERTY_SESSION_PURCHASED_DOWNLOADS, Collections.unmodifiableSet(new HashSet<Long>(sdiIds)));
	}

	/** Asks the shop's home screen to read its sections again. */
	public void reloadShopHomeFacets() {
		// A null value and nothing stored: the event is only a signal to reload.
		notifyPropertyChanged(PROPERTY_SHOP_HOME_FACETS, null);
	}

	/**
	 * The store's artists of a genre (by its tag code), in the store's order; null when the store
	 * can't give them. Blocks until the store answers.
	 */
	@Nullable
	public List<SDIArtistShopItem> getGenreArtists(String genreTagCode) {
		// Any failure, in the request, the parsing or an artist's id, is logged and becomes null,
		// the same answer as a status other than ok.
		try {
			final List<JSATuple<String, String>> params = new ArrayList<>();
			params.add(new JSATuple<>("tags", genreTagCode));
			// Blocks on the store's answer, so call this off the main thread; the only parameter
			// is tags, set to the genre code.
			final String xml = SDIServerJobUtil.getSignedXml(getContext(), "/1.2/tag/artist", params);
			// Parsed from the answer's UTF-8 bytes with a default, non-validating DOM builder.
			final org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
			// The root element's status attribute must equal ok exactly; without the attribute the
			// call also returns null.
			if (!"ok".equals(document.getDocumentElement().getAttribute("status"))) {
				return null;
			}
			final List<SDIArtistShopItem> artists = new ArrayList<>();
			// getElementsByTagName searches the whole tree in document order, so artist elements
			// are found at any depth.
			final org.w3c.dom.NodeList nodes = document.getElementsByTagName("artist");
			for (int i = 0; i < nodes.getLength(); i++) {
				final org.w3c.dom.Element node = (org.w3c.dom.Element) nodes.item(i);
				final SDIArtistShopItem artist = new SDIArtistShopItem();
				// An artist without a numeric id throws NumberFormatException, which drops the
				// whole list, not just that artist.
				artist.setId(Long.parseLong(node.getAttribute("id")));
				artist.setTitle(childText(node, "name"));
				artist.setImageUrl(childText(node, "image"));
				artists.add(artist);
			}
			return artists;
		} catch (Exception e) {
			nz.co.meldavia.android.util.JSALogUtil.logException("artists of genre " + genreTagCode + " not fetched", e);
			return null;
		}
	}

	private static String childText(org.w3c.dom.Element element, String name) {
		final org.w3c.dom.NodeList children = element.getElementsByTagName(name);
		// The first descendant of that name at any depth, with all its text; null when there is
		// none.
		return children.getLength() == 0 ? null : children.item(0).getTextContent();
	}

	// endregion

	// region storage folder states

	/** Sets the states the storage folder caching found. */
	public void setStorageFolderStates(@NonNull List<SDIStorageFolderState<SDIStorageFolder>> states) {
		// Copied and wrapped, so a later change to the caller's list doesn't alter the stored
		// value; a null list throws.
		setValue(PROPERTY_STORAGE_FOLDER_STATE, Collections.unmodifiableList(new ArrayList<SDIStorageFolderState<SDIStorageFolder>>(states)));
	}

	@NonNull
	@Override
	public List<SDIStorageFolderState<SDIStorageFolder>> getStorageFolderStates() {
		// Empty until the states are first set.
		return getValue(PROPERTY_STORAGE_FOLDER_STATE, Collections.<SDIStorageFolderState<SDIStorageFolder>>emptyList());
	}

	/** The state of the folder new downloads go to, or null when it is not among the cached ones. */
	@Nullable
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getStorageFolderState() {
		// Resolved on every call and compared with each state's folder path; File.equals compares
		// path names, not the files they lead to, so two spellings of one folder don't match.
		final File downloadDirectory = SDIDownloadTrackJob.getDownloadDirectory(mContext);
		for (SDIStorageFolderState<SDIStorageFolder> state : getStorageFolderStates()) {
			if (new File(state.getFolder().getPath()).equals(downloadDirectory)) {
				return state;
			}
		}
		return null;
	}

	@Override
	public boolean isStorageFolderAvailable(int folderId) {
		for (SDIStorageFolderState<SDIStorageFolder> state : getStorageFolderStates()) {
			final Integer id = state.getFolder().getId();
			// The id is unboxed only after the null check; the first state with that id decides,
			// and an unknown id gives false.
			if (id != null && id == folderId) {
				return state.isAvailable();
			}
		}
		return false;
	}

	// endregion

	/**
	 * The app's settings, kept in the private preferences. Changing the country code tells the
	 * listeners ({@value SDIApplicationModel#PROPERTY_COUNTRY_CODE}).
	 */
	public class Settings {

		public boolean hasCountryCode() {
			return getCountryCode() != null;
		}

		public String getCountryCode() {
			// Null until a code is stored; storing null removes it again.
			return privatePreferences().getString("country_code", null);
		}

		public void setCountryCode(String countryCode) {
			privatePreferences().edit().putString("country_code", countryCode).commit();
			// Listeners are told even when the code is unchanged.
			notifyPropertyChanged(PROPERTY_COUNTRY_CODE, countryCode);
		}

		/** The country the shop sells in: the determined one, else the device's. */
		public String getCountry() {
			final String countryCode = getCountryCode();
			return countryCode != null ? countryCode : Locale.getDefault().getCountry();
		}

		public boolean isCountryCodeDetermined() {
			return privatePreferences().getBoolean("country_code_determined", false);
		}

		public void setCountryCodeDetermined(boolean determined) {
			privatePreferences().edit().putBoolean("country_code_determined", determined).commit();
		}

		public String getShopId() {
			return privatePreferences().getString("shop_id", null);
		}

		public void setShopId(String shopId) {
			privatePreferences().edit().putString("shop_id", shopId).commit();
		}

		/** When the next alarm is due, -1 when none is scheduled. */
		public long getNextAlarmTime() {
			return privatePreferences().getLong("next_alarm_time", -1L);
		}

		public void setNextAlarmTime(long time) {
			privatePreferences().edit().putLong("next_alarm_time", time).commit();
		}

		public boolean isUserContentLoaded() {
			return privatePreferences().getBoolean("user_content_loaded", false);
		}

		public void setUserContentLoaded(boolean loaded) {
			privatePreferences().edit().putBoolean("user_content_loaded", loaded).commit();
		}

		public boolean isLocalMediaLoaded() {
			return privatePreferences().getBoolean("local_media_loaded", false);
		}

		public void setLocalMediaLoaded(boolean loaded) {
			privatePreferences().edit().putBoolean("local_media_loaded", loaded).commit();
		}

		public boolean getFlag(int flag) {
			// Each flag number has its own key, so flag 3 is stored as flag_3; an unset flag reads
			// false.
			return privatePreferences().getBoolean("flag_" + flag, false);
		}

		public void setFlag(int flag, boolean value) {
			privatePreferences().edit().putBoolean("flag_" + flag, value).commit();
		}

		/** The app's name as the store knows it. */
		public String getAppLabel() {
			return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
		}

		public boolean isSandbox() {
			return privatePreferences().getBoolean("sandbox", false);
		}

		/** A value stored per index (for example per page) under the key. */
		public long getLong(String key, int index, long defaultValue) {
			// Example: key page with index 2 reads page_2.
			return privatePreferences().getLong(key + "_" + index, defaultValue);
		}

		public long getIndexedLong(String key, int index, long defaultValue) {
			return getLong(key, index, defaultValue);
		}

		public int getPlaybackRestriction() {
			return privatePreferences().getInt("playback_restriction", 0);
		}

		public int getSortMethod() {
			// Read from the default preferences, as are the on-device-only and fast shuffle flags,
			// while the other stored settings here come from the private file.
			return publicPreferences().getInt("sort_method", 0);
		}

		public boolean isShowLocalMusic() {
			// Delegates to the preferences model, as isShuffleEnabled does.
			return mPreferencesModel.isShowLocalMusic();
		}

		public boolean isShowOnDeviceOnly() {
			return publicPreferences().getBoolean("show_on_device_only", false);
		}

		public boolean isShuffleEnabled() {
			return mPreferencesModel.isShuffle();
		}

		public boolean isFastShuffleEnabled() {
			return publicPreferences().getBoolean("fast_shuffle", false);
		}

		public boolean isCastNoticeShown() {
			return privatePreferences().getBoolean("cast_notice_shown", false);
		}

		public void setAutoUpgrade(boolean autoUpgrade) {
			// Writes the download model's key in the default preferences, not the private file.
			publicPreferences().edit().putBoolean(SDIDownloadModel.PREF_AUTO_UPGRADE_CACHE, autoUpgrade).commit();
		}
	}

	/**
	 * The dates and markers of the cached catalogue content, in their own preferences file.
	 */
	public class CacheSettings {

		private SharedPreferences preferences() {
			// A file of its own, named after the package with _cache appended, so clear() leaves
			// the account and the settings in the private file untouched.
			return mContext.getSharedPreferences(mContext.getPackageName() + "_cache", Context.MODE_PRIVATE);
		}

		public long getLong(String key, long defaultValue) {
			return preferences().getLong(key, defaultValue);
		}

		public void putLong(String key, long value) {
			preferences().edit().putLong(key, value).commit();
		}

		/** Forgets every date and marker, so the catalogue content is fetched again. */
		public void clear() {
			preferences().edit().clear().commit();
		}

		/** Whether played audio may be kept on the device. */
		public boolean isCachingEnabled() {
			// Comes from the runtime config, not this file, so clear() doesn't change it.
			return SDIApplication.getRuntimeConfig().isCachingEnabled();
		}
	}

	/**
	 * Catalogue content held in memory for this process, by key.
	 */
	public static class CatalogueCache {

		/**
		 * Every method locks the cache itself, so threads share it without taking the outer
		 * model's lock.
		 */
		private final java.util.Map<String, Object> mEntries = new java.util.HashMap<String, Object>();
		private int mGeneration;

		public synchronized Object get(String key) {
			return mEntries.get(key);
		}

		public synchronized void put(String key, Object value) {
			mEntries.put(key, value);
		}

		public synchronized void clear() {
			mEntries.clear();
		}

		/** Starts a new generation, so content fetched before it is not stored. */
		public synchronized void reset() {
			// Entries are kept, and put never looks at the generation, so a fetch must compare
			// getGeneration from before it started with the current one before storing.
			mGeneration++;
		}

		public synchronized int getGeneration() {
			return mGeneration;
		}
	}

	/** A country the shop sells in: its code and its currency. */
	public static class Country {

		private final String mCode;

		public Country(String code) {
			mCode = code;
		}

		public String getCode() {
			return mCode;
		}

		/** The currency code of the country, "GBP" for "GB"; "USD" when it is unknown. */
		public String getCurrency() {
			try {
				// The country is paired with an empty language; a code Currency doesn't know
				// throws IllegalArgumentException, which gives USD.
				return java.util.Currency.getInstance(new Locale("", mCode)).getCurrencyCode();
			} catch (IllegalArgumentException e) {
				return "USD";
			}
		}
	}

	/** The version of the store's web API the app talks. */
	public static class ApiConfig {

		/**
		 * Shared by getApiConfig; its version never changes once built.
		 */
		static final ApiConfig DEFAULT = new ApiConfig("1.2");

		private final String mApiVersion;

		public ApiConfig(String apiVersion) {
			mApiVersion = apiVersion;
		}

		public String getApiVersion() {
			return mApiVersion;
		}
	}

	/** Whether the device has a network connection now. */
	public class NetworkModel {

		public boolean isNetworkAvailable() {
			final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Asked of the system on every call; a missing manager, no active network, or one
			// still connecting all count as no connection.
			final NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			return networkInfo != null && networkInfo.isConnected();
		}
	}

	/** Whether work that must not be interrupted (a playlist sync) is running. */
	public class StateModel {

		public boolean isBusy() {
			// Busy exactly while the playlist sync flag is set; no other work counts.
			return isPlaylistSyncInProgress();
		}
	}
}

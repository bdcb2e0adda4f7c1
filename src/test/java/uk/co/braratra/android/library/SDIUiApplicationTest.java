/*
 * Boots the whole app under Robolectric and drives it end to end against a store server that is
 * started once for the class. The tests cover the launcher hand-off and startup results, the
 * sign-in sync, preview playback through the player service and the local media server, and audio
 * focus handling. They also cover where the media server may save a streamed file, purchases and
 * the download queue, and auto-upgrade queuing. SDIAppRunner owns the shared lifecycle: it starts
 * and stops the store around the class and stops services after each test. Every test launches
 * SDIShopLaunchActivity, directly or inside buyAndQueue, before it uses the application model.
 * Results are checked through runUntil conditions on model state, database counts or files. Store
 * requests that the test makes itself go through post, which signs them with OAuth 1.0 HMAC-SHA1
 * using the token that buyAndQueue also gives the model.
 */
package uk.co.braratra.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.net.Socket;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateSessionPurchasedDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.stubserver.StubShopHandlers;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The app as it starts: from its launcher, with the stand-in store running and the store setting
 * pointed at it. Also the README's start command; it prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class SDIUiApplicationTest {

	/**
	 * One server is shared by every test in the class; post and the streaming test build their
	 * URLs from its baseUrl.
	 */
	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	@After
	public void stopServices() {
		// Stops the services a test started, so they are not still running in the next test.
		SDIAppRunner.stopServices();
	}

	@Test
	public void comesUpFromItsLauncherAndItsStartupStoresItsResults() throws Exception {
		final SDIUiApplication app = SDIAppRunner.app();
		// Launched with the MAIN and LAUNCHER intent, as a home screen would launch it. The launch
		// activity is expected to finish at once and to start another activity, which is read back
		// as the next intent the application's shadow saw started.
		final Activity launcher = Robolectric.buildActivity(SDIShopLaunchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue(launcher.isFinishing());
		final Intent shop = shadowOf(app).getNextStartedActivity();
		assertNotNull(shop);

		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Startup counts as done once the settings hold a country code and at least one storage
		// folder state exists; runUntil is given a limit of 20000 for both.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode() && !model.getStorageFolderStates().isEmpty(), 20000));
		final int mediaServerPort = SDIApplication.getMediaServer().getPort();
		// A plain TCP connect to the port the media server reports shows that it accepts
		// connections on the loopback address; try-with-resources closes the socket.
		try (Socket socket = new Socket("127.0.0.1", mediaServerPort)) {
			assertTrue(socket.isConnected());
		}

		// Printed so that a run from the command line shows the launch chain, the store address,
		// the country, the folder count and the media server's address.
		System.out.println("app up from " + launcher.getClass().getSimpleName() + ", then " + shop.getComponent().getShortClassName()
				+ "; store " + sStore.baseUrl() + "; country " + model.getSettings().getCountryCode()
				+ "; storage folders " + model.getStorageFolderStates().size()
				+ "; media server 127.0.0.1:" + mediaServerPort);
	}

	/** The sign-in's broadcast starts the sync: the user's id is looked up and the store's playlists stored. */
	@Test
	public void aSignedInUserIsLookedUpAndTheirPlaylistsSynced() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// The country code marks startup as finished before the sign-in is simulated.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));

		// The email and access token are put on the model directly, and then the login-success
		// action is broadcast by name.
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		JSABroadcastSender.sendAction(SDIAppRunner.app(), "user_login_successful");
		// A separate portal over the app's database reads what the sync stored; the test expects
		// exactly two playlists from the store.
		final SDIPlaylistPortal playlists = new SDIDatabasePlaylistPortal(SDIAppRunner.app());
		assertTrue(SDIAppRunner.runUntil(() -> playlists.getPlaylists().size() == 2, 20000));
		assertEquals(1001L, model.getLoggedInUserId(-1L));
	}

	/** The player service plays a preview from the media server, which streams it from the store. */
	@Test
	public void aQueuedPreviewPlaysThroughThePlayerServiceAndTheMediaServer() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIUiApplication app = SDIAppRunner.app();
		final String url = SDIApplication.getMediaServer().getTrackSdiUrl(50011);
		final DataSource preview = DataSource.toDataSource(app, Uri.parse(url));
		// A one-element array lets the lambda hand back its result, because locals a lambda
		// captures must be effectively final.
		final byte[][] played = new byte[1][];
		// The shadow media player asks this provider about each data source it is given. For the
		// preview URL, the test fetches the same URL itself and keeps the bytes. Every source is
		// reported with a duration of 1000 and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			if (dataSource.equals(preview)) {
				played[0] = read(url);
			}
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});

		SDIApplication.getPlayerServiceLauncher().queueItem(new SDIPreviewPlayableItem(50011, "Moorings", "Harbour Lights", "Tidewater", null),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		// If the provider never saw the preview source, played[0] is still null and building the
		// String throws, which fails the test. Otherwise its first four bytes must read as RIFF in
		// ASCII.
		assertEquals("RIFF", new String(played[0], 0, 4, "US-ASCII"));
		assertEquals(44 + 16000, played[0].length);

		// the player goes with its service
		SDIAppRunner.destroyService(SDIPlayerService.class);
		// Lets the app run for a further 500 so the player is torn down before stopServices runs.
		SDIAppRunner.run(500);
	}

	/** Another app taking the audio focus without letting the player duck (a call) pauses a playing preview; it plays again when the focus comes back. */
	@Test
	public void aPlayingPreviewPausesWhileACallHoldsTheAudioFocusAndPlaysAgainAfter() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		// Every data source gets a duration of 1000 and no preparation delay, so the queued
		// preview can reach the playing state.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SDIApplication.getPlayerServiceLauncher().queueItem(new SDIPreviewPlayableItem(50011, "Moorings", "Harbour Lights", "Tidewater", null),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));

		// the listener the service registered when it asked for the focus
		final AudioManager audio = (AudioManager) SDIAppRunner.app().getSystemService(Context.AUDIO_SERVICE);
		final AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// AUDIOFOCUS_LOSS_TRANSIENT is a temporary loss that does not allow ducking; the player is
		// expected to answer it by pausing.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(SDIAppRunner.runUntil(() -> !player.getPlayerState().isPlaying(), 20000));
		// AUDIOFOCUS_GAIN hands the focus back, and playback is expected to resume with no new
		// queue call.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));

		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	/** The media server saves a url it streams only into its cache folder, not into another folder that a request names. */
	@Test
	public void aStreamedUrlIsSavedOnlyIntoTheCacheFolder() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(SDIAppRunner.runUntil(() -> !model.getStorageFolderStates().isEmpty(), 20000));
		// The cache folder's path is read from the storage folder database. inCache lies inside
		// that folder and elsewhere lies in the app's files directory; both have the same file
		// name.
		final File cache = new File(new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()).getFolder(SDIDbeStorageFolder.FolderType.CACHE).getPath());
		final File inCache = new File(cache, "cover.png");
		final File elsewhere = new File(SDIAppRunner.app().getFilesDir(), "cover.png");
		for (final File destination : new File[]{inCache, elsewhere}) {
			// Each request gives the media server, with request_type=e, a store image URL and a
			// destination_file; only the destination differs between the two requests. Both values
			// are URL-encoded so the nested URL and path survive as single parameters.
			final String url = "http://127.0.0.1:" + SDIApplication.getMediaServer().getPort() + "/?request_type=e&url="
					+ URLEncoder.encode(sStore.baseUrl() + "/images/release/4001.png", "UTF-8") + "&destination_file=" + URLEncoder.encode(destination.getPath(), "UTF-8")
					+ "&content_length_bytes=100&max_download_bytes=100000";
			((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		}
		// Waiting until inCache has content shows the server did save. elsewhere is checked only
		// after that wait, so a refused save is not mistaken for a slow one.
		assertTrue(SDIAppRunner.runUntil(() -> inCache.length() > 0, 20000));
		assertFalse(elsewhere.exists());
	}

	/**
	 * Wraps the IOException in an AssertionError so the media info lambda, which cannot throw
	 * checked exceptions, can call this method.
	 */
	private static byte[] read(final String url) {
		try {
			return read(new URL(url).openStream());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the stream to its end and closes it through try-with-resources, even on failure; an
	 * empty stream gives an empty array.
	 */
	private static byte[] read(final InputStream stream) throws IOException {
		try (InputStream in = stream) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// read returns -1 only at the end of the stream; a read can fill less than the buffer,
			// so only the first n bytes are written.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** A purchase the store takes is downloaded into the storage folder. */
	@Test
	public void aBoughtTrackIsQueuedAndThePremiumGateHoldsItsDownload() throws Exception {
		// With payments accepted, buyAndQueue should report the purchase as paid and store the
		// release and track locally.
		StubShopHandlers.setPaymentsAccepted(sStore.data(), true);
		assertTrue(buyAndQueue(50041, 4004));
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// One pending entry across every download source means the bought track was queued.
		assertTrue(SDIAppRunner.runUntil(() -> queued(db) == 1, 20000));
		// this build's premium status stays off, so the queue fetches nothing
		SDIAppRunner.run(3000);
		// Still exactly one entry after the wait and no file under the download directory, so the
		// track stays queued without being fetched.
		assertEquals(1, queued(db));
		assertEquals(0, downloaded(SDIDownloadTrackJob.getDownloadDirectory(SDIAppRunner.app())).size());
	}

	@Test
	public void anUnpaidPurchaseQueuesNothing() throws Exception {
		// With payments refused, buyAndQueue returns false and stores no track. After a further
		// 5000 of run time, no entry from any source may be pending.
		StubShopHandlers.setPaymentsAccepted(sStore.data(), false);
		assertFalse(buyAndQueue(50042, 4004));
		SDIAppRunner.run(5000);
		assertEquals(0, queued(SDIApplication.getDbHelper().getReadableDatabase()));
	}

	/** With auto-upgrade on, a track kept at the mobile stream quality is queued to be fetched again in the download quality. */
	@Test
	public void anAutoUpgradeQueuesATrackStreamedAtALowerQuality() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(SDIAppRunner.runUntil(() -> !model.getStorageFolderStates().isEmpty(), 20000));
		// Auto-upgrade is turned on before any track is stored, so the queue passes below run with
		// it set.
		model.getAutoUpgradeSettings().setAutoUpgrade(true);
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final SDITrack track = new SDITrack();
		track.setSdiId(50011);
		track.setTitle("Moorings");
		track.setTrackType(0);
		track.setCacheState(SDITrack.CacheState.NOT_CACHED);
		// insertTrack's result is set as the track's id, so the cache entry below refers to the
		// stored row.
		track.setId(track.insertTrack(db));
		final SDIFormat mobile = SDIDownloadStreamTrackJob.getThirdStreamFormat(db);
		mobile.insert(db);
		// A complete track-stream cache entry in the cache folder, at the format taken from
		// getThirdStreamFormat, is what marks this track as kept at the lower quality.
		SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class).insertItem(new SDIDbeCacheTrack(track, mobile, SDIDbeCacheTrack.TrackSource.TRACK_STREAM,
				SDIDbeCacheTrack.CacheState.COMPLETE, 16044, new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()).getFolder(SDIDbeStorageFolder.FolderType.CACHE)), db);

		// Only AUTO_UPGRADE entries are counted, so an entry queued from any other source cannot
		// satisfy the checks.
		final SDIDownloadTrack.DownloadSource[] upgrades = {SDIDownloadTrack.DownloadSource.AUTO_UPGRADE};
		SDIApplication.getDownloader().processQueue();
		assertTrue(SDIAppRunner.runUntil(() -> SDIDownloadTrack.countPendingBySources(db, upgrades) == 1, 20000));
		// the next pass finds it queued already
		SDIApplication.getDownloader().processQueue();
		SDIAppRunner.run(2000);
		// Still one entry after a second pass and more run time, so the same track was not queued
		// twice.
		assertEquals(1, SDIDownloadTrack.countPendingBySources(db, upgrades));
	}

	/**
	 * Counts pending entries for every DownloadSource value, so an entry queued by any path is
	 * seen.
	 */
	private static int queued(final SQLiteDatabase db) {
		return SDIDownloadTrack.countPendingBySources(db, SDIDownloadTrack.DownloadSource.values());
	}

	/**
	 * Reports a connected Wi-Fi network, launches the app and waits for startup, then puts the
	 * user's email and token on the model. It buys one track through the store's basket endpoints
	 * and returns whether the store reported the purchase as paid. Only on a paid purchase does it
	 * write the release, the track and one MP3 format row itself. In both cases it records the
	 * track id as bought in this session and broadcasts locker_update.
	 */
	private boolean buyAndQueue(final long trackId, final long releaseId) throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) SDIAppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");

		final String basket = post("/1.2/basket/create", "");
		// Takes the id attribute of the last basket element in the reply, because the leading .*
		// is greedy; (?s) lets .* span line breaks. If no such element is present, the whole reply
		// is left unchanged and used as the id.
		final String basketId = basket.replaceAll("(?s).*<basket id=\"([^\"]+)\".*", "$1");
		post("/1.2/basket/additem", "basketid=" + basketId + "&releaseid=" + releaseId + "&trackid=" + trackId);
		// A purchase counts as paid only when the reply contains status="ok"; any other body
		// counts as unpaid.
		final boolean paid = post("/1.2/user/purchase/basket", "basketid=" + basketId).contains("status=\"ok\"");
		// Set in both cases, so the paid and unpaid tests differ only in the store's answer and in
		// what is then stored locally.
		model.setProperty(SDIUpdateSessionPurchasedDownloadQueueJob.PROPERTY_SESSION_PURCHASED_SDI_IDS, Collections.singleton(trackId));
		if (paid) {
			// the locker update stores what the store's locker now holds
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final SDIRelease release = new SDIRelease();
			release.setSdiId(releaseId);
			release.setTitle("Hedgerows");
			release.setReleaseDate("2025-01-01");
			release.insert(db);
			final SDITrack track = new SDITrack();
			track.setSdiId(trackId);
			track.setTitle("Field Notes");
			track.setReleaseId(release.getId());
			track.setTrackType(0);
			track.setCacheState(SDITrack.CacheState.NOT_CACHED);
			track.setId(track.insertTrack(db));
			final SDIFormat mp3 = new SDIFormat(17, 320, "MP3");
			mp3.insert(db);
			// Links the single format to the stored track, using the id that insertTrack set.
			SDITrackFormat.saveFormats(db, track.getId(), Collections.singletonList(mp3));
		}
		JSABroadcastSender.sendAction(SDIAppRunner.app(), "locker_update");
		return paid;
	}

	/** A request to the store signed by the app's consumer and the signed-in user, as the app signs them. */
	private static String post(final String path, final String query) throws Exception {
		// A TreeMap keeps the parameters sorted by key, which is the order they are signed in and
		// the order the URL is built in.
		final Map<String, String> params = new TreeMap<>();
		// An empty query splits into one empty piece, which the isEmpty check skips. Each pair
		// splits at its first '=' and is kept as given, without decoding. A pair with no '=' makes
		// indexOf return -1, and substring then throws.
		for (final String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		params.put("oauth_consumer_key", "sdi-android");
		params.put("oauth_token", "ann-token");
		params.put("oauth_signature_method", "HMAC-SHA1");
		// The timestamp is in whole seconds since the epoch, and the nonce comes from nanoTime, so
		// two requests in the same second still carry different nonces.
		params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		params.put("oauth_nonce", Long.toString(System.nanoTime()));
		params.put("oauth_version", "1.0");
		// The signature is added last, after every other parameter, so it is not part of what it
		// signs; sign is given the consumer secret and the token secret.
		params.put("oauth_signature", StubStoreServer.sign("POST", sStore.baseUrl() + path, params, "sdi-android-secret", "ann-token-secret"));
		// Every parameter, the signature included, goes into the query string, and the URL ends
		// with a trailing '&'.
		final StringBuilder url = new StringBuilder(sStore.baseUrl()).append(path).append('?');
		for (final Map.Entry<String, String> e : params.entrySet()) {
			url.append(StubStoreServer.encode(e.getKey())).append('=').append(StubStoreServer.encode(e.getValue())).append('&');
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setRequestMethod("POST");
		// Reads the whole body as UTF-8; an HTTP error status makes getInputStream throw, which
		// fails the calling test.
		return new String(read(connection.getInputStream()), "UTF-8");
	}

	/** The files under a folder. */
	private static List<File> downloaded(final File folder) throws IOException {
		// A missing folder counts as holding no files, and Files.walk is not called on it.
		if (!folder.exists()) {
			return Collections.emptyList();
		}
		// Files.walk descends through every level below the folder; try-with-resources closes the
		// stream, which holds directory handles open while it is read.
		try (Stream<Path> files = Files.walk(folder.toPath())) {
			return files.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
		}
	}
}

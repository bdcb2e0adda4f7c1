/*
 * Tests the settings screen the way the app reaches it: `SDIShopLaunchActivity` starts the app,
 * and `SDIPreferenceActivity.start` opens the settings. `startApp` waits for startup work (a
 * country code and storage folder states) and, when asked, signs the user in and waits for their
 * playlists. `openSettings` then builds the settings activity and keeps its preference fragment.
 * Tests call `openSettings(boolean)` or `startApp` followed by `openSettings()`, then tap
 * preferences with `click` and confirm dialogs with `tapLatestDialog`. Between these steps, the
 * main looper is idled and the app's background effects are polled on the store, database, files
 * or started services.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment;
import uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/** The settings screen as the shop's menu opens it, with the stand-in store running. */
@RunWith(RobolectricTestRunner.class)
public class SDIPreferenceActivityTest {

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
		SDIAppRunner.stopServices();
	}

	/**
	 * Set by `startApp` and `openSettings`; null in a test until they have run.
	 */
	private SDIApplicationModel mModel;
	private SDIPreferenceActivity mSettings;
	private SDIPreferenceFragment mFragment;

	private Activity mLauncher;

	/** The app up (signed in as the test account, when asked) and the settings opened by their start. */
	private void openSettings(final boolean signedIn) throws Exception {
		startApp(signedIn);
		openSettings();
	}

	private void startApp(final boolean signedIn) throws Exception {
		mLauncher = Robolectric.buildActivity(SDIShopLaunchActivity.class).setup().get();
		mModel = SDIApplication.getApplicationModel();
		// Waits for startup to finish fetching the country code and caching storage folder states;
		// settings opened earlier might not reflect them.
		assertTrue(SDIAppRunner.runUntil(() -> mModel.getSettings().hasCountryCode() && !mModel.getStorageFolderStates().isEmpty(), 20000));
		if (signedIn) {
			mModel.setEmail("ann@example.test");
			mModel.setAccessToken("ann-token", "ann-token-secret");
			// The login broadcast makes the app do its post-login work, which is awaited as user
			// id 1001 plus its two playlists in the database.
			JSABroadcastSender.sendAction(SDIAppRunner.app(), "user_login_successful");
			assertTrue(SDIAppRunner.runUntil(() -> mModel.getLoggedInUserId(-1L) == 1001L && playlists().getPlaylists().size() == 2, 20000));
		}
	}

	private void openSettings() {
		SDIPreferenceActivity.start(mLauncher, 0);
		// Opening is a two-step process: `start` records an intent on the launcher, and that
		// intent is then used to build the real activity.
		final Intent intent = SDIAppRunner.nextStarted(SDIPreferenceActivity.class).intent;
		mSettings = Robolectric.buildActivity(SDIPreferenceActivity.class, intent).setup().get();
		// Looked up in the platform fragment manager, in the container with this id.
		mFragment = (SDIPreferenceFragment) mSettings.getFragmentManager().findFragmentById(R.id.sdi_preference_container);
	}

	private static SDIPlaylistPortal playlists() {
		// A new portal on each call, reading the current database state.
		return new SDIDatabasePlaylistPortal(SDIAppRunner.app());
	}

	private void click(final String key) {
		final Preference preference = mFragment.findPreference(key);
		preference.performClick(mFragment.getPreferenceScreen());
		// Idling runs the work the click posted, such as showing a confirmation dialog, before the
		// caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the dialog shown last. */
	static void tapLatestDialog(final int button) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be either the support or the platform `AlertDialog`; each is cast
		// to its own class to reach `getButton`. The method expects some dialog to have been
		// shown.
		if (dialog instanceof android.support.v7.app.AlertDialog) {
			((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
		} else {
			((android.app.AlertDialog) dialog).getButton(button).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signingOutClearsTheUserAndTheirPlaylistsAndUpdatesThePushTags() throws Exception {
		openSettings(true);
		// `clickMenuItem` returns true only when the item was found and handled.
		assertTrue(shadowOf(mSettings).clickMenuItem(R.id.sdi_menuItem_signOut));
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);

		// Waits both for the playlists to be removed from the database and for the push-tag update
		// service to have started.
		assertTrue(SDIAppRunner.runUntil(() -> playlists().getPlaylists().isEmpty()
				&& SDIAppRunner.startedServices().contains(SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.class.getName()), 20000));
		assertNull(mModel.getAccessToken());
		// -1 is the default passed in, returned when no user is stored.
		assertEquals(-1L, mModel.getLoggedInUserId(-1L));
	}

	/** "Clear stream cache" deletes streamed tracks but keeps downloads; "clear cache" empties the cache folder. */
	@Test
	public void theCacheClearsEmptyTheCacheFolder() throws Exception {
		openSettings(false);
		// One streamed track in the cache folder and one downloaded track in the download folder,
		// each with a real file on disk.
		final File streamed = cacheTrack(50011, SDIDbeCacheTrack.TrackSource.TRACK_STREAM, SDIDbeStorageFolder.FolderType.CACHE);
		final File downloaded = cacheTrack(50012, SDIDbeCacheTrack.TrackSource.TRACK_DOWNLOAD, SDIDbeStorageFolder.FolderType.DOWNLOAD);

		click("clear_stream_cache_pref");
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The stream cache clear has taken effect by the time the confirmation's click has run,
		// whereas the full clear below is polled.
		assertFalse(streamed.exists());
		assertTrue(downloaded.exists());

		click("clear_cache");
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SDIAppRunner.runUntil(() -> !downloaded.exists(), 20000));
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// Besides the files, the full clear leaves no rows in the cache track table.
		assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "sdicachetrack"));
	}

	/** "Remove all songs" deletes the downloads at its first confirmation, before asking about the rest. */
	@Test
	public void removeAllSongsDeletesTheDownloads() throws Exception {
		openSettings(false);
		final File downloaded = cacheTrack(50012, SDIDbeCacheTrack.TrackSource.TRACK_DOWNLOAD, SDIDbeStorageFolder.FolderType.DOWNLOAD);
		click("remove_all_songs_and_data");
		final Dialog first = ShadowDialog.getLatestDialog();
		// The first dialog is kept so the check below can tell a new confirmation from the one
		// just answered.
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(downloaded.exists());
		assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
	}

	/** A cached track of the kind and folder given, its file written as the cache writes it. */
	private static File cacheTrack(final long sdiId, final SDIDbeCacheTrack.TrackSource source, final SDIDbeStorageFolder.FolderType folderType) throws Exception {
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final SDIRelease release = new SDIRelease();
		// Inserts release 4001 and a not-yet-cached track under it. The cache-track record is then
		// made through the portal, so its local file path is the one the app itself derives.
		release.setSdiId(4001);
		release.setTitle("Low Tide");
		release.setReleaseDate("2026-03-06");
		release.insert(db);
		final SDITrack track = new SDITrack();
		track.setSdiId(sdiId);
		track.setTitle("Moorings");
		track.setReleaseId(release.getId());
		track.setTrackType(0);
		track.setCacheState(SDITrack.CacheState.NOT_CACHED);
		track.setId(track.insertTrack(db));
		final SDIDatabaseCacheTrackPortal portal = new SDIDatabaseCacheTrackPortal(SDIApplication.getDbHelper(), new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()));
		final SDIDbeCacheTrack cacheTrack = portal.insertCacheTrackInFolderType(track, SDIDownloadStreamTrackJob.getStreamFormat(db), source, 4, folderType);
		final File file = cacheTrack.getLocalFile();
		// The parent folders may not exist yet; the four bytes only make the file exist with
		// content.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[]{1, 2, 3, 4});
		}
		return file;
	}

	@Test
	public void aChosenStorageFolderBecomesTheStorageSetting() throws Exception {
		startApp(false);
		// a memory card's download folder besides the phone's
		final File card = new File(SDIAppRunner.app().getExternalFilesDir(null), "card/Music");
		// `mkdirs` returns false if the folder already exists, so this also asserts a fresh
		// folder.
		assertTrue(card.mkdirs());
		new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()).addFolder(card.getAbsolutePath(), SDIDbeStorageFolder.FolderType.EXTERNAL_DOWNLOAD, true, -1L);
		// Folder states are recomputed before the settings open, which is what makes the storage
		// preference enabled with two choices.
		SDICacheStorageFolderStatesJob.cacheStorageFolderStates(SDIAppRunner.app(), new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()), mModel);
		openSettings();
		assertTrue(mFragment.findPreference("music_storage_directory").isEnabled());

		click("music_storage_directory");
		final ShadowActivity.IntentForResult opened = SDIAppRunner.nextStarted(SDISelectDownloadDirectoryDialogActivity.class);
		// The settings start the folder picker for a result; this request code comes back with
		// that result below.
		assertEquals(108, opened.requestCode);
		final SDISelectDownloadDirectoryDialogActivity select = Robolectric.buildActivity(SDISelectDownloadDirectoryDialogActivity.class, opened.intent).setup().get();
		final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// The dialog's order follows `getStorageFolderStates`, so the card's index is read from
		// there. If the first state is the card the index is 0, otherwise 1.
		final int cardIndex = SDISelectDownloadDirectoryDialogActivity.getStorageFolderStates(mModel).get(0).getFolder().getPath().equals(card.getAbsolutePath()) ? 0 : 1;
		assertTrue(dialog.getListView().getAdapter().getItem(cardIndex).toString().contains(card.getAbsolutePath()));
		dialog.getListView().performItemClick(null, cardIndex, cardIndex);
		assertTrue(select.isFinishing());

		// Robolectric does not return results between activities, so the picker's result code and
		// intent are handed to the settings by hand.
		shadowOf(mSettings).receiveResult(opened.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertTrue(SDIAppRunner.runUntil(() -> card.equals(mModel.getPreferencesModel().getCustomDownloadDirectory()), 20000));
	}

	@Test
	public void syncFullLockerStoresTheLockersReleases() throws Exception {
		openSettings(true);
		click("sync_full_locker");
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// Polls for up to 30 s until release 4002 is stored and the update model is no longer
		// updating, so the full sync has ended before 4001 is checked.
		assertTrue(SDIAppRunner.runUntil(() -> SDIRelease.findBySdiIdAndType(db, 4002L, 0) != null && !mModel.getUpdateModel().isUpdating(), 30000));
		assertEquals("Low Tide", SDIRelease.findBySdiIdAndType(db, 4001L, 0).getTitle());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		openSettings(false);
		click("about_preference");
		final Intent intent = SDIAppRunner.nextStarted(SDIAboutActivity.class).intent;
		final SDIAboutActivity about = Robolectric.buildActivity(SDIAboutActivity.class, intent).setup().get();
		final SDIAboutPreferenceFragment fragment = (SDIAboutPreferenceFragment) about.getFragmentManager().findFragmentById(R.id.sdi_preference_container);
		assertEquals("v1.0 release", fragment.findPreference("about_app_version_preference").getSummary().toString());
		assertNotNull(fragment.findPreference("privacy_policy_preference"));
	}

	@Test
	public void helpOpensTheStoresHelpPages() throws Exception {
		openSettings(false);
		click("help_preference");
		tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The help confirmation opens a page whose data is the store's base URL followed by
		// "/help".
		assertEquals(sStore.baseUrl() + "/help", shadowOf(mSettings).getNextStartedActivity().getDataString());
	}

	@Test
	public void aChosenCountrySetsTheCountryAndItsShop() throws Exception {
		openSettings(false);
		// The preselected country comes from startup.
		assertEquals("GB", mModel.getPreferencesModel().getCountryCode());
		click("country_preference");
		final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second country; idling runs the work the choice posted before its effects are
		// checked.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("IE", mModel.getPreferencesModel().getCountryCode());
		assertEquals("74", mModel.getSettings().getShopId());
		// The summary shows the display name at the same index as the chosen item.
		assertEquals(mSettings.getResources().getStringArray(R.array.display_names)[1], mFragment.findPreference("country_preference").getSummary().toString());
	}

	@Test
	public void gaplessPlaybackIsTurnedOffAndRescanScansTheDownloadFolder() throws Exception {
		openSettings(false);
		// Gapless playback starts on, and one click turns it off at once.
		assertTrue(mModel.getPreferencesModel().isGaplessPlayback());
		click("gapless_playback_permitted_preference");
		assertFalse(mModel.getPreferencesModel().isGaplessPlayback());

		click("rescan_local_music");
		// The scan service is matched by its name ending, among the class names of all started
		// services.
		assertTrue(SDIAppRunner.runUntil(() -> SDIAppRunner.startedServices().stream().anyMatch(name -> name.endsWith("ScanWithMediaScannerIntentService")), 20000));
	}
}

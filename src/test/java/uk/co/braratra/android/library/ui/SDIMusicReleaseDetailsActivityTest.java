/*
 * Drives a release's details screen under Robolectric, reached the way a user reaches it from the
 * music screen's releases page, against one store server shared by the class. openLowTide signs
 * in, syncs the locker, taps the "Low Tide" row and builds the details screen from the intent that
 * tap started. It then waits until the tracks are listed. Each test starts from that screen and
 * checks one action: playing a track through the player service, queueing the release for
 * download, deleting a downloaded track's file and row, or the absence of the unavailable-tracks
 * notice.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainReleaseListFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/** A release's details from the music screen's releases page: its tracks, play, download, delete. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicReleaseDetailsActivityTest {

	/**
	 * One server for the class, started before the first test and stopped after the last.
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
		SDIAppRunner.stopServices();
	}

	/** The releases page's "Low Tide" row tapped: its details, with the tracks listed. */
	private static SDIMusicReleaseDetailsActivity openLowTide() throws Exception {
		SDIMusicMainActivityTest.signInAndSyncLocker();
		final SDIMusicMainActivity music = SDIMusicMainActivityTest.openMusic();
		final SDIMusicMainReleaseListFragment releases = SDIMusicMainActivityTest.page(music, SDIMusicMainReleaseListFragment.class);
		// Polls until the releases page, laid out by the music screen test's helper, shows "Low
		// Tide".
		assertTrue(SDIAppRunner.runUntil(() -> SDIMusicMainActivityTest.texts(SDIMusicMainActivityTest.laidOut(releases.getView())).contains("Low Tide"), 20000));
		final RecyclerView list = SDIMusicMainActivityTest.laidOut(releases.getView());
		// Every row whose texts contain "Low Tide" is clicked; there is no break after the first.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (SDIMusicMainActivityTest.texts(list.getChildAt(i)).contains("Low Tide")) {
				list.getChildAt(i).performClick();
			}
		}
		// The tap only records the started intent, which must target the details screen.
		final Intent intent = shadowOf(music).getNextStartedActivity();
		assertEquals(SDIMusicReleaseDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the screen through its starting lifecycle.
		final SDIMusicReleaseDetailsActivity details = Robolectric.buildActivity(SDIMusicReleaseDetailsActivity.class, intent).setup().get();
		// "Salt Lines" showing means the track list has loaded.
		assertTrue(SDIAppRunner.runUntil(() -> SDIMusicMainActivityTest.texts(laidOut(details)).contains("Salt Lines"), 20000));
		return details;
	}

	private static ListView laidOut(final SDIMusicReleaseDetailsActivity details) {
		final ListView list = (ListView) details.findViewById(android.R.id.list);
		// Measures and lays out the list at 480 by 3000 so its rows exist as children; redone on
		// every call.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private static long releaseId(final String title) {
		// The first matching release's local row id; longForQuery throws if no release has that
		// title.
		return DatabaseUtils.longForQuery(SDIApplication.getDbHelper().getReadableDatabase(), "SELECT _id FROM sdirelease WHERE title = ?", new String[]{title});
	}

	@Test
	public void aReleasesTracksAreListedAndATapPlaysTheFirstThroughThePlayerService() throws Exception {
		// Every media source is reported as 1000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// streaming a locker track needs a network
		final ConnectivityManager connectivity = (ConnectivityManager) SDIAppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final SDIMusicReleaseDetailsActivity details = openLowTide();
		// All three titles show in the laid-out list.
		assertTrue(SDIMusicMainActivityTest.texts(laidOut(details)).containsAll(java.util.Arrays.asList("Moorings", "Salt Lines", "Low Tide")));

		// a tap on the first track plays the release from it
		final ListView list = laidOut(details);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (SDIMusicMainActivityTest.texts(list.getChildAt(i)).contains("Moorings")) {
				// A child's index counts from the first visible row, so the first visible position
				// is added to get the adapter position and id that a real tap passes.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
			}
		}
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		// The poll's result is kept so the failure message can be built from the app's state.
		final boolean playing = SDIAppRunner.runUntil(() -> player.getCurrentItem() != null && player.getPlayerState().isPlaying(), 20000);
		// On failure the message shows the latest toast and the current item, which tells why
		// nothing played.
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + player.getCurrentItem(), playing);
		assertEquals("Moorings", player.getCurrentItem().getTrackTitle());
		// Destroys the player service this test started, then lets the looper run.
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	@Test
	public void downloadQueuesTheReleasesTracksAndThePremiumGateHoldsThem() throws Exception {
		final SDIMusicReleaseDetailsActivity details = openLowTide();
		final View download = details.findViewById(R.id.download_button);
		// The download button can show after the screen loads, so the test waits for it.
		assertTrue(SDIAppRunner.runUntil(() -> download.getVisibility() == View.VISIBLE, 20000));
		download.performClick();

		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// One pending download per track of the release, counted over every download source.
		assertTrue(SDIAppRunner.runUntil(() -> SDIDownloadTrack.countPendingBySources(db, SDIDownloadTrack.DownloadSource.values()) == 3, 20000));
		// this build's premium status stays off, so the queue fetches nothing
		SDIAppRunner.run(3000);
		// After 3000 more of running, all three are still pending.
		assertEquals(3, SDIDownloadTrack.countPendingBySources(db, SDIDownloadTrack.DownloadSource.values()));
		final File folder = SDIDownloadTrackJob.getDownloadDirectory(SDIAppRunner.app());
		// The download folder is either absent or empty, so no file was fetched.
		assertTrue(!folder.exists() || folder.list().length == 0);
	}

	@Test
	public void theDeleteDialogRemovesADownloadedTracksFileAndItsRow() throws Exception {
		final SDIMusicReleaseDetailsActivity details = openLowTide();
		// Writable, because a cache track row is inserted below.
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final long trackId = DatabaseUtils.longForQuery(db, "SELECT _id FROM sditrack WHERE title = 'Moorings'", null);
		final SDITrack track = SDITrack.getTaggedTrackById(db, trackId);
		final SDIDatabaseCacheTrackPortal portal = new SDIDatabaseCacheTrackPortal(SDIApplication.getDbHelper(), new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()));
		// Records "Moorings" as a downloaded cache track in a download-type folder, in the format
		// getStreamFormat gives, as if it had been fetched.
		final SDIDbeCacheTrack cacheTrack = portal.insertCacheTrackInFolderType(track, uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob.getStreamFormat(db),
				SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK, 4, SDIDbeStorageFolder.FolderType.DOWNLOAD);
		final File file = cacheTrack.getLocalFile();
		// Creates the folder and writes four bytes, so a real file exists for the delete to
		// remove.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[]{1, 2, 3, 4});
		}

		// the selection's "delete", confirmed, asks the screen for the delete dialog
		details.onTracksDeleteRequested(new long[]{trackId});
		SDIAppRunner.run(200);
		// The confirmation dialog is found in the screen's own fragment manager by its tag.
		final DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DELETE_MUSIC_DIALOG");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The file goes first; the row count is checked once it has.
		assertTrue(SDIAppRunner.runUntil(() -> !file.exists(), 20000));
		// No cache row is left for the track, matched by its local id as external id.
		assertEquals(0L, DatabaseUtils.queryNumEntries(db, "sdicachetrack", "sdicachetrack_external_id = ?", new String[]{Long.toString(trackId)}));
		// a locker track stays in the user's music, no longer on the device
		assertTrue(SDIMusicMainActivityTest.texts(laidOut(details)).contains("Moorings"));
		// The track now resolves as not cached.
		assertFalse(SDITrack.getTaggedTrackById(db, trackId).resolveCacheState(SDITrack.CacheState.NOT_CACHED).isCached());
		// It still belongs to the "Low Tide" release.
		assertEquals(releaseId("Low Tide"), SDITrack.getTaggedTrackById(db, trackId).getReleaseId());
	}

	/** A complete release's details show no notice that some of its tracks are not available. */
	@Test
	public void aCompleteReleasesDetailsShowNoNoticeOfUnavailableTracks() throws Exception {
		final SDIMusicReleaseDetailsActivity details = openLowTide();
		// Lets any part that loads late show before the window's texts are read.
		SDIAppRunner.run(500);
		final List<String> shown = SDIMusicMainActivityTest.texts(details.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Low Tide"));
		// The notice's title string is absent from every view in the window.
		assertFalse(shown.toString(), shown.contains(details.getString(R.string.shop_release_some_tracks_unavailable_for_sale_title)));
	}
}

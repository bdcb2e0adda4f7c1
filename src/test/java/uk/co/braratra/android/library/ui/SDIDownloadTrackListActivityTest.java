/*
 * Tests the downloads screen against real database rows. Each test syncs the locker so its tracks
 * exist in sditrack, then sets up the download state it needs through the app's job launchers or
 * direct table writes. Only then does it open SDIDownloadTrackListActivity from the home screen's
 * drawer. The ListView is measured and laid out by hand on every read so that it creates its row
 * views, and rows are compared as the visible texts they show. Row actions go through the list's
 * own listeners and the action mode's menu, and every change is awaited with runUntil because the
 * list reloads asynchronously.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.database.JSATypedDbBase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The downloads screen from the home screen's drawer: the queue (the premium gate holds its
 * downloads, so queued tracks wait), cancelling, retrying a failed track, deleting a recent
 * download, clearing the queue, the empty queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SDIDownloadTrackListActivityTest {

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
	 * Writable, because some tests update rows directly; the read helpers use the same handle.
	 */
	private static SQLiteDatabase db() {
		return SDIApplication.getDbHelper().getWritableDatabase();
	}

	/** Ann signs in and her locker (Low Tide, and Kites of Paper Skies) is stored. */
	private static void signInAndSyncLocker() throws Exception {
		// Sets an email and access token, then runs a full locker sync and waits until the update
		// flag clears.
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIApplicationJobLauncher.class).syncFullLocker();
		assertTrue(SDIAppRunner.runUntil(() -> !model.getUpdateModel().isUpdating(), 30000));
	}

	private static long trackId(final String title) {
		// Tracks are found by title, so each title used here must be unique in sditrack;
		// longForQuery throws when no row matches.
		return DatabaseUtils.longForQuery(db(), "SELECT _id FROM sditrack WHERE title = ?", new String[]{title});
	}

	private static int queued() {
		// Counts pending downloads from every DownloadSource, so tracks queued by any path are
		// included.
		return SDIDownloadTrack.countPendingBySources(db(), SDIDownloadTrack.DownloadSource.values());
	}

	/** The tracks, queued by the app's own add-to-queue job. */
	private static void enqueue(final String... titles) throws Exception {
		final long[] ids = new long[titles.length];
		for (int i = 0; i < titles.length; i++) {
			ids[i] = trackId(titles[i]);
		}
		// The add runs in a service, so the helper waits until the pending count equals the number
		// of titles. That only holds if nothing was queued before.
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startEnqueue(SDIAppRunner.app(), true, ids);
		assertTrue(SDIAppRunner.runUntil(() -> queued() == titles.length, 20000));
	}

	/** The downloads screen, as the home screen's drawer ("downloads") opens it. */
	private static SDIDownloadTrackListActivity openDownloads() throws Exception {
		// Storage permissions are granted first so the screen can use storage without asking for
		// permission.
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class).setup().get();
		// A drawer item with the downloads title, icon and 105 goes to onNavItemSelected, the same
		// path a drawer tap takes.
		home.onNavItemSelected(new SDIBaseNavigationDrawerFragment.NavDrawerItem(home.getString(R.string.sdi_nav_item_title_downloads), R.drawable.sdi_ic_drawer_downloads, 105));
		Intent intent = shadowOf(home).getNextStartedActivity();
		// (the home screen may have started others before)
		while (intent != null && !SDIDownloadTrackListActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		// Fails if the home screen never started the downloads activity.
		assertNotNull(intent);
		final SDIDownloadTrackListActivity activity = Robolectric.buildActivity(SDIDownloadTrackListActivity.class, intent).setup().get();
		// Gives the screen 300 ms for its first load.
		SDIAppRunner.run(300);
		return activity;
	}

	private static ListView list(final SDIDownloadTrackListActivity activity) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// An exact 480 by 3000 pixel size is tall enough for every row these tests create, so
		// getChildCount covers the whole list and row indexes match adapter positions.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		// Only visible TextViews count, so hidden labels cannot match; a ViewGroup is searched
		// whatever its own visibility.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The list's rows, each as the texts it shows. */
	private static List<List<String>> rows(final SDIDownloadTrackListActivity activity) {
		final ListView list = list(activity);
		final List<List<String>> rows = new ArrayList<>();
		// Section headers are rows too, so row 0 can be a header rather than a track.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	private static int rowWith(final SDIDownloadTrackListActivity activity, final String text) {
		final List<List<String>> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		// Gives -1 when no row shows the text, which the tests use to assert that a row is gone.
		return -1;
	}

	private static Menu actionModeMenu(final View view) {
		// The action mode's menu is the ActionMenuView that holds the delete item, searched
		// depth-first from the given view.
		if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.actionmode_option_delete) != null) {
			return ((ActionMenuView) view).getMenu();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final Menu menu = actionModeMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}

	/** Long-presses the row, taps the action mode's delete and confirms it. */
	private static void deleteRow(final SDIDownloadTrackListActivity activity, final int row) throws Exception {
		final ListView list = list(activity);
		// Calls the long-click listener directly with the row's view, position and adapter id, as
		// a long press would, which starts the action mode.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
		SDIAppRunner.run(100);
		// the action mode's delete, wherever its bar has room for it (a button or the overflow)
		final Menu menu = actionModeMenu(activity.getWindow().getDecorView());
		assertNotNull(menu);
		assertTrue(menu.findItem(R.id.actionmode_option_delete).isVisible());
		// performIdentifierAction works whether delete sits on the bar or in the overflow, and
		// must report that the item was handled.
		assertTrue(menu.performIdentifierAction(R.id.actionmode_option_delete, 0));
		// Delete asks for confirmation first; its positive button is what carries out the delete.
		final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void twoQueuedTracksWaitAndCancellingOneTakesItOffTheQueueAndTheList() throws Exception {
		signInAndSyncLocker();
		enqueue("Moorings", "Salt Lines");
		final SDIDownloadTrackListActivity activity = openDownloads();
		final String waiting = activity.getString(R.string.common_download_queued);
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Moorings") >= 0 && rowWith(activity, "Salt Lines") >= 0, 20000));
		// The first row is the queue section header.
		assertEquals(activity.getString(R.string.download_header_queue), rows(activity).get(0).get(0));
		// Both tracks are still waiting when the screen opens, so both rows show the queued label.
		assertTrue(rows(activity).get(rowWith(activity, "Moorings")).contains(waiting));
		assertTrue(rows(activity).get(rowWith(activity, "Salt Lines")).contains(waiting));

		// Deleting a queued row cancels it: the row goes, the other one stays, the pending count
		// drops to 1, and the download queue no longer holds the track.
		deleteRow(activity, rowWith(activity, "Moorings"));
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Moorings") < 0, 20000));
		assertTrue(rowWith(activity, "Salt Lines") >= 0);
		assertEquals(1, queued());
		assertFalse(SDIApplication.getDownloadQueue().isQueued(trackId("Moorings")));
	}

	@Test
	public void aFailedTrackShowsFailedAndTappingItRetriesIt() throws Exception {
		signInAndSyncLocker();
		enqueue("Kites");
		// the queue marks a download it could not fetch as failed
		final ContentValues failed = new ContentValues();
		failed.put("downloadstate", SDIDownloadTrack.DownloadState.ERRORED);
		// ERRORED is written straight into the download table for the queued track, and exactly
		// one row must change.
		assertEquals(1, db().update(SDIDownloadTrack.TABLE_NAME, failed, "trackid = ?", new String[]{Long.toString(trackId("Kites"))}));
		final SDIDownloadTrackListActivity activity = openDownloads();
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Kites") >= 0, 20000));
		ListView list = list(activity);
		final int row = rowWith(activity, "Kites");
		// A failed row shows its error state instead of the queued label.
		assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.download_error_state).getVisibility());
		assertFalse(rows(activity).get(row).contains(activity.getString(R.string.common_download_queued)));

		// performItemClick goes through the list's item-click listener; on a failed row this must
		// retry the download.
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		assertTrue(SDIAppRunner.runUntil(() -> rows(activity).get(rowWith(activity, "Kites")).contains(activity.getString(R.string.common_download_queued)), 20000));
		// The retry resets the row's downloadstate to NOT_DOWNLOADED, which the list shows as
		// queued again.
		assertEquals(SDIDownloadTrack.DownloadState.NOT_DOWNLOADED, DatabaseUtils.longForQuery(db(),
				"SELECT downloadstate FROM " + SDIDownloadTrack.TABLE_NAME + " WHERE trackid = ?", new String[]{Long.toString(trackId("Kites"))}));
	}

	@Test
	public void aDownloadedTrackIsListedUnderRecentAndDeletingItRemovesItsFileAndRow() throws Exception {
		signInAndSyncLocker();
		// Builds a finished download by hand, without the queue. It makes a cache-track row in the
		// download folder and a four-byte file at its local path, marks the row COMPLETE, then
		// lets the app's services set the download date and work out the cache state again.
		final long trackId = trackId("Salt Lines");
		final SDITrack track = SDITrack.getTaggedTrackById(db(), trackId);
		final SDIDatabaseCacheTrackPortal portal = new SDIDatabaseCacheTrackPortal(SDIApplication.getDbHelper(), new SDIDatabaseStorageFolderPortal(SDIApplication.getDbHelper()));
		// The stream format comes from SDIDownloadStreamTrackJob so the cache track records the
		// same format the download job would.
		final SDIDbeCacheTrack cacheTrack = portal.insertCacheTrackInFolderType(track, SDIDownloadStreamTrackJob.getStreamFormat(db()),
				SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK, 4, SDIDbeStorageFolder.FolderType.DOWNLOAD);
		final File file = cacheTrack.getLocalFile();
		// The local file's folders may not exist yet, so they are made before the file is written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[]{1, 2, 3, 4});
		}
		// as a finished download leaves it: its cache track complete, its download date set, its cache state worked out again
		cacheTrack.setCacheState(SDIDbeCacheTrack.CacheState.COMPLETE);
		// COMPLETE was only set on the object; updateItem writes it to the table and must report
		// success.
		assertTrue(SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class).updateItem(cacheTrack, db(), new JSATypedDbBase.TypedUpdateParams(0)));
		SDIDatabaseJobLauncher.UpdateTrackDownloadDateIntentService.startUpdate(SDIAppRunner.app(), trackId, new Date());
		SDIDatabaseJobLauncher.UpdateTrackCacheStateIntentService.startUpdate(SDIAppRunner.app(), trackId);
		// Waits for both services: the track's cache state, resolved with NOT_CACHED as the
		// fallback, must read as cached, and downloaddate must be non-zero.
		assertTrue(SDIAppRunner.runUntil(() -> SDITrack.getTaggedTrackById(db(), trackId).resolveCacheState(SDITrack.CacheState.NOT_CACHED).isCached()
				&& DatabaseUtils.longForQuery(db(), "SELECT downloaddate FROM sditrack WHERE _id = ?", new String[]{Long.toString(trackId)}) != 0, 20000));

		final SDIDownloadTrackListActivity activity = openDownloads();
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Salt Lines") >= 0, 20000));
		final List<List<String>> rows = rows(activity);
		// The recent header must come above the downloaded track, which puts the track in the
		// recent section; on failure the rows are printed.
		assertTrue(rows.toString(), rowWith(activity, activity.getString(R.string.download_header_recent)) < rowWith(activity, "Salt Lines"));

		deleteRow(activity, rowWith(activity, "Salt Lines"));
		// Deleting a downloaded row must remove the file on disk as well as the row, and both are
		// awaited.
		assertTrue(SDIAppRunner.runUntil(() -> !file.exists() && rowWith(activity, "Salt Lines") < 0, 20000));
		// No cache-track row may be left whose external id is this track's id.
		assertEquals(0L, DatabaseUtils.queryNumEntries(db(), "sdicachetrack", "sdicachetrack_external_id = ?", new String[]{Long.toString(trackId)}));
	}

	@Test
	public void clearQueueEmptiesTheQueue() throws Exception {
		signInAndSyncLocker();
		enqueue("Moorings", "Salt Lines");
		final SDIDownloadTrackListActivity activity = openDownloads();
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Salt Lines") >= 0, 20000));
		// The clear-queue menu item must exist and be handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.download_clear_queue));
		// Clearing must bring the pending count to 0 and remove both rows from the list.
		assertTrue(SDIAppRunner.runUntil(() -> queued() == 0 && rowWith(activity, "Moorings") < 0 && rowWith(activity, "Salt Lines") < 0, 20000));
	}

	@Test
	public void anEmptyQueueShowsItsEmptyState() throws Exception {
		// the app starts from its launcher and learns its shop
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		// The downloads screen is opened only after the settings hold a country code.
		assertTrue(SDIAppRunner.runUntil(() -> SDIApplication.getApplicationModel().getSettings().hasCountryCode(), 20000));
		final SDIDownloadTrackListActivity activity = openDownloads();
		final String empty = activity.getString(R.string.download_header_queue_empty);
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, empty) >= 0, 20000));
		// With nothing queued, the empty-queue text is the very first row.
		assertEquals(0, rowWith(activity, empty));
		// The recent section shows its own empty text too.
		assertTrue(rows(activity).toString(), rowWith(activity, activity.getString(R.string.download_header_recent_empty)) >= 0);
	}
}

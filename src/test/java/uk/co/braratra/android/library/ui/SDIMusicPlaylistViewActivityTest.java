/*
 * Drives the music screen's playlists page and a single playlist's screen under Robolectric
 * against one store server shared by the class. When the class starts, the server's playlist
 * "pl-server-1" ("Harbour Mornings") gets a second track. Each test first calls openPlaylistsPage,
 * which signs in and waits until the local database holds the store's two playlists. The test then
 * works the page's list, menus, dialogs and the playlist screen. Local changes reach the store
 * through the app's sync, so assertions poll the store's JSON through storePlaylists and
 * storeTrackIds until it matches. The list helpers lay views out at a fixed 480 by 3000 so their
 * rows exist as children to search and click.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIGearSyncIntentService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/** The playlists page of the music screen and a playlist's screen, against the stand-in store's playlists. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicPlaylistViewActivityTest {

	/**
	 * Shared by all tests; they change its playlists, and the removal test puts back what it
	 * changed in a finally block.
	 */
	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
		// "Harbour Mornings" holds a second track of the locker, so it can be reordered
		final ObjectNode first = (ObjectNode) sStore.data().find("playlists", "id", "pl-server-1").withArray("tracks").get(0);
		// A deep copy, so setting fields on it leaves the first track unchanged.
		final ObjectNode second = first.deepCopy();
		// New entry id, store track id "50012" and title "Salt Lines"; every other field is copied
		// from the first track.
		second.put("id", "pt-server-2").put("trackId", "50012").put("trackTitle", "Salt Lines");
		// Appended, so it is the playlist's second track; the reorder test then expects "50012" to
		// move to the front.
		sStore.data().find("playlists", "id", "pl-server-1").withArray("tracks").add(second);
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	/** Signed in (the sign-in's sync stores the store's playlists), the music screen on its playlists page. */
	private static SDIMusicMainActivity openPlaylistsPage() throws Exception {
		// The sign-in and locker sync come from the music screen's test helper.
		SDIMusicMainActivityTest.signInAndSyncLocker();
		// The login-success action is broadcast by hand; the wait below shows the store's
		// playlists arriving locally after it.
		JSABroadcastSender.sendAction(SDIAppRunner.app(), "user_login_successful");
		final SDIDatabasePlaylistPortal playlists = new SDIDatabasePlaylistPortal(SDIAppRunner.app());
		// Two is the number of this user's playlists on the store, as the blank-name test also
		// checks; polls for up to 20000.
		assertTrue(SDIAppRunner.runUntil(() -> playlists.getPlaylists().size() == 2, 20000));
		final SDIMusicMainActivity music = SDIMusicMainActivityTest.openMusic();
		((ViewPager) music.findViewById(R.id.view_pager)).setCurrentItem(3);
		// Lets the page switch settle before the list is read.
		SDIAppRunner.run(300);
		return music;
	}

	private static ListView list(final SDIMusicMainActivity music) {
		// Finds the playlists page by fragment class rather than by pager index.
		final SDIMusicPlaylistListFragment page = SDIMusicMainActivityTest.page(music, SDIMusicPlaylistListFragment.class);
		final ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		// Measuring and laying out by hand makes the ListView create its child rows without a
		// window; it is redone on every call, so rows reflect the current data.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	/**
	 * Searches only the laid-out children and returns null when no row shows the name; the tests'
	 * polls use that null for "not there yet" or "gone".
	 */
	private static View row(final ListView list, final String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (SDIMusicMainActivityTest.texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The names of the user's playlists the store holds. */
	private static List<String> storePlaylists() {
		final List<String> names = new ArrayList<>();
		for (final JsonNode playlist : sStore.data().array("playlists")) {
			// Keeps user 1001's playlists and skips any flagged deleted; a missing "deleted" field
			// counts as false, so a deletion that reaches the store as a flag still counts as
			// gone.
			if (playlist.path("userId").asLong() == 1001 && !playlist.path("deleted").asBoolean(false)) {
				names.add(playlist.path("name").asText());
			}
		}
		return names;
	}

	private static AlertDialog newPlaylistDialog(final SDIMusicMainActivity music, final String name) throws Exception {
		// clickMenuItem returns whether the menu item was handled, so a missing item fails here.
		assertTrue(shadowOf(music).clickMenuItem(R.id.submenu_new_playlist));
		// Lets the dialog show before it is fetched as the latest one.
		SDIAppRunner.run(200);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.sdi_dialog_new_playlist_input)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returns the dialog so a caller can check whether the positive button left it open.
		return dialog;
	}

	/** A playlist's screen as the page's row opens it. */
	private static SDIMusicPlaylistViewActivity openPlaylist(final SDIMusicMainActivity music, final String name) throws Exception {
		final ListView list = list(music);
		final View row = row(list, name);
		// The row's adapter position and id are passed as a real tap would pass them.
		final int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// The tap only records the started intent; the test checks its target and builds the
		// screen itself.
		final Intent intent = shadowOf(music).getNextStartedActivity();
		assertEquals(SDIMusicPlaylistViewActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the screen through create, start, resume and the rest of its starting
		// lifecycle.
		return Robolectric.buildActivity(SDIMusicPlaylistViewActivity.class, intent).setup().get();
	}

	private static RecyclerView tracks(final SDIMusicPlaylistViewActivity screen) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
		// Same fixed layout as the page's list, so the RecyclerView binds its rows as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private static List<String> storeTrackIds(final String playlistId) {
		final List<String> ids = new ArrayList<>();
		// Returns the store's track ids in stored order, which the reorder test compares.
		for (final JsonNode track : sStore.data().find("playlists", "id", playlistId).path("tracks")) {
			ids.add(track.path("trackId").asText());
		}
		return ids;
	}

	@Test
	public void thePageListsTheStoresTwoPlaylistsAndACreatedOneReachesTheStore() throws Exception {
		final SDIMusicMainActivity music = openPlaylistsPage();
		// Both of the store's playlists show as rows once the page loads them.
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Harbour Mornings") != null && row(list(music), "Old Favourites") != null, 20000));

		newPlaylistDialog(music, "Road trip");
		// The new playlist first shows locally, then the second poll waits for the sync to put it
		// on the store.
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Road trip") != null, 20000));
		assertTrue(SDIAppRunner.runUntil(() -> storePlaylists().contains("Road trip"), 20000));
	}

	@Test
	public void anEmptyOrBlankNameIsRefusedAndNothingIsCreated() throws Exception {
		final SDIMusicMainActivity music = openPlaylistsPage();
		// An empty name and a whitespace-only name are both tried.
		for (final String name : new String[]{"", "   "}) {
			final AlertDialog dialog = newPlaylistDialog(music, name);
			// The dialog still showing means the name was refused.
			assertTrue(dialog.isShowing());
			// Dismissed so the next round's dialog is the latest one.
			dialog.dismiss();
		}
		// Gives any sync a wrongly accepted name would start time to run before counting.
		SDIAppRunner.run(1000);
		// Still two playlists, locally and on the store.
		assertEquals(2, new SDIDatabasePlaylistPortal(SDIAppRunner.app()).getPlaylists().size());
		assertEquals(2, storePlaylists().size());
	}

	@Test
	public void renamingOnThePlaylistsScreenAndDeletingOnThePageReachTheStore() throws Exception {
		final SDIMusicMainActivity music = openPlaylistsPage();
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Old Favourites") != null, 20000));
		final SDIMusicPlaylistViewActivity screen = openPlaylist(music, "Old Favourites");
		// The edit button opens the rename dialog, whose input has a different id from the
		// new-playlist dialog's.
		screen.findViewById(R.id.edit_image_view).performClick();
		SDIAppRunner.run(200);
		final AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.dialog_add_playlist_loader_input)).setText("Older Favourites");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(SDIAppRunner.runUntil(() -> storePlaylists().contains("Older Favourites"), 20000));

		// The page picks up the new name too, not only the store.
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Older Favourites") != null, 20000));
		// Each row has its own delete button.
		row(list(music), "Older Favourites").findViewById(R.id.item_playlist_delete).performClick();
		SDIAppRunner.run(200);
		// The confirmation is a DialogFragment tagged "DELETE_MUSIC_DIALOG" in the fragment
		// manager of the page's parent fragment.
		final android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment) SDIMusicMainActivityTest.page(music, SDIMusicPlaylistListFragment.class)
				.getParentFragment().getFragmentManager().findFragmentByTag("DELETE_MUSIC_DIALOG");
		assertNotNull(confirm);
		((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row goes from the page first; the next poll waits for the store to drop it.
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Older Favourites") == null, 20000));
		assertTrue(SDIAppRunner.runUntil(() -> !storePlaylists().contains("Older Favourites"), 20000));
	}

	@Test
	public void aPlaylistsScreenListsItsTracksADragReordersThemOnTheStoreAndPlayQueuesThem() throws Exception {
		final SDIMusicMainActivity music = openPlaylistsPage();
		assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Harbour Mornings") != null, 20000));
		final SDIMusicPlaylistViewActivity screen = openPlaylist(music, "Harbour Mornings");
		// Both of the playlist's tracks are bound.
		assertTrue(SDIAppRunner.runUntil(() -> tracks(screen).getChildCount() == 2, 20000));
		final List<String> shown = SDIMusicMainActivityTest.texts(tracks(screen));
		// "Moorings" must be present and above "Salt Lines"; a missing "Salt Lines" gives -1 and
		// fails the first comparison.
		assertTrue(shown.toString(), shown.indexOf("Moorings") < shown.indexOf("Salt Lines") && shown.indexOf("Moorings") >= 0);

		// the first row dragged onto the second
		final RecyclerView list = tracks(screen);
		// The RecyclerView offers no getter for its ItemTouchHelper, so reflection reads its
		// private decoration list; the last ItemTouchHelper found is used.
		ItemTouchHelper helper = null;
		final Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
		decorations.setAccessible(true);
		for (final Object decoration : (List<?>) decorations.get(list)) {
			if (decoration instanceof ItemTouchHelper) {
				helper = (ItemTouchHelper) decoration;
			}
		}
		// The helper's callback is private too and is read the same way.
		final Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
		callbackField.setAccessible(true);
		final ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helper);
		final RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
		// onMove from position 0 to position 1 returns true when the screen accepts the move.
		assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(1)));
		// Ends the drag as releasing it would; the store check below shows the new order is sent
		// after this.
		callback.clearView(list, first);
		// Starting from "50011", "50012", the swap leaves "50012" first.
		assertTrue(SDIAppRunner.runUntil(() -> storeTrackIds("pl-server-1").equals(java.util.Arrays.asList("50012", "50011")), 20000));

		// "play" (the shuffle button) queues the playlist in the player service
		screen.findViewById(R.id.shuffle_fab).performClick();
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		// The playlist's two tracks are queued.
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayQueueCount() == 2, 20000));
		// Destroys the player service this test started, then lets the looper run.
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	/** Two tracks selected in the action mode and removed through its remove item leave the playlist's screen without them. */
	@Test
	public void removingTwoSelectedTracksThroughTheActionModeLeavesTheScreenWithoutThem() throws Exception {
		// A deep copy of the whole stored playlist, because this test empties its tracks on the
		// store and the finally block puts them back.
		final ObjectNode stored = sStore.data().find("playlists", "id", "pl-server-1").deepCopy();
		try {
			final SDIMusicMainActivity music = openPlaylistsPage();
			assertTrue(SDIAppRunner.runUntil(() -> row(list(music), "Harbour Mornings") != null, 20000));
			final SDIMusicPlaylistViewActivity screen = openPlaylist(music, "Harbour Mornings");
			assertTrue(SDIAppRunner.runUntil(() -> tracks(screen).getChildCount() == 2, 20000));
			// A long click starts the action mode with the first row selected.
			assertTrue(tracks(screen).getChildAt(0).performLongClick());
			// In the action mode a tap adds the second row to the selection.
			tracks(screen).getChildAt(1).performClick();
			SDIAppRunner.run(100);
			boolean removed = false;
			// Walks every view under the window to find the action mode's menu view that holds the
			// remove item; once one call succeeds, "removed" stops further calls.
			for (final View view : SDIShopHomeActivityTest.all(screen.getWindow().getDecorView())) {
				if (!removed && view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.menu_remove_from_playlist) != null) {
					removed = ((ActionMenuView) view).getMenu().performIdentifierAction(R.id.menu_remove_from_playlist, 0);
				}
			}
			assertTrue(removed);
			// the removal reloads the screen by itself, before the playlist sync it starts has run
			for (int i = 0; i < 250 && tracks(screen).getChildCount() > 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			final List<String> shown = SDIMusicMainActivityTest.texts(tracks(screen));
			assertFalse(shown.toString(), shown.contains("Moorings") || shown.contains("Salt Lines"));
			// The store's copy must be empty and no playlist sync may still be running, so the
			// finally block does not race the sync.
			assertTrue(SDIAppRunner.runUntil(() -> storeTrackIds("pl-server-1").isEmpty()
					&& !SDIApplication.getApplicationModel().isPlaylistSyncInProgress(), 20000));
		} finally {
			// removeAll then setAll restores the saved fields into the same node the store's data
			// holds, so later finds see the two tracks again.
			sStore.data().find("playlists", "id", "pl-server-1").removeAll().setAll(stored);
		}
	}

	/** With no watch (the Samsung stand-in reports none), the Gear sync answers with its extras and sends nothing. */
	@Test
	public void theGearSyncAnswersWithItsExtrasAndSendsNothingWithoutAWatch() throws Exception {
		// Only the sign-in and local playlists are needed; the page itself is unused.
		openPlaylistsPage();
		// The test depends on the model reporting no watch.
		assertFalse(SDIApplication.getApplicationModel().isGearAvailable());
		// The local row id of "Harbour Mornings", which the sync service takes.
		final long playlistId = DatabaseId.of("Harbour Mornings");
		// A one-element array carries the receiver's result out to the test thread.
		final Bundle[] answer = new Bundle[1];
		// With a null handler, ResultReceiver calls onReceiveResult directly on the sending thread
		// rather than posting it.
		SDIGearSyncIntentService.start(SDIAppRunner.app(), playlistId, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				answer[0] = resultData;
			}
		});
		assertTrue(SDIAppRunner.runUntil(() -> answer[0] != null, 20000));
		assertEquals(playlistId, answer[0].getLong(SDIGearSyncIntentService.EXTRA_PLAYLIST_ID));
		// Counts both tracks of the playlist, with none reported as incomplete.
		assertEquals(2, answer[0].getInt(SDIGearSyncIntentService.EXTRA_TRACKS_TOTAL));
		assertEquals(0, answer[0].getInt(SDIGearSyncIntentService.EXTRA_TRACKS_NOT_COMPLETE));
		// The sync does not stay marked as running after answering.
		assertFalse(SDIApplication.getApplicationModel().isGearSyncRunning());
	}

	private static final class DatabaseId {
		static long of(final String name) {
			// longForQuery returns the first column of the first matching row; with no row it
			// throws, and with duplicate names the first row wins.
			return android.database.DatabaseUtils.longForQuery(SDIApplication.getDbHelper().getReadableDatabase(),
					"SELECT _id FROM sdiplaylist WHERE name = ?", new String[]{name});
		}
	}
}

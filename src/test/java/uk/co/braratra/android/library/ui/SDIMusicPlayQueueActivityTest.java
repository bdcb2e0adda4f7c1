/*
 * Tests the play-queue screen under Robolectric. The network is reported as connected wifi and
 * every media source as 60000 ms long, so playback can start. openQueue plays a release from the
 * shop home with a synced locker, waits until the player model reports playing, picks the player
 * toolbar's play-queue item and opens the screen that starts. Each test then acts on the screen's
 * ListView, with a simulated drag or an item click. It polls until both the rows and the player
 * model's queue or current track match.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.stubserver.StubStoreServer;

/** The play queue, opened from the player: its rows, reordered by drag, and played by a tap. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicPlayQueueActivityTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	/**
	 * Runs before each test, so the connection and the media info are in place before any player
	 * starts.
	 */
	@Before
	public void online() {
		final ConnectivityManager connectivity = (ConnectivityManager) SDIAppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Every data source gets a 60000 ms duration and no preparation delay, so the shadow media
		// player can prepare whatever the player hands it.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	/** Low Tide plays; the player's "play queue" opens the queue screen. */
	private static Activity openQueue() throws Exception {
		final Activity player = SDIMusicPlayerActivityTest.playRelease(SDIScreens.openShopHome(), SDIScreens.signInWithLocker());
		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIScreens.showUntil(player, () -> model.getPlayerState().isPlaying()));
		((Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.cast_player_menu_item_play_queue, 0);
		// The menu action should start the queue screen; a null here means no activity of that
		// class was started.
		final Intent queue = SDIScreens.nextStarted(SDIMusicPlayQueueActivity.class);
		assertNotNull(queue);
		return SDIScreens.open(queue);
	}

	/** The titles of the player's queue (a view of the service's live queue: read at once). */
	private static List<String> titles(final List<? extends SDIPlayableItem> queue) {
		final List<String> titles = new ArrayList<>();
		// toArray takes one snapshot of the live list, so the loop never iterates it while the
		// service changes it.
		for (final SDIPlayableItem item : queue.toArray(new SDIPlayableItem[0])) {
			titles.add(item.getTrackTitle().toString());
		}
		return titles;
	}

	private static List<String> rows(final ListView list) {
		final List<String> rows = new ArrayList<>();
		// Reads the title view of each row currently attached to the list; only child views that
		// exist count.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.track_title_text_view)).getText().toString());
		}
		return rows;
	}

	@Test
	public void theQueueListsTheQueuedTracksAndADragReordersThePlayersQueue() throws Exception {
		final Activity queue = openQueue();
		final ListView list = (ListView) queue.findViewById(android.R.id.list);
		// Before any move, the queue holds the release's three tracks in this order.
		assertTrue(SDIScreens.showUntil(queue, () -> rows(list).equals(Arrays.asList("Moorings", "Salt Lines", "Low Tide (Reprise)"))));

		// the first row, held by its handle, is dropped on the last
		final View handle = list.getChildAt(0).findViewById(R.id.text_drag_handle);
		// Touch coordinates are relative to the list, so the handle's window position minus the
		// list's, plus half its size, gives the handle's centre in list space. For example, a
		// handle at window x 420 with width 40, in a list at x 0, gives x 440.
		final int[] at = new int[2];
		final int[] listAt = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		final float x = at[0] - listAt[0] + handle.getWidth() / 2f;
		final float fromY = at[1] - listAt[1] + handle.getHeight() / 2f;
		final View last = list.getChildAt(2);
		// getTop is already relative to the list, so the drop point is the middle of the last row.
		final float toY = last.getTop() + last.getHeight() / 2f;
		// All three events share one down time and are 100 ms apart, making one gesture: press on
		// the handle, move to the last row, release.
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));

		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		final List<String> moved = Arrays.asList("Salt Lines", "Low Tide (Reprise)", "Moorings");
		// Both the model's queue and the visible rows must show the first track moved to the end.
		assertTrue(SDIScreens.showUntil(queue, () -> titles(model.getPlayQueue()).equals(moved) && rows(list).equals(moved)));
		// the playing track plays on at its new place
		assertEquals("Moorings", model.getCurrentTrackItem().getTrackTitle().toString());
	}

	@Test
	public void aTappedRowPlays() throws Exception {
		final Activity queue = openQueue();
		final ListView list = (ListView) queue.findViewById(android.R.id.list);
		assertTrue(SDIScreens.showUntil(queue, () -> list.getChildCount() == 3));

		// Clicks position 2, the third row, with its adapter id, as a tap on that row would.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		// Waits until the current track has that row's title and the player is playing;
		// contentEquals compares the title, which is a CharSequence.
		assertTrue(SDIScreens.showUntil(queue, () -> model.getCurrentTrackItem() != null
				&& "Low Tide (Reprise)".contentEquals(model.getCurrentTrackItem().getTrackTitle()) && model.getPlayerState().isPlaying()));
	}
}

/*
 * Drives the music player screen under Robolectric against one store server shared by the class.
 * It checks what the screen shows and plays in five cases: a release is queued; its next and
 * previous buttons are pressed; its queue is empty; its menu adds the playing track to a new
 * playlist; an outside link asks for a store track id. Before each test the device reports a
 * connected network and every media source as a minute long, and the app's services are stopped
 * after each. Tests read the application-wide player model through SDIApplication. They poll the
 * open screen with SDIScreens.showUntil rather than waiting a fixed time.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.stubserver.StubStoreServer;

/** The player: what plays and its controls, as the release's play, an outside link and the player's own menu use it. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicPlayerActivityTest {

	/**
	 * One server for the whole class, started before the first test and stopped after the last;
	 * the playlist test reads what reached it through data().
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

	@Before
	public void online() {
		final ConnectivityManager connectivity = (ConnectivityManager) SDIAppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets an active, available, connected Wi-Fi network before every test, so the app's
		// connectivity checks see the device as online.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The shadow MediaPlayer reports every data source as 60000 ms long with a preparation
		// delay of 0, so a queued track can be prepared and played without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopServices() {
		// Runs after every test, passed or failed.
		SDIAppRunner.stopServices();
	}

	/** A release's play, as the release screen asks for it: the whole release from its first track, then the player. */
	static Activity playRelease(final Activity screen, final SDIRelease release) throws Exception {
		// Queues the one release by its id in a single-element array; the constructor's second
		// argument is passed as false.
		final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{release.getId()}, false);
		// Clearing the queue first means the queue holds only this release's tracks, which is why
		// the first test can expect a count of 3.
		builder.setClearQueue(true);
		builder.setPlayFromStart(true);
		// The given screen is the one the task uses to start the player, so the test does not
		// start it itself.
		builder.setOpenPlayer(true, screen);
		builder.setShowSnackbar(false, screen.getWindow().getDecorView(), screen);
		// Runs the task; the player intent it starts is only recorded, not opened.
		new SDIQueueAllSongsForPlayFromReleaseAsyncTask(screen, builder).execute();
		// Takes the intent the task started for the player screen; null here means the task never
		// asked for the player.
		final Intent player = SDIScreens.nextStarted(SDIMusicPlayerActivity.class);
		assertNotNull(player);
		// Builds and shows the player from that intent and returns it.
		return SDIScreens.open(player);
	}

	@Test
	public void aReleaseQueuedForPlayOpensThePlayerWhichShowsAndPlaysItsFirstTrack() throws Exception {
		final Activity home = SDIScreens.openShopHome();
		// Signing in with the locker returns the release that is then played on the home screen.
		final Activity player = playRelease(home, SDIScreens.signInWithLocker());

		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		final TextView title = (TextView) player.findViewById(R.id.track_title_text_view);
		// Both the model and the shown title are checked, as the model can report playing before
		// the title view has been filled in.
		assertTrue(SDIScreens.showUntil(player, () -> model.getPlayerState().isPlaying() && "Moorings".contentEquals(title.getText())));
		// The release's three tracks are all queued.
		assertEquals(3, model.getPlayQueueCount());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play_button).getVisibility());
	}

	/** Next goes on from the first track to the middle one and on to the third; Previous goes back from the third to the middle one and on to the first. */
	@Test
	public void theNextAndPreviousButtonsPlayTheNextAndThePreviousTrack() throws Exception {
		final Activity player = playRelease(SDIScreens.openShopHome(), SDIScreens.signInWithLocker());
		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		final TextView title = (TextView) player.findViewById(R.id.track_title_text_view);
		assertTrue(SDIScreens.showUntil(player, () -> model.getPlayerState().isPlaying() && "Moorings".contentEquals(title.getText())));

		// The two arrays pair up by index: the button pressed at step i and the title expected to
		// play after it. Starting at "Moorings", next, next, previous, previous gives "Salt
		// Lines", "Low Tide (Reprise)", "Salt Lines", "Moorings".
		final int[] buttons = {R.id.next_track_button, R.id.next_track_button, R.id.previous_track_button, R.id.previous_track_button};
		final String[] played = {"Salt Lines", "Low Tide (Reprise)", "Salt Lines", "Moorings"};
		for (int i = 0; i < buttons.length; i++) {
			player.findViewById(buttons[i]).performClick();
			// Copied into a final local because the lambda below cannot capture played[i] while i
			// changes.
			final String expected = played[i];
			// The expected title is the failure message, so a failing step names the track it
			// waited for; the null check keeps getTitle from being called before the model has a
			// current item.
			assertTrue(expected, SDIScreens.showUntil(player, () -> model.getPlayerState().isPlaying()
					&& model.getCurrentItem() != null && expected.equals(model.getCurrentItem().getTitle()) && expected.contentEquals(title.getText())));
		}
	}

	@Test
	public void withAnEmptyQueueThePlayerShowsNoTrack() throws Exception {
		// Launched without a sign-in or any queued release.
		SDIScreens.launch();
		// The player is opened straight from its own intent, not through a queue task.
		final Activity player = SDIScreens.open(SDIMusicPlayerActivity.createIntent(SDIAppRunner.app(), SDIApplication.getApplicationModel()));
		// A condition that never holds makes showUntil run the screen for its whole wait, giving
		// any late load time to fill the views; its result is ignored.
		SDIScreens.showUntil(player, () -> false);
		assertEquals(0, ((TextView) player.findViewById(R.id.track_title_text_view)).getText().length());
		assertEquals(0, ((TextView) player.findViewById(R.id.artist_name_text_view)).getText().length());
		// With nothing to play the player stays open rather than finishing itself.
		assertTrue(!player.isFinishing());
	}

	@Test
	public void addToPlaylistFromThePlayerPutsTheTrackInANewPlaylistThatReachesTheStore() throws Exception {
		final Activity player = playRelease(SDIScreens.openShopHome(), SDIScreens.signInWithLocker());
		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		// Waits for a current track item so its local track id can be read below.
		assertTrue(SDIScreens.showUntil(player, () -> model.getCurrentTrackItem() != null));
		final long trackId = model.getCurrentTrackItem().getTrackId();

		((Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_now_playing_add_to, 0);
		assertTrue(SDIScreens.showUntil(player, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The chooser dialog's rows come from the framework list view inside it.
		final ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
		// from the player the first row is the playlist menu ("queue next" is left out)
		assertEquals(player.getString(R.string.action_playlist_menu), rows.getAdapter().getItem(0));
		// Choosing the first row opens the new-playlist dialog, which becomes the latest dialog.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

		final AlertDialog newPlaylist = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newPlaylist.findViewById(R.id.sdi_dialog_new_playlist_input)).setText("Evening Tide");
		newPlaylist.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Reads the app's local playlist database, not the store.
		final SDIDatabasePlaylistPortal portal = new SDIDatabasePlaylistPortal(SDIAppRunner.app());
		// A one-element array lets the lambda hand the found playlist back out.
		final SDIDataPlaylist[] made = new SDIDataPlaylist[1];
		assertTrue(SDIScreens.showUntil(player, () -> {
			for (final SDIDataPlaylist playlist : portal.getPlaylists()) {
				if ("Evening Tide".equals(playlist.getName())) {
					made[0] = playlist;
				}
			}
			// Holds only once the playlist exists and has exactly one playable track; until then
			// showUntil keeps polling.
			return made[0] != null && portal.getPlayableTracks(made[0].getId()) != null && portal.getPlayableTracks(made[0].getId()).size() == 1;
		}));
		// The one track in the new playlist is the track that was playing.
		assertEquals(Long.valueOf(trackId), portal.getPlayableTracks(made[0].getId()).get(0).getLocalTrackId());

		// the sync that the new playlist starts puts it on the store, with the track's store id and titles
		final SDITrack track = SDITrack.getTaggedTrackById(SDIApplication.getDbHelper().getReadableDatabase(), trackId);
		assertTrue(SDIScreens.showUntil(player, () -> {
			final JsonNode stored = sStore.data().find("playlists", "name", "Evening Tide");
			// The playlist must exist on the store and already carry its one track, since it can
			// arrive before its tracks do.
			return stored != null && stored.path("tracks").size() == 1;
		}));
		final JsonNode stored = sStore.data().find("playlists", "name", "Evening Tide").path("tracks").get(0);
		// Compared as text through asText, so it does not matter whether the store keeps the id as
		// a number or a string.
		assertEquals(Long.toString(track.getSdiId()), stored.path("trackId").asText());
		assertEquals(track.getTitle(), stored.path("trackTitle").asText());
		assertEquals(Long.toString(track.getReleaseSdiId()), stored.path("releaseId").asText());
	}

	/** An outside "play this store id" link plays the track from the device's music in the player. */
	@Test
	public void anOutsidePlayLinkPlaysTheTrackOnTheDevice() throws Exception {
		SDIScreens.launch();
		SDIScreens.signInWithLocker();
		// The track id is put as a String extra.
		final Intent link = new Intent(SDIAppRunner.app(), SDIExternalActionActivity.class).putExtra(SDIExternalActionActivity.EXTRA_SDI_TRACK_ID, "50012");
		// The link screen finishes itself once it has handed the request on.
		assertTrue(SDIScreens.open(link).isFinishing());

		// The handover is a started player intent, opened here by the test.
		final Intent next = SDIScreens.nextStarted(SDIMusicPlayerActivity.class);
		assertNotNull(next);
		final Activity player = SDIScreens.open(next);
		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		final TextView title = (TextView) player.findViewById(R.id.track_title_text_view);
		// "Salt Lines" is the title the device's copy of that track shows.
		assertTrue(SDIScreens.showUntil(player, () -> model.getPlayerState().isPlaying() && "Salt Lines".contentEquals(title.getText())));
	}

	/** A store id the device doesn't hold: the link falls back to telling so. */
	@Test
	public void anOutsidePlayLinkToATrackNotOnTheDeviceSaysSo() throws Exception {
		SDIScreens.launch();
		// Here the id is put as a long extra, unlike the String in the test above.
		final Intent link = new Intent(SDIAppRunner.app(), SDIExternalActionActivity.class).putExtra(SDIExternalActionActivity.EXTRA_SDI_TRACK_ID, 59999L);
		SDIScreens.open(link);

		// The fallback is a second start of the link screen, which the test opens to let it show
		// its message.
		final Intent fallback = SDIScreens.nextStarted(SDIExternalActionActivity.class);
		assertNotNull(fallback);
		SDIScreens.open(fallback);
		// The last toast carries the not-on-device string.
		assertEquals(SDIAppRunner.app().getString(R.string.external_action_not_on_device), ShadowToast.getTextOfLatestToast());
	}
}

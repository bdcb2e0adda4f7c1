/*
 * Opens real screens through SDIScreens and plays preview tracks through the player service, then
 * checks what the shared screen frame shows. That covers the player bar's title and play/pause
 * button, the sliding panel that opens the full player, and the offline notice. Playback runs on
 * Robolectric's ShadowMediaPlayer, so each playing test first gives every data source media info
 * with a 60000 ms duration before anything is prepared. The store server lives for the whole
 * class, and services are stopped after each test so playback does not carry into the next test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.stubserver.StubStoreServer;

/** The frame of every screen: the player bar over the sliding player, and the offline notice. */
@RunWith(RobolectricTestRunner.class)
public class SDIBaseActivityTest {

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

	@Test
	public void thePlayerBarShowsThePlayingTrackPausesItAndOpensTheFullPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final Activity screen = SDIScreens.openShopHome();
		// Queueing returns before playback starts, so the test then waits on the player model's
		// state instead.
		SDIApplication.getPlayerServiceLauncher().queueItem(new SDIPreviewPlayableItem(50011, "Moorings", "Harbour Lights", "Tidewater", null),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));

		final TextView title = (TextView) screen.findViewById(R.id.player_bar_title_text_view);
		assertNotNull(title);
		// The bar updates asynchronously, so its title is polled; contentEquals compares the text
		// whatever CharSequence type the view holds.
		assertTrue(SDIAppRunner.runUntil(() -> "Moorings".contentEquals(title.getText()), 20000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.player_bar_view).getVisibility());

		screen.findViewById(R.id.player_bar_play_pause_button).performClick();
		// Tapping play/pause while playing must move the player state to PlayerState.d.
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState() == SDIPlayerServiceUtil.PlayerState.d, 20000));

		((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.player_bar_fragment).getView().performClick();
		// The click on the player bar fragment's view, just above, must expand this panel. The
		// panel animates, so showUntil keeps the screen running until the state reads EXPANDED.
		final SlidingUpPanelLayout panel = (SlidingUpPanelLayout) screen.findViewById(R.id.sliding_up);
		assertTrue(SDIScreens.showUntil(screen, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED));
		// The title is looked up inside player_view so that only the full player's title is
		// checked.
		final TextView fullTitle = (TextView) screen.findViewById(R.id.player_view).findViewById(R.id.track_title_text_view);
		assertTrue(SDIScreens.showUntil(screen, () -> "Moorings".contentEquals(fullTitle.getText())));
	}

	@Test
	public void anotherBaseScreenOpenedWhileATrackPlaysCarriesItOnItsPlayerBar() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Here the first screen comes from SDIScreens.launch, and the track starts before the
		// release screen exists.
		SDIScreens.launch();
		SDIApplication.getPlayerServiceLauncher().queueItem(new SDIPreviewPlayableItem(50021, "Kites", "Mira Okonkwo", "Paper Skies", null),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
		assertTrue(SDIAppRunner.runUntil(() -> SDIApplication.getApplicationModel().getPlayerModel().getPlayerState().isPlaying(), 20000));

		final SDIShopReleaseActivity.ActivityExtras release = new SDIShopReleaseActivity.ActivityExtras();
		release.releaseId = 4001;
		// The release screen is built from its own createIntent with releaseId 4001; its bar must
		// pick up the track that is already playing.
		final Activity screen = SDIScreens.open(SDIShopReleaseActivity.createIntent(SDIAppRunner.app(), release, null));
		final View bar = screen.findViewById(R.id.player_bar_view);
		final TextView title = (TextView) bar.findViewById(R.id.player_bar_title_text_view);
		assertTrue(SDIAppRunner.runUntil(() -> "Kites".contentEquals(title.getText()), 20000));
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void aBaseScreenShowsTheOfflineNoticeWhileOnlyTheDevicesMusicIsShown() throws Exception {
		final Activity screen = SDIScreens.openShopHome();
		final View notice = screen.findViewById(R.id.offline_text_view);
		// The notice starts hidden on the shop home screen.
		assertEquals(View.GONE, notice.getVisibility());

		SDIApplication.getApplicationModel().getYourMusicModel().setShowOnDeviceOnly(true);
		// Gives the screen 200 ms to react to the model change before the check.
		SDIAppRunner.run(200);
		assertEquals(View.VISIBLE, notice.getVisibility());
	}
}

/*
 * Robolectric tests of the store search screen against a stub store shared by the whole class. A
 * test opens the screen with a query intent or with a voice "play from search" intent. Results are
 * read by forcing the result list through measure and layout at 480 by 4000, then collecting each
 * child row's visible texts. Voice tests first sign in and sync the locker, then watch the player
 * model. Services are stopped after every test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.braranex.android.util.JDHInjectUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchActivity;
import uk.co.braratra.stubserver.StubStoreServer;

/** The store search: its sections, a release result, the empty state, a recreation, voice search. */
@RunWith(RobolectricTestRunner.class)
public class SDIShopSearchActivityTest {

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
	 * Builds the screen for a typed query and takes it through create, start and resume.
	 */
	private static ActivityController<SDIShopSearchActivity> search(final String query) {
		return Robolectric.buildActivity(SDIShopSearchActivity.class, SDIShopSearchActivity.createIntent(SDIAppRunner.app(), query)).setup();
	}

	/** A voice "play from search" for the query, as the system sends it. */
	private static Intent voice(final String query) {
		return new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setClass(SDIAppRunner.app(), SDIShopSearchActivity.class)
				.putExtra(SearchManager.QUERY, query);
	}

	private static RecyclerView results(final SDIShopSearchActivity activity) {
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// A RecyclerView only has child rows after a layout, and only the rows that fit in 4000 px
		// are created. So this measure and layout runs on every read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** Each row's texts, one list a row. */
	private static List<List<String>> rows(final SDIShopSearchActivity activity) {
		final RecyclerView list = results(activity);
		final List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	/**
	 * Only the view's own visibility is checked. A hidden ViewGroup is still walked, so its
	 * visible TextView children are still collected.
	 */
	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The screen's window, laid out again as its next frame would be. */
	private static View laidOut(final android.app.Activity activity) {
		// The whole window is measured and laid out, so lists inside another screen, such as the
		// release screen, also create their rows.
		final View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 4000);
		return window;
	}

	/**
	 * Lays out the list again on each call, which lets `runUntil` poll it. The result is the index
	 * of the first row holding the exact text, or -1 if none does.
	 */
	private static int rowWith(final SDIShopSearchActivity activity, final String text) {
		final List<List<String>> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** "harbour" is the name of an artist, so of their release and its tracks. */
	@Test
	public void aQueryListsArtistReleaseAndTracksInSectionsAndAReleaseOpensItsScreen() throws Exception {
		final SDIShopSearchActivity activity = search("harbour").get();
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(activity, "Moorings") >= 0, 20000));
		// The expected order is: release header, release, artist header, artist, tracks header,
		// three tracks. That makes eight rows, with index 7 the third track.
		final List<List<String>> rows = rows(activity);
		// The section headers are formatted with their result counts: 1 release, 1 artist and 3
		// tracks.
		final String releases = activity.getString(R.string.search_section_releases, 1);
		final String artists = activity.getString(R.string.search_section_artists, 1);
		final String tracks = activity.getString(R.string.search_section_tracks, 3);
		assertEquals(rows.toString(), 8, rows.size());
		assertEquals(releases, rows.get(0).get(0));
		assertTrue(rows.toString(), rows.get(1).contains("Low Tide") && rows.get(1).contains("The Quiet Harbour"));
		assertEquals(artists, rows.get(2).get(0));
		assertTrue(rows.get(3).contains("The Quiet Harbour"));
		assertEquals(tracks, rows.get(4).get(0));
		assertTrue(rows.get(5).contains("Moorings") && rows.get(6).contains("Salt Lines"));
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

		// Row 1 is the release row under the first header.
		results(activity).getChildAt(1).performClick();
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), intent.getComponent().getClassName());
		final SDIShopReleaseActivity release = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
		assertEquals(4001L, intent.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
		// The release screen has to lay itself out before its list texts can be read.
		assertTrue(SDIAppRunner.runUntil(() -> texts(laidOut(release)).contains("Salt Lines"), 20000));
	}

	@Test
	public void aQueryMatchingNothingShowsTheEmptyState() throws Exception {
		// "zzxq" matches nothing in the store. The test then expects the empty view, a hidden
		// progress bar and no result rows.
		final SDIShopSearchActivity activity = search("zzxq").get();
		final View empty = activity.findViewById(R.id.empty);
		assertTrue(SDIAppRunner.runUntil(() -> empty.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(0, results(activity).getChildCount());
	}

	@Test
	public void theQueryAndItsResultsOutliveARecreation() throws Exception {
		final ActivityController<SDIShopSearchActivity> controller = search("night");
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(controller.get(), "Night Market") >= 0, 20000));
		// `recreate` destroys the screen and builds it again from its saved state. The title and
		// the results must come back without a new query.
		controller.recreate();
		SDIAppRunner.run(300);
		final SDIShopSearchActivity recreated = controller.get();
		assertEquals("night", recreated.getSupportActionBar().getTitle().toString());
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(recreated, "Night Market") >= 0, 20000));
	}

	/**
	 * Voice search looks among the user's music as its pages list it (every synced release, played streamed): a query
	 * that matches none plays nothing, a release's title plays its first track.
	 */
	@Test
	public void aVoicePlayFromSearchPlaysTheMatchingSyncedReleasesFirstTrackAndNothingWithoutAMatch() throws Exception {
		final SDIPlayerModel player = signedInWithTheLockerSynced();

		// A query with no match: after 2 s nothing plays and the play queue stays empty.
		Robolectric.buildActivity(SDIShopSearchActivity.class, voice("zzxq")).setup();
		SDIAppRunner.run(2000);
		assertFalse(player.getPlayerState().isPlaying());
		assertEquals(0, player.getPlayQueueCount());

		// A second screen with a release title plays that release's first track.
		Robolectric.buildActivity(SDIShopSearchActivity.class, voice("low tide")).setup();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		assertNotNull(player.getCurrentItem());
		assertEquals("Moorings", player.getCurrentItem().getTitle());
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	/** A voice play-from-search screen recreated (a rotation) after the user paused what it played doesn't play again. */
	@Test
	public void aVoicePlayFromSearchPausedByTheUserDoesNotPlayAgainWhenItsScreenIsRecreated() throws Exception {
		final SDIPlayerModel player = signedInWithTheLockerSynced();

		final ActivityController<SDIShopSearchActivity> controller = Robolectric.buildActivity(SDIShopSearchActivity.class, voice("low tide")).setup();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		// Clicks the player bar's play/pause button, then waits for the player state `d`.
		controller.get().findViewById(R.id.player_bar_play_pause_button).performClick();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState() == SDIPlayerServiceUtil.PlayerState.d, 20000));

		// Recreating the screen keeps the original voice intent. Three seconds later, the state
		// must still be `d`.
		controller.recreate();
		SDIAppRunner.run(3000);
		assertEquals(SDIPlayerServiceUtil.PlayerState.d, player.getPlayerState());
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	/** Signed in, the locker synced, and the player's media a minute long: the player's model. */
	private static SDIPlayerModel signedInWithTheLockerSynced() throws Exception {
		// Setting an email and access token signs the app in, and the locker sync then runs with
		// those credentials.
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIApplicationJobLauncher.class).syncFullLocker();
		// Waits up to 30 s for the update model to finish the sync.
		assertTrue(SDIAppRunner.runUntil(() -> !model.getUpdateModel().isUpdating(), 30000));
		// Every source is reported as 60 s long, so playback lasts through the waits in these
		// tests.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return model.getPlayerModel();
	}
}

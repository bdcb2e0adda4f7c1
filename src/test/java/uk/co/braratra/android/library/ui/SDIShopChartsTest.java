/*
 * Drives the store's charts through the home screen against a stub store server that is started
 * once for the class and shared by every test. Each test opens the charts from the drawer, picks a
 * pager page, waits with SDIAppRunner.runUntil for the page's RecyclerView to show the stub's
 * titles, then checks their order, paging, playback, stored rows or the activity a row starts. The
 * failure test changes a consumer key in the shared stub data and puts it back in a finally block,
 * so later tests see the store as it was.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.chooseInDrawer;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.content;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.launch;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.openHome;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.row;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.texts;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The charts, from the home's drawer: the release, track and artist charts in the store's order,
 * page by page as the list scrolls, and what their rows open or play.
 */
@RunWith(RobolectricTestRunner.class)
public class SDIShopChartsTest {

	/**
	 * Started in startStore before any test and stopped in stopStore after the last, so every test
	 * talks to the same stub data; a test that edits that data must restore it.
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

	/**
	 * Runs after each test so services one test starts, such as the player, are stopped before the
	 * next one begins.
	 */
	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	@Test
	public void theReleaseChartListsTheStoresChartInOrderAndScrollingToItsEndLoadsTheNextPage() throws Exception {
		final AppCompatActivity home = openCharts();
		final View tabs = home.findViewById(R.id.page_indicator);
		assertEquals(Arrays.asList("Albums", "Tracks", "Artists"), texts(tabs));

		// The page helper waits until the pager has created this fragment's view, so the list can
		// be read before its rows arrive.
		final RecyclerView list = page(home, SDIShopChartsReleaseListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Field Notes"), 20000));
		final List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.indexOf("Paper Skies") < shown.indexOf("Rust and Rivers")
				&& shown.indexOf("Rust and Rivers") < shown.indexOf("Low Tide") && shown.indexOf("Low Tide") < shown.indexOf("Field Notes"));
		// the first page is 20 of the chart's 25, and a spinner row after them
		assertEquals(21, list.getAdapter().getItemCount());

		// Position 20 is the spinner row; bringing it into view asks for the next page. The count
		// then goes from 21 to 25: the last five releases arrive and the spinner row is gone, as
		// the chart has no more.
		list.scrollToPosition(20);
		assertTrue(SDIAppRunner.runUntil(() -> list.getAdapter().getItemCount() == 25, 20000));
		// Row 24 is the last release, scrolled to so it is laid out and its text can be found.
		list.scrollToPosition(24);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Long Tail No. 20"), 20000));

		// a release opens the release screen
		row(list, "Long Tail No. 20").performClick();
		final Intent release = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), release.getComponent().getClassName());
		// The release screen gets the release's store id, 4120 for this row; -1 is returned only
		// if the extra is missing.
		assertEquals(4120L, release.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	/** Opened while the country is still being found out, the charts wait behind their spinner and show their pages once it is known. */
	@Test
	public void chartsOpenedWhileTheCountryIsBeingDeterminedShowTheirPagesOnceItIsKnown() throws Exception {
		// launch() gives the intent the launcher would send, used below to open the home after the
		// model has been changed.
		final Intent intent = launch();
		// the startup's country lookup is over; this start knows no country yet
		SDIAppRunner.run(1500);
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// With no country code and the determining flag set, the charts have no country to ask the
		// store with and must wait.
		model.getSettings().setCountryCode(null);
		model.setDeterminingCountryCode(true);
		final AppCompatActivity home = openHome(intent, true);
		chooseInDrawer(home, R.string.sdi_nav_item_title_charts);
		final View progress = content(home).getView().findViewById(R.id.progress_bar);
		// Read right after the drawer choice, before the country is set, so this checks the
		// waiting state.
		assertEquals(View.VISIBLE, progress.getVisibility());

		model.getSettings().setCountryCode("GB");
		model.setDeterminingCountryCode(false);
		final RecyclerView list = page(home, SDIShopChartsReleaseListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Field Notes"), 20000));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void theTrackChartPlaysATracksPreviewAndATrackOpensItsRelease() throws Exception {
		final AppCompatActivity home = openCharts();
		((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
		final RecyclerView list = page(home, SDIShopChartsTrackListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Field Notes"), 20000));
		final List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.indexOf("Paper Skies") < shown.indexOf("Rust") && shown.indexOf("Rust") < shown.indexOf("Moorings"));

		// The preview URL the media server gives for track 50011, the Moorings row, turned into a
		// Uri to compare with what the player is handed.
		final Uri preview = Uri.parse(SDIApplication.getMediaServer().getTrackSdiUrl(50011));
		// A one-element array because the lambda below cannot assign a local variable.
		final boolean[] fed = new boolean[1];
		// ShadowMediaPlayer needs media info for a data source before it can prepare it. This
		// provider answers every source with a 1000 ms duration and no preparation delay, and
		// notes whether the preview's source was one of them.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			fed[0] |= dataSource.equals(DataSource.toDataSource(SDIAppRunner.app(), preview));
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		row(list, "Moorings").findViewById(R.id.chart_tracks_item_preview_button).performClick();
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		// the player was fed the track's preview from the media server
		assertTrue(fed[0]);
		// Stops the player service before the row click below; the 500 ms run lets its teardown
		// finish.
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);

		row(list, "Rust").performClick();
		final Intent release = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), release.getComponent().getClassName());
		// The track row opens its release's screen, 4005 for Rust, not a track screen.
		assertEquals(4005L, release.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	@Test
	public void theArtistChartsRowsComeFromTheChartArtistJobAndOpenTheArtist() throws Exception {
		final AppCompatActivity home = openCharts();
		((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
		final RecyclerView list = page(home, SDIShopChartsArtistListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Lantern Street Band"), 20000));
		final List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.indexOf("Mira Okonkwo") < shown.indexOf("Copper Valley")
				&& shown.indexOf("Copper Valley") < shown.indexOf("The Quiet Harbour") && shown.indexOf("Orla Finch") < shown.indexOf("Lantern Street Band"));
		// the job stored the chart in the chart artist table, which the rows are read from
		final List<SDIChartArtist> stored = SDIChartArtist.findAll(SDIApplication.getDbHelper().getReadableDatabase(), 0, 20);
		// The stub's artist chart has five artists, so all five are stored; the first stored row
		// is artist 302.
		assertEquals(5, stored.size());
		assertEquals(302L, stored.get(0).getArtistId());

		row(list, "Copper Valley").performClick();
		final Intent artist = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopArtistDetailsActivity.class.getName(), artist.getComponent().getClassName());
		// The artist screen is given the artist's store id, 305 for Copper Valley.
		assertEquals(305L, artist.getLongExtra(SDIShopArtistDetailsActivity.EXTRA_ARTIST_SDI_ID, -1L));
	}

	@Test
	public void aChartPageTheStoreFailsShowsTheErrorRowAndItsRetryLoadsIt() throws Exception {
		final Intent intent = launch();
		// The second consumer in the stub's data; its key is swapped for "refused" so the store
		// turns down the app's requests, and the real key is kept for the restore.
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		consumer.put("key", "refused");
		try {
			final AppCompatActivity home = openHome(intent, true);
			chooseInDrawer(home, R.string.sdi_nav_item_title_charts);
			final RecyclerView list = page(home, SDIShopChartsReleaseListFragment.class);
			// The no-content message is drawn outside the list, so the page is searched through
			// the list's parent view.
			final View page = (View) list.getParent();
			assertTrue(SDIAppRunner.runUntil(() -> texts(page).contains(home.getString(R.string.sdi_top_artist_list_error_no_relevant_content)), 20000));
			assertTrue(texts(list).contains(home.getString(R.string.sdi_chart_page_error)));
			// The error footer is the list's last laid-out child, and its retry button must be
			// visible for the click below to mean anything.
			final View retry = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chart_footer_retry_button);
			assertEquals(View.VISIBLE, retry.getVisibility());

			// The key is put back before the retry, so the retried request succeeds.
			consumer.put("key", key);
			retry.performClick();
			assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Paper Skies"), 20000));
			// Once the retried page loads, the page-level error text is gone.
			assertTrue(!texts(page).contains(home.getString(R.string.sdi_top_artist_list_error_no_relevant_content)));
		} finally {
			// Restores the key even when an assertion above fails, as the stub data is shared by
			// the rest of the class.
			consumer.put("key", key);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The home, as the launcher opens it, with the drawer's charts chosen. */
	private static AppCompatActivity openCharts() throws Exception {
		// openHome's true argument is passed the same way in every test of both classes.
		final AppCompatActivity home = openHome(launch(), true);
		chooseInDrawer(home, R.string.sdi_nav_item_title_charts);
		assertTrue(content(home) instanceof SDIShopChartsContainerFragment);
		return home;
	}

	/** The list of the charts' page of that kind. */
	private static RecyclerView page(final AppCompatActivity home, final Class<? extends Fragment> kind) throws Exception {
		// A one-element holder, as the polling lambda cannot assign a local variable.
		final Fragment[] page = new Fragment[1];
		assertTrue(SDIAppRunner.runUntil(() -> {
			// The chart pages are child fragments of the container, so the container's child
			// manager is searched, not the activity's.
			for (final Fragment fragment : content(home).getChildFragmentManager().getFragments()) {
				// A fragment without a view is not laid out yet, and the wait keeps polling until
				// one has one.
				if (kind.isInstance(fragment) && fragment.getView() != null) {
					page[0] = fragment;
				}
			}
			return page[0] != null;
		}, 20000));
		// Each chart page keeps its list under the same id, recycler_view.
		return (RecyclerView) page[0].getView().findViewById(R.id.recycler_view);
	}
}

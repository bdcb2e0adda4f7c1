/*
 * Robolectric tests of the shop's artist screen and its releases-and-tracks screen, against a stub
 * store started once for the class. Before each test the launcher is built and the test waits for
 * a country code. Each test opens the artist screen through its own createIntent and waits for the
 * pager pages to fill. It then reads their texts, taps rows or section buttons and checks the
 * intent the app queued, or the player. The failure test changes a consumer's key in the stub's
 * data and puts it back in a finally block, and services are stopped after every test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.braratra.android.library.ui.SDIShopReleaseActivityTest.find;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.texts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The shop's artist screen (details and similar artists) and the artist's releases-and-tracks
 * screen, opened as the release screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SDIShopArtistDetailsActivityTest {

	/**
	 * Shared by all tests of the class; its data is changed in place by the failure test, so each
	 * change must be undone before that test ends.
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
	public void startApp() throws Exception {
		// The intent the launcher starts is left unused; only the country code it brings matters
		// here.
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	@Test
	public void showsTheStoresArtistWithGenresTopTracksAndReleasesAndOpensARelease() throws Exception {
		final Activity screen = open(301, "The Quiet Harbour");
		final View window = screen.getWindow().getDecorView();
		// Both texts are waited for together, since the top tracks and the albums section may
		// arrive at different times.
		assertTrue(SDIAppRunner.runUntil(() -> texts(window).contains("Salt Lines") && texts(window).contains("Albums"), 20000));

		assertEquals("The Quiet Harbour", ((TextView) screen.findViewById(R.id.artist_name_text_view)).getText().toString());
		assertEquals("Folk, Indie", ((TextView) screen.findViewById(R.id.artist_genres_text_view)).getText().toString());
		assertEquals(sStore.baseUrl() + "/images/artist/301.png", ((SDIVolleyNetworkImageView) screen.findViewById(R.id.artist_image_view)).getImageURL());
		final List<String> shown = texts(window);
		assertTrue(shown.toString(), shown.contains("Top tracks") && shown.contains("Moorings") && shown.contains("Low Tide"));

		// Page 0 is the details page; the matched TextView may have no listener itself, so
		// clickable climbs to the row that does.
		clickable(find(page(screen, 0), "Low Tide").get(0)).performClick();
		// The release screen is not built; the queued intent is enough to check the class and the
		// expected release id 4001.
		final Intent release = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), release.getComponent().getClassName());
		assertEquals(4001L, release.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	@Test
	public void similarArtistsAreListedAndOpenAnotherArtist() throws Exception {
		final Activity screen = open(301, "The Quiet Harbour");
		// Page 1 is the similar artists page.
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(screen, 1)).contains("Orla Finch"), 20000));
		// the artists that share a genre with it
		assertTrue(texts(page(screen, 1)).contains("Lantern Street Band"));
		// This negative check shows that the list holds only related artists and not every artist
		// in the store.
		assertFalse(texts(page(screen, 1)).contains("Mira Okonkwo"));

		((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
		clickable(find(page(screen, 1), "Orla Finch").get(0)).performClick();
		final Intent artist = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopArtistDetailsActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals(304L, artist.getLongExtra(SDIShopArtistDetailsActivity.EXTRA_ARTIST_SDI_ID, -1L));
	}

	@Test
	public void tappingATopTrackPlaysItsPreview() throws Exception {
		final Activity screen = open(301, "The Quiet Harbour");
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(screen, 0)).contains("Moorings"), 20000));
		// The preview URL the media server builds for track 50011, the id the test expects for the
		// tapped track.
		final Uri preview = Uri.parse(SDIApplication.getMediaServer().getTrackSdiUrl(50011));
		final boolean[] fed = new boolean[1];
		// The provider sees each data source a ShadowMediaPlayer is given, flags the preview URI
		// and answers a 1000 ms duration with no preparation delay, so playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			// |= keeps the flag set once it has matched, even if other sources follow.
			fed[0] |= dataSource.equals(DataSource.toDataSource(SDIAppRunner.app(), preview));
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});

		clickable(find(page(screen, 0), "Moorings").get(0)).performClick();
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		assertTrue(fed[0]);
		assertEquals("Moorings", player.getCurrentItem().getTitle());

		// Destroying the player service and running 500 ms lets playback wind down before the
		// After hook stops services.
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	@Test
	public void theReleasesAndTracksScreenListsTheArtistsTracksAndAllItsReleases() throws Exception {
		// Artist 306 is expected to have twenty singles, no albums and no top tracks.
		final Activity screen = open(306, "The Long Tail");
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(screen, 0)).contains("Singles"), 20000));
		// The section title's parent is the header layout that also holds the more button.
		final View header = (View) find(page(screen, 0), "Singles").get(0).getParent();
		header.findViewById(R.id.section_header_more_button).performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopArtistReleaseTrackListsActivity.class.getName(), intent.getComponent().getClassName());

		final Activity lists = Robolectric.buildActivity(SDIShopArtistReleaseTrackListsActivity.class, intent).setup().get();
		// The Singles more button opens the lists screen on page 1, the releases page.
		assertEquals(1, ((ViewPager) lists.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(lists, 1)).contains("Long Tail No. 20"), 20000));
		// Every single from 1 to 20 must be listed, not only the one waited for.
		for (int i = 1; i <= 20; i++) {
			assertTrue(texts(page(lists, 1)).contains("Long Tail No. " + i));
		}

		// the tracks page of an artist with tracks
		final Activity tracks = open(301, "The Quiet Harbour");
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(tracks, 0)).contains("Top tracks"), 20000));
		((View) find(page(tracks, 0), "Top tracks").get(0).getParent()).findViewById(R.id.section_header_more_button).performClick();
		// The Top tracks more button queues an intent that is built straight away; it opens on
		// page 0, the tracks page.
		final Activity trackLists = Robolectric.buildActivity(SDIShopArtistReleaseTrackListsActivity.class,
				shadowOf(SDIAppRunner.app()).getNextStartedActivity()).setup().get();
		assertEquals(0, ((ViewPager) trackLists.findViewById(R.id.view_pager)).getCurrentItem());
		// Both pages are waited for, since the pager builds page 1 next to the current one, and so
		// it can be read without swiping.
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(trackLists, 0)).contains("Salt Lines") && texts(page(trackLists, 1)).contains("Low Tide"), 20000));
		final List<String> shown = texts(page(trackLists, 0));
		assertTrue(shown.toString(), shown.contains("Moorings") && shown.contains("Salt Lines"));
		assertTrue(texts(page(trackLists, 1)).contains("Low Tide"));
	}

	/** A failed fetch of the artist's albums offers Retry, and Retry once the store is back lists them. */
	@Test
	public void whenTheStoreFailsTheAlbumsListsRetryListsTheArtistsAlbums() throws Exception {
		final Activity screen = open(301, "The Quiet Harbour");
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(screen, 0)).contains("Albums"), 20000));
		((View) find(page(screen, 0), "Albums").get(0).getParent()).findViewById(R.id.section_header_more_button).performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		// Changing the key of the second consumer in the stub's data makes the store's answers
		// fail; the key is saved first so it can be put back.
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		consumer.put("key", "refused");
		try {
			// The lists screen is built only after the key is broken, so its first fetch of albums
			// fails.
			final Activity lists = Robolectric.buildActivity(SDIShopArtistReleaseTrackListsActivity.class, intent).setup().get();
			assertTrue(SDIAppRunner.runUntil(() -> page(lists, 1).findViewById(R.id.btn_retry).isShown(), 20000));
			assertFalse(texts(page(lists, 1)).contains("Low Tide"));

			// The key is restored before Retry, so the retried fetch succeeds.
			consumer.put("key", key);
			page(lists, 1).findViewById(R.id.btn_retry).performClick();
			assertTrue(SDIAppRunner.runUntil(() -> texts(page(lists, 1)).contains("Low Tide"), 20000));
			assertFalse(page(lists, 1).findViewById(R.id.error_layout).isShown());
		} finally {
			// Runs even when an assertion fails, because sStore outlives this test.
			consumer.put("key", key);
		}
	}

	@Test
	public void anArtistWithNoSimilarArtistsOrAlbumsShowsThoseSectionsEmpty() throws Exception {
		final Activity screen = open(306, "The Long Tail");
		// The similar page's empty text and the details page's singles are awaited together, so
		// both fetches are over before the checks.
		assertTrue(SDIAppRunner.runUntil(() -> texts(page(screen, 1)).contains("There are no results")
				&& texts(page(screen, 0)).contains("Long Tail No. 1"), 20000));
		final List<String> details = texts(page(screen, 0));
		assertTrue(details.toString(), details.contains("Singles") && !details.contains("Albums") && !details.contains("Top tracks"));
		// With empty sections the screen stays open instead of finishing.
		assertFalse(screen.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** The artist screen as the release screen opens it. */
	private static Activity open(final long artistId, final String name) {
		final Intent intent = SDIShopArtistDetailsActivity.createIntent(SDIAppRunner.app(), artistId, name, null, null);
		return Robolectric.buildActivity(SDIShopArtistDetailsActivity.class, intent).setup().get();
	}

	/** The view of the pager's page. */
	private static View page(final Activity screen, final int position) {
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
		// getFragment gives null for a page the adapter has not built yet; the assert turns that,
		// or a missing view, into a readable failure.
		final Fragment page = ((SDISimpleFragmentPagerAdapter) pager.getAdapter()).getFragment(position);
		assertTrue("no page " + position, page != null && page.getView() != null);
		return page.getView();
	}

	/** The view a tap on the given one lands on. */
	private static View clickable(final View view) {
		View v = view;
		// The given view or one of its ancestors must have a click listener; the loop stops at the
		// first one found.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}
}

/*
 * Drives the store's genres against a stub store server shared by every test in the class, on a
 * tall screen so many rows are laid out at once. The genre list is reached through the home's
 * drawer; a genre row only records a start of the genre screen, so the test builds that activity
 * from the recorded intent and reads its release and artist pages as ListViews. The error tests
 * swap a consumer key in the shared stub data for "refused", check the error view, restore the
 * key, tap retry and wait for the rows, restoring the key again in finally.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The genres, from the home's drawer: the store's genres, and a genre's two pages (its releases
 * and its artists), each opening the release or the artist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SDIShopGenresTest {

	/**
	 * Started once in startStore and stopped in stopStore, so all tests share its data and must
	 * undo edits to it.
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
		// Runs after each test so services one test started do not carry into the next.
		SDIAppRunner.stopServices();
	}

	@Test
	public void theGenreListShowsTheStoresGenresAndAGenreOpensItsReleasesAndArtists() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);
		chooseInDrawer(home, R.string.sdi_nav_item_title_genre);
		assertTrue(content(home) instanceof SDIShopGenreListFragment);
		final RecyclerView genres = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(genres).contains("Rock"), 20000));
		// containsAll checks the four stub genres without fixing their order.
		assertTrue(texts(genres).toString(), texts(genres).containsAll(Arrays.asList("Folk", "Indie", "Pop", "Rock")));

		row(genres, "Indie").performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopGenreReleaseArtistListsActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records started activities without running them, so the genre screen is
		// built from the recorded intent and taken through setup.
		final AppCompatActivity genre = Robolectric.buildActivity(SDIShopGenreReleaseArtistListsActivity.class, intent).setup().get();
		assertEquals("Indie", genre.getTitle().toString());

		// its releases: the store's releases of the genre, each opening the release screen
		final ListView releases = list(genre, SDIShopGenreReleaseListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(releases).contains("Night Market"), 20000));
		// Field Notes is left out, so the list holds only this genre's releases.
		assertTrue(texts(releases).toString(), texts(releases).contains("Low Tide") && !texts(releases).contains("Field Notes"));
		// their artists are stored under their store ids
		assertEquals("Lantern Street Band", SDIArtist.findBySdiId(SDIApplication.getDbHelper().getReadableDatabase(), 303, 0).getName());
		tap(releases, "Night Market");
		Intent opened = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), opened.getComponent().getClassName());
		// The release screen gets the release's store id, 4003 for Night Market.
		assertEquals(4003L, opened.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));

		// its artists, each opening the artist screen
		((ViewPager) genre.findViewById(R.id.view_pager)).setCurrentItem(1);
		final ListView artists = list(genre, SDIShopGenreArtistListFragment.class);
		assertTrue(SDIAppRunner.runUntil(() -> texts(artists).contains("Lantern Street Band"), 20000));
		// Orla Finch is not among this genre's artists, so the artist page is filtered by genre
		// too.
		assertTrue(texts(artists).toString(), texts(artists).contains("The Quiet Harbour") && !texts(artists).contains("Orla Finch"));
		tap(artists, "Lantern Street Band");
		opened = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopArtistDetailsActivity.class.getName(), opened.getComponent().getClassName());
		// The artist screen is given the artist's store id, 303, the same id the release fetch
		// stored that artist under.
		assertEquals(303L, opened.getLongExtra(SDIShopArtistDetailsActivity.EXTRA_ARTIST_SDI_ID, -1L));
	}

	@Test
	public void whenTheStoreFailsTheGenreListShowsItsErrorAndItsRetryLoadsTheGenres() throws Exception {
		final Intent intent = launch();
		// the startup's fetch of the genres is done, and what it kept is stale
		SDIAppRunner.run(1500);
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		consumer.put("key", "refused");
		// Flags the data hub to refresh, so opening the genres goes to the store, which now
		// refuses, instead of showing what the startup kept.
		SDIApplication.getDataHub().setRefreshRequired(true);
		try {
			final AppCompatActivity home = openHome(intent, true);
			chooseInDrawer(home, R.string.sdi_nav_item_title_genre);
			final View error = content(home).getView().findViewById(R.id.error_layout);
			assertTrue(SDIAppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
			// The error view shows the genre list's own loading-error text.
			assertEquals(home.getString(R.string.browse_albums_genre_list_loading_error), ((TextView) error.findViewById(R.id.errorTextView)).getText().toString());

			consumer.put("key", key);
			error.findViewById(R.id.errorButton).performClick();
			final RecyclerView genres = (RecyclerView) home.findViewById(R.id.recycler_view);
			assertTrue(SDIAppRunner.runUntil(() -> texts(genres).contains("Folk"), 20000));
			// After a successful retry the error view is hidden again.
			assertEquals(View.GONE, error.getVisibility());
		} finally {
			consumer.put("key", key);
		}
	}

	@Test
	public void whenTheStoreFailsAGenresArtistsShowTheirErrorAndItsRetryListsThem() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);
		chooseInDrawer(home, R.string.sdi_nav_item_title_genre);
		final RecyclerView genres = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(genres).contains("Indie"), 20000));
		row(genres, "Indie").performClick();
		// The genre intent is taken while the key still works, so only the genre screen's own
		// fetches fail.
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		consumer.put("key", "refused");
		try {
			final AppCompatActivity genre = Robolectric.buildActivity(SDIShopGenreReleaseArtistListsActivity.class, intent).setup().get();
			((ViewPager) genre.findViewById(R.id.view_pager)).setCurrentItem(1);
			final ListView artists = list(genre, SDIShopGenreArtistListFragment.class);
			final View page = (View) artists.getParent();
			final View retry = page.findViewById(R.id.browseButton);
			// Waits until the retry button is visible, not only laid out, as isShown checks the
			// parents too.
			assertTrue(SDIAppRunner.runUntil(retry::isShown, 20000));
			// the failed fetch is over
			SDIAppRunner.run(1000);
			// Checked again after the extra run, so the button stays shown once the failed fetch
			// ends.
			assertTrue(retry.isShown());
			assertEquals(genre.getString(R.string.shop_artist_genre_screen_genre_not_downloaded), ((TextView) page.findViewById(R.id.emptyText)).getText().toString());
			// The list's content container is hidden while the error text and retry are up.
			assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());

			consumer.put("key", key);
			retry.performClick();
			assertTrue(SDIAppRunner.runUntil(() -> texts(artists).contains("Lantern Street Band"), 20000));
			assertTrue(!retry.isShown());
		} finally {
			// Restores the key even when an assertion above fails, since later tests share the
			// stub data.
			consumer.put("key", key);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The list of the genre screen's page of that kind. */
	private static ListView list(final AppCompatActivity screen, final Class<? extends ListFragment> kind) throws Exception {
		final ListFragment[] page = new ListFragment[1];
		assertTrue(SDIAppRunner.runUntil(() -> {
			// The genre screen's pages live in the activity's fragment manager, so it is searched
			// rather than a container's child manager.
			for (final Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
				// Only a fragment whose view exists has a list view to return; until then the wait
				// keeps polling.
				if (kind.isInstance(fragment) && fragment.getView() != null) {
					page[0] = (ListFragment) fragment;
				}
			}
			return page[0] != null;
		}, 20000));
		return page[0].getListView();
	}

	/** A tap on the list's row that shows the text. */
	private static void tap(final ListView list, final String text) {
		// Searches every view under the list for the first visible TextView whose text equals the
		// given text exactly.
		View row = null;
		for (final View view : SDIShopHomeActivityTest.all(list)) {
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				row = view;
				break;
			}
		}
		// The failure message lists the texts that are shown, to help find a missing row.
		assertTrue("no " + text + " in " + texts(list), row != null);
		// Climbs from the TextView to the list's direct child, the row view getPositionForView
		// needs.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		final int position = list.getPositionForView(row);
		// performItemClick sends the row, its position and its adapter id to the list's item click
		// listener, as a real tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}

/*
 * Robolectric tests that drive the shop's release screen against a stub store server, which is
 * started once for the whole class. Before each test, the launch activity is built and the test
 * waits until the settings hold a country code. Each test then opens the release screen with
 * `open` and polls until a known text shows in its list. It then checks the rows, the intent the
 * screen starts, the player model or the stub store's data. Package and format data added to the
 * shared store stays there for the class's later tests; only the consumer key is put back. The
 * helpers find views by their exact shown text, climb from a text to the list's direct child row,
 * and send taps made from touch events.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.all;
import static uk.co.braratra.android.library.ui.SDIShopHomeActivityTest.texts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.ArrayList;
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
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The shop's release screen, opened by a release's store id as the shop's lists open it, and the
 * recommended-releases list it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SDIShopReleaseActivityTest {

	/**
	 * One stub store serves every test in the class, so changes one test makes to its data are
	 * seen by every test that runs after it.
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
		// `setup` takes the launch activity through create, start and resume. The wait below then
		// fails the test if the settings hold no country code within 20 s.
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
	}

	@After
	public void stopServices() {
		// Stops the services the app started, so that none of them carries into the next test.
		SDIAppRunner.stopServices();
	}

	@Test
	public void showsTheStoresReleaseWithItsTracksPricesReviewGenresAndRecommendations() throws Exception {
		final Activity screen = open(4001);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		// Polls the list's texts until "Night Market" shows or 20 s pass. The asserts below read
		// the texts once, at that moment.
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Night Market"), 20000));

		final List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.contains("Low Tide"));
		assertTrue(shown.toString(), shown.contains("The Quiet Harbour"));
		assertTrue(shown.toString(), shown.contains("Moorings"));
		assertTrue(shown.toString(), shown.contains("Salt Lines"));
		// The trailing space is part of the text; `contains` compares whole strings, so it must
		// stay.
		assertTrue(shown.toString(), shown.contains("Low Tide (Reprise) "));
		// Exactly three texts in the list contain the price, not just at least one.
		assertTrue(shown.toString(), shown.stream().filter(t -> t.contains("0.99")).count() == 3);
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Quiet, salt-worn songs")));
		// The genres show as separate texts, and every genre but the last keeps a trailing comma.
		assertTrue(shown.toString(), shown.contains("Folk,") && shown.contains("Indie"));
		// recommended: the store's releases that share a genre
		assertTrue(shown.toString(), shown.contains("Field Notes"));
		// Only checks that the cover view exists in the screen's layout.
		assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.comment_cover_artwork)));
	}

	@Test
	public void theArtistsOtherReleasesAreShownAndOpenTheArtist() throws Exception {
		final Activity screen = open(4101);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Long Tail No. 2"), 20000));
		assertTrue(texts(list).contains("More from The Long Tail"));

		// `find` returns matches in view-tree order, so `get(0)` is the first shown "View all". On
		// this release it belongs to the artist's section.
		find(list, "View all").get(0).performClick();
		final Intent artist = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopArtistDetailsActivity.class.getName(), artist.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison.
		assertEquals(306L, artist.getLongExtra(SDIShopArtistDetailsActivity.EXTRA_ARTIST_SDI_ID, -1L));
	}

	@Test
	public void tappingATrackPlaysItsPreviewThroughThePlayerServiceAndTheMediaServer() throws Exception {
		final Activity screen = open(4001);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Salt Lines"), 20000));
		// The preview address comes from the app's media server for track 50012, the same way the
		// app builds it.
		final Uri preview = Uri.parse(SDIApplication.getMediaServer().getTrackSdiUrl(50012));
		// A one-element array lets the lambda below set a flag that the test reads afterwards.
		final boolean[] fed = new boolean[1];
		// The shadow player asks this provider about every data source it is given. Returning a
		// MediaInfo with a 1000 ms duration and no preparation delay lets playback start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			// `|=` keeps the flag true once the preview's source has been seen, even if other
			// sources follow it.
			fed[0] |= dataSource.equals(DataSource.toDataSource(SDIAppRunner.app(), preview));
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});

		// A short tap on the row starts the preview, unlike the long press used for selection.
		tap(list, row(list, "Salt Lines"), false);
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		assertTrue(fed[0]);
		assertEquals("Salt Lines", player.getCurrentItem().getTitle());
		assertEquals("Low Tide", player.getCurrentRelease().getTitle());

		// Destroys the player service, then runs 500 ms so its shutdown work finishes before the
		// next test.
		SDIAppRunner.destroyService(SDIPlayerService.class);
		SDIAppRunner.run(500);
	}

	@Test
	public void twoSelectedTracksGoOnTheStoresWishList() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Setting an email and access token signs the app in, which the wish-list request needs.
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		final Activity screen = open(4005);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Rivers"), 20000));

		// The long press starts selection mode, and the following short tap adds a second row to
		// the selection.
		tap(list, row(list, "Rust"), true);
		tap(list, row(list, "Rivers"), false);
		actionModeMenuItem(screen, R.id.action_wishlist);
		// Waits until the store's wish lists hold both selected tracks. The next line checks that
		// the unselected track was not added.
		assertTrue(SDIAppRunner.runUntil(() -> wished(50051) && wished(50052), 20000));
		assertTrue(!wished(50053));
	}

	@Test
	public void buyingATrackOffersItsPackages() throws Exception {
		// The packages are added to the store's data before the screen opens, so the release's
		// load returns them.
		final ArrayNode packages = sStore.data().byId("tracks", 50011).putArray("packages");
		final ObjectNode standard = packages.addObject().put("id", 2).put("description", "MP3 320");
		standard.putObject("price").put("currency", "GBP").put("value", "0.99");
		standard.putArray("formatIds").add(17);
		final ObjectNode lossless = packages.addObject().put("id", 18).put("description", "FLAC lossless");
		lossless.putObject("price").put("currency", "GBP").put("value", "1.49");
		lossless.putArray("formatIds").add(33);
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		final Activity screen = open(4001);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Moorings"), 20000));

		// The buy button is looked up inside the "Moorings" row, so that row's track is the one
		// being bought.
		row(list, "Moorings").findViewById(R.id.buy_button).performClick();
		// Runs the looper for 500 ms so the dialog fragment's transaction is committed before the
		// lookup by tag.
		SDIAppRunner.run(500);
		final Fragment sheet = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("package_selection_dialog_tag");
		assertTrue(sheet != null && sheet.isAdded());
		// Reads every shown text from the dialog's own window, which is separate from the
		// screen's.
		final List<String> offered = texts(((DialogFragment) sheet).getDialog().getWindow().getDecorView());
		assertTrue(offered.toString(), offered.stream().anyMatch(t -> t.contains("1.49")));
	}

	@Test
	public void aReleaseSoldAsMp3AndFlacShowsBothFormatsInItsHeader() throws Exception {
		// Adds format 45 to the store, then gives release 4002 a package that lists formats 17 and
		// 45. The header is expected to sum these up as "MP3 + Lossless".
		sStore.data().array("formats").addObject().put("id", 45).put("fileFormat", "FLAC").put("bitRate", "1411").put("drmFree", true);
		final ObjectNode standard = sStore.data().byId("releases", 4002).putArray("packages").addObject().put("id", 2).put("description", "standard");
		standard.putObject("price").put("currency", "GBP").put("value", "9.99");
		standard.putArray("formatIds").add(17).add(45);
		final Activity screen = open(4002);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Kites"), 20000));
		assertEquals("MP3 + Lossless", ((TextView) screen.findViewById(R.id.release_packages_text_view)).getText().toString());
	}

	@Test
	public void aReleaseTheStoreDoesNotKnowShowsTheErrorLayout() throws Exception {
		// 4999 is a release id the stub store does not hold.
		final Activity screen = open(4999);
		final View error = screen.findViewById(R.id.error_layout);
		assertTrue(SDIAppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
		assertTrue(((TextView) error.findViewById(R.id.error_text)).getText().length() > 0);
		// After the error, the screen stays open rather than finishing.
		assertTrue(!screen.isFinishing());
	}

	/** A release the store refuses offers Retry, and Retry once the store is back shows the release. */
	@Test
	public void whenTheStoreFailsTheReleaseOffersRetryAndItsRetryShowsTheRelease() throws Exception {
		// Changes the second consumer's key so that the store's requests fail. The original key is
		// kept for putting back.
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		consumer.put("key", "refused");
		try {
			final Activity screen = open(4001);
			final View error = screen.findViewById(R.id.error_layout);
			assertTrue(SDIAppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
			final View retry = error.findViewById(R.id.error_retry_button);
			assertTrue(retry.isShown());

			// The key is restored before Retry, so the retried load succeeds.
			consumer.put("key", key);
			retry.performClick();
			final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
			assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Salt Lines"), 20000));
			assertEquals(View.GONE, error.getVisibility());
		} finally {
			// Runs even when an assert fails, so the later tests in the class see the original
			// key.
			consumer.put("key", key);
		}
	}

	@Test
	public void theRecommendedListListsTheStoresRecommendationsAndOpensOne() throws Exception {
		final Activity screen = open(4001);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Night Market"), 20000));
		// Here the first shown "View all" opens the recommended list, not an artist screen.
		find(list, "View all").get(0).performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopRecommendedReleaseListActivity.class.getName(), intent.getComponent().getClassName());

		// Builds the recommended list from the intent the release screen started, so it gets the
		// same extras.
		final Activity recommended = Robolectric.buildActivity(SDIShopRecommendedReleaseListActivity.class, intent).setup().get();
		final ListView releases = (ListView) recommended.findViewById(android.R.id.list);
		// Waits for an adapter holding exactly two releases. It then runs the looper 200 ms more
		// before reading the row texts.
		assertTrue(SDIAppRunner.runUntil(() -> releases.getAdapter() != null && releases.getAdapter().getCount() == 2, 20000));
		SDIAppRunner.run(200);
		final List<String> shown = texts(releases);
		assertTrue(shown.toString(), shown.contains("Night Market") && shown.contains("Field Notes"));

		final View row = find(releases, "Field Notes").get(0);
		// When the text's parent is a direct child of the ListView, that parent is the item view;
		// otherwise the text view itself is taken as the item. Only these two depths are handled.
		final View item = (View) row.getParent().getParent() == releases ? (View) row.getParent() : row;
		final int position = releases.getPositionForView(row);
		releases.performItemClick(item, position, releases.getItemIdAtPosition(position));
		final Intent opened = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), opened.getComponent().getClassName());
		// The opened release screen must receive "Field Notes"'s store id through its extra.
		assertEquals(4004L, opened.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	// ---------------------------------------------------------------- helpers

	/** The release screen as a shop list opens it: by the release's store id. */
	static Activity open(final long releaseId) {
		// The extras carry only the release id, and `createIntent` also gets "up_home_finish".
		// `setup` takes the screen through create, start and resume before it is returned.
		final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseId = releaseId;
		final Intent intent = SDIShopReleaseActivity.createIntent(SDIAppRunner.app(), extras, "up_home_finish");
		return Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
	}

	private static boolean wished(final long trackId) {
		// `path` gives a missing node for an absent field, and its `asLong` is 0, so entries
		// without a userId or trackId never match.
		for (final JsonNode item : sStore.data().array("wishlists")) {
			if (item.path("userId").asLong() == 1001 && item.path("trackId").asLong() == trackId) {
				return true;
			}
		}
		return false;
	}

	/** Chooses the item of the action mode's menu, as from its overflow. */
	private static void actionModeMenuItem(final Activity screen, final int id) {
		// Walks every view under the window and uses the first ActionMenuView whose menu has the
		// item. The assert requires the menu to report that it handled the action. No such view
		// fails the test.
		for (final View view : all(screen.getWindow().getDecorView())) {
			if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
				assertTrue(((ActionMenuView) view).getMenu().performIdentifierAction(id, 0));
				return;
			}
		}
		throw new AssertionError("no action mode with the item");
	}

	/** A tap (or a long press) on a list row, away from its buttons. */
	static void tap(final RecyclerView list, final View row, final boolean longPress) {
		// `getLeft` and `getTop` are relative to the row's parent, which the coordinates below
		// treat as the list. `row` always returns a direct child, so this holds. For a row at left
		// 0 and width 420, top 200 and height 96, the touch lands at x 140, y 248.
		final float x = row.getLeft() + row.getWidth() / 3f;
		final float y = row.getTop() + row.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress) {
			// Idles the main looper past the long-press timeout, so the pending long press fires
			// before the UP. Without this, the UP would end a plain tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		}
		// The UP keeps the DOWN's down time, so both events form one gesture. Idling afterwards
		// runs the click or selection work they posted.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's row that shows the text. */
	static View row(final RecyclerView list, final String text) {
		// `find` only returns views under the list, so climbing the parents always reaches the
		// list's direct child and the loop ends.
		final View view = find(list, text).get(0);
		View row = view;
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	static List<View> find(final View root, final String text) {
		final List<View> found = new ArrayList<>();
		for (final View view : all(root)) {
			// `isShown` also requires every ancestor to be visible, and the text must match in
			// full.
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				found.add(view);
			}
		}
		// On no match, the failure message lists every text under the root.
		assertTrue("no " + text + " in " + texts(root), !found.isEmpty());
		return found;
	}
}

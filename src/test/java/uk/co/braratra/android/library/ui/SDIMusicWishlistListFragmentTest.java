/*
 * Tests the wish list reached through the shop home's navigation drawer, with Robolectric driving
 * the activity against a store server that is started once for the whole class. A test signs a
 * user in by putting an email and access token on the application model, then opens the wish list
 * from the drawer. It then checks the rows and prices, removal through the action mode, a release
 * screen taking its release off, and the signed-out drawer. The store's wish entries outlive each
 * test, so tests that remove one put it back: `signInWithTwoWishes` adds the track wish only when
 * it is absent, and the release-screen test re-adds the release wish in `finally`. UI text is read
 * by walking views for visible `TextView`s, and list views are measured and laid out first so that
 * their rows exist as children.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment;
import uk.co.braratra.stubserver.StubStoreData;
import uk.co.braratra.stubserver.StubStoreServer;

/** The wish list, as the home screen's drawer shows it: the store's items, removing one, opening a release; signed out. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicWishlistListFragmentTest {

	/**
	 * Shared by every test in the class. Its data is changed from tests while app services may
	 * also use it, so every read or write here synchronizes on `sStore.data()`.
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
		// Runs after every test, including failed ones, so services are stopped between tests.
		SDIAppRunner.stopServices();
	}

	/** Ann signs in, her wish list on the store holding release 4003 and, added here, the track 50052 of 4005. */
	private static void signInWithTwoWishes() {
		final StubStoreData data = sStore.data();
		synchronized (data) {
			// Adds the track wish only when there is none yet, so repeated calls leave exactly one
			// even though the removal test deletes it from the store that all tests share.
			if (wishes(50052L) == 0) {
				data.array("wishlists").addObject().put("id", data.nextId("wl")).put("userId", 1001).put("releaseId", 4005).put("trackId", 50052);
			}
		}
		// Signs in by setting the email and token on the model directly; nothing here asks the
		// store to log in.
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
	}

	/** How many of ann's wishes on the store are for the track (or, for -1, the release 4003 alone). */
	private static int wishes(final long trackId) {
		int count = 0;
		synchronized (sStore.data()) {
			for (final JsonNode item : sStore.data().array("wishlists")) {
				// The track id -1 selects release-only wishes: `releaseId` 4003 with no non-null
				// `trackId`. Any other id matches on `trackId` alone. A missing `trackId` reads as
				// 0 through `path().asLong()`, so `{userId 1001, releaseId 4003}` counts for -1
				// but never for 50052.
				if (item.path("userId").asLong() == 1001 && (trackId == -1L ? item.path("releaseId").asLong() == 4003 && !item.hasNonNull("trackId")
						: item.path("trackId").asLong() == trackId)) {
					count++;
				}
			}
		}
		return count;
	}

	private static SDIShopHomeActivity openHome() {
		// Both storage permissions are granted before the activity is created, so it starts with
		// them already held.
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(SDIShopHomeActivity.class).setup().get();
	}

	/** The drawer's entries, as it shows them. */
	private static List<String> drawer(final SDIShopHomeActivity home) {
		final ListView list = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		final List<String> titles = new ArrayList<>();
		// `getView` with a null convertView builds each row fresh, so entries are read even if the
		// drawer never laid them out. A row with several visible texts adds several strings.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return titles;
	}

	/** Taps the drawer's wish list entry and gives the fragment it shows. */
	private static SDIMusicWishlistListFragment openWishlist(final SDIShopHomeActivity home) throws Exception {
		final ListView list = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		// The index into the flattened texts is used as the adapter position. The two agree only
		// while each drawer row before the wish list shows exactly one visible text.
		final int position = drawer(home).indexOf(home.getString(R.string.sdi_nav_item_title_wish_list));
		assertTrue(drawer(home).toString(), position >= 0);
		// Passes the position as the item id, then runs 200 ms so the fragment transaction
		// commits. The lookup returns null if no fragment was added with the tag "wishlist".
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		SDIAppRunner.run(200);
		return (SDIMusicWishlistListFragment) home.getSupportFragmentManager().findFragmentByTag("wishlist");
	}

	private static ListView products(final SDIMusicWishlistListFragment fragment) {
		final ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		// Without a measure and layout at a fixed 480x2000 the `ListView` has no child views, and
		// `rowWith` would find nothing. It is repeated on every call so rows for newly loaded data
		// get created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		// Only a `TextView`'s own visibility is checked. A hidden `ViewGroup` is still walked, so
		// its children count whenever they are themselves `VISIBLE`.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Returns a child index, or -1 when no row shows the text. The index matches the adapter
	 * position only while the list is scrolled to its top, which holds for these freshly laid-out
	 * lists.
	 */
	private static int rowWith(final ListView list, final String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theDrawersWishListShowsTheStoresItemsWithTheirPricesAndARowOpensItsRelease() throws Exception {
		signInWithTwoWishes();
		final SDIShopHomeActivity home = openHome();
		final SDIMusicWishlistListFragment wishlist = openWishlist(home);
		assertNotNull(wishlist);
		// Polls for up to 20 s, laying the list out again on each check, until both the release
		// row and the track row appear.
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(products(wishlist), "Night Market") >= 0 && rowWith(products(wishlist), "Rivers") >= 0, 20000));
		final ListView list = products(wishlist);
		// Exactly two rows: the release wish and the track wish added at sign-in.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(list.getChildAt(rowWith(list, "Night Market"))).toString(), texts(list.getChildAt(rowWith(list, "Night Market"))).contains("£6.99"));
		assertTrue(texts(list.getChildAt(rowWith(list, "Rivers"))).toString(), texts(list.getChildAt(rowWith(list, "Rivers"))).contains("£0.99"));
		// The error layout stays gone once the items have loaded.
		assertEquals(View.GONE, wishlist.getView().findViewById(R.id.error_layout).getVisibility());

		final int row = rowWith(list, "Night Market");
		// The row's adapter id is passed as the item id, as a real tap would pass it.
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		// Takes the intent that Robolectric recorded for the next started activity.
		final Intent release = shadowOf(home).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), release.getComponent().getClassName());
		assertEquals(4003L, release.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	@Test
	public void removingAnItemThroughTheActionModeRemovesItOnTheStoreAndFromTheList() throws Exception {
		signInWithTwoWishes();
		final SDIShopHomeActivity home = openHome();
		final SDIMusicWishlistListFragment wishlist = openWishlist(home);
		// Waits for two rows, not just for "Rivers", so the removal below starts from the full
		// list.
		assertTrue(SDIAppRunner.runUntil(() -> products(wishlist).getAdapter().getCount() == 2 && rowWith(products(wishlist), "Rivers") >= 0, 20000));
		ListView list = products(wishlist);
		final int row = rowWith(list, "Rivers");
		// The long-click listener is called directly; it is what starts the action mode asserted
		// next.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
		assertTrue(wishlist.isActionModeActive());
		final View window = home.getWindow().getDecorView();
		// The decor view is laid out so the action mode's menu item view exists and can be found
		// by id.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		final View delete = window.findViewById(R.id.menu_delete);
		assertNotNull(delete);
		delete.performClick();

		// Deleting ends the action mode, and the list drops the row at once, before the store is
		// checked.
		assertFalse(wishlist.isActionModeActive());
		assertEquals(1, products(wishlist).getAdapter().getCount());
		// The store side is polled separately. The release wish must survive, since only the track
		// wish was selected.
		assertTrue(SDIAppRunner.runUntil(() -> wishes(50052L) == 0, 20000));
		assertEquals(1, wishes(-1L));
		// After another second of running, the list must still hold one row, so a later refresh
		// from the store does not bring the removed item back.
		SDIAppRunner.run(1000);
		list = products(wishlist);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowWith(list, "Night Market") >= 0);
	}

	@Test
	public void takingAReleaseOffFromItsScreenLeavesTheOtherItemOnTheStoreAndTheList() throws Exception {
		signInWithTwoWishes();
		final SDIShopHomeActivity home = openHome();
		final SDIMusicWishlistListFragment wishlist = openWishlist(home);
		assertTrue(SDIAppRunner.runUntil(() -> rowWith(products(wishlist), "Night Market") >= 0 && rowWith(products(wishlist), "Rivers") >= 0, 20000));
		final ListView list = products(wishlist);
		final int row = rowWith(list, "Night Market");
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		// The release screen is built from the intent the row click recorded, alongside the home,
		// which stays open.
		final Activity release = Robolectric.buildActivity(SDIShopReleaseActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		try {
			// its header, with the store's price
			assertTrue(SDIAppRunner.runUntil(() -> texts(release.findViewById(R.id.list)).contains("£6.99"), 20000));
			// This button lives on the release screen, not the list. The home's wish list fragment
			// must pick up the change on its own.
			release.findViewById(R.id.wishlist_button).performClick();

			assertTrue(SDIAppRunner.runUntil(() -> rowWith(products(wishlist), "Night Market") < 0, 20000));
			// Only the release wish left the store; the track wish of another release is
			// untouched.
			assertEquals(0, wishes(-1L));
			assertEquals(1, wishes(50052L));
			assertEquals(1, products(wishlist).getAdapter().getCount());
			assertTrue(rowWith(products(wishlist), "Rivers") >= 0);
		} finally {
			// Puts the release wish back whether or not the assertions passed, so other tests find
			// it regardless of order.
			synchronized (sStore.data()) {
				if (wishes(-1L) == 0) {
					sStore.data().array("wishlists").addObject().put("id", "wl-ann-1").put("userId", 1001).put("releaseId", 4003);
				}
			}
		}
	}

	/** Signed out, the drawer offers no wish list, and nothing asks the store for one. */
	@Test
	public void signedOutTheDrawerOffersNoWishListAndTheStoreIsNotAsked() throws Exception {
		final SDIShopHomeActivity home = openHome();
		// the main looper runs, the services the screen starts are only looked at
		for (int i = 0; i < 25; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		final List<String> entries = drawer(home);
		// The downloads entry proves the drawer is filled, so the missing wish list entry below is
		// not just an empty drawer.
		assertTrue(entries.toString(), entries.contains(home.getString(R.string.sdi_nav_item_title_downloads)));
		assertFalse(entries.contains(home.getString(R.string.sdi_nav_item_title_wish_list)));
		// Drains every started-service intent, failing with the class name if the wish list update
		// service was among them.
		for (Intent started; (started = shadowOf(SDIAppRunner.app()).getNextStartedService()) != null; ) {
			assertFalse(started.getComponent().getClassName(),
					started.getComponent().getClassName().equals(SDIDatabaseJobLauncher.UpdateLocalWishlistIntentService.class.getName()));
		}
		assertNull(home.getSupportFragmentManager().findFragmentByTag("wishlist"));
	}
}

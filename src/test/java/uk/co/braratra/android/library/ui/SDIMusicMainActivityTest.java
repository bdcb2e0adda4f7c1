/*
 * Tests the music screen under Robolectric, with a locker filled by a real sync from a store
 * server started once for the class. signInAndSyncLocker writes the account's email and token
 * straight into the application model and runs the job launcher's full locker sync to its end.
 * openMusic then builds the screen from the intent that the home screen's drawer starts. page
 * finds a tab page among the child fragments of the top-level fragments, laidOut forces a
 * fixed-size layout so a page's rows exist as views, and texts flattens the visible text of a view
 * tree. Tests poll through SDIAppRunner because loading finishes off the test thread.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainArtistListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainReleaseListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/** The music screen: its pages filled by the locker sync, the sort dialog, an artist's details. */
@RunWith(RobolectricTestRunner.class)
public class SDIMusicMainActivityTest {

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
		// Stopping services after each test keeps a sync or loader from one test from writing into
		// the next.
		SDIAppRunner.stopServices();
	}

	/** The test account signs in and the settings' "sync full locker" runs to its end. */
	static void signInAndSyncLocker() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		// Sets the token and secret directly instead of going through the sign-in screen, before
		// the sync below is started.
		model.setAccessToken("ann-token", "ann-token-secret");
		JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIApplicationJobLauncher.class).syncFullLocker();
		// Waits up to 30000 ms, longer than the other waits, for the update model to stop
		// reporting an update in progress.
		assertTrue(SDIAppRunner.runUntil(() -> !model.getUpdateModel().isUpdating(), 30000));
	}

	/** The intent the home screen's drawer ("music") opens the music screen with. */
	static Intent musicIntent() {
		// Both storage permissions are granted to the application before the home screen is built
		// and the drawer item is chosen.
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class).setup().get();
		// Selects the music entry as the drawer would, passing its title, its icon and the id 104
		// as given; the intent this starts is the one the test reuses.
		home.onNavItemSelected(new SDIBaseNavigationDrawerFragment.NavDrawerItem(home.getString(R.string.sdi_nav_item_title_music), R.drawable.sdi_ic_drawer_music, 104));
		final Intent intent = shadowOf(home).getNextStartedActivity();
		// Checks that the drawer item really targets SDIMusicMainActivity before the intent is
		// used to build that screen.
		assertEquals(SDIMusicMainActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The music screen as the home screen's drawer ("music") opens it. */
	static SDIMusicMainActivity openMusic() throws Exception {
		final SDIMusicMainActivity activity = Robolectric.buildActivity(SDIMusicMainActivity.class, musicIntent()).setup().get();
		// Runs the app for 300 ms so the pager's pages are created and attached before callers
		// look them up.
		SDIAppRunner.run(300);
		return activity;
	}

	/**
	 * The pages live as child fragments of a container, so only the children of each top-level
	 * fragment are searched. Null entries and null child lists are skipped. It returns the first
	 * child of the requested type, or null when none matches.
	 */
	static <T extends Fragment> T page(final FragmentActivity activity, final Class<T> type) {
		for (final Fragment container : activity.getSupportFragmentManager().getFragments()) {
			if (container != null && container.getChildFragmentManager().getFragments() != null) {
				for (final Fragment fragment : container.getChildFragmentManager().getFragments()) {
					if (type.isInstance(fragment)) {
						return type.cast(fragment);
					}
				}
			}
		}
		return null;
	}

	/** The texts the views under the view show, in order. */
	static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		// Only visible TextViews count, and a TextView's own children are never searched, so
		// hidden labels drop out of the result.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			// Children are walked in index order, so for a vertical list the texts come out in row
			// order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * RecyclerView only creates row views during layout, so the list is measured and laid out at
	 * 480 by 2000 pixels; without this, getChildCount stays 0. It is called inside polling
	 * lambdas, so each check sees rows bound since the last one.
	 */
	static RecyclerView laidOut(final View page) {
		final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	@Test
	public void aLockerSyncFillsTheReleasesPageAndSortingAToZReordersIt() throws Exception {
		signInAndSyncLocker();
		final SDIMusicMainActivity activity = openMusic();
		final SDIMusicMainReleaseListFragment releases = page(activity, SDIMusicMainReleaseListFragment.class);
		assertNotNull(releases);
		// newest purchase first until a sort is chosen
		assertTrue(SDIAppRunner.runUntil(() -> laidOut(releases.getView()).getChildCount() == 2, 20000));
		List<String> rows = texts(laidOut(releases.getView()));
		// Paper Skies must be present and ahead of Low Tide; indexOf gives -1 for a missing title,
		// hence the >= 0 check. The rows themselves serve as the failure message.
		assertTrue(rows.toString(), rows.indexOf("Paper Skies") < rows.indexOf("Low Tide") && rows.indexOf("Paper Skies") >= 0);
		assertTrue(rows.contains("Mira Okonkwo"));

		// Opens the sort dialog through the options menu. The dialog is a framework
		// DialogFragment, so it is looked up with getFragmentManager and not the support manager.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.mnuSort));
		SDIAppRunner.run(200);
		final DialogFragment sort = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SDISortSelectionDialogFragment.FRAGMENT_TAG);
		assertNotNull(sort);
		// After the a-to-z choice, Low Tide has to come before Paper Skies; the poll waits for
		// this because the list reorders asynchronously.
		sort.getDialog().findViewById(R.id.a_z_button).performClick();
		assertTrue(SDIAppRunner.runUntil(() -> {
			final List<String> sorted = texts(laidOut(releases.getView()));
			return sorted.indexOf("Low Tide") >= 0 && sorted.indexOf("Low Tide") < sorted.indexOf("Paper Skies");
		}, 20000));
	}

	@Test
	public void anArtistOpensItsDetailsWithItsReleases() throws Exception {
		signInAndSyncLocker();
		final SDIMusicMainActivity activity = openMusic();
		final SDIMusicMainArtistListFragment artists = page(activity, SDIMusicMainArtistListFragment.class);
		assertNotNull(artists);
		assertTrue(SDIAppRunner.runUntil(() -> texts(laidOut(artists.getView())).contains("The Quiet Harbour"), 20000));
		final RecyclerView list = laidOut(artists.getView());
		View row = null;
		// Keeps the row whose texts contain the artist name; if no row matches, row stays null and
		// the click below throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("The Quiet Harbour")) {
				row = list.getChildAt(i);
			}
		}
		row.performClick();

		// The row starts the details screen through the application, so the next started activity
		// is read from the app's shadow rather than from the activity's.
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIMusicArtistDetailsActivity.class.getName(), intent.getComponent().getClassName());
		final Activity details = Robolectric.buildActivity(SDIMusicArtistDetailsActivity.class, intent).setup().get();
		// The details screen's releases load asynchronously into its fragment container, which is
		// polled until the release title shows.
		assertTrue(SDIAppRunner.runUntil(() -> texts(laidOut(details.findViewById(R.id.fragment_container))).contains("Low Tide"), 20000));
		assertEquals("The Quiet Harbour", ((TextView) details.findViewById(R.id.artist_name_text_view)).getText().toString());
	}

	@Test
	public void withAnEmptyLockerThePagesShowTheirEmptyState() throws Exception {
		// No sign-in or sync runs here, so the locker is empty.
		final SDIMusicMainActivity activity = openMusic();
		final SDIMusicMainReleaseListFragment releases = page(activity, SDIMusicMainReleaseListFragment.class);
		final View empty = releases.getView().findViewById(R.id.empty_layout);
		// Waits for the empty layout to become visible, then checks its message and that the list
		// has no rows even after a forced layout.
		assertTrue(SDIAppRunner.runUntil(() -> empty.getVisibility() == View.VISIBLE, 20000));
		assertEquals(activity.getString(R.string.music_releases_empty),
				((TextView) releases.getView().findViewById(R.id.error_text_view)).getText().toString());
		assertEquals(0, laidOut(releases.getView()).getChildCount());
	}

	/** The music screen opens again on the Artists page it was left on. */
	@Test
	public void theMusicScreenOpensAgainOnTheArtistsPageItWasLeftOn() throws Exception {
		// Built through a controller that is kept, so the screen can later be paused, stopped and
		// destroyed as leaving it would.
		final ActivityController<SDIMusicMainActivity> first = Robolectric.buildActivity(SDIMusicMainActivity.class, musicIntent()).setup();
		SDIAppRunner.run(300);
		final ViewPager pager = (ViewPager) first.get().findViewById(R.id.view_pager);
		// The pager opens on index 1 here, and Artists is index 0.
		assertEquals(1, pager.getCurrentItem());
		// the tab strip's "Artists" tab tapped, then the screen left
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) first.get().findViewById(R.id.indicator)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (texts(tabs.getChildAt(i)).contains("Artists")) {
				tabs.getChildAt(i).performClick();
			}
		}
		SDIAppRunner.run(300);
		assertEquals(0, pager.getCurrentItem());
		// The full teardown runs before the second opening, so the chosen page has to survive the
		// screen being destroyed.
		first.pause().stop().destroy();

		final SDIMusicMainActivity again = openMusic();
		// A new instance opens on index 0, the Artists page, and the artist list fragment is found
		// on it.
		assertEquals(0, ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());
		assertNotNull(page(again, SDIMusicMainArtistListFragment.class));
	}
}

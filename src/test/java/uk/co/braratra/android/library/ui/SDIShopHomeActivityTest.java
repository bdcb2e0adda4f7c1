/*
 * Drives the shop home through Robolectric against a local store server that is started once for
 * the class, so every test shares its data and must put back any field it changes, as the failure
 * tests do in their finally blocks. Each test starts at launch(), which runs the launcher screen
 * and waits for a country code. The test then builds the home, or the screen the home started,
 * from the recorded intent and waits on runUntil for the store's texts to appear. The view helpers
 * at the end lay out the window and walk it breadth-first, so the assertions read what a user
 * would see rather than adapter state.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIPermissionDescriptionDialogFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopEditorialGridActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopMerchandisingGridActivity;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The shop home as the launcher opens it: its drawer, the store's home sections, a section's full
 * list or grid, a release, the error state, the storage permission's explanation and the app
 * update check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SDIShopHomeActivityTest {

	/**
	 * Shared by every test in the class: set in startStore and closed in stopStore, so data one
	 * test changes stays changed for the next unless that test puts it back.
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
		// Runs after every test, while the store stays up for the whole class.
		SDIAppRunner.stopServices();
	}

	@Test
	public void theLauncherOpensTheHomeWithItsDrawerAndTheStoresSections() throws Exception {
		// launch() returns the intent the launcher screen started, and only after the settings
		// hold a country code.
		final Intent intent = launch();
		// The launcher must hand over to the home screen and nothing else.
		assertEquals(SDIShopHomeActivity.class.getName(), intent.getComponent().getClassName());
		// true grants the storage permissions before the home is built.
		final AppCompatActivity home = openHome(intent, true);

		final List<String> drawer = new ArrayList<>();
		final ListView items = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		// Reads the titles in adapter order; the cast assumes every drawer entry is a
		// NavDrawerItem.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			drawer.add(((NavDrawerItem) items.getAdapter().getItem(i)).getTitle());
		}
		// The null sits between downloads and charts, for an entry with no title, and the list
		// comparison matches it with equals on null.
		assertEquals(Arrays.asList(home.getString(R.string.sdi_nav_item_title_home), home.getString(R.string.sdi_nav_item_title_music),
				home.getString(R.string.sdi_nav_item_title_downloads), null, home.getString(R.string.sdi_nav_item_title_charts),
				home.getString(R.string.sdi_nav_item_title_genre)), drawer);

		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		// The merchandising and editorial lists load separately, so the test waits for a title
		// from each before taking one snapshot; runUntil's result is asserted, so a store that
		// never answers fails the test.
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Low Tide") && texts(list).contains("Field Notes"), 20000));
		final List<String> shown = texts(list);
		// the store's merchandising list "New releases" and its editorial list "New albums", with their releases
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("New releases", "Field Notes", "Paper Skies", "New albums", "Low Tide", "Night Market")));
		// Printed for reading the run's output; it asserts nothing.
		System.out.println("home up from the launcher's intent: " + home.getClass().getSimpleName() + "; drawer " + drawer + "; shows " + shown);
	}

	@Test
	public void thePausedHomeTheDrawersHomeAgainAndASecondHomeShowTheStoresSections() throws Exception {
		final Intent intent = launch();
		// Granted before setup, since this test builds its own controller instead of calling
		// openHome.
		grantStorage();
		// Keeping the controller lets the test pause and resume this same home later.
		final ActivityController<SDIShopHomeActivity> controller = Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup();
		final SDIShopHomeActivity home = controller.get();
		assertTrue(SDIAppRunner.runUntil(() -> showsSections(home), 20000));

		// A pause and resume must not leave the sections empty or in error.
		controller.pause().resume();
		assertTrue(SDIAppRunner.runUntil(() -> showsSections(home), 20000));

		// Charts replaces the home's content, so choosing home again must bring the sections back.
		chooseInDrawer(home, R.string.sdi_nav_item_title_charts);
		chooseInDrawer(home, R.string.sdi_nav_item_title_home);
		assertTrue(SDIAppRunner.runUntil(() -> showsSections(home), 20000));

		// a second home from the launcher in the same run
		final AppCompatActivity second = openHome(launch(), true);
		// A second launch in the same process must reach the same state as the first.
		assertTrue(SDIAppRunner.runUntil(() -> showsSections(second), 20000));
	}

	@Test
	public void anEditorialSectionsMoreOpensItsListWithTheStoresReleases() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);
		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("New albums"), 20000));
		// Clicks the more button inside the row whose text is the section's title.
		more(list, "New albums").performClick();
		// Robolectric records started intents on the application instead of opening them, so the
		// test builds the next screen itself from the recorded intent.
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopEditorialGridActivity.class.getName(), intent.getComponent().getClassName());

		final AppCompatActivity grid = Robolectric.buildActivity(SDIShopEditorialGridActivity.class, intent).setup().get();
		final View root = grid.findViewById(android.R.id.content);
		assertTrue(SDIAppRunner.runUntil(() -> texts(root).contains("Low Tide") && texts(root).contains("Night Market"), 20000));
		// The grid must carry the title of the section it was opened from.
		assertEquals("New albums", grid.getTitle().toString());
	}

	@Test
	public void aMerchandisingSectionsMoreOpensItsGridWithTheStoresReleases() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);
		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("New releases"), 20000));
		more(list, "New releases").performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopMerchandisingGridActivity.class.getName(), intent.getComponent().getClassName());

		final AppCompatActivity grid = Robolectric.buildActivity(SDIShopMerchandisingGridActivity.class, intent).setup().get();
		final View root = grid.findViewById(android.R.id.content);
		// Rust and Rivers is checked here but not on the home, so the grid shows more than the two
		// releases the home test reads for this section.
		assertTrue(SDIAppRunner.runUntil(() -> texts(root).containsAll(Arrays.asList("Field Notes", "Paper Skies", "Rust and Rivers")), 20000));
	}

	@Test
	public void aReleaseOpensTheReleaseScreenWithItsId() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);
		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Night Market"), 20000));
		row(list, "Night Market").performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), intent.getComponent().getClassName());
		// The release is passed by id; the -1 default makes a missing extra fail the comparison
		// instead of passing by chance.
		assertEquals(4003L, intent.getLongExtra(SDIShopReleaseActivity.EXTRA_RELEASE_SDIID, -1L));
	}

	@Test
	public void theDrawersItemsShowTheChartsAndGenresAndOpenTheMusicDownloadsAndWishList() throws Exception {
		final AppCompatActivity home = openHome(launch(), true);

		// Charts and genres swap the fragment in fragment_container and keep the same home
		// activity; charts also sets the window title.
		chooseInDrawer(home, R.string.sdi_nav_item_title_charts);
		assertTrue(content(home) instanceof SDIShopChartsContainerFragment);
		assertEquals(home.getString(R.string.sdi_nav_item_title_charts), home.getTitle().toString());
		chooseInDrawer(home, R.string.sdi_nav_item_title_genre);
		assertTrue(content(home) instanceof SDIShopGenreListFragment);

		// Music and downloads start other activities instead, each read off the application's
		// started-intent queue in order.
		chooseInDrawer(home, R.string.sdi_nav_item_title_music);
		assertEquals(SDIMusicMainActivity.class.getName(), shadowOf(SDIAppRunner.app()).getNextStartedActivity().getComponent().getClassName());
		chooseInDrawer(home, R.string.sdi_nav_item_title_downloads);
		assertEquals(SDIDownloadTrackListActivity.class.getName(), shadowOf(SDIAppRunner.app()).getNextStartedActivity().getComponent().getClassName());
		// the screen the item opened is not the drawer's selection
		assertTrue(content(home) instanceof SDIShopGenreListFragment);

		// signed in, the drawer gains the wish list
		SDIApplication.getApplicationModel().setEmail("ann@example.test");
		// Signing in means setting an email and an access-token pair on the model; the drawer
		// changes afterwards, so the test waits for the wish-list entry rather than expecting it
		// at once.
		SDIApplication.getApplicationModel().setAccessToken("ann-token", "ann-token-secret");
		assertTrue(SDIAppRunner.runUntil(() -> drawerPosition(home, R.string.sdi_nav_item_title_wish_list) >= 0, 20000));
		chooseInDrawer(home, R.string.sdi_nav_item_title_wish_list);
		assertTrue(content(home) instanceof SDIMusicWishlistListFragment);
	}

	@Test
	public void afterTheStoresFailureRetryAndRefreshLoadTheHomeAgain() throws Exception {
		// Changing the second consumer's key makes the store fail the home's requests; the
		// original is saved first so the finally block can put it back for the class's other
		// tests.
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		// launch() runs before the key is changed, so the country is fetched while the store still
		// answers.
		final Intent intent = launch();
		consumer.put("key", "refused");
		try {
			final AppCompatActivity home = openHome(intent, true);
			final View error = home.findViewById(R.id.error_layout);
			final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
			// the merchandising list and the editorial list have both failed
			assertTrue(SDIAppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE
					&& SDIApplication.getApplicationModel().getShopHomeModel().isIdle("new-albums"), 20000));
			// Waiting for isIdle on new-albums makes sure the editorial list has failed too, not
			// only the first list; the extra 300 ms lets later visibility changes settle before
			// isShown, which also needs every parent to be visible.
			SDIAppRunner.run(300);
			assertTrue(error.isShown());
			// the error shows without the loading spinner
			assertEquals(View.GONE, content(home).getView().findViewById(R.id.progress).getVisibility());

			// The key goes back before retry, so the retried requests are answered.
			consumer.put("key", key);
			error.findViewById(R.id.sdi_button_retry).performClick();
			assertTrue(texts(list).toString(), SDIAppRunner.runUntil(() -> texts(list).containsAll(Arrays.asList("Field Notes", "Low Tide")), 20000));
			assertEquals(View.GONE, error.getVisibility());

			// refresh reads both lists afresh
			home.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
			// Checked straight after the menu action, with no looper run in between: refresh must
			// drop the old rows at once, so the later wait cannot pass on stale rows.
			assertFalse(texts(list).contains("Low Tide") || texts(list).contains("Field Notes"));
			assertTrue(texts(list).toString(), SDIAppRunner.runUntil(() -> showsSections(home), 20000));
		} finally {
			// Put back even when an assertion fails, because sStore is shared by the whole class.
			consumer.put("key", key);
		}
	}

	/** A section's grid opened while the store fails shows its error and no longer its loading spinner. */
	@Test
	public void aMerchandisingGridOpenedWhileTheStoreFailsShowsItsErrorWithoutTheSpinner() throws Exception {
		// The key is refused only after the home has loaded and the grid's intent is recorded, so
		// only the grid's own request meets the refusal.
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		final AppCompatActivity home = openHome(launch(), true);
		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("New releases"), 20000));
		more(list, "New releases").performClick();
		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		consumer.put("key", "refused");
		try {
			final AppCompatActivity grid = Robolectric.buildActivity(SDIShopMerchandisingGridActivity.class, intent).setup().get();
			final View error = grid.findViewById(R.id.error_layout);
			assertTrue(SDIAppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
			assertTrue(texts(error).contains(grid.getString(R.string.sdi_button_retry)));
			// The loading layout must be gone once the error shows, not left visible underneath
			// it.
			assertEquals(View.GONE, grid.findViewById(R.id.loading_layout).getVisibility());
		} finally {
			consumer.put("key", key);
		}
	}

	@Test
	public void aRefusedStoragePermissionIsExplainedAndTheExplanationAsksAgain() throws Exception {
		// No grantStorage here, so the home asks for storage during setup.
		final ActivityController<SDIShopHomeActivity> controller = Robolectric.buildActivity(SDIShopHomeActivity.class, launch()).setup();
		final SDIShopHomeActivity home = controller.get();
		// Kept so that later requests can be told apart from this first one by identity.
		final ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

		// without the permission a release asks for it again instead of opening
		final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
		assertTrue(SDIAppRunner.runUntil(() -> texts(list).contains("Night Market"), 20000));
		// Empties the queue so the loop below sees only what the release click started.
		shadowOf(SDIAppRunner.app()).clearNextStartedActivities();
		row(list, "Night Market").performClick();
		// Drains every intent the click started; each must be a permission request, so an opened
		// release screen fails the test.
		for (Intent started; (started = shadowOf(SDIAppRunner.app()).getNextStartedActivity()) != null; ) {
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
		}
		// A new PermissionsRequest object shows that the click asked again.
		assertTrue(shadowOf(home).getLastRequestedPermission() != request);

		// the user refuses: the next resume explains why the app asks
		final int[] refused = new int[request.requestedPermissions.length];
		// Every requested permission is denied, and the array matches requestedPermissions in
		// length.
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		home.onRequestPermissionsResult(1337, request.requestedPermissions, refused);
		// The explanation is looked for after the next resume, with 200 ms for the dialog fragment
		// to be added.
		controller.pause().resume();
		SDIAppRunner.run(200);
		final Fragment explanation = home.getSupportFragmentManager().findFragmentByTag("PERMISSION_DESCRIPTION_DIALOG");
		assertTrue(explanation instanceof SDIPermissionDescriptionDialogFragment);
		// This dialog is the support AlertDialog, unlike the framework AlertDialog the update
		// check is read from.
		final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ((SDIPermissionDescriptionDialogFragment) explanation).getDialog();
		final List<String> shown = texts(dialog.getWindow().getDecorView());
		// The rationale is matched on all the texts joined with line breaks, so it is found even
		// where it is not a single view's whole text.
		assertTrue(shown.toString(), shown.contains(home.getString(R.string.sdi_permission_rationale_heading))
				&& String.join("\n", shown).contains(home.getString(R.string.sdi_permission_rationale_write_external_storage)));

		// its button asks for the permission again
		final ShadowActivity.PermissionsRequest before = shadowOf(home).getLastRequestedPermission();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SDIAppRunner.run(200);
		// Asking again shows up as a new last-request object.
		assertTrue(shadowOf(home).getLastRequestedPermission() != before);
	}

	@Test
	public void withoutANewerVersionTheDailyAlarmIsScheduledAndANewerOneFoundShowsTheUpdateDialogUntilTheAppIsCurrent() throws Exception {
		// The update check reads this first appVersions entry's versionName; the test puts back
		// "1.0", which the final check expects to find stored.
		final ObjectNode version = (ObjectNode) sStore.data().array("appVersions").get(0);
		final ActivityController<SDIShopHomeActivity> controller = Robolectric.buildActivity(SDIShopHomeActivity.class, launch());
		// Granted between building and setup, so the home's creation already has the permissions.
		grantStorage();
		controller.setup();
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) SDIAppRunner.app().getSystemService(Context.ALARM_SERVICE));
		// Setup schedules the update alarm; its PendingIntent is kept so the test can fire the
		// check itself with send().
		assertTrue(SDIAppRunner.runUntil(() -> alarms.getNextScheduledAlarm() != null, 20000));
		final PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
		assertEquals(SDIUpdateAlarm.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
		// No update dialog while the store offers no newer version.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// the store now has a newer version: the alarm's check stores it, and the home shows the update dialog
		version.put("versionName", "2.0");
		try {
			alarm.send();
			// The check stores the store's version name under update_version_name in the private
			// preferences; seeing "2.0" there means the check has finished.
			assertTrue(SDIAppRunner.runUntil(() -> "2.0".equals(SDIApplication.getPrivatePreferences().getString("update_version_name", null)), 20000));
		} finally {
			version.put("versionName", "1.0");
		}
		// The dialog is expected on resume, after the stored version has changed.
		controller.pause().resume();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(controller.get().getString(R.string.sdi_dialog_title_update), shadowOf(dialog).getTitle().toString());

		// the store's version is the app's again: once the check has stored it, the home shows no update dialog
		dialog.dismiss();
		alarm.send();
		assertTrue(SDIAppRunner.runUntil(() -> "1.0".equals(SDIApplication.getPrivatePreferences().getString("update_version_name", null)), 20000));
		controller.pause().resume();
		// getLatestAlertDialog keeps returning the dismissed dialog unless another is shown, so
		// false means the resume showed none.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theStoreFailingInTheStartsCountryRefreshEndsNoThread() throws Exception {
		final ObjectNode consumer = (ObjectNode) sStore.data().array("consumers").get(1);
		final String key = consumer.path("key").asText();
		// Collects throwables from any thread that dies uncaught; copy-on-write because they may
		// arrive from background threads while the test reads the list.
		final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// The previous default handler is saved so the finally block can restore it.
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		// the store refuses the app once it has told the country: the preferences tell of the stored country
		// before the model does, so the country's refresh (on the model's event) meets the refusal
		final SharedPreferences.OnSharedPreferenceChangeListener failing = (preferences, name) -> {
			// Fires when country_code is stored; flipping the key here makes the country refresh
			// that follows fail.
			if ("country_code".equals(name)) {
				consumer.put("key", "refused");
			}
		};
		SDIApplication.getPrivatePreferences().registerOnSharedPreferenceChangeListener(failing);
		try {
			launch();
			SDIAppRunner.run(2000);
			// Proves the listener ran, so the refusal was really met.
			assertEquals("refused", consumer.path("key").asText());
			// "[]" is the empty list's toString; comparing strings puts any collected exceptions
			// in the failure message.
			assertEquals("[]", uncaught.toString());
		} finally {
			// The listener, the handler and the key are all put back even when an assertion fails.
			SDIApplication.getPrivatePreferences().unregisterOnSharedPreferenceChangeListener(failing);
			Thread.setDefaultUncaughtExceptionHandler(handler);
			consumer.put("key", key);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The app from its launcher, up with its country; returns the intent of the screen the launcher starts. */
	static Intent launch() throws Exception {
		// ACTION_MAIN with CATEGORY_LAUNCHER is the intent a launcher tap sends.
		Robolectric.buildActivity(SDIShopLaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// getNextStartedActivity removes the intent from the queue, so callers get it from here
		// and not from the application.
		final Intent next = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		// Returns only once the settings hold a country code, so every test starts from that
		// state.
		assertTrue(SDIAppRunner.runUntil(() -> SDIApplication.getApplicationModel().getSettings().hasCountryCode(), 20000));
		return next;
	}

	/** The user has granted the storage permissions. */
	static void grantStorage() {
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** The home screen built from the launcher's intent. */
	static AppCompatActivity openHome(final Intent intent, final boolean granted) {
		// With false nothing is granted here, and the permissions stay as they were.
		if (granted) {
			grantStorage();
		}
		return Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup().get();
	}

	/** The home shows the store's editorial and merchandising sections, and no error. */
	static boolean showsSections(final AppCompatActivity home) {
		// Used as a runUntil condition: true only once a release from each list shows and the
		// error layout is not visible.
		return home.findViewById(R.id.error_layout).getVisibility() != View.VISIBLE
				&& texts(home.findViewById(R.id.recycler_view)).containsAll(Arrays.asList("Low Tide", "Field Notes"));
	}

	/**
	 * Returns the adapter position of the entry whose title equals the string, or -1; the
	 * null-titled entry never matches, because equals on null is false.
	 */
	static int drawerPosition(final AppCompatActivity home, final int titleId) {
		final ListView items = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (home.getString(titleId).equals(((NavDrawerItem) items.getAdapter().getItem(i)).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the drawer's item with that title. */
	static void chooseInDrawer(final AppCompatActivity home, final int titleId) throws Exception {
		final ListView items = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		final int position = drawerPosition(home, titleId);
		// Fails at once if the item is absent, for example the wish list before sign-in.
		assertTrue(position >= 0);
		// performItemClick needs a view, and a fresh one from the adapter is enough; the position
		// also serves as the item id.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		// Gives the fragment change or activity start 300 ms to run before the caller asserts.
		SDIAppRunner.run(300);
	}

	static Fragment content(final AppCompatActivity home) {
		// The fragment the drawer put in the container; this is null if none is there.
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The "more" button of the home section with that title. */
	static View more(final RecyclerView list, final String title) {
		// row throws if the title is absent; findViewById returns null if that row has no more
		// button.
		return row(list, title).findViewById(R.id.section_more);
	}

	/** The list's row that shows the text. */
	static View row(final RecyclerView list, final String text) {
		// Searches the list's descendants breadth-first and takes the first shown TextView with
		// exactly this text.
		for (final View view : all(list)) {
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				View row = view;
				// Climbs to the list's direct child, which is the row itself, so clicks apply to
				// the whole row; all(list) yields only descendants, so the climb always ends at
				// the list.
				while (row.getParent() != list) {
					row = (View) row.getParent();
				}
				return row;
			}
		}
		// The message lists the texts that were shown, to help read a failure.
		throw new AssertionError("no " + text + " in " + texts(list));
	}

	/** The texts shown under the view, once the window is laid out as its next frame would. */
	static List<String> texts(final View root) {
		final View window = root.getRootView();
		// Measures and lays out the whole window at its current size first, so a RecyclerView with
		// pending adapter changes binds its rows before they are read.
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
		final List<String> texts = new ArrayList<>();
		for (final View view : all(root)) {
			// Only shown, non-empty TextViews count; isShown also rules out the children of hidden
			// parents, such as a GONE error layout.
			if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	static List<View> all(final View root) {
		final List<View> views = new ArrayList<>();
		views.add(root);
		// Breadth-first: the list grows while the index loop runs, so a root with children A and
		// B, where A holds C, gives [root, A, B, C]; an iterator here would throw on the
		// additions.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) views.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					views.add(group.getChildAt(j));
				}
			}
		}
		return views;
	}
}

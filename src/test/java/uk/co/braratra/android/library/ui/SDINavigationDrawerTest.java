/*
 * Tests the shop home's navigation drawer. An item tapped from the drawer becomes the checked item
 * only when the home shows that content itself, while an item that starts another activity leaves
 * the selection alone. A second test signs the user in through the application model, goes from
 * the drawer's account entry to the settings, signs out there, and checks that the drawer drops
 * the wish list and shows the account title again. Both `tap` helpers open the drawer, wait for
 * it, perform the tap, and wait until the drawer is fully hidden. Text lookups rely on
 * `SDIShopHomeActivityTest` and `SDIScreens` helpers.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.stubserver.StubStoreServer;

/** The shop home's navigation drawer: what a tapped item does to the drawer's selection and to the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SDINavigationDrawerTest {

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
	public void aTappedItemIsSelectedOnlyWhenTheScreenShowsItItselfAndTheDrawerCloses() throws Exception {
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		final Activity home = SDIScreens.openShopHome();
		final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		final ListView items = (ListView) home.findViewById(R.id.nav_drawer_list_view);
		// On opening, the checked item is the home entry.
		assertEquals(position(items, home.getString(R.string.sdi_nav_item_title_home)), items.getCheckedItemPosition());

		// the charts are the home's own content: the item becomes the selection
		final int charts = tap(home, drawer, items, home.getString(R.string.sdi_nav_item_title_charts));
		assertEquals(charts, items.getCheckedItemPosition());

		// your music opens another screen: the selection stays on the charts
		tap(home, drawer, items, home.getString(R.string.sdi_nav_item_title_music));
		// The music item starts another activity, so the checked item stays on the charts.
		assertEquals(SDIMusicMainActivity.class.getName(), SDIScreens.nextStarted(SDIMusicMainActivity.class).getComponent().getClassName());
		assertEquals(charts, items.getCheckedItemPosition());
	}

	/** The account entry opens the settings, whose sign-out signs the user out: the drawer loses the wish list, its entry is the plain title again. */
	@Test
	public void theAccountEntryOpensTheSettingsWhoseSignOutSignsTheUserOut() throws Exception {
		shadowOf(SDIAppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		final AppCompatActivity home = (AppCompatActivity) SDIScreens.openShopHome();
		final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// The sign-in happens after the home is already showing, so the wait below proves the
		// drawer reacts to the model change without being recreated.
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		assertTrue(SDIScreens.showUntil(home, () -> SDIShopHomeActivityTest.drawerPosition(home, R.string.sdi_nav_item_title_wish_list) >= 0));

		// the account entry shows the signed-in user's email; its tap opens the settings, where the user signs out
		tap(home, drawer, () -> entry(home, "ann@example.test").performClick());
		final SDIPreferenceActivity settings = SDIScreens.open(SDIScreens.nextStarted(SDIPreferenceActivity.class));
		assertTrue(shadowOf(settings).clickMenuItem(R.id.sdi_menuItem_signOut));
		// Confirms the sign-out dialog through its positive button; the token is cleared by the
		// time the dialog click has run.
		SDIPreferenceActivityTest.tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(model.getAccessToken());

		// signed out, the drawer has no wish list and the entry shows the account title
		assertTrue(SDIScreens.showUntil(home, () -> SDIShopHomeActivityTest.drawerPosition(home, R.string.sdi_nav_item_title_wish_list) < 0));
		// `entry` throws when no view shows the text, so this call is itself the assertion that
		// the account title is back.
		entry(home, home.getString(R.string.sdi_nav_item_title_account));
	}

	/** Opens the drawer, taps the item with that title and waits for the drawer to close; returns the item's position. */
	private static int tap(final Activity home, final DrawerLayout drawer, final ListView items, final String title) throws Exception {
		// Found by the adapter item's title rather than the rendered text, and throws if the item
		// is absent. The position is also passed as the item id.
		final int position = position(items, title);
		tap(home, drawer, () -> items.performItemClick(items.getAdapter().getView(position, null, items), position, position));
		return position;
	}

	/** Opens the drawer, taps and waits for the drawer to close. */
	private static void tap(final Activity home, final DrawerLayout drawer, final Runnable tap) throws Exception {
		drawer.openDrawer(GravityCompat.START);
		assertTrue(SDIScreens.showUntil(home, () -> drawer.isDrawerOpen(GravityCompat.START)));
		tap.run();
		// Waits until the drawer is not visible at all, meaning the closing slide has finished,
		// and then also checks that it is not open.
		assertTrue(SDIScreens.showUntil(home, () -> !drawer.isDrawerVisible(GravityCompat.START)));
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	/** The drawer's entry that shows the text. */
	private static View entry(final Activity home, final String text) {
		// Searches every view under the drawer, not only the list, so header entries such as the
		// account line are found. The first `TextView` with exactly equal text wins.
		for (final View view : SDIShopHomeActivityTest.all(home.findViewById(R.id.navigation_drawer))) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("no drawer entry " + text);
	}

	private static int position(final ListView items, final String title) {
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((NavDrawerItem) items.getAdapter().getItem(i)).getTitle())) {
				return i;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}
}

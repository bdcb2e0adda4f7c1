package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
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
		assertEquals(position(items, home.getString(R.string.sdi_nav_item_title_home)), items.getCheckedItemPosition());

		// the charts are the home's own content: the item becomes the selection
		final int charts = tap(home, drawer, items, home.getString(R.string.sdi_nav_item_title_charts));
		assertEquals(charts, items.getCheckedItemPosition());

		// your music opens another screen: the selection stays on the charts
		tap(home, drawer, items, home.getString(R.string.sdi_nav_item_title_music));
		assertEquals(SDIMusicMainActivity.class.getName(), SDIScreens.nextStarted(SDIMusicMainActivity.class).getComponent().getClassName());
		assertEquals(charts, items.getCheckedItemPosition());
	}

	/** Opens the drawer, taps the item with that title and waits for the drawer to close; returns the item's position. */
	private static int tap(final Activity home, final DrawerLayout drawer, final ListView items, final String title) throws Exception {
		drawer.openDrawer(GravityCompat.START);
		assertTrue(SDIScreens.showUntil(home, () -> drawer.isDrawerOpen(GravityCompat.START)));
		final int position = position(items, title);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		assertTrue(SDIScreens.showUntil(home, () -> !drawer.isDrawerVisible(GravityCompat.START)));
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		return position;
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

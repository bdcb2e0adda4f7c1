/*
 * Checks that the add-to-wishlist service, given one release, leaves the device holding the whole
 * list the StubStoreServer returns, not just the release it sent. The store server starts once for
 * the class, and background services are stopped after each test so one test's jobs cannot run
 * into the next. The test sets an email and access token before it starts the service, then polls
 * the wishlist model until it is filled. Only after that does it read the stored rows.
 */
package uk.co.braratra.android.library.eo.database.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
public class SDIDatabaseJobLauncherTest {

	/**
	 * Shared by every test in the class: created once before the first test and stopped after the
	 * last.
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
		SDIAppRunner.stopServices();
	}

	/** Adding a release puts it on the store's list, and the store's list (with what was there) is kept on the device. */
	@Test
	public void aReleaseAddedToTheWishlistIsRecordedFromTheStoresList() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.start(SDIAppRunner.app(),
				Collections.singletonList(new SDIWishlistProduct(4001L, -1L)));
		// Polls for up to 20000 ms. A null product list means the wishlist is not loaded yet, so
		// even an empty list ends the wait.
		assertTrue(SDIAppRunner.runUntil(() -> model.getWishlistModel().getProducts() != null, 20000));

		final List<SDIWishlistProduct> stored = SDIWishlistProduct.getProducts(SDIApplication.getDbHelper().getReadableDatabase());
		// Two rows, not one, because what is stored is the store's list after the add. Release
		// 4003 was already on that list and comes first; the newly added 4001 comes second.
		assertEquals(2, stored.size());
		assertEquals(4003L, stored.get(0).getReleaseSdiId());
		assertEquals(4001L, stored.get(1).getReleaseSdiId());
		assertEquals(2, model.getWishlistModel().getProducts().size());
	}
}

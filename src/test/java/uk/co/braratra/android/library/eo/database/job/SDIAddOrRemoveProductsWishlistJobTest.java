/*
 * Runs SDIAddOrRemoveProductsWishlistJob directly against the local store server. Each test checks
 * the job's boolean result, the wishlist rows in the database and the wishlist model. run asks for
 * one product, release 4002 with -1 as its second value, to be added or removed, and passes null
 * as the job's last argument.
 */
package uk.co.braratra.android.library.eo.database.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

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
public class SDIAddOrRemoveProductsWishlistJobTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	/** Nobody signed in: nothing is asked of the store and nothing recorded. */
	@Test
	public void withNobodySignedInNothingChanges() throws Exception {
		// With no credentials set, adding returns false, stores no products and leaves the model's
		// product list null rather than empty.
		assertFalse(run(false));
		assertEquals(0, SDIWishlistProduct.getProducts(SDIApplication.getDbHelper().getReadableDatabase()).size());
		assertNull(SDIApplication.getApplicationModel().getWishlistModel().getProducts());
	}

	/** The store refuses a removal of what isn't on the list: false, and the store's list is still recorded. */
	@Test
	public void aRefusedChangeIsFalseAndTheStoresListIsStillRecorded() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		// After signing in, removing 4002 is refused. The database still ends up holding the
		// store's list, release 4003 alone, and the model is no longer updating.
		assertFalse(run(true));
		final List<SDIWishlistProduct> stored = SDIWishlistProduct.getProducts(SDIApplication.getDbHelper().getReadableDatabase());
		assertEquals(1, stored.size());
		assertEquals(4003L, stored.get(0).getReleaseSdiId());
		assertFalse(model.getWishlistModel().isUpdating());
	}

	private static boolean run(final boolean remove) throws Exception {
		// execute returns the job's result directly, so every effect has happened by the time run
		// returns and no waiting is needed.
		return new SDIAddOrRemoveProductsWishlistJob().execute(SDIAppRunner.app(),
				SDIAddOrRemoveProductsWishlistJob.createArgs(Collections.singletonList(new SDIWishlistProduct(4002L, -1L)), remove), null);
	}
}

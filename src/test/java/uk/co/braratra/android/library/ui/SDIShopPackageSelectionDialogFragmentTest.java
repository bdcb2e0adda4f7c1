/*
 * Adds two packages to release 4003 before any test, then follows a signed-in purchase from the
 * release screen's buy button through the package sheet into the basket and on to the purchase
 * screen. The store is started once for the class, and the packages go into its data before the
 * first request, so the release screen reads both. The buy button's text is the sign that the
 * release has loaded. The sheet's rows are read through a forced layout, since the RecyclerView
 * only binds holders once it is laid out.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The package sheet of the release screen, for a release the store sells in two packages: the
 * standard one and a lossless one (the stand-in's "Night Market", 4003, given both here).
 */
@RunWith(RobolectricTestRunner.class)
public class SDIShopPackageSelectionDialogFragmentTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
		// putArray sets a new packages array on the release, in the order added; the test expects
		// the sheet's position 1 to be the second, lossless package.
		final ArrayNode packages = sStore.data().byId("releases", 4003).putArray("packages");
		final ObjectNode standard = packages.addObject().put("id", 2).put("description", "MP3 320");
		// A price is a currency plus a decimal string; GBP with "10.49" is expected to show as
		// £10.49.
		standard.putObject("price").put("currency", "GBP").put("value", "6.99");
		standard.putArray("formatIds").add(17);
		final ObjectNode lossless = packages.addObject().put("id", 18).put("description", "FLAC lossless");
		lossless.putObject("price").put("currency", "GBP").put("value", "10.49");
		lossless.putArray("formatIds").add(33);
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	@After
	public void stopServices() throws Exception {
		SDIAppRunner.stopServices();
	}

	@Test
	public void thePackagePickedOnTheReleaseGoesInTheBasketAndThePurchaseScreenShowsItsPrice() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// The country code must be stored before signing in and opening the release.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		// Clears the intents the launch recorded, so the next one read is the purchase screen's.
		shadowOf(SDIAppRunner.app()).clearNextStartedActivities();

		final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseId = 4003;
		final SDIShopReleaseActivity release = Robolectric.buildActivity(SDIShopReleaseActivity.class,
				SDIShopReleaseActivity.createIntent(SDIAppRunner.app(), extras, null)).setup().get();
		final TextView buy = (TextView) release.findViewById(R.id.buy_button);
		// The buy button is clicked only after it has text, the test's sign that the release has
		// loaded.
		assertTrue(SDIAppRunner.runUntil(() -> buy.getText().length() > 0, 20000));
		buy.performClick();
		SDIAppRunner.run(200);

		// the sheet lists both packages with their prices
		final DialogFragment sheet = (DialogFragment) release.getSupportFragmentManager().findFragmentByTag("package_selection_dialog_tag");
		assertNotNull(sheet);
		final RecyclerView list = (RecyclerView) sheet.getDialog().findViewById(R.id.dialog_package_select__recycler);
		// Both packages and nothing else, one row each.
		assertEquals(2, list.getAdapter().getItemCount());
		final View lossless = row(list, 1);
		assertEquals("FLAC lossless", ((TextView) lossless.findViewById(R.id.item_package_select__description)).getText().toString());
		assertEquals("\u00a310.49", ((TextView) lossless.findViewById(R.id.item_package_select__price)).getText().toString());

		// The click goes to the row's layout view, the one the test expects to pick the package.
		lossless.findViewById(R.id.item_package_select__layout).performClick();
		SDIAppRunner.run(200);
		final SDIBasket basket = model.getBasketModel().getBasket();
		assertEquals(1, basket.getItems().size());
		assertEquals(4003, basket.getItems().get(0).getReleaseId());
		// getPackageId returns a boxed Long, so 18 is boxed to compare equal.
		assertEquals(Long.valueOf(18), basket.getItems().get(0).getPackageId());

		final Intent purchase = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertEquals(SDIShopPurchaseConfirmationActivity.class.getName(), purchase.getComponent().getClassName());
		final SDIShopPurchaseConfirmationActivity screen = Robolectric.buildActivity(SDIShopPurchaseConfirmationActivity.class, purchase).setup().get();
		// The total lives in a dialog fragment that appears after setup, so each poll looks up the
		// fragment, its dialog and the view afresh, and treats any missing one as not ready yet.
		assertTrue(SDIAppRunner.runUntil(() -> {
			final DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("purchase_dialog");
			final TextView total = dialog == null || dialog.getDialog() == null ? null : (TextView) dialog.getDialog().findViewById(R.id.total_price_text_view);
			return total != null && total.getVisibility() == View.VISIBLE && "\u00a310.49".equals(total.getText().toString());
		}, 20000));
	}

	/** The sheet's row at the position, as the list shows it. */
	private static View row(final RecyclerView list, final int position) {
		// Lays the list out 480 px wide and at most 800 tall so it creates holders; without this,
		// findViewHolderForAdapterPosition can return null and the call here throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}

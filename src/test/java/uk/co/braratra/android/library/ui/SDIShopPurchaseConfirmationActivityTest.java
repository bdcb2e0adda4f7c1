/*
 * Follows a purchase from the release screen into the purchase screen's dialog, against a store
 * started afresh for each test, because tests save cards, accept payments and add locker entries
 * in its data. openPurchase signs in, sets an active Wi-Fi connection, clicks buy and builds the
 * purchase screen into mPurchase, which every other helper reads. Most views live in the dialog
 * tagged purchase_dialog, so view() returns null until that dialog exists and the wait conditions
 * check for it. Results are checked both in the UI (total, toasts, finishing) and in the store's
 * own cards and lockers arrays.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;

import nz.co.braranex.android.util.JDHInjectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.stubserver.StubShopHandlers;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * The purchase screen as the release screen's buy button opens it, signed in as the test account,
 * buying "Rust and Rivers" (4005, £8.49, three tracks, sold in one package) from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SDIShopPurchaseConfirmationActivityTest {

	/**
	 * The release id used to open the release screen and to count locker entries.
	 */
	private static final long RELEASE = 4005;

	private static StubStoreServer sStore;

	/**
	 * Set by openPurchase; the helpers that read it must run after it.
	 */
	private SDIShopPurchaseConfirmationActivity mPurchase;

	/** Each test buys from the store's shipped data. */
	@Before
	public void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@After
	public void stopStore() throws Exception {
		// Services stop before the store does, and @Before starts a new store for the next test.
		SDIAppRunner.stopServices();
		SDIAppRunner.stopStore(sStore);
	}

	@Test
	public void theBasketShowsTheReleaseAndTheStoresTotal() throws Exception {
		openPurchase();
		final ListView items = (ListView) view(R.id.list_view);
		// The basket holds exactly one item, the release.
		assertEquals(1, items.getAdapter().getCount());
		final View row = items.getAdapter().getView(0, null, items);
		assertTrue(texts(row).contains("Rust and Rivers"));
		assertTrue(texts(row).contains("\u00a38.49"));
		assertEquals("\u00a38.49", ((TextView) view(R.id.total_price_text_view)).getText().toString());
	}

	@Test
	public void theSavedCardIsOfferedFirstAndANewCardIsSavedAtTheStoreAndPaidWith() throws Exception {
		openPurchase();
		final Spinner methods = (Spinner) view(R.id.payment_method_spinner);
		// The saved card is the preselected entry; there are four entries in all, and the last one
		// adds a card.
		assertEquals("xxxx-xxxx-xxxx-1111", label(methods, methods.getSelectedItemPosition()));
		assertEquals(4, methods.getCount());

		// the last entry adds a card
		choose(methods, methods.getCount() - 1);
		final Dialog card = dialog("new_card_dialog");
		((EditText) card.findViewById(R.id.card_holder_name_edit_text)).setText("Ann Example");
		((EditText) card.findViewById(R.id.card_number_edit_text)).setText("5500 0000 0000 0004");
		((EditText) card.findViewById(R.id.expiry_date_edit_text)).setText("10/29");
		((MaterialDialog) card).getActionButton(DialogAction.POSITIVE).performClick();

		// the store keeps the card, and the purchase is tried with it (payments are declined)
		assertTrue(SDIAppRunner.runUntil(() -> declinedToastShown(), 20000));
		// Scans every stored card; the |= keeps the flag once any card of the account ends in
		// 0004, the last four digits of the number entered.
		boolean saved = false;
		for (final JsonNode stored : sStore.data().array("cards")) {
			saved |= stored.path("userId").asLong() == 1001 && stored.path("last4digits").asText().equals("0004");
		}
		assertTrue(saved);
		// The card is saved even though the payment with it is declined, and no locker entry is
		// made.
		assertEquals(0, lockerEntries(RELEASE));
	}

	@Test
	public void aVoucherTheStoreKnowsLowersTheTotalAndAnUnknownOneShowsTheStoresError() throws Exception {
		openPurchase();
		final Spinner methods = (Spinner) view(R.id.payment_method_spinner);
		// The entry is found by its label text instead of a fixed position.
		choose(methods, indexOf(methods, mPurchase.getString(2131296491)));
		final Dialog voucher = dialog("voucher_dialog");
		final EditText code = (EditText) voucher.findViewById(R.id.voucher_code_edit_text);

		code.setText("NOSUCHCODE");
		((MaterialDialog) voucher).getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(SDIAppRunner.runUntil(() -> "Voucher is not valid".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// An unknown code keeps the voucher dialog open and leaves the total unchanged.
		assertTrue(voucher.isShowing());
		assertEquals("\u00a38.49", ((TextView) view(R.id.total_price_text_view)).getText().toString());

		code.setText("WELCOME10");
		((MaterialDialog) voucher).getActionButton(DialogAction.POSITIVE).performClick();
		// £7.64 is £8.49 less 10%, which is 7.641, rounded to pence; the voucher dialog must be
		// closed by then.
		assertTrue(SDIAppRunner.runUntil(() -> "\u00a37.64".equals(((TextView) view(R.id.total_price_text_view)).getText().toString()), 20000));
		assertFalse(voucher.isShowing());
	}

	@Test
	public void aDeclinedPaymentShowsTheErrorAndBuysNothing() throws Exception {
		openPurchase();
		confirm();
		assertTrue(SDIAppRunner.runUntil(() -> declinedToastShown(), 20000));
		// A declined payment keeps the screen open, with the method spinner still offered.
		assertFalse(mPurchase.isFinishing());
		// the user may choose again
		assertEquals(View.VISIBLE, view(R.id.payment_method_spinner).getVisibility());
		assertEquals(0, lockerEntries(RELEASE));
		assertFalse(SDIApplication.getApplicationModel().getSessionPurchasedSdiIds().contains(RELEASE));
	}

	@Test
	public void anAcceptedPaymentIsRecordedForTheSessionAndItsTracksQueuedAfterTheLockerUpdate() throws Exception {
		// Lets the store accept payments for this test only, since the next test gets a new store.
		StubShopHandlers.setPaymentsAccepted(sStore.data(), true);
		openPurchase();
		confirm();
		// The screen finishes once the payment is accepted, and the store records one locker
		// entry.
		assertTrue(SDIAppRunner.runUntil(() -> mPurchase.isFinishing(), 20000));
		assertEquals(1, lockerEntries(RELEASE));
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		assertTrue(model.getSessionPurchasedSdiIds().contains(RELEASE));

		// the next locker update stores the release, and the session-purchase job queues its tracks
		JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIApplicationJobLauncher.class).syncFullLocker();
		// Waits for the release to reach the session's download ids after the locker sync; the 3
		// pending tracks, counted over every download source, are the release's tracks.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSessionPurchasedDownloadSdiIds().contains(RELEASE), 20000));
		assertEquals(3, SDIDownloadTrack.countPendingBySources(SDIApplication.getDbHelper().getReadableDatabase(),
				SDIDownloadTrack.DownloadSource.values()));
	}

	@Test
	public void payPalShowsTheStoresCheckoutPageAndItsDeclinedCompletionEndsThePurchase() throws Exception {
		openPurchase();
		final Spinner methods = (Spinner) view(R.id.payment_method_spinner);
		// Selected directly, then 200 ms for the screen to react before confirming.
		methods.setSelection(indexOf(methods, mPurchase.getString(2131296957)));
		SDIAppRunner.run(200);
		confirm();
		// Read from mPurchase's shadow and not the application's, because the PayPal screen is
		// started from the purchase activity.
		final Intent paypalIntent = shadowOf(mPurchase).getNextStartedActivity();
		assertEquals(SDIShopPurchasePaypalActivity.class.getName(), paypalIntent.getComponent().getClassName());

		final SDIShopPurchasePaypalActivity paypal = Robolectric.buildActivity(SDIShopPurchasePaypalActivity.class, paypalIntent).setup().get();
		final WebView page = (WebView) paypal.findViewById(R.id.webview);
		assertTrue(SDIAppRunner.runUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 20000));
		final String checkout = shadowOf(page).getLastLoadedUrl();
		// The checkout URL is the store's page, with the token as its parameter.
		assertTrue(checkout, checkout.startsWith(sStore.baseUrl() + "/paypal/checkout?token="));

		// the user pays on the page, which returns to the app
		final String token = checkout.substring(checkout.indexOf("token=") + 6);
		// "token=" is six characters, so the token is everything after it: "...checkout?token=abc"
		// gives "abc". Calling onPageFinished with the return URL acts as the page's redirect back
		// to the app.
		shadowOf(page).getWebViewClient().onPageFinished(page, sStore.baseUrl() + "/paypal/return?token=" + token + "&PayerID=payer-1");
		assertTrue(SDIAppRunner.runUntil(() -> paypal.isFinishing(), 20000));
		assertEquals(mPurchase.getString(R.string.error_purchase_fail), ShadowToast.getTextOfLatestToast());
		// The PayPal screen reports its failure to the caller as RESULT_FAILED.
		assertEquals(SDIShopPurchasePaypalActivity.RESULT_FAILED, shadowOf(paypal).getResultCode());
		assertEquals(0, lockerEntries(RELEASE));

		// the failed checkout closes the purchase screen
		shadowOf(mPurchase).receiveResult(paypalIntent, SDIShopPurchasePaypalActivity.RESULT_FAILED, null);
		assertTrue(mPurchase.isFinishing());
		assertFalse(SDIApplication.getApplicationModel().getSessionPurchasedSdiIds().contains(RELEASE));
	}

	// ---------------------------------------------------------------- the screens

	/** Signed in, the release screen's buy button puts the release in the basket and opens the purchase screen. */
	private void openPurchase() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Sign-in follows only once the country code is stored.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		final ConnectivityManager connectivity = (ConnectivityManager) SDIAppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets an active, connected Wi-Fi network so the screens see a connection.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Clears earlier intents so the next one read is the one the buy button starts.
		shadowOf(SDIAppRunner.app()).clearNextStartedActivities();

		final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseId = RELEASE;
		final SDIShopReleaseActivity release = Robolectric.buildActivity(SDIShopReleaseActivity.class,
				SDIShopReleaseActivity.createIntent(SDIAppRunner.app(), extras, null)).setup().get();
		final TextView buy = (TextView) release.findViewById(R.id.buy_button);
		// Waiting for 8.49 on the buy button means the release's price has loaded.
		assertTrue(SDIAppRunner.runUntil(() -> buy.getText().toString().contains("8.49"), 20000));
		buy.performClick();
		SDIAppRunner.run(200);

		final Intent intent = shadowOf(SDIAppRunner.app()).getNextStartedActivity();
		assertNotNull(intent);
		mPurchase = Robolectric.buildActivity(SDIShopPurchaseConfirmationActivity.class, intent).setup().get();
		// The spinner is inside the purchase dialog, so the check allows for a null view until
		// that dialog exists.
		assertTrue(SDIAppRunner.runUntil(() -> view(R.id.payment_method_spinner) != null
				&& view(R.id.payment_method_spinner).getVisibility() == View.VISIBLE, 20000));
	}

	private Dialog dialog(final String tag) throws Exception {
		// Waits for both the fragment and its dialog, since a DialogFragment can be added before
		// its dialog is created.
		assertTrue(SDIAppRunner.runUntil(() -> mPurchase.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) mPurchase.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null, 20000));
		return ((DialogFragment) mPurchase.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private View view(final int id) {
		final DialogFragment fragment = (DialogFragment) mPurchase.getSupportFragmentManager().findFragmentByTag("purchase_dialog");
		// Returns null, and does not throw, while the purchase dialog is missing, so callers can
		// poll with it.
		return fragment == null || fragment.getDialog() == null ? null : fragment.getDialog().findViewById(id);
	}

	private void confirm() throws Exception {
		((MaterialDialog) dialog("purchase_dialog")).getActionButton(DialogAction.POSITIVE).performClick();
	}

	/** The user picks the spinner's entry. */
	private static void choose(final Spinner spinner, final int position) throws Exception {
		// setSelection, then 200 ms for the selection listener to run and open any dialog.
		spinner.setSelection(position);
		SDIAppRunner.run(200);
	}

	private static String label(final Spinner spinner, final int position) {
		// The entry's text is read from a fresh view the adapter builds for that position.
		return texts(spinner.getAdapter().getView(position, null, spinner));
	}

	private static int indexOf(final Spinner spinner, final String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label(spinner, i).equals(label)) {
				return i;
			}
		}
		// Fails the test when no entry has that label.
		throw new AssertionError("no entry " + label);
	}

	/** The texts a view shows, joined. */
	private static String texts(final View view) {
		// Recurses through visible children only and joins their texts with a space: a row showing
		// "Rust and Rivers" and "£8.49" gives "Rust and Rivers £8.49", which callers test with
		// contains or equals.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		final StringBuilder texts = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			final android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
					texts.append(texts(group.getChildAt(i))).append(' ');
				}
			}
		}
		return texts.toString().trim();
	}

	private boolean declinedToastShown() {
		// Builds the expected message from the same BasketError and the user's app label, so the
		// check follows the app's own wording.
		return SDIBasket.BasketError.PAYMENT_DECLINED.getMessage(mPurchase, SDIApplication.getApplicationModel().getUser().getAppLabel())
				.equals(ShadowToast.getTextOfLatestToast());
	}

	/** The stand-in's locker entries of the release for the test account. */
	private static int lockerEntries(final long releaseId) {
		// Counts the lockers entries whose userId is 1001, the account the card check also uses,
		// for that release.
		int entries = 0;
		for (final JsonNode entry : sStore.data().array("lockers")) {
			if (entry.path("userId").asLong() == 1001 && entry.path("releaseId").asLong() == releaseId) {
				entries++;
			}
		}
		return entries;
	}
}

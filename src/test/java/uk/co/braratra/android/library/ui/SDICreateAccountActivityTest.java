/*
 * Reaches SDICreateAccountActivity the way a user does, from the sign-in screen's menu, and checks
 * the sign-up form against the StubStoreServer. A new account is stored and subscribed to the
 * newsletter, then handed back to the sign-in screen, which signs in with it. A taken email shows
 * the store's error, bad input never reaches the store, and the terms text links to the store's
 * terms page. openSignUp keeps the sign-in activity and the recorded launch in fields so the first
 * test can later deliver the sign-up result to that same activity with that same intent.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.stubserver.StubStoreServer;

/** The sign-up screen, opened from the sign-in screen's menu, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class SDICreateAccountActivityTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
		// The newsletter address comes from a system property, so pointing it at the store
		// server's subscribe path lets the store record the subscription. The property is cleared
		// after the class so later classes do not inherit it.
		System.setProperty(SDIRuntimeConfig.NEWSLETTER_URL_PROPERTY, sStore.baseUrl() + "/2.0/lists/subscribe.php");
	}

	@AfterClass
	public static void stopStore() {
		System.clearProperty(SDIRuntimeConfig.NEWSLETTER_URL_PROPERTY);
		SDIAppRunner.stopStore(sStore);
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	private SDILoginActivity mLogin;
	/**
	 * The launch as the sign-in screen recorded it, kept so the result can be handed back with the
	 * same intent.
	 */
	private ShadowActivity.IntentForResult mOpened;

	/** The sign-up screen as the sign-in screen's "create account" opens it. */
	private SDICreateAccountActivity openSignUp() throws Exception {
		mLogin = SDILoginActivityTest.openLogin();
		shadowOf(mLogin).clickMenuItem(R.id.sdi_menuItem_shopAccess);
		mOpened = SDIAppRunner.nextStarted(SDICreateAccountActivity.class);
		// The sign-in screen must start sign-up for a result with request code 104.
		assertEquals(104, mOpened.requestCode);
		return Robolectric.buildActivity(SDICreateAccountActivity.class, mOpened.intent).setup().get();
	}

	private static void submit(final SDICreateAccountActivity signUp, final String email, final String password) {
		// The fields are filled in directly on the activity's views and the submit button is
		// clicked. Idling the main looper then runs the form's checks and anything they post.
		signUp.mEmailAddressEditText.setText(email);
		signUp.mPasswordEditText.setText(password);
		signUp.findViewById(R.id.submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewAccountWithTheNewsletterIsCreatedSubscribedAndSignedIn() throws Exception {
		final SDICreateAccountActivity signUp = openSignUp();
		// With the newsletter switch on, the sign-up must also send a subscription.
		signUp.mNewsletterSwitch.setChecked(true);
		submit(signUp, "cara@example.test", "cara-password");
		assertTrue(SDIAppRunner.runUntil(signUp::isFinishing, 20000));

		// Reads the store's own data back to show that the account was really created with the
		// given password.
		final JsonNode user = sStore.data().userByEmail("cara@example.test");
		assertEquals("cara-password", user.path("password").asText());
		boolean subscribed = false;
		// Any subscription entry with this email counts, and |= keeps the flag true once one
		// matches.
		for (final JsonNode subscription : sStore.data().array("newsletterSubscriptions")) {
			subscribed |= subscription.path("email").asText().equals("cara@example.test");
		}
		assertTrue(subscribed);

		// the sign-in screen gets the new account back and signs in with it
		final Intent result = shadowOf(signUp).getResultIntent();
		assertEquals(-11, shadowOf(signUp).getResultCode());
		shadowOf(mLogin).receiveResult(mOpened.intent, -11, result);
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Signing in runs in the background, so the test waits until the sign-in screen is
		// finishing and an access token is stored.
		assertTrue(SDIAppRunner.runUntil(() -> mLogin.isFinishing() && model.getAccessToken() != null, 20000));
		// The token must be the one the store created for the new user, and the user id must
		// match; -1 is getLoggedInUserId's fallback.
		assertEquals(user.path("token").asText(), model.getAccessToken().getFirst());
		assertEquals(user.path("id").asLong(), model.getLoggedInUserId(-1L));
	}

	@Test
	public void anEmailAlreadyTakenShowsTheStoresError() throws Exception {
		final SDICreateAccountActivity signUp = openSignUp();
		// This email already belongs to an account in the store data.
		submit(signUp, "bob@example.test", "another-password");
		assertTrue(SDIAppRunner.runUntil(() -> signUp.mErrorTextView.getVisibility() == View.VISIBLE, 20000));
		assertEquals(signUp.getString(R.string.sdi_create_account_error_user_exists), signUp.mErrorTextView.getText().toString());
		assertFalse(signUp.isFinishing());
		// The existing account keeps its old password, so the refused sign-up changed nothing in
		// the store.
		assertEquals("bob-password", sStore.data().userByEmail("bob@example.test").path("password").asText());
	}

	@Test
	public void theFormRefusesABadEmailAndAShortOrEmptyPasswordAndSendsNothing() throws Exception {
		final SDICreateAccountActivity signUp = openSignUp();
		// The user count before any submit, compared after a wait to show that nothing was sent.
		final int users = sStore.data().array("users").size();

		// Each submit breaks one rule: an empty email fails the email check, an empty password is
		// missing, and a three-letter password is too short.
		submit(signUp, "", "dana-password");
		assertEquals(signUp.getString(R.string.sdi_error_invalid_email), signUp.mEmailAddressEditText.getError().toString());
		submit(signUp, "dana@example.test", "");
		assertEquals(signUp.getString(R.string.sdi_error_field_required), signUp.mPasswordEditText.getError().toString());
		submit(signUp, "dana@example.test", "abc");
		assertEquals(signUp.getString(R.string.sdi_error_password_too_short), signUp.mPasswordEditText.getError().toString());
		// No progress dialog means the form never started a request.
		assertNull(signUp.getSupportFragmentManager().findFragmentByTag("progress_dialog"));

		// Runs for 1000 ms so that any request, had one started, would reach the store before the
		// count is compared.
		SDIAppRunner.run(1000);
		assertEquals(users, sStore.data().array("users").size());
		assertFalse(signUp.isFinishing());
	}

	@Test
	public void theTermsOfUseLinkToTheStoresTermsPage() throws Exception {
		final SDICreateAccountActivity signUp = openSignUp();
		final Spanned terms = (Spanned) signUp.mTermsAndConditionsTextView.getText();
		final URLSpanNoUnderline[] links = terms.getSpans(0, terms.length(), URLSpanNoUnderline.class);
		assertEquals(1, links.length);
		// There must be exactly one link span, pointing at the store's base URL plus /gb/terms and
		// covering exactly the terms-of-use text.
		assertEquals(sStore.baseUrl() + "/gb/terms", links[0].getURL());
		assertEquals(signUp.getString(R.string.sdi_terms_of_use),
				terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
	}
}

/*
 * Tests the sign-in screen end to end under Robolectric, against a store server started once for
 * the class. openLogin brings the app up through the launch activity and waits until the settings
 * hold a country code. It then asks the runtime config to show login and builds the login activity
 * from the intent that call started. signIn fills both fields and clicks the button. Each test
 * polls with SDIAppRunner.runUntil for the outcome, because the request and the playlist sync
 * finish off the test thread.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.stubserver.StubStoreServer;

/** The sign-in screen, opened as the shop opens it, signing in against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class SDILoginActivityTest {

	/**
	 * Shared by every test in the class: it is set in startStore before any test runs, and the
	 * forgot-password test reads its base URL.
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
		// Runs after every test so that services left running by one sign-in carry no state into
		// the next test.
		SDIAppRunner.stopServices();
	}

	/** The app up, and the sign-in screen as the shop's "sign in" opens it. */
	static SDILoginActivity openLogin() throws Exception {
		final Activity launcher = Robolectric.buildActivity(SDIShopLaunchActivity.class).setup().get();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Waits up to 20000 ms for a country code, and the test fails here if none appears;
		// showLogin is only called after that.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
		SDIApplication.getRuntimeConfig().showLogin(launcher, true);
		// showLogin starts the activity rather than returning it, so the intent is taken from the
		// started activities and used to build one, keeping any extras showLogin put on it.
		final Intent intent = SDIAppRunner.nextStarted(SDILoginActivity.class).intent;
		return Robolectric.buildActivity(SDILoginActivity.class, intent).setup().get();
	}

	private static void signIn(final SDILoginActivity login, final String email, final String password) {
		// The fields are set directly and the click goes through the button, so the screen's own
		// checks run just as they would on a tap.
		login.mEmailAddressEditText.setText(email);
		login.mPasswordEditText.setText(password);
		login.loginButton.performClick();
	}

	@Test
	public void theTestAccountSignsInIsStoredAndItsPlaylistsSynced() throws Exception {
		final SDILoginActivity login = openLogin();
		signIn(login, "ann@example.test", "ann-password");

		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		final SDIPlaylistPortal playlists = new SDIDatabasePlaylistPortal(SDIAppRunner.app());
		// Waits for both the screen finishing and the playlist database holding two playlists,
		// read through a new database portal on the app context; either condition alone could pass
		// before the sync ends.
		assertTrue(SDIAppRunner.runUntil(() -> login.isFinishing() && playlists.getPlaylists().size() == 2, 20000));
		assertEquals("ann-token", model.getAccessToken().getFirst());
		assertEquals(1001L, model.getLoggedInUserId(-1L));
		// The result code the screen finished with is compared against the value the test expects
		// from SDILoginActivity.
		assertEquals(-11, shadowOf(login).getResultCode());
	}

	@Test
	public void aWrongPasswordShowsTheStoresErrorAndForgotPasswordOpensItsPage() throws Exception {
		final SDILoginActivity login = openLogin();
		signIn(login, "ann@example.test", "not-her-password");

		// The store's answer arrives asynchronously, so the test polls for the password field's
		// error before reading its text.
		assertTrue(SDIAppRunner.runUntil(() -> login.mPasswordEditText.getError() != null, 20000));
		assertEquals("Incorrect email address or password", login.mPasswordEditText.getError().toString());
		// After a refused sign-in no token has been stored and the screen is still open.
		assertNull(SDIApplication.getApplicationModel().getAccessToken());
		assertTrue(!login.isFinishing());

		assertEquals(View.VISIBLE, login.mForgotPasswordButton.getVisibility());
		login.mForgotPasswordButton.performClick();
		// The forgot-password click starts an intent whose data is the page under the store's base
		// URL, with the gb country segment.
		final Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(sStore.baseUrl() + "/gb/account/forgotpassword", page.getDataString());
	}

	@Test
	public void anEmptyEmailOrPasswordIsRefusedByTheFormAndNothingIsSent() throws Exception {
		final SDILoginActivity login = openLogin();
		signIn(login, "", "ann-password");
		// Idling the main looper runs any posted work, so a sign-in started by mistake would
		// already show its dialog by the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.sdi_error_invalid_email), login.mEmailAddressEditText.getError().toString());
		// no sign-in started: its progress dialog would show
		assertNull(login.getSupportFragmentManager().findFragmentByTag("dialog"));

		// The same screen is reused; with a valid email the password check is reached, and the
		// required-field error is the one that shows.
		signIn(login, "ann@example.test", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.sdi_error_field_required), login.mPasswordEditText.getError().toString());
		assertNull(login.getSupportFragmentManager().findFragmentByTag("dialog"));

		// Gives the app a further 1000 ms, so a request sent despite the errors would have had
		// time to store a token.
		SDIAppRunner.run(1000);
		assertNull(SDIApplication.getApplicationModel().getAccessToken());
	}
}

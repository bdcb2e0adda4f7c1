/*
 * Covers push notifications end to end under Robolectric. Signing in and signing out change the
 * tags the device's registration holds on the notification hub. A message sent as the push
 * service's RECEIVE broadcast becomes a notification whose tap opens the screen it names. Each
 * test starts from the launcher; the store is shared by the class and services are stopped after
 * each test. hubTags reads the tags back from the hub, and push builds the incoming intent.
 */
package uk.co.braratra.android.library.eo.application.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.microsoft.windowsazure.messaging.NotificationHub;

import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.model.SDIPushModel;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.stubserver.StubStoreServer;

/** Push notifications: the device's tags on the hub follow the sign-in, and arriving messages are shown. */
@RunWith(RobolectricTestRunner.class)
public class SDIPushNotificationsTest {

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
	public void aSignInRegistersTheUsersTagsWithTheHubAndASignOutTheSignedOutOnes() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		// Startup must have its country code before signing in, so that is awaited first.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
		final SDIPushModel push = SDIUiApplication.getUiModel().getPushModel();

		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");
		JSABroadcastSender.sendAction(SDIAppRunner.app(), "user_login_successful");
		// Non-null tags mean the registration was made. The signed-in set must carry the user tag
		// with id 1001 and a tag ending in type:brand.
		assertTrue(SDIAppRunner.runUntil(() -> push.getRegistration().getTags() != null, 20000));
		final Set<String> signedIn = hubTags(push);
		assertTrue(signedIn.toString(), signedIn.contains("type:logged_in_user::user_id:1001"));
		assertTrue(signedIn.toString(), signedIn.stream().anyMatch(tag -> tag.endsWith("type:brand")));

		final SDIPreferenceActivity preferences = Robolectric.buildActivity(SDIPreferenceActivity.class).setup().get();
		// Signs out from the preferences menu as a user would, then confirms with the dialog's
		// positive button.
		shadowOf(preferences).clickMenuItem(R.id.sdi_menuItem_signOut);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the hub's tags differ from the signed-in set. The user tag must then be gone
		// while a brand tag stays.
		assertTrue(SDIAppRunner.runUntil(() -> !hubTags(push).equals(signedIn), 20000));
		final Set<String> signedOut = hubTags(push);
		assertFalse(signedOut.toString(), signedOut.stream().anyMatch(tag -> tag.contains("type:logged_in_user")));
		assertTrue(signedOut.toString(), signedOut.stream().anyMatch(tag -> tag.endsWith("type:brand")));
	}

	private static Set<String> hubTags(final SDIPushModel push) {
		// Looks the registration up on the hub by the registration id the push model holds. It
		// must exist, and its tags are returned as the hub stores them.
		final NotificationHub.Registration registration = NotificationHub.getRegistration("YOUR_NOTIFICATION_HUB_NAME", push.getRegistration().getGcmRegistrationId());
		assertNotNull(registration);
		return registration.getTags();
	}

	@Test
	public void aMessageIsShownAndItsTapOpensWhatItNames() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIUiApplication app = SDIAppRunner.app();
		// Drains the activities the launcher started, so the only activity left afterwards is the
		// one the notification's tap opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the launcher's own screens
		}
		// A release message carries its release id as a string; its title and message extras
		// become the notification's title and text.
		app.sendBroadcast(push("release").putExtra("release_id", "4001").putExtra("title", "New from Harbour Lights").putExtra("message", "Tidewater is out"));
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(SDIAppRunner.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
		// Kept so it can be tapped later, after a second notification has been posted.
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New from Harbour Lights", shadowOf(notification).getContentTitle().toString());
		assertEquals("Tidewater is out", shadowOf(notification).getContentText().toString());

		// a message of another type shown as well leaves the release's tap its own
		app.sendBroadcast(push("artist").putExtra("artist_id", "302").putExtra("artist_name", "Mira Okonkwo").putExtra("title", "Mira Okonkwo is touring"));
		// Two notifications must exist, so the artist message did not replace the release one.
		assertTrue(SDIAppRunner.runUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2, 20000));
		// Sending the release notification's content intent does what a tap does. It must open the
		// release screen, with the string id turned into a long extra.
		notification.contentIntent.send();
		assertTrue(SDIAppRunner.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		final Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SDIShopReleaseActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(4001L, opened.getLongExtra("RELEASE_SDIID", -1L));
	}

	@Test
	public void aMessageOfAnUnknownTypeShowsNothing() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIUiApplication app = SDIAppRunner.app();
		app.sendBroadcast(push("horoscope").putExtra("title", "Today"));
		// There is nothing to wait for, so a fixed run of 3000 gives the receiver time before the
		// check that no notification was posted.
		SDIAppRunner.run(3000);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	/** A message as the push service hands it to the app. */
	private static Intent push(final String type) {
		// Addressed to the app's own package so that only its receiver gets it; the type extra
		// decides how the message is handled.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(SDIAppRunner.app().getPackageName()).putExtra("type", type);
	}
}

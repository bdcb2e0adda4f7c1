/*
 * Runs the artist image task and the artist releases task against a StubStoreServer under
 * Robolectric and checks what each one produces. The store is started once for the whole class and
 * stopped after all tests. Before each test the shop launch activity is built and the test waits
 * until the app model's settings hold a country code. App services are stopped after each test.
 * Each test starts its task and then polls with SDIAppRunner.runUntil, using a 20000 limit, until
 * the task's effect shows up.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.stubserver.StubStoreServer;

/** The artist image and artist releases tasks, run against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class SDIFetchArtistAsyncTasksTest {

	/**
	 * Shared by every test in the class: set in startStore, used for the base URL, and handed to
	 * stopStore at the end.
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

	@Before
	public void startApp() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// The test is failed here if the settings never report a country code within the 20000
		// limit, so the tests only run once the settings are loaded.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
	}

	@After
	public void stopServices() {
		// Stops services the app started, so they don't carry over into the next test.
		SDIAppRunner.stopServices();
	}

	@Test
	public void theArtistImageTaskShowsTheArtistsImage() throws Exception {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final ImageView image = new ImageView(screen);
		// The first element of the consumer credentials is cast to String and used as the OAuth
		// consumer key in the details URL for artist 301.
		final String key = (String) SDIApplication.getApplicationModel().getOAuthConsumerCredentials().getFirst();
		new SDIFetchArtistImageAsyncTask(sStore.baseUrl() + "/1.2/artist/details?artistid=301&oauth_consumer_key=" + key,
				screen, SDIApplication.getLegacyImageLoader(), image, -1).execute();

		// Passes as soon as the task has put a drawable on the view.
		assertTrue(SDIAppRunner.runUntil(() -> image.getDrawable() != null, 20000));
	}

	@Test
	public void theArtistReleasesTaskFillsTheListAndBroadcastsTheFinish() throws Exception {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final List<SDIReleaseShopItem> releases = new ArrayList<>();
		new SDIFetchArtistReleasesAsyncTask(SDIApplication.getApplicationModel(), screen, "album", 301L, "The Quiet Harbour", releases, 10).execute();

		// A one-element array lets the lambda record the broadcast it finds, because locals
		// captured by a lambda must be effectively final.
		final Intent[] finished = new Intent[1];
		assertTrue(SDIAppRunner.runUntil(() -> {
			// Each poll scans all broadcasts the app has sent, and the last matching one is kept.
			for (final Intent broadcast : shadowOf(SDIAppRunner.app()).getBroadcastIntents()) {
				if ("ARTIST_RELEASE_SEARCH_FINISHED".equals(broadcast.getAction())) {
					finished[0] = broadcast;
				}
			}
			return finished[0] != null;
		}, 20000));
		// The error extra must be 0. A missing extra would read as the -1 default and fail this
		// check.
		assertEquals(0, finished[0].getIntExtra("ARTIST_RELEASE_SEARCH_ERROR", -1));
		assertEquals("album", finished[0].getStringExtra("ARTIST_RELEASE_SEARCH_TYPE"));
		// The task fills the list passed to it: artist 301 must yield exactly one release, with id
		// 4001 and title "Low Tide".
		assertEquals(1, releases.size());
		assertEquals(4001L, releases.get(0).getId());
		assertEquals("Low Tide", releases.get(0).getTitle());
	}
}

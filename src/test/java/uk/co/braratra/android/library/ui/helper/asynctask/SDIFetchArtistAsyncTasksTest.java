package uk.co.braratra.android.library.ui.helper.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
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
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.stubserver.StubStoreServer;

/** The artist image and artist releases tasks, run against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class SDIFetchArtistAsyncTasksTest {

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
		assertTrue(SDIAppRunner.runUntil(() -> model.getSettings().hasCountryCode(), 20000));
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	@Test
	public void theArtistImageTaskAsksTheLoaderForTheArtistsImage() throws Exception {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> asked = new ArrayList<>();
		final SDIImageLoader loader = new SDIImageLoader(screen) {
			@Override
			public void displayImage(String url, ImageView imageView, long sdiId, int type, int size, int flags) {
				asked.add(url);
			}
		};
		final String key = (String) SDIApplication.getApplicationModel().getOAuthConsumerCredentials().getFirst();
		new SDIFetchArtistImageAsyncTask(sStore.baseUrl() + "/1.2/artist/details?artistid=301&oauth_consumer_key=" + key,
				screen, loader, new ImageView(screen), -1).execute();

		assertTrue(SDIAppRunner.runUntil(() -> !asked.isEmpty(), 20000));
		assertEquals(Collections.singletonList(sStore.baseUrl() + "/images/artist/301.png"), asked);
	}
}

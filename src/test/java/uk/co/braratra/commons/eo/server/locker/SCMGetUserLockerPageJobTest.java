/*
 * Runs the locker page job against a freshly started server and checks one page of purchases. The
 * job reads its token, shop id, page number and page size from a Bundle. It goes through offMain
 * because its server call blocks while Volley's answers arrive on the main looper. A new server
 * for each test keeps data from carrying over between tests.
 */
package uk.co.braratra.commons.eo.server.locker;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.commons.SCMTestApplication;
import uk.co.braratra.commons.model.object.locker.SCMLockerRelease;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrack;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackDownloadUrl;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SCMTestApplication.class)
public class SCMGetUserLockerPageJobTest {

	private StubStoreServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = SCMTestApplication.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Page 2 of one release each, newest purchase first: the older, whole release with all its formats. */
	@Test
	public void fetchesAPageOfTheLocker() throws Exception {
		final Bundle bundle = new Bundle();
		bundle.putParcelable(SCMGetUserLockerPageJob.BUNDLE_SERVER_ACCESS_TOKEN, SCMTestApplication.ANN);
		bundle.putString(SCMGetUserLockerPageJob.BUNDLE_SHOP_ID, "34");
		bundle.putInt(SCMGetUserLockerPageJob.BUNDLE_PAGE_NUMBER, 2);
		// With a page size of 1, page 2 holds only the second of the two releases, while
		// mTotalItems still counts both.
		bundle.putInt(SCMGetUserLockerPageJob.BUNDLE_PAGE_SIZE, 1);
		final SCMGetUserLockerPageJob.Result result = SCMTestApplication.offMain(
				() -> new SCMGetUserLockerPageJob(RuntimeEnvironment.getApplication()).runJob(bundle, null));

		assertEquals(SCMGetUserLockerPageJob.RESULT_OK, result.mResult);
		assertEquals(2, (int) result.mTotalItems);
		final SCMLockerRelease release = result.getReleases().get(0);
		assertEquals(4001L, release.getSdiId());
		final List<String> formats = new ArrayList<>();
		for (final SCMLockerTrack track : release.getLockerTracks()) {
			for (final SCMLockerTrackDownloadUrl url : track.getDownloadUrls()) {
				// Each entry is track id, format and bitrate, flattening the tracks and their
				// download URLs in order.
				formats.add(track.getSdiId() + " " + url.getFileFormat().getFileFormat() + " " + url.getFileFormat().getBitrate());
			}
		}
		// The string also checks order: tracks in release order and formats in server order, and
		// 50013 has only MP3.
		assertEquals("[50011 MP3 320, 50011 AAC 256, 50012 MP3 320, 50012 AAC 256, 50013 MP3 320]", formats.toString());
	}
}

/*
 * Checks that SCMGetPlaylistJob, with the cache fallback flag set, still returns a playlist after
 * the store server it first fetched it from has stopped.
 */
package uk.co.braratra.commons.eo.server.playlist;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.commons.SCMTestApplication;
import uk.co.braratra.stubserver.StubStoreServer;

/**
 * SCMTestApplication provides the server start, the ANN access token and the offMain helper used
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SCMTestApplication.class)
public class SCMGetPlaylistJobTest {

	/** With the cache fallback on, a playlist fetched while online is still had once the store can't be reached. */
	@Test
	public void offlineAPlaylistFetchedBeforeComesFromTheCache() throws Exception {
		final StubStoreServer server = SCMTestApplication.startServer();
		final SCMGetPlaylistJob job = new SCMGetPlaylistJob(RuntimeEnvironment.getApplication());
		final Bundle params = new Bundle();
		params.putParcelable(SCMGetPlaylistJob.EXTRA_SERVER_ACCESS_TOKEN, SCMTestApplication.ANN);
		params.putString(SCMGetPlaylistJob.EXTRA_PLAYLIST_EXTERNAL_ID, "pl-server-1");
		params.putBoolean(SCMGetPlaylistJob.EXTRA_FALLBACK_ON_CACHE, true);
		// The first run fetches from the live server, and the job runs through offMain rather than
		// on the test thread.
		assertEquals("Harbour Mornings", SCMTestApplication.offMain(() -> job.runJob(params, null)).getPlaylist().getName());

		// With the server stopped, the cache is the only source left. The same params, with the
		// fallback flag still set, must still yield the same name.
		server.stop();
		assertEquals("Harbour Mornings", SCMTestApplication.offMain(() -> job.runJob(params, null)).getPlaylist().getName());
	}
}

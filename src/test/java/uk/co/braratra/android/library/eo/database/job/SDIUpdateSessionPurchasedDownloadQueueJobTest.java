/*
 * Checks that a release recorded in the model as bought this session is queued for download when
 * the locker update broadcast arrives. The test writes the rows the job reads straight into the
 * database: a release, a track with an artist, and an MP3 format. It then sends the broadcast and
 * waits for the model's queued ids to include the release before looking up the download row.
 */
package uk.co.braratra.android.library.eo.database.job;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
public class SDIUpdateSessionPurchasedDownloadQueueJobTest {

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

	/**
	 * A release the model records as bought in this session is queued for download once the locker
	 * holds it (the locker update's broadcast), and the model records it as queued.
	 */
	@Test
	public void aReleaseBoughtThisSessionIsQueuedOnceTheLockerHoldsIt() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// The purchase is recorded before the rows exist; nothing is queued until the broadcast
		// arrives.
		model.addSessionPurchasedSdiIds(Collections.singleton(4005L));
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final SDIRelease release = new SDIRelease();
		release.setSdiId(4005L);
		release.setTitle("Rust and Rivers");
		release.setReleaseDate("2025-01-01");
		release.insert(db);
		final SDITrack track = new SDITrack();
		track.setSdiId(50051L);
		track.setTitle("Iron Bridge");
		track.setReleaseId(release.getId());
		track.setTrackType(0);
		track.setCacheState(SDITrack.CacheState.NOT_CACHED);
		// insertTrack returns the row id. The artist link, the format link and the final lookup
		// all use it.
		track.setId(track.insertTrack(db));
		final SDIArtist artist = new SDIArtist();
		artist.setName("Kestrel Lane");
		final SDITrackArtist trackArtist = new SDITrackArtist();
		trackArtist.setTrackId(track.getId());
		// artist.insert returns the new artist's row id, which links the artist to the track.
		trackArtist.setArtistId(artist.insert(db));
		trackArtist.insert(db);
		final SDIFormat mp3 = new SDIFormat(17, 320, "MP3");
		mp3.insert(db);
		SDITrackFormat.saveFormats(db, track.getId(), Collections.singletonList(mp3));

		JSABroadcastSender.sendAction(SDIAppRunner.app(), "locker_update");
		// The model listing 4005 as queued is the sign the job finished; only then is the download
		// row looked up by the track's row id.
		assertTrue(SDIAppRunner.runUntil(() -> model.getSessionPurchasedDownloadSdiIds().contains(4005L), 20000));
		assertNotNull(SDIDownloadTrack.findByTrackId(db, track.getId()));
	}
}

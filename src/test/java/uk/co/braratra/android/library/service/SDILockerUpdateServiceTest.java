/*
 * Runs a full locker sync through SDIApplicationJobLauncher for a signed-in account, then reads
 * the database directly. It checks the stored releases, one release's tracks and that release's
 * cache state. The update model acts as the sync's progress flag: it must be set when
 * syncFullLocker returns and cleared when the sync ends. The test waits for that change before it
 * reads any table.
 */
package uk.co.braratra.android.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
public class SDILockerUpdateServiceTest {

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

	/** The full locker sync stores the signed-in user's bought releases, their tracks and artists. */
	@Test
	public void aFullLockerSyncStoresTheLockersReleasesAndTracks() throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		model.setEmail("ann@example.test");
		model.setAccessToken("ann-token", "ann-token-secret");

		JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIApplicationJobLauncher.class).syncFullLocker();
		// Checked before any waiting, so syncFullLocker itself must set the flag, not the
		// background job later.
		assertTrue(model.getUpdateModel().isUpdating());
		assertTrue(SDIAppRunner.runUntil(() -> !model.getUpdateModel().isUpdating(), 30000));

		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// The cursor is read by column name, so the sorted release query must expose
		// sdirelease_sdiid and title; getColumnIndex gives -1 for a missing column.
		final Cursor releases = db.rawQuery(SDIRelease.buildSortedSelectSql(21, false, false), null);
		try {
			assertEquals(2, releases.getCount());
			releases.moveToFirst();
			// newest purchase first
			assertEquals(4002L, releases.getLong(releases.getColumnIndex("sdirelease_sdiid")));
			assertNotNull(releases.getString(releases.getColumnIndex("title")));
		} finally {
			releases.close();
		}
		// Looks up release 4001 by its store id with type 0 to reach its local row, whose _id the
		// track query needs.
		final SDIRelease release = SDIRelease.findBySdiIdAndType(db, 4001L, 0);
		assertNotNull(release);
		assertEquals("Low Tide", release.getTitle());
		// Tracks point at their release through the local row id, not the store id, hence
		// release.getId().
		final Cursor tracks = db.rawQuery("SELECT title, tracknumber FROM sditrack WHERE releaseid = ? ORDER BY tracknumber", new String[]{Long.toString(release.getId())});
		try {
			assertEquals(3, tracks.getCount());
			tracks.moveToFirst();
			assertEquals("Moorings", tracks.getString(0));
			assertEquals(1, tracks.getInt(1));
		} finally {
			tracks.close();
		}
		// Nothing has been cached by the sync, so the release's cache state is still NONE.
		assertEquals(SDIRelease.CacheState.NONE, release.getCacheState());
		assertFalse(model.getUpdateModel().isUpdating());
	}
}

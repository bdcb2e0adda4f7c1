/*
 * Exercises SDIDatabasePlaylistJobLauncher against the device database, reading every result back
 * through SDIDatabasePlaylistPortal. Each launcher call's get() blocks until its change is done,
 * so each assertion sees the finished change. playlist builds a private playlist with no external
 * id from track ids, and trackIds turns the portal's tracks back into ids in order.
 */
package uk.co.braratra.android.library.eo.database.job.playlist.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

@RunWith(RobolectricTestRunner.class)
public class SDIDatabasePlaylistJobLauncherTest {

	/** A playlist made on the device is renamed, has a track moved, is marked deleted and then deleted, each as the portal reads it. */
	@Test
	public void aPlaylistIsCreatedRenamedReorderedAndDeletedOnTheDevice() throws Exception {
		final SDIPlaylistPortal portal = new SDIDatabasePlaylistPortal(SDIAppRunner.app());
		final SDIDatabasePlaylistJobLauncher launcher = JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIDatabasePlaylistJobLauncher.class);
		// Added through the portal, so the playlist exists only on the device.
		final long id = portal.addPlaylist(playlist("Road Trip", "50011", "50012", "50013"));

		launcher.renameAPlaylistByIdQueue("Night Drive", id).get();
		assertEquals("Night Drive", portal.getPlaylist(id).getName());

		// Moving from 0 to 2 takes the first track out and puts it last, shifting the others up:
		// [50011, 50012, 50013] becomes [50012, 50013, 50011]. Moving from 2 back to 0 restores
		// the order.
		launcher.moveTrack(id, 0, 2).get();
		assertEquals("[50012, 50013, 50011]", trackIds(portal.getPlaylistTracks(id)).toString());
		launcher.moveTrack(id, 2, 0).get();
		assertEquals("[50011, 50012, 50013]", trackIds(portal.getPlaylistTracks(id)).toString());

		assertFalse(portal.getPlaylist(id).isDeleted());
		// A soft delete only marks the playlist, which stays readable. Only the portal's delete
		// then removes both the playlist and its tracks.
		launcher.softDeletePlaylistByIdQueue(id).get();
		assertTrue(portal.getPlaylist(id).isDeleted());
		assertTrue(portal.deletePlaylist(id));
		assertNull(portal.getPlaylist(id));
		assertTrue(portal.getPlaylistTracks(id).isEmpty());
	}

	/** A change that changes nothing (no such playlist, a track moved onto its own place) tells of nothing, so no sync starts. */
	@Test
	public void aChangeThatChangesNothingIsNotBroadcast() throws Exception {
		final SDIDatabasePlaylistJobLauncher launcher = JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIDatabasePlaylistJobLauncher.class);
		final long id = new SDIDatabasePlaylistPortal(SDIAppRunner.app()).addPlaylist(playlist("Road Trip", "50011", "50012"));
		// Only one playlist was added, so id + 1 names none. The rename and soft delete of it, and
		// the move of track 1 onto position 1, must all change nothing.
		launcher.renameAPlaylistByIdQueue("Night Drive", id + 1).get();
		launcher.moveTrack(id, 1, 1).get();
		launcher.softDeletePlaylistByIdQueue(id + 1).get();
		// Robolectric records every broadcast sent; none may carry an action starting with
		// playlist_.
		for (final Intent broadcast : shadowOf(SDIAppRunner.app()).getBroadcastIntents()) {
			assertFalse(broadcast.getAction(), broadcast.getAction().startsWith("playlist_"));
		}
	}

	private static List<String> trackIds(final List<? extends SDIDataPlaylistTrack> tracks) {
		final List<String> ids = new ArrayList<>();
		for (final SDIDataPlaylistTrack track : tracks) {
			ids.add(track.getTrackExternalId());
		}
		return ids;
	}

	/**
	 * The tracks carry external ids only, and getLastModifiedTimestamp returns the current time on
	 * each call.
	 */
	private static SCMPlaylist<SCMPlaylistTrack> playlist(final String name, final String... trackIds) {
		final List<SCMPlaylistTrack> tracks = new ArrayList<>();
		for (final String trackId : trackIds) {
			final SCMPlaylistTrack track = SCMPlaylistTrack.create();
			track.setTrackExternalId(trackId);
			tracks.add(track);
		}
		return new SCMPlaylist<SCMPlaylistTrack>() {
			public String getExternalId() {
				return null;
			}

			public String getName() {
				return name;
			}

			public PlaylistVisibility getVisibility() {
				return PlaylistVisibility.PRIVATE;
			}

			public List<SCMPlaylistTrack> getTracks() {
				return tracks;
			}

			public int getTrackCount() {
				return tracks.size();
			}

			public Calendar getLastModifiedTimestamp() {
				return Calendar.getInstance();
			}
		};
	}
}

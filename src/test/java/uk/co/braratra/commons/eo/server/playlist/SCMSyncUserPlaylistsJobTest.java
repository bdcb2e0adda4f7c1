/*
 * Drives a full two-way playlist sync between an in-memory local store and a freshly started
 * server, then inspects both sides. MemorySyncJob keeps the local playlists in a plain list and
 * carries out the job's hooks by editing that list and its MemoryPlaylist objects in place, so the
 * outcome can be read straight from mJob.mPlaylists. Each sync runs through offMain, and the
 * server side is read from its JSON data by name. The tests rely on the server's starting data
 * holding Harbour Mornings as pl-server-1 and an empty Old Favourites.
 */
package uk.co.braratra.commons.eo.server.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.commons.SCMTestApplication;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SCMTestApplication.class)
public class SCMSyncUserPlaylistsJobTest {

	private StubStoreServer mServer;
	private MemorySyncJob mJob;

	@Before
	public void setUp() throws Exception {
		mServer = SCMTestApplication.startServer();
		mJob = new MemorySyncJob(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void sync() throws Exception {
		// User id 1001 and a null third argument; anything other than RESULT_CODE_OK fails the
		// test here.
		final SCMSyncUserPlaylistsJob.Result result = SCMTestApplication.offMain(() -> mJob.performSync(SCMTestApplication.ANN, 1001, null));
		assertEquals(SCMSyncUserPlaylistsJob.Result.RESULT_CODE_OK, result.getResultCode());
	}

	/** The server's playlist of that name, as "name: track titles", or null. */
	private String onServer(final String name) {
		// Returns the first match by name, with titles taken from each track's trackTitle in
		// stored order.
		for (final JsonNode playlist : mServer.data().array("playlists")) {
			if (playlist.path("name").asText().equals(name)) {
				final List<String> titles = new ArrayList<>();
				playlist.path("tracks").forEach(track -> titles.add(track.path("trackTitle").asText()));
				return name + ": " + titles;
			}
		}
		return null;
	}

	/**
	 * Returns the first local playlist with that name, or null; names can repeat locally, as
	 * mergesByExternalId shows.
	 */
	private MemoryPlaylist local(final String name) {
		for (final MemoryPlaylist playlist : mJob.mPlaylists) {
			if (playlist.mName.equals(name)) {
				return playlist;
			}
		}
		return null;
	}

	/** A local playlist goes up, the server's come down, and later changes travel the newer way. */
	@Test
	public void syncsBothWays() throws Exception {
		// With a null external id the playlist is unknown to the server, so the first sync creates
		// it there, as the asserts below show.
		mJob.mPlaylists.add(new MemoryPlaylist(null, "Road Trip", new MemoryTrack("50011", "Moorings"), new MemoryTrack("50022", "Paper Skies")));
		sync();
		assertEquals("Road Trip: [Moorings, Paper Skies]", onServer("Road Trip"));
		final MemoryPlaylist roadTrip = local("Road Trip");
		// The sync writes the server's ids back: the playlist gets an external id and each track a
		// playlist track id.
		assertNotNull(roadTrip.getExternalId());
		assertNotNull(roadTrip.mTracks.get(1).getPlaylistTrackId());
		// Server playlists that were not held locally arrive through convertFromServer.
		assertEquals("[Moorings]", local("Harbour Mornings").titles());
		assertEquals("[]", local("Old Favourites").titles());

		// changed on the server: comes down; changed here later: goes up, the order by a move
		((com.fasterxml.jackson.databind.node.ObjectNode) mServer.data().byId("playlists", "pl-server-1")).put("name", "Harbour Evenings");
		roadTrip.mName = "Long Road Trip";
		// The same track objects, still holding their playlist track ids, only swapped.
		roadTrip.mTracks = new ArrayList<>(Arrays.asList(roadTrip.mTracks.get(1), roadTrip.mTracks.get(0)));
		// Stamped a minute ahead of now so the local edit is newer than the server's copy from the
		// first sync.
		roadTrip.mLastModified = Calendar.getInstance();
		roadTrip.mLastModified.add(Calendar.MINUTE, 1);
		sync();
		// The server's rename arrived as a local playlist under the new name.
		assertNotNull(local("Harbour Evenings"));
		assertEquals("Long Road Trip: [Paper Skies, Moorings]", onServer("Long Road Trip"));
	}

	/** Names stay unique on the server; deletions go the way of the side that has them; added tracks replace the server's list. */
	@Test
	public void mergesByExternalId() throws Exception {
		final MemoryPlaylist harbour = new MemoryPlaylist("pl-server-1", "Harbour Mornings", new MemoryTrack("50011", "Moorings"), new MemoryTrack("50021", "Kites"));
		// Giving the first track the server's own playlist track id ties it to the existing entry,
		// while Kites has none and counts as added.
		harbour.mTracks.get(0).mPlaylistTrackId = "pt-server-1";
		final MemoryPlaylist deleted = new MemoryPlaylist("pl-server-3", "Old Favourites");
		// A local deletion of a playlist the server has removes it there as well.
		deleted.mDeleted = true;
		// pl-gone has an external id the server does not know, and it ends up dropped locally. The
		// second Harbour Mornings is new and clashes by name.
		mJob.mPlaylists.addAll(Arrays.asList(harbour, deleted, new MemoryPlaylist("pl-gone", "Gone Elsewhere"),
				new MemoryPlaylist(null, "Harbour Mornings", new MemoryTrack("50031", "Stalls"))));
		sync();
		// The new playlist's clashing name gets the suffix (1) on the server.
		assertEquals("Harbour Mornings (1): [Stalls]", onServer("Harbour Mornings (1)"));
		assertEquals("Harbour Mornings: [Moorings, Kites]", onServer("Harbour Mornings"));
		assertNull(onServer("Old Favourites"));
		assertNull(local("Old Favourites"));
		assertNull(local("Gone Elsewhere"));
	}

	/** Keeps the local playlists in memory. */
	public static final class MemorySyncJob extends SCMSyncUserPlaylistsJob<MemoryPlaylist, MemoryTrack> {

		/**
		 * The local store: hooks add to it and remove from it directly.
		 */
		final List<MemoryPlaylist> mPlaylists = new ArrayList<>();

		public MemorySyncJob(final Context context) {
			super(context);
		}

		@NonNull
		@Override
		protected List<? extends MemoryPlaylist> getLocalPlaylists(final long userId) {
			// Hands the job a copy, so deleteLocal and convertFromServer can change mPlaylists
			// while the job walks the copy.
			return new ArrayList<>(mPlaylists);
		}

		@Override
		protected void deleteLocal(@NonNull final MemoryPlaylist playlist) {
			mPlaylists.remove(playlist);
		}

		@NonNull
		@Override
		protected MemoryPlaylist prepareForServer(@NonNull final MemoryPlaylist playlist) {
			// Uploaded as it is, because memory playlists need no conversion.
			return playlist;
		}

		@NonNull
		@Override
		protected MemoryPlaylist prepareForServerWithTracks(@NonNull final MemoryPlaylist playlist, @NonNull final List<? extends SCMPlaylistTrack> tracks) {
			// Reuses withTracks, so the playlist's own track list is replaced by the one given.
			return withTracks(playlist, tracks);
		}

		@NonNull
		@Override
		protected MemoryPlaylist convertFromServer(@NonNull final SCMServerPlaylist serverPlaylist, final long userId) {
			// Builds the local copy and adds it to the store itself; the object returned is the
			// same one held in the list.
			final MemoryPlaylist playlist = new MemoryPlaylist(serverPlaylist.getExternalId(), serverPlaylist.getName());
			playlist.mLastModified = serverPlaylist.getLastModifiedDate();
			mPlaylists.add(withTracks(playlist, serverPlaylist.getTracks()));
			return playlist;
		}

		@NonNull
		@Override
		protected MemoryPlaylist withExternalId(@NonNull final MemoryPlaylist playlist, @NonNull final String externalId) {
			// Changes the playlist in place and returns it, so the stored object gets the id.
			playlist.mExternalId = externalId;
			return playlist;
		}

		@NonNull
		@Override
		protected MemoryPlaylist withNameAndVisibility(@NonNull final MemoryPlaylist playlist, @NonNull final String name,
		                                               @NonNull final SCMPlaylist.PlaylistVisibility visibility, @NonNull final Calendar lastModifiedDate) {
			// Visibility is not stored, since MemoryPlaylist always reports PRIVATE.
			playlist.mName = name;
			playlist.mLastModified = lastModifiedDate;
			return playlist;
		}

		@NonNull
		@Override
		protected MemoryPlaylist withTracks(@NonNull final MemoryPlaylist playlist, @NonNull final List<? extends SCMPlaylistTrack> tracks) {
			// A fresh list each time, so the caller's list is never shared.
			playlist.mTracks = new ArrayList<>();
			for (final SCMPlaylistTrack track : tracks) {
				// Titles are read through SCMServerPlaylistTrack, so any track passed in must be
				// of that type or the cast throws.
				final MemoryTrack copy = new MemoryTrack(track.getTrackExternalId(), ((SCMServerPlaylistTrack) track).getTitle());
				copy.mPlaylistTrackId = track.getPlaylistTrackId();
				playlist.mTracks.add(copy);
			}
			return playlist;
		}
	}

	static final class MemoryPlaylist implements SCMLocalPlaylist<MemoryTrack> {
		String mExternalId;
		String mName;
		List<MemoryTrack> mTracks;
		/**
		 * Defaults to the moment of creation, so a new local playlist looks freshly modified.
		 */
		Calendar mLastModified = Calendar.getInstance();
		/**
		 * Set only by the tests; the job sees it through isDeleted.
		 */
		boolean mDeleted;

		MemoryPlaylist(final String externalId, final String name, final MemoryTrack... tracks) {
			mExternalId = externalId;
			mName = name;
			mTracks = new ArrayList<>(Arrays.asList(tracks));
		}

		String titles() {
			final List<String> titles = new ArrayList<>();
			mTracks.forEach(track -> titles.add(track.getTitle()));
			return titles.toString();
		}

		@Override public boolean isDeleted() { return mDeleted; }
		@Override public String getExternalId() { return mExternalId; }
		@NonNull @Override public String getName() { return mName; }
		@NonNull @Override public PlaylistVisibility getVisibility() { return PlaylistVisibility.PRIVATE; }
		@Override public List<MemoryTrack> getTracks() { return mTracks; }
		@Override public int getTrackCount() { return mTracks.size(); }
		@NonNull @Override public Calendar getLastModifiedTimestamp() { return mLastModified; }
	}

	static final class MemoryTrack implements SCMPlaylistCloudTrack {
		/**
		 * Id of this track's entry within a playlist on the server; null until a sync writes it
		 * back.
		 */
		String mPlaylistTrackId;
		String mTrackExternalId;
		final String mTitle;

		MemoryTrack(final String trackExternalId, final String title) {
			mTrackExternalId = trackExternalId;
			mTitle = title;
		}

		@Override public String getPlaylistTrackId() { return mPlaylistTrackId; }
		@Override public String getTrackExternalId() { return mTrackExternalId; }
		@Override public void setTrackExternalId(final String trackExternalId) { mTrackExternalId = trackExternalId; }
		@Override public Calendar getAddedAt() { return null; }
		/**
		 * Parses the external id, so it must be numeric, like 50011.
		 */
		@Override public long getSdiId() { return Long.parseLong(mTrackExternalId); }
		@Override public String getTitle() { return mTitle; }
		@Override public String getVersion() { return ""; }
		@Override public String getArtist() { return ""; }
		@Override public long getReleaseSdiId() { return 0; }
		@Override public String getReleaseTitle() { return ""; }
		@Override public String getReleaseVersion() { return ""; }
		@Override public String getReleaseArtist() { return ""; }
		@Override public int describeContents() { return 0; }
		@Override public void writeToParcel(final Parcel dest, final int flags) { }
		@Override public String toString() { return mTitle; }
	}
}

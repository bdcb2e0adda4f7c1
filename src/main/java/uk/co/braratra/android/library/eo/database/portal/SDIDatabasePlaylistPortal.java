/*
 * implements SDIPlaylistPortal on SQLite, using the helper and application model that
 * JDHInjectUtil injects in the constructor. addPlaylist, replacePlaylistTracks and
 * matchesPlaylistTracks each run in one transaction and call setTransactionSuccessful only after
 * every row succeeds, so an early return lets endTransaction in finally roll back all of their
 * work. Every list read copies each cursor row into a list presized from getCount and closes the
 * cursor in finally. The three single-playlist edits load the playlist through getPlaylist, return
 * false when it is null, convert it with toPlaylist, change fields and write it back with update.
 */
package uk.co.braratra.android.library.eo.database.portal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public class SDIDatabasePlaylistPortal implements SDIPlaylistPortal {

	/**
	 * handed to every SDIPlaylistTrack that is built and to each queryTracks call.
	 */
	private final Context context;

	/**
	 * this field and mDbHelper are filled by the inject call in the constructor, so no method may
	 * run before construction finishes.
	 */
	@Inject
	SDIApplicationModel mApplicationModel;
	@Inject
	SDIDbHelper mDbHelper;

	public SDIDatabasePlaylistPortal(final Context context) {
		JDHInjectUtil.inject(context, this);
		this.context = context;
	}

	@Override
	public long addPlaylist(final SCMPlaylist<?> playlist) throws IOException {
		if (playlist.getTracks() == null) {
			throw new IOException("playlist tracks cannot be null: " + playlist);
		}
		if (playlist.getTracks().size() != playlist.getTrackCount()) {
			throw new IOException("track count: " + playlist.getTrackCount() + " does not match track list length: " + playlist.getTracks().size());
		}

		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// -1 is passed as the fallback, and a result of -1 is turned into a null owner id for the
		// saved playlist.
		final long owner_id = mApplicationModel.getUserId(-1L);
		final String owner_username = mApplicationModel.getUsername();
		final SDIPlaylist savedPlaylist = new SDIPlaylist(playlist, owner_username, ((owner_id != -1L) ? owner_id : null));
		db.beginTransaction();
		try {
			final long playlistId = savedPlaylist.insert(db);
			// returning here skips setTransactionSuccessful, so the finally block rolls the
			// transaction back.
			if (playlistId == -1) {
				return -1L;
			}

			// the position stored for each track is its index in getTracks, so positions run from
			// 0 to size minus 1 in list order.
			for (int trackPosition = 0; trackPosition < playlist.getTracks().size(); trackPosition++) {
				final SCMPlaylistTrack playlistTrack = playlist.getTracks().get(trackPosition);
				final SDIPlaylistTrack savedPlaylistTrack = new SDIPlaylistTrack(context, playlistTrack, playlistId, trackPosition);
				final long rowId = savedPlaylistTrack.insert(db);
				if (rowId == -1) {
					return -1L;
				}
			}

			db.setTransactionSuccessful();

			return playlistId;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public List<? extends SDIDataPlaylist> getPlaylists() {
		final List<SDIDataPlaylist> ret;

		final SQLiteDatabase db = mDbHelper.getReadableDatabase();

		final SDIDataPlaylistCursor playlistCursor = SDIPlaylist.queryAll(db);
		try {
			ret = new ArrayList<SDIDataPlaylist>(playlistCursor.getCount());

			// with a standard Android Cursor, an empty result leaves isAfterLast true, the loop
			// never runs and an empty list is returned.
			playlistCursor.moveToFirst();
			while (!playlistCursor.isAfterLast()) {
				final SDIDataPlaylist playlist = new SDIDataPlaylist(playlistCursor);
				ret.add(playlist);

				playlistCursor.moveToNext();
			}
		} finally {
			playlistCursor.close();
		}

		return ret;
	}

	/**
	 * not part of the interface; respectTrackOption is passed straight to queryTracks, and each
	 * row comes from getPlayableTrack even though the list is typed to the wider
	 * SDIDataPlaylistTrack.
	 */
	public List<? extends SDIDataPlaylistTrack> queryPlaylistTracks(final long playlistId, final boolean respectTrackOption) {
		final List<SDIDataPlaylistTrack> tracks;

		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		final SDIDataPlaylistTrackCursor trackCursor = SDIPlaylistTrack.queryTracks(context, db, playlistId, true, respectTrackOption);
		try {
			tracks = new ArrayList<SDIDataPlaylistTrack>(trackCursor.getCount());

			trackCursor.moveToFirst();
			while (!trackCursor.isAfterLast()) {
				final SDIDataPlaylistTrack track = trackCursor.getPlayableTrack();
				tracks.add(track);
				trackCursor.moveToNext();
			}
		} finally {
			trackCursor.close();
		}

		return tracks;
	}

	@Override
	public SDIDataPlaylist getPlaylist(final long playlistId) {
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// the null checks in the edit methods below rely on getDataPlaylist returning null for an
		// unknown id.
		return SDIPlaylist.queryPlaylist(db, playlistId).getDataPlaylist();
	}

	@Override
	public boolean renamePlaylist(final long playlistId, final String name) {
		final SDIDataPlaylist dataPlaylist = getPlaylist(playlistId);
		if (dataPlaylist == null) {
			return false;
		}

		final SDIPlaylist playlist = dataPlaylist.toPlaylist();
		playlist.rename(name);

		return playlist.update(mDbHelper.getWritableDatabase());
	}

	@Override
	public boolean updatePlaylist(final long playlistId, final String name, final PlaylistVisibility visibility, final Calendar updatedAt) throws IOException {
		final SDIDataPlaylist dataPlaylist = getPlaylist(playlistId);
		if (dataPlaylist == null) {
			return false;
		}

		final SDIPlaylist playlist = dataPlaylist.toPlaylist();
		playlist.setName(name);
		playlist.setVisibility(visibility);
		playlist.setUpdatedAt(updatedAt);

		return playlist.update(mDbHelper.getWritableDatabase());
	}

	@Override
	public boolean updatePlaylistExternalId(final long playlistId, final String externalId) {
		final SDIDataPlaylist dataPlaylist = getPlaylist(playlistId);
		if (dataPlaylist == null) {
			return false;
		}

		final SDIPlaylist playlist = dataPlaylist.toPlaylist();
		playlist.setExternalId(externalId);

		return playlist.update(mDbHelper.getWritableDatabase());
	}

	@Override
	public boolean replacePlaylistTracks(final long playlistId, final List<? extends SCMPlaylistTrack> tracks) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			SDIPlaylistTrack.deleteForPlaylist(playlistId, db);
			for (int trackPosition = 0; trackPosition < tracks.size(); trackPosition++) {
				final SCMPlaylistTrack playlistTrack = tracks.get(trackPosition);
				final SDIPlaylistTrack savedPlaylistTrack = new SDIPlaylistTrack(context, playlistTrack, playlistId, trackPosition);
				final long rowId = savedPlaylistTrack.insert(db);
				if (rowId == -1) {
					return false;
				}
			}
			SDIPlaylist.markUpdated(db, playlistId);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public List<? extends SDIDataPlaylistTrack> getPlaylistTracks(final long playlistId) {
		return queryPlaylistTracks(playlistId, false);
	}

	@Override
	public List<SDIPlayableDataPlaylistTrack> queryPlayableTracks(final long playlistId, final boolean respectTrackOption) {
		final List<SDIPlayableDataPlaylistTrack> tracks;

		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		final SDIDataPlaylistTrackCursor trackCursor = SDIPlaylistTrack.queryTracks(context, db, playlistId, true, respectTrackOption);
		try {
			tracks = new ArrayList<SDIPlayableDataPlaylistTrack>(trackCursor.getCount());

			trackCursor.moveToFirst();
			while (!trackCursor.isAfterLast()) {
				final SDIPlayableDataPlaylistTrack track = trackCursor.getPlayableTrack();
				tracks.add(track);
				trackCursor.moveToNext();
			}
		} finally {
			trackCursor.close();
		}

		return tracks;
	}

	/**
	 * the stored tracks must match the given ones in order; each matching row is updated from the given track.
	 */
	@Override
	public boolean matchesPlaylistTracks(final long playlistId, final List<? extends SCMPlaylistTrack> tracks) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		SDIDataPlaylistTrackCursor trackCursor = null;
		try {
			trackCursor = SDIPlaylistTrack.queryTracks(context, db, playlistId, true, false);
			// a count mismatch, for example 3 stored rows against 4 given tracks, returns false
			// before any row is touched.
			if (trackCursor.getCount() == tracks.size()) {
				for (int trackPosition = 0; trackPosition < tracks.size(); trackPosition++) {
					trackCursor.moveToPosition(trackPosition);
					final SDIDataPlaylistTrack existingTrack = trackCursor.getTrack();
					final SCMPlaylistTrack newTrack = tracks.get(trackPosition);
					// track ids are compared position by position, and the first mismatch returns
					// false, rolling back the updates already made.
					if (newTrack.getTrackId().equals(existingTrack.getTrackId())) {
						// exactly one changed row is required, so any other count returns false
						// and rolls back.
						if (SDIPlaylistTrack.updateTrack(db, existingTrack.getId(), newTrack.getPlaylistTrackId(), newTrack.getAddedAt()) != 1) {
							return false;
						}
					} else {
						return false;
					}
				}

				db.setTransactionSuccessful();
			} else {
				return false;
			}
		} finally {
			// the cursor is null here if queryTracks threw before assigning it.
			if (trackCursor != null) {
				trackCursor.close();
			}
			db.endTransaction();
		}
		return true;
	}

	@Override
	public List<SDIPlayableDataPlaylistTrack> getPlayableTracks(final long playlistId) {
		return queryPlayableTracks(playlistId, false);
	}

	@Override
	public boolean deletePlaylist(final long playlistId) {
		// the track rows are deleted only after the playlist row delete succeeds; that delete runs
		// outside any transaction, and true is returned once the playlist row is gone.
		final boolean res = SDIPlaylist.delete(playlistId, mDbHelper.getWritableDatabase());
		if (!res) {
			return false;
		}

		SDIPlaylistTrack.deleteForPlaylist(playlistId, mDbHelper.getWritableDatabase());
		return true;
	}
}

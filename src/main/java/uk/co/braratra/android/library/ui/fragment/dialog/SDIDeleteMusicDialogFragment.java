/*
 * Confirms, then carries out, the deletion of music chosen by id and type. Playlists go to the
 * playlist job launcher as queued soft deletes. Every other type is turned into track ids and
 * deleted on a background task with the writable database, after which a broadcast lists the track
 * ids, plus the release ids for releases. Deleting a track removes its downloaded cache files and
 * rows, then, depending on its track type, either runs state jobs or removes the track and its
 * artist links.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Asks to confirm deleting music from the device, then deletes it: the downloaded files of tracks
 * (type 0), of the tracks of releases (type 2) or of artists (type 1), or playlists (type 3). A
 * locker track stays in the user's music, no longer downloaded; a track of the device's own music
 * goes with its file.
 */
public class SDIDeleteMusicDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Any type other than 0, 2 or 3 takes the artist path in getTrackIds.
	 */
	public static final int TYPE_TRACKS = 0;
	public static final int TYPE_ARTISTS = 1;
	public static final int TYPE_RELEASES = 2;
	public static final int TYPE_PLAYLISTS = 3;

	private static final String ARG_TYPE = "type";
	private static final String ARG_IDS = "ids";
	private static final String ARG_TITLE = "title";

	@Inject SDIDbHelper mDbHelper;
	@Inject SDIDatabasePlaylistJobLauncher mPlaylistJobLauncher;

	/**
	 * @param type  what the ids are: {@link #TYPE_TRACKS}, {@link #TYPE_ARTISTS}, {@link #TYPE_RELEASES} or {@link #TYPE_PLAYLISTS}
	 * @param title the name of the one item deleted, shown in the question; may be null
	 */
	public static SDIDeleteMusicDialogFragment newInstance(int type, long[] ids, String title) {
		final Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		args.putLongArray(ARG_IDS, ids);
		args.putString(ARG_TITLE, title);
		final SDIDeleteMusicDialogFragment fragment = new SDIDeleteMusicDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// mDbHelper and mPlaylistJobLauncher are filled here. onClick runs only from this dialog's
		// button, so they are already set by then.
		JDHInjectUtil.inject(getActivity(), this);
		final int type = getArguments().getInt(ARG_TYPE);
		final String title = getArguments().getString(ARG_TITLE);
		final String message;
		// Only the playlist question names the item, and a null title shows there as an empty
		// name. Every other type uses the fixed message.
		if (type == TYPE_PLAYLISTS) {
			message = getString(R.string.delete_music_playlist_message, title != null ? title : "");
		} else {
			message = getString(R.string.delete_music_message);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_music_title)
				.setMessage(message)
				.setPositiveButton(R.string.delete_music_confirm, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		final int type = getArguments().getInt(ARG_TYPE);
		final long[] ids = getArguments().getLongArray(ARG_IDS);
		// With nothing to delete the dialog just closes, and no task or broadcast runs.
		if (ids == null || ids.length == 0) {
			return;
		}
		if (type == TYPE_PLAYLISTS) {
			for (long playlistId : ids) {
				// Each playlist is queued on its own, and no broadcast is sent for playlists.
				mPlaylistJobLauncher.softDeletePlaylistByIdQueue(playlistId);
			}
			return;
		}
		new DeleteMusicAsyncTask(getActivity().getApplicationContext(), mDbHelper, type, ids).execute();
	}

	/**
	 * The ids of the tracks of the items of the type.
	 */
	static long[] getTrackIds(SQLiteDatabase db, int type, long[] ids) {
		// Track ids pass through exactly as given, release ids are resolved through SDITrack, and
		// anything else is read as artist ids.
		if (type == TYPE_TRACKS) {
			return ids;
		}
		if (type == TYPE_RELEASES) {
			return SDITrack.getTrackIdsForReleases(db, ids);
		}
		final List<Long> trackIds = new ArrayList<Long>();
		for (long artistId : ids) {
			final Cursor cursor = db.rawQuery("SELECT trackid FROM sditrackartist WHERE artistid = ?", new String[]{Long.toString(artistId)});
			try {
				while (cursor.moveToNext()) {
					// A track shared by two artists is listed once: with artists 1 and 2 both on
					// track 7, trackIds holds 7 a single time.
					if (!trackIds.contains(cursor.getLong(0))) {
						trackIds.add(cursor.getLong(0));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return JSAArrayUtil.toLongPrimitiveArray(trackIds);
	}

	/**
	 * Deletes the files of the tracks and their cache track rows; a track of the device's own music
	 * loses its row too. Tells of it with "local_tracks_deleted" (and "local_releases_deleted" for
	 * releases).
	 */
	static int deleteTracks(Context context, SQLiteDatabase db, long[] trackIds) {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTracks = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
		int deleted = 0;
		for (long trackId : trackIds) {
			// Only this track's cache rows whose source is DOWNLOAD_TRACK are taken, so files from
			// other sources stay.
			final List<SDIDbeCacheTrack> files = cacheTracks.getSelectedItems(new String[]{"sdicachetrack_external_id", "sdicachetrack_track_source"},
					new String[]{Long.toString(trackId), SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK.toString()}, db, true);
			for (SDIDbeCacheTrack cacheTrack : files) {
				final File file = cacheTrack.getLocalFile();
				// A null or missing file still loses its row. A file that exists but cannot be
				// deleted keeps its row and is not counted, so a later delete finds it again.
				if (file != null && file.exists() && !file.delete()) {
					JSALogUtil.logError("could not delete " + file, SDIDeleteMusicDialogFragment.class);
					continue;
				}
				db.delete("sdicachetrack", "sdicachetrack_id = ?", new String[]{String.valueOf(cacheTrack.getId())});
				// deleted counts cache rows removed, not tracks, so a track with two downloaded
				// files adds 2.
				deleted++;
			}
			final SDITrack.TaggedTrack track = SDITrack.getTaggedTrackById(db, trackId);
			// A track id with no track row still had its files removed above, but the state
			// updates are skipped.
			if (track == null) {
				continue;
			}
			// A track of type 0 keeps its row. The download-date job runs with a null date, then
			// the cache-state job runs.
			if (track.getTrackType() == 0) {
				SDIUpdateTrackDownloadDateJob.execute(context, db, trackId, null, true, true);
				SDIUpdateTrackCacheStateJob.execute(context, db, trackId, true, true);
			} else {
				// The artist ids are read before the links are deleted, because afterwards this
				// query would find none. Each of those artists then gets its cache-state job once
				// the track is gone.
				final Cursor artists = db.rawQuery("SELECT artistid FROM sditrackartist WHERE trackid = ?", new String[]{Long.toString(trackId)});
				final List<Long> artistIds = new ArrayList<Long>();
				try {
					while (artists.moveToNext()) {
						artistIds.add(artists.getLong(0));
					}
				} finally {
					artists.close();
				}
				db.delete("sditrackartist", "trackid = ?", new String[]{Long.toString(trackId)});
				SDITrack.deleteTrack(trackId, db);
				for (long artistId : artistIds) {
					SDIUpdateArtistCacheStateJob.execute(context, db, artistId);
				}
			}
		}
		return deleted;
	}

	/** Deletes the music off the main thread and tells of it. */
	static class DeleteMusicAsyncTask extends AsyncTask<Void, Void, Integer> {

		private final Context context;
		private final SDIDbHelper dbHelper;
		private final int type;
		private final long[] ids;

		DeleteMusicAsyncTask(Context context, SDIDbHelper dbHelper, int type, long[] ids) {
			this.context = context;
			this.dbHelper = dbHelper;
			this.type = type;
			this.ids = ids;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			final long[] trackIds = getTrackIds(db, type, ids);
			final int deleted = deleteTracks(context, db, trackIds);
			// The broadcast goes out whatever the count, even if no file was deleted, and carries
			// every track id that was resolved.
			context.sendBroadcast(new Intent("local_tracks_deleted").putExtra("broadcast_extra_track_ids", trackIds));
			if (type == TYPE_RELEASES) {
				context.sendBroadcast(new Intent("local_releases_deleted").putExtra("broadcast_extra_release_ids", ids));
			}
			return deleted;
		}
	}
}

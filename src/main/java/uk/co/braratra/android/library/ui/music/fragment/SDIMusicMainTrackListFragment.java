/*
 * Feeds the music screen's tracks page. createCursorLoader builds the loader, createAdapter builds
 * the list adapter, and onRowClick and onSelectionAction answer taps and the selection menu. The
 * loader's cursor answers "_id" with the track id column, which a cursor adapter expects. The row
 * click reads the track and release ids by column position. Deletes and playlist additions go to
 * the parent fragment, so those actions only do something when the page sits in a parent that
 * implements FragmentListener.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

/**
 * The tracks page of the music screen: the user's tracks, sorted as chosen; a tap plays the track
 * (its release queued from it) through the player service, its download button queues it for
 * download, a long press selects tracks to add to a playlist or delete.
 */
public class SDIMusicMainTrackListFragment extends SDIMusicMainPageFragment {

	/** The music screen's container, which confirms deletes and offers playlists. */
	public interface FragmentListener {

		/** Asks to confirm deleting the downloaded files of the tracks. */
		void confirmDeleteTracks(long[] ids);

		/** Offers to add the tracks to a playlist. */
		void addTracksTo(long[] ids, boolean removable);

		/** A playlist the tracks went into changed. */
		void onPlaylistChanged(long playlistId);
	}

	public SDIMusicMainTrackListFragment() {
		super(R.string.music_page_tracks, R.string.music_tracks_empty);
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		// The loader gets the application context, so it holds no reference to the activity.
		return new TrackCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		// The adapter starts without a cursor.
		final SDITrackRecyclerAdapter adapter = new SDITrackRecyclerAdapter(getActivity(), null);
		// The fragment itself is both the item click listener and the selection delegate.
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		adapter.setOnDownloadButtonClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDITrackRecyclerAdapter>() {
			@Override
			public void onClick(SDITrackRecyclerAdapter trackAdapter, int position, SDIDownloadButton downloadButton) {
				// The button turns QUEUED as soon as it is tapped, so the row answers before any
				// reload of the list.
				downloadButton.setState(SDIDownloadButton.State.QUEUED);
				mDownloadQueue.enqueueTrack(downloadButton.getTrackId());
			}
		});
		return adapter;
	}

	@Override
	protected void onRowClick(Cursor cursor) {
		// Columns are read by position: 0 holds the track id and 3 the release id. The column
		// order of SDITrack.buildOrderedQuery must keep these two places.
		final long trackId = cursor.getLong(0);
		final long releaseId = cursor.getLong(3);
		// The whole release is queued, the old queue is cleared, and playback starts at the tapped
		// track. For example, tapping the third track of a ten-track release queues all ten and
		// plays from the third.
		final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{releaseId}, false);
		builder.setClearQueue(true);
		builder.setStartTrack(true, trackId);
		builder.setStartPlayback(true);
		new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
	}

	@Override
	protected boolean onSelectionAction(long[] ids, boolean delete) {
		// Without a listening parent the action is refused with false, so the caller knows nothing
		// was done.
		if (!(getParentFragment() instanceof FragmentListener)) {
			return false;
		}
		final FragmentListener listener = (FragmentListener) getParentFragment();
		if (delete) {
			listener.confirmDeleteTracks(ids);
		} else {
			// Tracks added from this page are passed with removable set to false.
			listener.addTracksTo(ids, false);
		}
		return true;
	}

	/**
	 * The tracks, by {@link SDITrack#buildOrderedQuery}; the track id ("sditrack_id") is also the
	 * cursor's "_id". Without the device's music only the locker's tracks are listed.
	 */
	static class TrackCursorLoader extends MusicMainCursorLoader {

		TrackCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			super(context, db, sortType, showLocalMusic, showOnDeviceOnly);
		}

		@Override
		protected Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			return new CursorWrapper(db.rawQuery(SDITrack.buildOrderedQuery(sortType, showLocalMusic, showOnDeviceOnly), null)) {
				@Override
				public int getColumnIndex(String columnName) {
					// Only "_id" is redirected; every other name is looked up as given. An adapter
					// asking for "_id" gets the index of "sditrack_id".
					return "_id".equals(columnName) ? super.getColumnIndex("sditrack_id") : super.getColumnIndex(columnName);
				}

				@Override
				public int getColumnIndexOrThrow(String columnName) {
					return "_id".equals(columnName) ? super.getColumnIndexOrThrow("sditrack_id") : super.getColumnIndexOrThrow(columnName);
				}
			};
		}
	}
}

package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

/**
 * The tracks page of the music screen: the user's tracks, sorted as chosen; a tap plays the track
 * (its release queued from it) through the player service, its download button queues it for
 * download, a long press selects tracks to add to a playlist or delete.
 */
public class SDIMusicMainTrackListFragment extends SDIMusicMainListFragment
		implements SDIRecyclerItemClickListener.OnItemClickListener, SelectionDelegate {

	/** The music screen's container, which confirms deletes and offers playlists. */
	public interface FragmentListener {

		/** Asks to confirm deleting the downloaded files of the tracks. */
		void confirmDeleteTracks(long[] ids);

		/** Offers to add the tracks to a playlist. */
		void addTracksTo(long[] ids, boolean removable);

		/** A playlist the tracks went into changed. */
		void onPlaylistChanged(long playlistId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_music_main_list, container, false);
		injectViews(view);
		return view;
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		return new TrackCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected int getLoaderId() {
		return JSALoaderUtil.getLoaderId(getClass());
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		final SDITrackRecyclerAdapter adapter = new SDITrackRecyclerAdapter(getActivity(), null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		adapter.setOnDownloadButtonClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDITrackRecyclerAdapter>() {
			@Override
			public void onClick(SDITrackRecyclerAdapter trackAdapter, int position, SDIDownloadButton downloadButton) {
				downloadButton.setState(SDIDownloadButton.State.QUEUED);
				mDownloadQueue.enqueueTrack(downloadButton.getTrackId());
			}
		});
		return adapter;
	}

	@Override
	public void onLoadCompleted(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() != getLoaderId()) {
			return;
		}
		super.onLoadCompleted(loader, cursor);
		getCursorAdapter().swapCursor(cursor);
		refreshViews();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId() == getLoaderId() && getCursorAdapter() != null) {
			getCursorAdapter().swapCursor(null);
		}
	}

	@Override
	protected void onPageChanged() {
		finishActionMode();
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.music_tracks_empty);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.music_page_tracks);
	}

	@Override
	public void onRefresh() {
		JDHInjectUtil.getInstance(getActivity(), SDIApplicationJobLauncher.class).syncFullLocker();
		refreshViews();
	}

	// region rows

	@Override
	public void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position) {
		if (onItemClick(view, position)) {
			return;
		}
		final Cursor cursor = getCursorAdapter().getCursor();
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		final long trackId = cursor.getLong(0);
		final long releaseId = cursor.getLong(3);
		final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{releaseId}, false);
		builder.setClearQueue(true);
		builder.setStartTrack(true, trackId);
		builder.setStartPlayback(true);
		new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
	}

	@Override
	public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position) {
		return onItemLongClick(view, position);
	}

	// endregion

	// region action mode

	@Override
	protected int[] getActionModeMenuIds() {
		return new int[]{R.menu.music_list_selection};
	}

	@Override
	public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
		final long[] ids = SDIMusicMainArtistListFragment.getSelectedIds(getCursorAdapter().getCursor(), getSelectedPositions(), "_id");
		final FragmentListener listener = getParentFragment() instanceof FragmentListener ? (FragmentListener) getParentFragment() : null;
		if (ids.length == 0 || listener == null) {
			return false;
		}
		if (item.getItemId() == R.id.mnuAddToPlaylist) {
			listener.addTracksTo(ids, false);
		} else if (item.getItemId() == R.id.mnuDelete) {
			listener.confirmDeleteTracks(ids);
		} else {
			return false;
		}
		mode.finish();
		return true;
	}

	// endregion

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

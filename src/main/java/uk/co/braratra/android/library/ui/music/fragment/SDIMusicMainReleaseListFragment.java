package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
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
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.SDIMusicReleaseRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;

/**
 * The releases page of the music screen: the user's releases (the locker's, and the device's when
 * shown), sorted as chosen; a tap opens the release's details, a long press selects releases to
 * download, add to a playlist or delete.
 */
public class SDIMusicMainReleaseListFragment extends SDIMusicMainListFragment
		implements SDIRecyclerItemClickListener.OnItemClickListener, SelectionDelegate {

	/** The music screen's container, which confirms deletes and offers playlists. */
	public interface FragmentListener {

		/** Asks to confirm deleting the downloaded music of the releases. */
		void confirmDeleteReleases(long[] ids);

		/** Offers to add the releases to a playlist. */
		void addReleasesTo(long[] ids, boolean removable);

		/** The user is done editing (the selection ended). */
		void finishEditing();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_music_main_list, container, false);
		injectViews(view);
		return view;
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		return new ReleaseCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected int getLoaderId() {
		return JSALoaderUtil.getLoaderId(getClass());
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		final SDIMusicReleaseRecyclerAdapter adapter = new SDIMusicReleaseRecyclerAdapter(getActivity(), null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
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
		return getString(R.string.music_releases_empty);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.music_page_releases);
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
		SDIMusicReleaseDetailsActivity.start(getActivity(),
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("title")),
				cursor.getLong(cursor.getColumnIndexOrThrow("sdiartist_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				SDIRelease.getDetailsFromCursor(cursor),
				cursor.getString(cursor.getColumnIndexOrThrow("image")));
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
			listener.addReleasesTo(ids, false);
		} else if (item.getItemId() == R.id.mnuDelete) {
			listener.confirmDeleteReleases(ids);
		} else {
			return false;
		}
		mode.finish();
		return true;
	}

	@Override
	public void onActionModeClosed() {
		if (getParentFragment() instanceof FragmentListener) {
			((FragmentListener) getParentFragment()).finishEditing();
		}
	}

	// endregion

	/** The releases, by {@link SDIRelease#buildSortedSelectSql}. */
	static class ReleaseCursorLoader extends MusicMainCursorLoader {

		ReleaseCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			super(context, db, sortType, showLocalMusic, showOnDeviceOnly);
		}

		@Override
		protected Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			return db.rawQuery(SDIRelease.buildSortedSelectSql(sortType, showLocalMusic, showOnDeviceOnly), null);
		}
	}
}

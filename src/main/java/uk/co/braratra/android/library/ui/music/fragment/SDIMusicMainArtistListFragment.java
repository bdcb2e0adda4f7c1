package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.SDIMusicArtistRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;

/**
 * The artists page of the music screen: the artists of the user's releases, sorted as chosen; a
 * tap opens the artist's details, a long press selects artists to add to a playlist or delete.
 */
public class SDIMusicMainArtistListFragment extends SDIMusicMainListFragment
		implements SDIRecyclerItemClickListener.OnItemClickListener, SelectionDelegate {

	/** The music screen's container, which confirms deletes and offers playlists. */
	public interface FragmentListener {

		/** Asks to confirm deleting the downloaded music of the artists. */
		void confirmDeleteArtists(long[] ids);

		/** Offers to add the artists' music to a playlist. */
		void addArtistsTo(long[] ids, boolean removable);

		/** @return the page shown */
		Fragment getCurrentFragment();

		/** Stops the automatic sync while the user edits. */
		void disableAutoSync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_music_main_list, container, false);
		injectViews(view);
		return view;
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		return new ArtistCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected int getLoaderId() {
		return JSALoaderUtil.getLoaderId(getClass());
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		final SDIMusicArtistRecyclerAdapter adapter = new SDIMusicArtistRecyclerAdapter(getActivity(), null);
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
		return getString(R.string.music_artists_empty);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.music_page_artists);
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
		SDIMusicArtistDetailsActivity.start(getActivity(),
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getLong(cursor.getColumnIndexOrThrow("sdiid")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				cursor.getString(cursor.getColumnIndexOrThrow("imageurl")),
				cursor.getInt(cursor.getColumnIndexOrThrow("artisttype")), 1);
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
		final long[] ids = getSelectedIds(getCursorAdapter().getCursor(), getSelectedPositions(), "_id");
		final FragmentListener listener = getParentFragment() instanceof FragmentListener ? (FragmentListener) getParentFragment() : null;
		if (ids.length == 0 || listener == null) {
			return false;
		}
		if (item.getItemId() == R.id.mnuAddToPlaylist) {
			listener.addArtistsTo(ids, false);
		} else if (item.getItemId() == R.id.mnuDelete) {
			listener.confirmDeleteArtists(ids);
		} else {
			return false;
		}
		mode.finish();
		return true;
	}

	// endregion

	/** The values of the column in the selected rows of the cursor, in cursor order. */
	static long[] getSelectedIds(Cursor cursor, SparseBooleanArray selected, String column) {
		if (cursor == null) {
			return new long[0];
		}
		final List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < selected.size(); i++) {
			if (selected.valueAt(i) && cursor.moveToPosition(selected.keyAt(i))) {
				ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(column)));
			}
		}
		return JSAArrayUtil.toLongPrimitiveArray(ids);
	}

	/** The artists with a release stored, with their release count and latest dates. */
	static class ArtistCursorLoader extends MusicMainCursorLoader {

		ArtistCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			super(context, db, sortType, showLocalMusic, showOnDeviceOnly);
		}

		@Override
		protected Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			final String order;
			if (sortType == 21) {
				order = "purchasedate DESC, sdiartist.name COLLATE NOCASE";
			} else if (sortType == 22) {
				order = "downloaddate DESC, sdiartist.name COLLATE NOCASE";
			} else {
				order = "sdiartist.name COLLATE NOCASE";
			}
			return db.rawQuery("SELECT sdiartist._id AS _id, sdiartist.name, sdiartist.sdiid, sdiartist.imageurl, sdiartist.artisttype, "
					+ "COUNT(DISTINCT sdirelease._id) AS release_count, MAX(sdirelease.purchasedate) AS purchasedate, "
					+ "MAX(sdirelease.downloaddate) AS downloaddate "
					+ "FROM sdiartist "
					+ "INNER JOIN sdireleaseartist ON sdireleaseartist.artistid = sdiartist._id "
					+ "INNER JOIN sdirelease ON sdirelease._id = sdireleaseartist.releaseid "
					+ "WHERE (sdirelease.releasetype = 0 OR ? = '1') "
					+ "AND (? = '0' OR sdirelease.releasetype = 1 OR sdirelease.sdirelease_cachestate IN ('COMPLETE', 'PARTIAL')) "
					+ "GROUP BY sdiartist._id ORDER BY " + order,
					new String[]{showLocalMusic ? "1" : "0", showOnDeviceOnly ? "1" : "0"});
		}
	}
}

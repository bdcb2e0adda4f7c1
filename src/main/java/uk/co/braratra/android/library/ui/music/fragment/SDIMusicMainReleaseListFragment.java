/*
 * Fills in the page hooks of SDIMusicMainPageFragment for releases. The query SQL comes from
 * SDIRelease.buildSortedSelectSql, built from the sort type and the two display flags. A tapped
 * row opens release details using values read from the cursor. Selected ids, and the end of the
 * selection, are passed to a parent fragment that implements FragmentListener.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.helper.SDIMusicReleaseRecyclerAdapter;

/**
 * The releases page of the music screen: the user's releases (the locker's, and the device's when
 * shown), sorted as chosen; a tap opens the release's details, a long press selects releases to
 * download, add to a playlist or delete.
 */
public class SDIMusicMainReleaseListFragment extends SDIMusicMainPageFragment {

	/** The music screen's container, which confirms deletes and offers playlists. */
	public interface FragmentListener {

		/** Asks to confirm deleting the downloaded music of the releases. */
		void confirmDeleteReleases(long[] ids);

		/** Offers to add the releases to a playlist. */
		void addReleasesTo(long[] ids, boolean removable);

		/** The user is done editing (the selection ended). */
		void finishEditing();
	}

	public SDIMusicMainReleaseListFragment() {
		super(R.string.music_page_releases, R.string.music_releases_empty);
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		// The application context is passed so the loader does not keep the activity alive.
		return new ReleaseCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		// Starts with no cursor; the base page swaps one in when the load completes. This fragment
		// receives both taps and selection checks.
		final SDIMusicReleaseRecyclerAdapter adapter = new SDIMusicReleaseRecyclerAdapter(getActivity(), null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		return adapter;
	}

	@Override
	protected void onRowClick(Cursor cursor) {
		// Columns are read by name (_id, title, sdiartist_id, name, image), so the SQL from
		// buildSortedSelectSql must supply them or getColumnIndexOrThrow throws;
		// SDIRelease.getDetailsFromCursor reads its own fields from the same row.
		SDIMusicReleaseDetailsActivity.start(getActivity(),
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("title")),
				cursor.getLong(cursor.getColumnIndexOrThrow("sdiartist_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				SDIRelease.getDetailsFromCursor(cursor),
				cursor.getString(cursor.getColumnIndexOrThrow("image")));
	}

	@Override
	protected boolean onSelectionAction(long[] ids, boolean delete) {
		// Without a listening parent fragment this returns false, so the selection menu stays
		// open.
		if (!(getParentFragment() instanceof FragmentListener)) {
			return false;
		}
		final FragmentListener listener = (FragmentListener) getParentFragment();
		if (delete) {
			listener.confirmDeleteReleases(ids);
		} else {
			// Releases added to a playlist are always passed as not removable.
			listener.addReleasesTo(ids, false);
		}
		return true;
	}

	@Override
	public void onActionModeClosed() {
		// The parent is told whenever the selection menu closes, whether by a handled action or by
		// the user; nothing is told without a listening parent.
		if (getParentFragment() instanceof FragmentListener) {
			((FragmentListener) getParentFragment()).finishEditing();
		}
	}

	/** The releases, by {@link SDIRelease#buildSortedSelectSql}. */
	static class ReleaseCursorLoader extends MusicMainCursorLoader {

		ReleaseCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			super(context, db, sortType, showLocalMusic, showOnDeviceOnly);
		}

		@Override
		protected Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			// The whole query, sort and filters included, is built as one SQL string, so no
			// selection arguments are passed.
			return db.rawQuery(SDIRelease.buildSortedSelectSql(sortType, showLocalMusic, showOnDeviceOnly), null);
		}
	}
}

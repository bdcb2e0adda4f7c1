/*
 * Fills in the page hooks of SDIMusicMainPageFragment for artists. The page supplies a loader
 * whose query groups the user's releases by artist, an adapter wired back to this fragment for
 * taps and selection, a details launch for a tapped row, and the hand-off of selected artist ids
 * to a parent fragment that implements FragmentListener. The sort type and the two display flags
 * reach the query only through createCursorLoader.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.helper.SDIMusicArtistRecyclerAdapter;

/**
 * The artists page of the music screen: the artists of the user's releases, sorted as chosen; a
 * tap opens the artist's details, a long press selects artists to add to a playlist or delete.
 */
public class SDIMusicMainArtistListFragment extends SDIMusicMainPageFragment {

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

	public SDIMusicMainArtistListFragment() {
		super(R.string.music_page_artists, R.string.music_artists_empty);
	}

	@Override
	protected MusicMainCursorLoader createCursorLoader(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
		// The application context is passed so the loader does not keep the activity alive.
		return new ArtistCursorLoader(getActivity().getApplicationContext(), db, sortType, showLocalMusic, showOnDeviceOnly);
	}

	@Override
	protected JSACustomCursorRecyclerAdapter createAdapter() {
		// Starts with no cursor; the base page swaps one in when the load completes. This fragment
		// receives both taps and selection checks.
		final SDIMusicArtistRecyclerAdapter adapter = new SDIMusicArtistRecyclerAdapter(getActivity(), null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		return adapter;
	}

	@Override
	protected void onRowClick(Cursor cursor) {
		// Columns are read by the names the query gives them (_id, sdiid, name, imageurl,
		// artisttype); renaming any alias there makes getColumnIndexOrThrow throw here.
		SDIMusicArtistDetailsActivity.start(getActivity(),
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getLong(cursor.getColumnIndexOrThrow("sdiid")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				cursor.getString(cursor.getColumnIndexOrThrow("imageurl")),
				cursor.getInt(cursor.getColumnIndexOrThrow("artisttype")), 1);
	}

	@Override
	protected boolean onSelectionAction(long[] ids, boolean delete) {
		// Without a listening parent fragment this returns false, so the selection menu stays open
		// and nothing happens.
		if (!(getParentFragment() instanceof FragmentListener)) {
			return false;
		}
		final FragmentListener listener = (FragmentListener) getParentFragment();
		if (delete) {
			listener.confirmDeleteArtists(ids);
		} else {
			// Artists added to a playlist are always passed as not removable.
			listener.addArtistsTo(ids, false);
		}
		return true;
	}

	/** The artists with a release stored, with their release count and latest dates. */
	static class ArtistCursorLoader extends MusicMainCursorLoader {

		ArtistCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			super(context, db, sortType, showLocalMusic, showOnDeviceOnly);
		}

		@Override
		protected Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
			final String order;
			// Sort types 21 and 22 sort by the latest date across the artist's releases, newest
			// first, then by name; every other value sorts by name alone. Names are compared
			// without case.
			if (sortType == 21) {
				order = "purchasedate DESC, sdiartist.name COLLATE NOCASE";
			} else if (sortType == 22) {
				order = "downloaddate DESC, sdiartist.name COLLATE NOCASE";
			} else {
				order = "sdiartist.name COLLATE NOCASE";
			}
			// Only artists linked to at least one release that passes both filters appear, because
			// both joins are inner joins. The first argument admits releases other than type 0
			// only when local music is shown. The second argument, when set, keeps only type-1
			// releases or releases cached COMPLETE or PARTIAL. Example: with local music hidden
			// and device-only on, an artist whose only type-0 release is in any other cache state
			// is left out. COUNT(DISTINCT) counts each release once per artist, and MAX gives the
			// latest dates that the sort uses.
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

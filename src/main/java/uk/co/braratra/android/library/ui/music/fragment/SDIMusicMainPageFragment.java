/*
 * Holds the behaviour shared by the music screen's list pages, while each subclass supplies the
 * row action, the selection hand-off, its cursor loader and its adapter. Loaded cursors go to the
 * adapter only for this page's own loader id. The two-argument item click and long click handlers
 * inherited from the base class see a touch first, and only an unhandled tap reaches onRowClick.
 * The selection menu turns the selected positions into the _id values of the current cursor and
 * passes them to onSelectionAction. Changing page ends the action mode.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;

/**
 * A page of the music screen (artists, releases, tracks): its rows in the shared list layout, a pull
 * that syncs the whole locker, a tap on a row handed to the page, a long press that selects rows
 * for the selection menu, whose ids the page hands to the screen's container (add to a playlist,
 * confirm a delete).
 */
public abstract class SDIMusicMainPageFragment extends SDIMusicMainListFragment
		implements SDIRecyclerItemClickListener.OnItemClickListener, SelectionDelegate {

	/**
	 * Both are string resource ids, given by each subclass to its constructor and resolved only
	 * when the title or empty message is asked for.
	 */
	private final int titleResId;
	private final int emptyMessageResId;

	protected SDIMusicMainPageFragment(int titleResId, int emptyMessageResId) {
		this.titleResId = titleResId;
		this.emptyMessageResId = emptyMessageResId;
	}

	/** Acts on the tapped row, the cursor moved to it. */
	protected abstract void onRowClick(Cursor cursor);

	/**
	 * Hands the selected rows' ids to the screen's container: to confirm deleting them, or else to
	 * add them to a playlist.
	 *
	 * @return false when the container does not listen to this page
	 */
	protected abstract boolean onSelectionAction(long[] ids, boolean delete);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_music_main_list, container, false);
		// The views are injected as soon as the layout is inflated, so the base list fragment can
		// use them.
		injectViews(view);
		return view;
	}

	@Override
	protected int getLoaderId() {
		// The loader id is keyed on the concrete page class, so each page type has its own loader
		// id.
		return JSALoaderUtil.getLoaderId(getClass());
	}

	@Override
	public void onLoadCompleted(Loader<Cursor> loader, Cursor cursor) {
		// Results from any other loader are ignored, so one page never shows another page's
		// cursor.
		if (loader.getId() != getLoaderId()) {
			return;
		}
		super.onLoadCompleted(loader, cursor);
		getCursorAdapter().swapCursor(cursor);
		refreshViews();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// The adapter may not exist yet when a reset arrives. Otherwise the cursor is swapped out
		// so the adapter stops using it once the loader lets it go.
		if (loader.getId() == getLoaderId() && getCursorAdapter() != null) {
			getCursorAdapter().swapCursor(null);
		}
	}

	@Override
	protected void onPageChanged() {
		// A selection belongs to one page, so leaving the page closes the selection menu.
		finishActionMode();
	}

	@Override
	protected String getEmptyMessage() {
		return getString(emptyMessageResId);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(titleResId);
	}

	@Override
	public void onRefresh() {
		// A pull always asks for a full locker sync, whichever page is showing, then refreshes the
		// views at once.
		JDHInjectUtil.getInstance(getActivity(), SDIApplicationJobLauncher.class).syncFullLocker();
		refreshViews();
	}

	// region rows

	@Override
	public void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position) {
		// The base class's two-argument handler gets the tap first; while it returns true the row
		// is not opened.
		if (onItemClick(view, position)) {
			return;
		}
		final Cursor cursor = getCursorAdapter().getCursor();
		// The cursor may be missing (not loaded or reset) or shorter than the position, for
		// example just after a swap; then the tap does nothing.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		onRowClick(cursor);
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
		// The ids are taken from the current cursor. The action proceeds only when at least one
		// row is selected, the item is Add to playlist or Delete, and the page accepts the ids.
		final long[] ids = getSelectedIds(getCursorAdapter().getCursor(), getSelectedPositions(), "_id");
		final int itemId = item.getItemId();
		if (ids.length == 0 || (itemId != R.id.mnuAddToPlaylist && itemId != R.id.mnuDelete)
				|| !onSelectionAction(ids, itemId == R.id.mnuDelete)) {
			return false;
		}
		// The mode is finished only after a handled action; after a refused one the selection
		// stays so the user can try again.
		mode.finish();
		return true;
	}

	// endregion

	/** The values of the column in the selected rows of the cursor, in cursor order. */
	static long[] getSelectedIds(Cursor cursor, SparseBooleanArray selected, String column) {
		// Without a cursor there are no rows to read, so no ids are returned.
		if (cursor == null) {
			return new long[0];
		}
		final List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < selected.size(); i++) {
			// SparseBooleanArray keeps its keys in ascending order, so the ids come out in
			// position order. Cleared entries and positions past the cursor's end are skipped. The
			// shared cursor is left on the last row read.
			if (selected.valueAt(i) && cursor.moveToPosition(selected.keyAt(i))) {
				ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(column)));
			}
		}
		return JSAArrayUtil.toLongPrimitiveArray(ids);
	}
}

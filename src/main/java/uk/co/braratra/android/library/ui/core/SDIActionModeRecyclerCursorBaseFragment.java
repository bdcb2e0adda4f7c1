/*
 * Subtracts the header count from every adapter position before handing it to the recycler base,
 * so the selection array, isSelected and getSelectedPositions all deal in cursor positions, and
 * the adapter must ask isSelected with cursor positions too. isSelectable is overridden to reject
 * any position the cursor does not hold, and that is how header rows and positions past the end
 * are refused. The menu, title and refresh hooks go to this class's cursor methods instead of the
 * base's getMenuResIds and getAdapter.
 */
package uk.co.braratra.android.library.ui.core;

import android.database.Cursor;
import android.view.View;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

/**
 * A recycler list screen over a cursor whose rows can be picked for an action mode: a long press
 * on an available row starts the action mode with that row selected, taps then select and
 * unselect rows, and the action mode's menu acts on the selected rows. Rows are counted in cursor
 * positions: the adapter's positions less the {@link #getHeaderCount() header rows} ahead of them.
 */
public abstract class SDIActionModeRecyclerCursorBaseFragment extends SDIActionModeRecyclerBaseFragment {

	// region hooks

	/**
	 * @return the adapter over the cursor, or null before it is made
	 */
	protected abstract JSACustomCursorRecyclerAdapter getCursorAdapter();

	/**
	 * @return the menus of the action mode; by default none, and so no action mode
	 */
	protected int[] getActionModeMenuIds() {
		return new int[0];
	}

	/**
	 * @return how many rows of the adapter come ahead of the cursor's rows
	 */
	protected int getHeaderCount() {
		return 0;
	}

	/**
	 * @return whether the cursor's row at the position may be selected
	 */
	protected boolean isPositionAvailable(int position) {
		return true;
	}

	/**
	 * Shows the rows again, as their selection changed.
	 */
	protected void refreshAdapter() {
		final JSACustomCursorRecyclerAdapter adapter = getCursorAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	// endregion

	// region row clicks

	/**
	 * A tap on a row (at the adapter's position): in action mode it selects or unselects the row.
	 *
	 * @return whether the tap was taken by the action mode
	 */
	@Override
	public boolean onItemClick(View view, int position) {
		// With two header rows, a tap at adapter position 5 toggles cursor position 3. A tap on a
		// header (adapter position 1) becomes -1, which the toggle refuses through isSelectable;
		// in action mode the tap still counts as taken.
		return super.onItemClick(view, position - getHeaderCount());
	}

	/**
	 * A long press on a row (at the adapter's position) starts the action mode with the row
	 * selected, or in action mode selects or unselects it.
	 *
	 * @return whether the press was taken; false for a header row or a row not available
	 */
	@Override
	public boolean onItemLongClick(View view, int position) {
		// A press on a header becomes a negative position, which isSelectable rejects, so the
		// press is refused before any mode starts.
		return super.onItemLongClick(view, position - getHeaderCount());
	}

	// endregion

	// region the selected rows: cursor positions

	/**
	 * @return whether the cursor has a row at the position, and it is available
	 */
	@Override
	protected boolean isSelectable(int cursorPosition) {
		final JSACustomCursorRecyclerAdapter adapter = getCursorAdapter();
		final Cursor cursor = adapter != null ? adapter.getCursor() : null;
		// A missing adapter or cursor refuses every row, so no mode can start before the data is
		// there.
		if (cursor == null || cursorPosition < 0 || cursorPosition >= cursor.getCount()) {
			return false;
		}
		return isPositionAvailable(cursorPosition);
	}

	@Override
	int[] actionModeMenuIds() {
		// Menus come from getActionModeMenuIds, and the base's getMenuResIds is no longer
		// consulted.
		return getActionModeMenuIds();
	}

	@Override
	CharSequence actionModeTitle() {
		// The title is the plain count, bypassing the base's getSelectedCountText and getSubtitle.
		return String.valueOf(getSelectedCount());
	}

	@Override
	void refreshSelectedRows() {
		refreshAdapter();
	}

	// endregion
}

/*
 * Keeps the picks itself in a sparse array of positions, since RecyclerView has no checked state
 * of its own. Clicks arrive only through the subclass's adapter calling onItemClick or
 * onItemLongClick. Each toggle updates the array and then calls refreshActionMode, which retitles
 * the mode and ends it at zero picks. The refresh also notifies the adapter, so the rows redraw
 * from isSelected.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;

/**
 * A recycler list screen whose rows can be picked for an action mode: a long press on a row
 * starts the action mode with that row selected, taps then select and unselect rows, and the
 * action mode's menu acts on the selected rows. The subclass's adapter calls the row click
 * methods and shows a row as selected where {@link #isSelected(int)} says so.
 */
public abstract class SDIActionModeRecyclerBaseFragment extends SDIActionModeBaseFragment {

	/**
	 * Holds only selected positions, each mapped to true; unselected ones are deleted rather than
	 * stored as false, so size() is the selected count.
	 */
	private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

	// region hooks

	/**
	 * @return the menus of the action mode; by default none, and so no action mode
	 */
	protected int[] getMenuResIds() {
		return new int[0];
	}

	/**
	 * @return the adapter of the rows, refreshed as the selection changes
	 */
	@Nullable
	protected RecyclerView.Adapter getAdapter() {
		return null;
	}

	/**
	 * @return whether the row at the position may be selected
	 */
	protected boolean isSelectable(int position) {
		return true;
	}

	/**
	 * @return the action mode's title: how many rows are selected
	 */
	protected CharSequence getSelectedCountText() {
		return getSubtitle();
	}

	/**
	 * The same as {@link #getSelectedCountText()}.
	 */
	protected CharSequence getSubtitle() {
		return String.valueOf(getSelectedCount());
	}

	// endregion

	// region row clicks

	/**
	 * A tap on a row: in action mode it selects or unselects the row.
	 *
	 * @return whether the tap was taken by the action mode
	 */
	public boolean onItemClick(View view, int position) {
		if (actionMode == null) {
			return false;
		}
		toggleSelection(position);
		return true;
	}

	/**
	 * The same as {@link #onItemClick(View, int)}.
	 */
	public boolean onRowClicked(View view, int position) {
		return onItemClick(view, position);
	}

	/**
	 * A long press on a row starts the action mode with the row selected, or in action mode
	 * selects or unselects it.
	 *
	 * @return whether the press was taken; false for a row that may not be selected
	 */
	public boolean onItemLongClick(View view, int position) {
		// The menu check comes before anything is picked, so a fragment with no menus never enters
		// the mode.
		if (!isSelectable(position) || actionModeMenuIds().length == 0) {
			return false;
		}
		if (actionMode == null) {
			// The first long press opens the mode with this row as its only pick.
			return startActionModeWith(position);
		}
		toggleSelection(position);
		return true;
	}

	/**
	 * The same as {@link #onItemLongClick(View, int)}.
	 */
	public boolean onItemLongClicked(View view, int position) {
		return onItemLongClick(view, position);
	}

	// endregion

	// region the selected rows

	public boolean isSelected(int position) {
		return selectedPositions.get(position);
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	/**
	 * @return a copy of the selected positions, each mapped to true
	 */
	public SparseBooleanArray getSelectedPositions() {
		// Callers get a clone, so changing it leaves the selection untouched.
		return selectedPositions.clone();
	}

	private void toggleSelection(int position) {
		// A selected row can always be unselected, even if isSelectable now refuses it; only a new
		// pick must pass isSelectable. The mode is refreshed either way, so with {2, 5} selected,
		// tapping 5 gives title "1", and then tapping 2 ends the mode.
		if (selectedPositions.get(position)) {
			selectedPositions.delete(position);
		}
		else if (isSelectable(position)) {
			selectedPositions.put(position, true);
		}
		refreshActionMode();
	}

	// endregion

	// region the action mode's hooks

	@Override
	int[] actionModeMenuIds() {
		return getMenuResIds();
	}

	@Override
	void selectOnly(int position) {
		// Runs before the mode starts, so any leftover picks are dropped and the count starts at
		// one.
		selectedPositions.clear();
		selectedPositions.put(position, true);
	}

	@Override
	void clearSelection() {
		selectedPositions.clear();
	}

	@Override
	int selectionCount() {
		return selectedPositions.size();
	}

	@Override
	CharSequence actionModeTitle() {
		return getSelectedCountText();
	}

	@Override
	void refreshSelectedRows() {
		final RecyclerView.Adapter adapter = getAdapter();
		if (adapter != null) {
			// The selection does not record which positions changed, so every row is notified.
			adapter.notifyDataSetChanged();
		}
	}

	// endregion
}

package uk.co.braratra.android.library.ui.core;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

/**
 * A recycler list screen over a cursor whose rows can be picked for an action mode: a long press
 * on an available row starts the action mode with that row selected, taps then select and
 * unselect rows, and the action mode's menu acts on the selected rows. Rows are counted in cursor
 * positions: the adapter's positions less the {@link #getHeaderCount() header rows} ahead of them.
 */
public abstract class SDIActionModeRecyclerCursorBaseFragment extends SDIBaseDaggerFragment implements ActionMode.Callback {

	private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
	@Nullable
	private ActionMode actionMode;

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
	public boolean onItemClick(View view, int position) {
		if (actionMode == null) {
			return false;
		}
		toggleSelection(position - getHeaderCount());
		return true;
	}

	/**
	 * A long press on a row (at the adapter's position) starts the action mode with the row
	 * selected, or in action mode selects or unselects it.
	 *
	 * @return whether the press was taken; false for a header row or a row not available
	 */
	public boolean onItemLongClick(View view, int position) {
		final int cursorPosition = position - getHeaderCount();
		if (!isSelectablePosition(cursorPosition) || getActionModeMenuIds().length == 0) {
			return false;
		}
		if (actionMode == null) {
			final FragmentActivity activity = getActivity();
			if (!(activity instanceof AppCompatActivity)) {
				return false;
			}
			selectedPositions.clear();
			selectedPositions.put(cursorPosition, true);
			actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
			updateActionMode();
			return true;
		}
		toggleSelection(cursorPosition);
		return true;
	}

	// endregion

	// region the selected rows

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	/**
	 * @return whether the cursor's row at the position is selected
	 */
	public boolean isSelected(int position) {
		return selectedPositions.get(position);
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	/**
	 * @return a copy of the selected cursor positions, each mapped to true
	 */
	public SparseBooleanArray getSelectedPositions() {
		return selectedPositions.clone();
	}

	private boolean isSelectablePosition(int cursorPosition) {
		final JSACustomCursorRecyclerAdapter adapter = getCursorAdapter();
		final Cursor cursor = adapter != null ? adapter.getCursor() : null;
		if (cursor == null || cursorPosition < 0 || cursorPosition >= cursor.getCount()) {
			return false;
		}
		return isPositionAvailable(cursorPosition);
	}

	private void toggleSelection(int cursorPosition) {
		if (selectedPositions.get(cursorPosition)) {
			selectedPositions.delete(cursorPosition);
		}
		else if (isSelectablePosition(cursorPosition)) {
			selectedPositions.put(cursorPosition, true);
		}
		updateActionMode();
	}

	// endregion

	// region action mode

	/**
	 * Ends the action mode, unselecting the rows.
	 */
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private void updateActionMode() {
		if (actionMode == null) {
			return;
		}
		if (selectedPositions.size() == 0) {
			finishActionMode();
			return;
		}
		actionMode.setTitle(String.valueOf(getSelectedCount()));
		actionMode.invalidate();
		refreshAdapter();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		for (int menuId : getActionModeMenuIds()) {
			mode.getMenuInflater().inflate(menuId, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(String.valueOf(getSelectedCount()));
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return onActionItemSelected(mode, item);
	}

	/**
	 * An item of the action mode's menu was chosen.
	 *
	 * @return whether it was handled; by default nothing is
	 */
	public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		selectedPositions.clear();
		refreshAdapter();
		onActionModeClosed();
	}

	/**
	 * The action mode has ended.
	 */
	public void onActionModeClosed() {
		// nothing by default
	}

	@Override
	public void onDestroyView() {
		finishActionMode();
		super.onDestroyView();
	}

	// endregion
}

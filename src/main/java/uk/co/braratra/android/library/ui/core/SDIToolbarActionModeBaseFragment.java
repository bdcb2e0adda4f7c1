/*
 * Adapts a list view to the action-mode base class: a long press starts the mode, taps are
 * forwarded while the mode is on, and the base's hooks are answered from the list's checked state.
 * The list's own checked items are the selection and no separate set is kept, so the count, clear
 * and select-only hooks all read or write the list directly.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list screen whose rows can be checked for an action mode shown in the screen's toolbar: a
 * long press on a row starts it with the row checked, taps then check and uncheck rows, and the
 * action mode's menu acts on the checked rows. The subclass gives its list and adapter and sets
 * this fragment as the list's item click listener.
 */
public abstract class SDIToolbarActionModeBaseFragment extends SDIActionModeBaseFragment implements AdapterView.OnItemClickListener {

	// region hooks

	/**
	 * @return the list whose rows are checked
	 */
	@NonNull
	protected abstract AbsListView getListView();

	/**
	 * @return the list's adapter
	 */
	@NonNull
	protected abstract BaseAdapter getListAdapter();

	/**
	 * @return the menus of the action mode; by default none, and so no action mode
	 */
	protected int[] getMenuResIds() {
		// An empty array makes the long-press listener below return early, so a subclass gets an
		// action mode only by returning at least one menu.
		return new int[0];
	}

	/**
	 * @return the action mode's title: how many rows are checked
	 */
	protected CharSequence getSelectedCountText() {
		// With three rows checked the title is "3"; outside action mode it is "0".
		return String.valueOf(getSelectedItemCount());
	}

	// endregion

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed, and a long press while the
				// mode is already running does not start a second one.
				if (actionMode != null || getMenuResIds().length == 0) {
					return false;
				}
				return startActionModeWith(position);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onListItemClick((AbsListView) parent, view, position, id);
	}

	/**
	 * A tap on a row: in action mode it has checked or unchecked the row.
	 *
	 * @return whether the tap was taken by the action mode
	 */
	protected boolean onListItemClick(AbsListView listView, View view, int position, long id) {
		// A subclass that overrides this should call super first and treat true as a tap taken by
		// the action mode, not as a request to open the row.
		if (actionMode == null) {
			return false;
		}
		refreshActionMode();
		return true;
	}

	/**
	 * @return how many rows are checked
	 */
	public int getSelectedItemCount() {
		// Outside action mode the count is 0, even if the list still has checked rows.
		return actionMode != null ? getListView().getCheckedItemCount() : 0;
	}

	// region the action mode's hooks

	@Override
	int[] actionModeMenuIds() {
		return getMenuResIds();
	}

	@Override
	void selectOnly(int position) {
		checkOnly(getListView(), position);
	}

	@Override
	void clearSelection() {
		uncheckAll(getListView());
	}

	@Override
	int selectionCount() {
		return getSelectedItemCount();
	}

	@Override
	CharSequence actionModeTitle() {
		return getSelectedCountText();
	}

	@Override
	void refreshSelectedRows() {
		// Redraws every row so that each one shows its new checked state.
		getListAdapter().notifyDataSetChanged();
	}

	// endregion
}

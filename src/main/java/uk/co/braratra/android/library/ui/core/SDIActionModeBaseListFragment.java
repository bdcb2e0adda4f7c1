/*
 * Keeps the picks in the ListView's own checked state. A long press through onListItemLongClick
 * starts the base action mode, and checkOnly switches the list to multiple choice. After that the
 * list checks tapped rows itself, and handleItemClick only refreshes the mode. While the mode is
 * on, an observer on the list's adapter refreshes the mode whenever the rows change, so the count
 * is re-read and the mode ends at zero. refreshingRows keeps the fragment's own redraw from
 * feeding back into that observer.
 */
package uk.co.braratra.android.library.ui.core;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list screen whose rows can be picked for an action mode: a long press on a row starts the
 * action mode with that row checked, taps then check and uncheck rows, and the action mode's menu
 * acts on the checked rows. The list is the view with the id {@code android.R.id.list} in the
 * fragment's layout.
 */
public abstract class SDIActionModeBaseListFragment extends SDIActionModeBaseFragment {

	@Nullable
	private ListAdapter observedAdapter;
	/**
	 * True only while refreshSelectedRows notifies the queue adapter, so the observer ignores that
	 * change the fragment caused itself.
	 */
	private boolean refreshingRows;

	/**
	 * Registered only between onActionModeStarted and clearSelection, on the adapter held in
	 * observedAdapter.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// the rows' own refresh below is no change of the rows
			if (!refreshingRows) {
				onSelectionChanged();
			}
		}

		@Override
		public void onInvalidated() {
			// Invalidation is treated like a change, so the count is re-read either way.
			onChanged();
		}
	};

	/**
	 * @return the list of the fragment's layout, or null while there is no layout
	 */
	@Nullable
	public ListView getListView() {
		final View view = getView();
		// The cast expects the view with that id to be a ListView; a layout without such a view
		// gives null.
		return view != null ? (ListView) view.findViewById(android.R.id.list) : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ListView listView = getListView();
		// Without a layout there is nothing to wire, and the clicks stay unhandled.
		if (listView == null) {
			return;
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// OnItemClickListener returns nothing, so the boolean from onListItemClick is
				// dropped here and matters only to other callers.
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onListItemLongClick((ListView) parent, view, position, id);
			}
		});
	}

	// region row clicks

	/**
	 * A tap on a row.
	 *
	 * @return whether the tap was taken (in action mode, it checks or unchecks the row)
	 */
	protected boolean onListItemClick(ListView listView, View view, int position, long id) {
		return handleListItemClick(listView, view, position, id);
	}

	/**
	 * The same as {@link #onListItemClick(ListView, View, int, long)}.
	 */
	protected boolean handleListItemClick(ListView listView, View view, int position, long id) {
		return handleItemClick(listView, view, position, id);
	}

	/**
	 * In action mode a tap has already checked or unchecked the row: the action mode follows the
	 * checked rows, and ends when none is left.
	 *
	 * @return whether the tap was taken by the action mode
	 */
	protected boolean handleItemClick(ListView listView, View view, int position, long id) {
		if (actionMode == null) {
			return false;
		}
		// In multiple choice the ListView toggles the row's checked state before it calls the
		// click listener, so only the mode's title and the rows need refreshing here.
		invalidateActionMode();
		return true;
	}

	/**
	 * A long press on a row starts the action mode with the row checked.
	 *
	 * @return whether the press was taken
	 */
	protected boolean onListItemLongClick(ListView listView, View view, int position, long id) {
		// A press is refused while a mode is already on, when no menu is given, or when the
		// fragment is not attached.
		if (actionMode != null || getActionModeMenuIds().length == 0 || !isAdded()) {
			return false;
		}
		return startActionModeWith(position);
	}

	// endregion

	// region the checked rows

	/**
	 * @return how many rows are checked
	 */
	public int getCheckedItemCount() {
		final ListView listView = getListView();
		// Outside the action mode the count is zero whatever the list holds, so refreshActionMode
		// and the title see zero then.
		return listView != null && actionMode != null ? listView.getCheckedItemCount() : 0;
	}

	/**
	 * The same as {@link #getCheckedItemCount()}.
	 */
	public int getSelectedCount() {
		return getCheckedItemCount();
	}

	/**
	 * @return the checked state of the list's positions
	 */
	public SparseBooleanArray getCheckedItemPositions() {
		final ListView listView = getListView();
		final SparseBooleanArray positions = listView != null ? listView.getCheckedItemPositions() : null;
		// Never returns null: with no list, or a list whose choice mode tracks no positions, an
		// empty array comes back.
		return positions != null ? positions : new SparseBooleanArray();
	}

	/**
	 * The list's rows changed under the checked rows: the action mode is brought in line.
	 */
	public void onSelectionChanged() {
		invalidateActionMode();
	}

	// endregion

	// region action mode

	/**
	 * @return the menus of the action mode
	 */
	protected int[] getActionModeMenuIds() {
		return getMenuResourceIds();
	}

	/**
	 * The same as {@link #getActionModeMenuIds()}: by default no menu, and so no action mode.
	 */
	protected int[] getMenuResourceIds() {
		// A fresh empty array on every call; a subclass overrides this or getActionModeMenuIds to
		// allow the mode.
		return new int[0];
	}

	/**
	 * @return the adapter whose rows show the checked state, refreshed as the checked rows
	 * change; null for the list's own adapter
	 */
	@Nullable
	protected BaseAdapter getQueueAdapter() {
		return null;
	}

	/**
	 * Shows the count of checked rows, or ends the action mode when none is left.
	 */
	public void invalidateActionMode() {
		refreshActionMode();
	}

	/**
	 * The same as {@link #finishActionMode()}.
	 */
	public void dismissActionMode() {
		finishActionMode();
	}

	// endregion

	// region the action mode's hooks

	@Override
	int[] actionModeMenuIds() {
		return getActionModeMenuIds();
	}

	/**
	 * Checks the long-pressed row of the list.
	 */
	@Override
	void selectOnly(int position) {
		// Relies on the list existing; long presses come from the list itself, so it does when
		// reached that way.
		checkOnly(getListView(), position);
	}

	/**
	 * Follows the list's rows while the action mode is on.
	 */
	@Override
	void onActionModeStarted() {
		// Observes the adapter the list shows at this moment; an adapter set on the list later is
		// not followed.
		observeAdapter(getListView().getAdapter());
	}

	@Override
	void clearSelection() {
		// The observer is dropped before unchecking, so adapter changes after the mode ends no
		// longer refresh it.
		observeAdapter(null);
		final ListView listView = getListView();
		if (listView != null) {
			uncheckAll(listView);
		}
	}

	@Override
	int selectionCount() {
		return getCheckedItemCount();
	}

	@Override
	CharSequence actionModeTitle() {
		return String.valueOf(getCheckedItemCount());
	}

	@Override
	void refreshSelectedRows() {
		final BaseAdapter adapter = getQueueAdapter();
		if (adapter != null) {
			// The flag is set around the notify and reset in finally, so an exception from the
			// adapter cannot leave the observer muted.
			refreshingRows = true;
			try {
				adapter.notifyDataSetChanged();
			}
			finally {
				refreshingRows = false;
			}
		}
		else {
			final ListView listView = getListView();
			if (listView != null) {
				// invalidateViews rebuilds the visible rows without notifying the adapter's
				// observers, so this path needs no guard.
				listView.invalidateViews();
			}
		}
	}

	// endregion

	private void observeAdapter(@Nullable ListAdapter adapter) {
		// Moves observation from the old adapter to the new one, and null only unregisters. A
		// second call with the same adapter unregisters it before registering it again, which
		// avoids the exception a double registration throws.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}
}

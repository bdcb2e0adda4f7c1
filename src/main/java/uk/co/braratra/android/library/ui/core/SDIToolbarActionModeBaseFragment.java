package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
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
public abstract class SDIToolbarActionModeBaseFragment extends SDIBaseDaggerFragment implements AdapterView.OnItemClickListener, ActionMode.Callback {

	@Nullable
	private ActionMode actionMode;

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
		return new int[0];
	}

	/**
	 * @return the action mode's title: how many rows are checked
	 */
	protected CharSequence getSelectedCountText() {
		return String.valueOf(getSelectedItemCount());
	}

	// endregion

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startActionMode(position);
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onDestroyView();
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
		if (actionMode == null) {
			return false;
		}
		updateActionMode();
		return true;
	}

	/**
	 * @return how many rows are checked
	 */
	public int getSelectedItemCount() {
		return actionMode != null ? getListView().getCheckedItemCount() : 0;
	}

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	private boolean startActionMode(int position) {
		if (actionMode != null || getMenuResIds().length == 0) {
			return false;
		}
		final FragmentActivity activity = getActivity();
		if (!(activity instanceof AppCompatActivity)) {
			return false;
		}
		final AbsListView listView = getListView();
		listView.clearChoices();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setItemChecked(position, true);
		actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
		updateActionMode();
		return true;
	}

	private void updateActionMode() {
		if (actionMode == null) {
			return;
		}
		if (getSelectedItemCount() == 0) {
			actionMode.finish();
			return;
		}
		actionMode.setTitle(getSelectedCountText());
		actionMode.invalidate();
		getListAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		for (int menuId : getMenuResIds()) {
			mode.getMenuInflater().inflate(menuId, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(getSelectedCountText());
		return true;
	}

	/**
	 * @return whether the item was handled; by default nothing is
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		final AbsListView listView = getListView();
		listView.clearChoices();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		getListAdapter().notifyDataSetChanged();
	}
}

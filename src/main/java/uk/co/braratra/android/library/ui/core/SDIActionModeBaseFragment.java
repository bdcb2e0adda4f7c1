/*
 * Drives the support action mode for a list whose rows can be picked, and leaves the storing of
 * picks to subclasses through the abstract hooks. Starting the mode picks one row and then opens
 * the mode with this fragment as its callback. Every later change of picks goes through
 * refreshActionMode, which retitles the mode or finishes it at zero picks. The framework's destroy
 * callback clears the picks and redraws the rows. The actionMode field is the shared state that
 * subclasses read to decide whether a tap picks a row.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * The action mode of a list screen whose rows can be picked: it starts with one row picked, its
 * title counts the picked rows, it ends when none is left, and ending it unpicks the rows. The
 * kinds of list in this package ({@link SDIActionModeRecyclerBaseFragment},
 * {@link SDIActionModeRecyclerCursorBaseFragment}, {@link SDIActionModeBaseListFragment},
 * {@link SDIToolbarActionModeBaseFragment}) keep the picked rows and fill the hooks below.
 */
public abstract class SDIActionModeBaseFragment extends SDIBaseDaggerFragment implements ActionMode.Callback {

	/**
	 * Set from startSupportActionMode and cleared in onDestroyActionMode; subclasses test it to
	 * route taps.
	 */
	@Nullable
	ActionMode actionMode;

	// region hooks of the kinds of list

	/**
	 * @return the menus of the action mode; none means no action mode
	 */
	abstract int[] actionModeMenuIds();

	/**
	 * Picks the row at the position, and only it, as the action mode starts.
	 */
	abstract void selectOnly(int position);

	/**
	 * Unpicks every row, as the action mode ends.
	 */
	abstract void clearSelection();

	/**
	 * @return how many rows are picked; none ends the action mode
	 */
	abstract int selectionCount();

	/**
	 * @return the action mode's title
	 */
	abstract CharSequence actionModeTitle();

	/**
	 * Shows the rows again, as what is picked changed.
	 */
	abstract void refreshSelectedRows();

	/**
	 * The action mode has just started, ahead of its first refresh.
	 */
	void onActionModeStarted() {
		// nothing by default
	}

	// endregion

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	/**
	 * Ends the action mode, unpicking the rows.
	 */
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * Starts the action mode with the row at the position picked.
	 *
	 * @return false where the activity can show no action mode
	 */
	boolean startActionModeWith(int position) {
		final FragmentActivity activity = getActivity();
		// startSupportActionMode exists only on AppCompatActivity, so any other host refuses with
		// false and nothing is picked.
		if (!(activity instanceof AppCompatActivity)) {
			return false;
		}
		// The row is picked before the mode starts, so the refresh below sees a count of one; a
		// count of zero would finish the new mode at once.
		selectOnly(position);
		actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
		// The hook runs before the first refresh, so a subclass can set up what later refreshes
		// rely on (the list subclass starts observing its adapter here).
		onActionModeStarted();
		refreshActionMode();
		return true;
	}

	/**
	 * Shows the count of picked rows, or ends the action mode when none is left.
	 */
	void refreshActionMode() {
		if (actionMode == null) {
			return;
		}
		// Zero picks ends the mode; finishing leads to onDestroyActionMode, which nulls
		// actionMode, so any later refresh returns early.
		if (selectionCount() == 0) {
			finishActionMode();
			return;
		}
		actionMode.setTitle(actionModeTitle());
		// invalidate makes the mode call onPrepareActionMode again, and that re-reads the title.
		actionMode.invalidate();
		refreshSelectedRows();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Every id is inflated into the same menu, so several menus combine; an empty array leaves
		// the menu empty.
		for (int menuId : actionModeMenuIds()) {
			mode.getMenuInflater().inflate(menuId, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(actionModeTitle());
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
		// actionMode is nulled first, so a refresh triggered by the steps below returns early
		// instead of finishing the mode again.
		actionMode = null;
		clearSelection();
		refreshSelectedRows();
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
		// The mode is ended while the views still exist, so its clean-up hooks can still reach the
		// list.
		finishActionMode();
		super.onDestroyView();
	}

	/**
	 * Checks the row at the position of a list, and only it.
	 */
	static void checkOnly(AbsListView listView, int position) {
		listView.clearChoices();
		// Clearing before switching to multiple choice leaves the given row as the only checked
		// one; setItemChecked has no effect while the choice mode is none.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setItemChecked(position, true);
	}

	/**
	 * Unchecks every row of a list and ends its checking.
	 */
	static void uncheckAll(AbsListView listView) {
		listView.clearChoices();
		// Choice mode none stops later taps from checking rows once the mode is over.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
	}
}

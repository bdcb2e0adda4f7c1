/*
 * Receives "tabChanged" broadcasts and decides whether this activity's content view belongs to the
 * tab just shown or the tab just hidden by comparing its identity hash with the hashes in the
 * intent, then notifies navigateListener. A listener that also implements
 * OnExtendedNavigateListener additionally gets tab-host id and index details, plus
 * onExtendedTabChanged for every broadcast that reaches it. The activity and navigateListener
 * fields must be set before any broadcast arrives; the Simple classes are empty adapters for
 * partial implementations.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;

/**
 * <p>
 * Receives the MeldaVia local tab change broadcasts and passes them on to the
 * navigation listeners.
 * </p>
 */
@Deprecated
public class JSATabInnerMixin implements JSABroadcastReceiver {

	public static interface OnNavigateListener {
		public void onTabSelected(String tag);
		public void onTabDeselected(String tag);
	}
	
	public static interface OnExtendedNavigateListener extends OnNavigateListener {
		public void onExtendedTabSelected(int tabHostId, String tag, int selectedIndex);
		public void onExtendedTabChanged(int tabHostId, String oldTag, String newTag, int index, int selIndex);
		public void onExtendedTabDeselected(int tabHostId, String tag, int deselectedIndex);
	}
	
	/**
	 * Every callback is a no-op, so subclasses override only the ones they need.
	 */
	public static class SimpleOnNavigateListener implements OnNavigateListener {

		@Override
		public void onTabSelected(String tag) {}

		@Override
		public void onTabDeselected(String tag) {}
		
	}
	
	public static class SimpleOnExtendedNavigateListener implements OnExtendedNavigateListener {

		@Override
		public void onTabSelected(String tag) {}

		@Override
		public void onTabDeselected(String tag) {}

		@Override
		public void onExtendedTabSelected(int tabHostId, String tag, int selectedIndex) {}

		@Override
		public void onExtendedTabChanged(int tabHostId, String oldTag, String newTag, int index, int selIndex) {}

		@Override
		public void onExtendedTabDeselected(int tabHostId, String tag, int deselectedIndex) {}
		
	}
	
	/* members */
	protected OnNavigateListener navigateListener;
	/**
	 * Supplies the content view compared against the broadcast's view hashes; it is dereferenced
	 * without a null check.
	 */
	protected Activity activity;
	
	/**
	 * Returns null unless the listener implements the extended interface, which also covers a null
	 * listener.
	 */
	protected OnExtendedNavigateListener getExtendedListener() {
		if (!(this.navigateListener instanceof OnExtendedNavigateListener)) {
			return null;
		}
		return (OnExtendedNavigateListener) this.navigateListener;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAction(String action, Intent intent) {
		View currentContent = activity.findViewById(android.R.id.content);
		// Activities with no content view ignore the broadcast entirely, including the extended
		// change callback.
		if (currentContent == null) { // no content view
			return;
		}
		
		// get broadcast extras
		int tabHostId = intent.getIntExtra("tabHostId", 0);
		String oldTag = intent.getStringExtra("oldTag");
		String newTag = intent.getStringExtra("newTag");
		// Absent indices read as -1 and absent view ids as 0; tabHostId reads as 0 when the sender
		// omits it.
		int oldIndex = intent.getIntExtra("oldIndex", -1);
		int newIndex = intent.getIntExtra("newIndex", -1);
		int oldViewId = intent.getIntExtra("oldViewId", 0);
		int newViewId = intent.getIntExtra("newViewId", 0);
		
		OnExtendedNavigateListener extNavListener = getExtendedListener();
		if (extNavListener != null) {
			// Fires for each broadcast that gets past the content check, whether or not this
			// activity's view is involved.
			extNavListener.onExtendedTabChanged(tabHostId, oldTag, newTag, oldIndex, newIndex);
		}
		
		// handle current view selection
		boolean currentIsSelected = System.identityHashCode(currentContent) == newViewId;
		
		// notify of selected
		if (currentIsSelected) {
			// Example: a switch from tab 0 to tab 2 whose newViewId equals this activity's content
			// hash calls onTabSelected with tab 2's tag, then the extended form with index 2.
			navigateListener.onTabSelected(newTag);
			
			if (extNavListener != null) {
				extNavListener.onExtendedTabSelected(tabHostId, newTag, newIndex);
			}
		}
		
		// Deselection is signalled on a match with "oldViewId"; both notifications can fire for
		// one broadcast.
		boolean currentIsDeselected = System.identityHashCode(currentContent) == oldViewId;
		
		// notify of deselected
		if (currentIsDeselected) {
			// Passes the old tag and old index, the values describing the tab being left.
			navigateListener.onTabDeselected(oldTag);
			
			if (extNavListener != null) {
				extNavListener.onExtendedTabDeselected(tabHostId, oldTag, oldIndex);
			}
		}
	}

}

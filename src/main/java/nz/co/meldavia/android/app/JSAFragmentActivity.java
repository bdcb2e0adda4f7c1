package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 *
 * JSA Fragment Activity
 *
 * Superclass for Activities in this project.
 *
 * Expects Application class to derive from JSAApplication.
 *
 *
 */
@Deprecated
public abstract class JSAFragmentActivity extends FragmentActivity {

	/************************************************************************/
	/*** Methods: Protected *************************************************/
	/************************************************************************/

	/**
	 * Called each time the menu is prepared.
	 * The menu may contain items added by the application.
	 * Mainly intended as a way for the application to prepare the menu
	 * and add any desired menu items.
	 * The method is only called if the menu is being used.
	 *
	 * @param menu Menu to be updated
	 *
	 * @return True if the menu should be shown
	 */
	protected boolean prepareMenu(Menu menu) {
		// Add standard menu items...
		JSAActivityUtil.addMenuItems(this, menu);

		return true;
	}

	/**
	 * Handles click on a menu item.
	 *
	 * This method should be overridden to handle any custom menu items.
	 * Returns true if the call was handled, false if not
	 * (in which case the base class expects the event to be
	 * handled by Android).
	 *
	 * N.B. This method is only called if the menu is being used.
	 *
	 * @param menuItem Menu item
	 *
	 * @return Returns true if handled, false if not
	 */
	protected boolean handleMenuItem(MenuItem menuItem) {
		// Handle the standard menu items...
		return JSAActivityUtil.handleMenuItem(this, menuItem);
	}

	/**
	 * Indicates if this class will call prepareMenu to update the activity's menu.
	 *
	 * @return True if this class will override the menu, false if not
	 */
	protected boolean usesJsaMenu() {
		// With the default false, both menu callbacks behave exactly like FragmentActivity's.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass must run first. The intent only reaches the application when it is a
		// JSAApplication; otherwise model handling is skipped.
		super.onCreate(savedInstanceState);

		// Check this is connected to a JSAApplication.

		if (!(this.getApplication() instanceof JSAApplication)) {
			// Architecture issue.
			// Means that forgot to extend JSAApplication, or forget to declare it in AndroidManifest.xml

			// Just need to return.
			return;
		}

		// Allow app to do its thing.

		((JSAApplication)getApplication()).onActivityIntent(this, getIntent());
	}

	/************************************************************************/
	/*** Actionbar calls ****************************************************/
	/************************************************************************/

	/**
	 * Initialise the contents of the activity's standard options menu.
	 *
	 * Calls prepareMenu to allow the app a chance to add menu items.
	 *
	 * N.B. The menu is only modified if usesJsaMenu returns true
	 * and the application is debuggable.
	 *
	 * @param menu Menu to be updated
	 *
	 * @return Returns true if both the parent class and prepareMenu want the menu shown
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass always builds its menu first, so its result is returned whenever the JSA
		// items are not added.
		boolean result;

		// Get parent class to do its job

		result = super.onCreateOptionsMenu(menu);

		// Allow app to modify menu
		// Only bother if menu is going to be used.

		if (!usesJsaMenu()) {
			return result;
		}

		// Only process if debugging mode.

		JSAApplication application = null;
		if (this.getApplication() instanceof JSAApplication) {
			application = ((JSAApplication) this.getApplication());
		}

		// Falls back to reading the flag from the context when the application is not a
		// JSAApplication.
		boolean debuggable = (application != null) ?
				application.isDebuggable() :
				JSAApplicationUtil.isDebuggable(this.getApplicationContext());

		// Release builds never get the standard items, even when usesJsaMenu returns true.
		if (!debuggable) {
			return result;
		}

		// Let app handle it.

		if (!this.prepareMenu(menu) || !result) {
			// Either failed or parent failed, so stop
			return false;
		}

		// Reached only when both prepareMenu and the superclass returned true. prepareMenu runs
		// first in the condition, so it runs even when the superclass refused.
		return true;
	}

	/**
	 * Called when a menu item is selected.
	 *
	 * Calls protected method handleMenuItem for the app to override.
	 *
	 * N.B. handleMenuItem is only called if usesJsaMenu returns true
	 * and the application is debuggable.
	 *
	 * @param menuItem Menu item selected
	 *
	 * @return Returns true if processed, false if not handled
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handleMenuItem is asked first. The superclass is only consulted when handleMenuItem
		// returns false.
		boolean result;

		// Allow app to handle the menu item
		// Only bother if menu is going to be used.

		if (!usesJsaMenu()) {
			// Do as normal
			return super.onOptionsItemSelected(menuItem);
		}

		// Only process if debugging mode.

		JSAApplication application = null;
		if (this.getApplication() instanceof JSAApplication) {
			application = ((JSAApplication) this.getApplication());
		}

		boolean debuggable = (application != null) ?
				application.isDebuggable() :
				JSAApplicationUtil.isDebuggable(this.getApplicationContext());

		// Outside debug builds handleMenuItem is skipped entirely.
		if (!debuggable) {
			// Do as normal
			return super.onOptionsItemSelected(menuItem);
		}

		// Process menu item.

		if (this.handleMenuItem(menuItem)) {
			// Handled
			result = true;
		} else if (super.onOptionsItemSelected(menuItem)) {
			// Handled
			result = true;
		} else {
			// Not handled
			result = false;
		}

		return result;
	}

} // End of class

package nz.co.meldavia.android.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * <ul>
 * <li>Simple {@link android.app.ListActivity}s may extend this so as to make it easier
 * to add the options menu.</li>
 * <li>Calls MeldaVia compatible {@link android.app.Application} class automatically,
 * if it exists, during <i>onCreate(...)</i>.</li>
 * </ul>
 */
public abstract class JSAListActivity extends ListActivity {
	
	/**
	 * Determines whether the options menu hooks are enabled or not.
	 *
	 * @return boolean
	 */
	protected boolean isMenuEnabled() {
		return false;
	}
	
	/**
	 * Populates the activity options {@link android.view.Menu}. Default implementation
	 * uses the {@link JSAActivityUtil#populateOptionsMenu(android.app.Activity, android.view.Menu)} and
	 * returns true.
	 *
	 * @param menu the {@link android.view.Menu} instance to populate
	 * @return boolean
	 */
	protected boolean populateMenu(Menu menu) {
		JSAActivityUtil.populateOptionsMenu(this, menu);
		return true;
	}
	
	/**
	 * Handles a single {@link MenuItem} selection. Default implementation is
	 * to refer to the {@link JSAActivityUtil#handleOptionsItemSelected(android.app.Activity, android.view.MenuItem)}.
	 *
	 * @param item a {@link MenuItem} instance
	 * @return boolean
	 */
	protected boolean handleMenuItem(MenuItem item) {
		return JSAActivityUtil.handleOptionsItemSelected(this, item);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Activities outside a JSAApplication skip the creation callback without error.
		if (!(getApplication() instanceof JSAApplication)) {
			return;
		}
		
		JSAApplication application = (JSAApplication) getApplication();
		application.onActivityIntent(this, getIntent());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean resultBase = super.onCreateOptionsMenu(menu);
		
		// Subclasses must override isMenuEnabled to opt in; by default both menu hooks defer
		// entirely to the framework.
		if (!isMenuEnabled()) {
			return resultBase;
		}
		
		JSAApplication app = this.getApplication() instanceof JSAApplication ? (JSAApplication) this.getApplication() : null;
		
		// An application object that is not a JSAApplication falls back to the utility check
		// against the application context.
		boolean menuEnabled = app != null ? app.isOptionsMenuEnabled() : JSAApplicationUtil.isOptionsMenuEnabled(this.getApplicationContext());
		if (!menuEnabled) {
			return resultBase;
		}
		
		// populateMenu runs first, so the menu is filled even when the base result is false; the
		// menu is shown only if both agree.
		boolean result = populateMenu(menu) && resultBase;
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (!isMenuEnabled()) {
			return super.onOptionsItemSelected(item);
		}
		
		JSAApplication app = this.getApplication() instanceof JSAApplication ? (JSAApplication) this.getApplication() : null;
		
		boolean menuEnabled = app != null ? app.isOptionsMenuEnabled() : JSAApplicationUtil.isOptionsMenuEnabled(this.getApplicationContext());
		if (!menuEnabled) {
			return super.onOptionsItemSelected(item);
		}
		
		// The hook gets the first chance at the item; the framework handler runs only when the
		// hook returns false.
		boolean result = handleMenuItem(item) || super.onOptionsItemSelected(item);
		return result;
	}
	
}

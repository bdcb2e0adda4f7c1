/*
 * Builds the frame of a screen with a navigation drawer and routes the application model's
 * property changes through an overridable hook. onCreate makes the toolbar the action bar, reuses
 * or adds the drawer fragment, and ties a toggle to the drawer layout. Each drawer method checks
 * drawerLayout or drawerToggle for null, so a layout without drawer_layout still works, just with
 * no drawer. drawerEnabled controls both the toggle icon and whether the drawer can be swiped
 * open, and updateDrawerState applies it.
 */
package uk.co.braratra.android.library.ui.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;

/**
 * An activity with a navigation drawer: the drawer fragment (in the layout's navigation_drawer
 * container) lists the activity's items, and the toolbar's toggle opens it. Subclasses give the
 * layout ({@link #getLayoutId()}, holding drawer_layout and navigation_drawer) and handle the
 * model's property changes in {@link #handleEvent}. Its menu's refresh reads the shop's lists
 * afresh.
 */
public abstract class SDINavigationDrawerActivity extends SDIBaseActivity {

	/** The drawer fragment, found or added in onCreate. */
	protected SDIBaseNavigationDrawerFragment navigationDrawer;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private boolean drawerEnabled = true;

	@LayoutRes
	protected abstract int getLayoutId();

	@Override
	protected int getLayoutResId() {
		return getLayoutId();
	}

	/**
	 * Handles a property change of the application model; true if it was handled. The default
	 * leaves it to the base activity.
	 */
	protected boolean handleEvent(JSAPropertyChangeEvent event) {
		return super.onPropertyChanged(event);
	}

	/**
	 * Every property change goes to handleEvent. A subclass overrides handleEvent and calls super
	 * for what it does not handle, which then reaches the base activity's onPropertyChanged.
	 */
	@Override
	protected boolean onPropertyChanged(JSAPropertyChangeEvent event) {
		return handleEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the toolbar is the action bar
		final Toolbar toolbar = findToolbar();
		// A toolbar becomes the action bar only when none is set yet, so one that was already set
		// is kept.
		if (toolbar != null && getSupportActionBar() == null) {
			setSupportActionBar(toolbar);
		}

		// drawer fragment: restored with the activity, or added once
		navigationDrawer = (SDIBaseNavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// After a restore, the fragment manager has already recreated the drawer fragment in
		// navigation_drawer, and adding another would stack a second copy. commitNow attaches a
		// new fragment before onCreate goes on, so navigationDrawer is live when the method
		// returns.
		if (navigationDrawer == null) {
			navigationDrawer = new SDIBaseNavigationDrawerFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, navigationDrawer).commitNow();
		}

		// drawer and its toggle
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// With no drawer_layout, drawerToggle stays null and every drawer call below does nothing.
		if (drawerLayout != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.sdi_navigation_drawer_open, R.string.sdi_navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
		}
		updateDrawerState();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the activity's state is restored, so the toggle icon matches whether the
		// drawer came back open or closed.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// the toggle opens and closes the drawer
		if (drawerEnabled && drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// refresh: the shop's lists are read afresh
		if (item.getItemId() == R.id.action_refresh) {
			SDIApplication.getApplicationModel().getShopHomeModel().clearShopCache();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// an open drawer closes first
		if (isDrawerOpen()) {
			closeDrawer();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Only the start-side drawer is checked and closed. The result is false when the layout has no
	 * drawer.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/** A fragment of the drawer's items was created: the toolbar shows the drawer's toggle. */
	public void onDrawerFragmentCreated() {
		enableDrawer();
	}

	/** The drawer may be opened again, by the toggle or by a swipe. */
	public void enableDrawer() {
		drawerEnabled = true;
		updateDrawerState();
	}

	/** Shows the toggle (and unlocks the drawer) while the drawer is enabled. */
	public void updateDrawerState() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Home-as-up is switched on whatever drawerEnabled is. The toggle then shows its
			// drawer icon when the drawer is enabled and the plain up arrow when it is not.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(drawerEnabled);
			drawerToggle.syncState();
		}
		if (drawerLayout != null) {
			// LOCK_MODE_LOCKED_CLOSED also blocks a swipe from the edge, so a disabled drawer
			// cannot be opened at all.
			drawerLayout.setDrawerLockMode(drawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/** Redraws the drawer's items (e.g. after the user signed in or out). */
	public void refreshDrawer() {
		if (navigationDrawer != null) {
			navigationDrawer.refresh();
		}
	}
}

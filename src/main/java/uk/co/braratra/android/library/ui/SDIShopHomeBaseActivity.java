/*
 * Sets up the shop's drawer screen for subclasses, which supply the drawer entries, a default
 * entry and a way to recreate themselves. On create it refuses to start when the runtime config
 * has the shop disabled, and it opens login when the intent asks for it. It then builds the drawer
 * and selects the entry at the intent's index. onNewIntent repeats the login and selection steps
 * and can also recreate the activity, while refreshNavItems rebuilds the drawer when login state
 * may have changed, keeping the current selection when it still exists.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import java.util.List;

import javax.inject.Inject;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavigationDrawerCallbacks;
import uk.co.braratra.android.library.ui.core.SDINavigationDrawerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;

public abstract class SDIShopHomeBaseActivity extends SDINavigationDrawerActivity implements SDIBaseNavigationDrawerFragment.DrawerFragmentListener, NavigationDrawerCallbacks, SDIMusicPlayerFragment.FragmentListener {

    @Inject
    SDIRuntimeConfig mRuntimeConfig;


    protected abstract void recreateActivity();

    @Nullable
    protected abstract SDIBaseNavigationDrawerFragment.NavDrawerItem getDefaultNavItem();

    @NonNull
    protected abstract List<? extends SDIBaseNavigationDrawerFragment.NavDrawerItem> getNavDrawerItems();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // shop check
        if (SDIApplication.getRuntimeConfig().isShopEnabled() == false) {
            // The check comes before super.onCreate, so a disabled shop throws before any activity
            // setup runs.
            throw new IllegalStateException("shop inaccessible");
        }

        super.onCreate(savedInstanceState);

        // force?
        boolean forceLoginScreen = getIntent().getBooleanExtra(SDIShopHomeActivity.EXTRA_NAVIGATE_TO_LOGIN, false);
        if (forceLoginScreen && !SDIShopHelper.isLoggedIn(this)) {
            mRuntimeConfig.showLogin(this, true);
        }

        // setup nav items
        refreshNavItems();

        // default tab
        int defaultNavItemIndex = getIntent().getIntExtra(SDIShopHomeActivity.EXTRA_NAVIGATE_TO_INDEX, 0);
        // The index defaults to 0 and is used directly on the freshly built getNavDrawerItems
        // list, so it must be below that list's size.
        navigationDrawer.setSelectedItem(getNavDrawerItems().get(defaultNavItemIndex));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // force?
        boolean forceLoginScreen = intent.getBooleanExtra(SDIShopHomeActivity.EXTRA_NAVIGATE_TO_LOGIN, false);
        if (forceLoginScreen && !SDIShopHelper.isLoggedIn(this)) {
            mRuntimeConfig.showLogin(this, true);
        }

        // recreate?
        boolean clearShopData = intent.getBooleanExtra(SDIShopHomeActivity.EXTRA_CLEAR_SHOP_DATA, false);
        if (clearShopData) {
            // Recreation is requested before the selection below runs. The index is read from this
            // new intent and defaults to 0, so a new intent without one returns the drawer to its
            // first entry.
            recreateActivity();
        }

        // navigation set?
        int defaultNavItemIndex = intent.getIntExtra(SDIShopHomeActivity.EXTRA_NAVIGATE_TO_INDEX, 0);
        navigationDrawer.setSelectedItem(getNavDrawerItems().get(defaultNavItemIndex));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            // disable up navigation
            case (android.R.id.home):
                // Returning false for the home item skips super, so no up navigation is performed
                // from here.
                return false;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void onLoginRequested() {

        refreshNavItems();
    }


    protected void refreshNavItems() {

        if (navigationDrawer == null) {
            // not ready
            return;
        }

        // nav drawer items
        NavDrawerItem selectedItem = navigationDrawer.getSelectedItem();
        int selectedPosition = navigationDrawer.getSelectedPosition();
        List<? extends NavDrawerItem> items = getNavDrawerItems();

        // something to select?
        NavDrawerItem newItemToSelect;
        // An empty list clears the selection; with no previous selection, the subclass's default
        // entry is used.
        if (items.size() == 0) {
            // nothing to select
            newItemToSelect = null;
        }
        else {
            // previous selected item
            if (selectedItem == null) {

                // default item
                newItemToSelect = getDefaultNavItem();
            }
            else {

                // The previous selection is kept when the rebuilt list still contains it, going by
                // the items' equals. Otherwise the entry one above the old position is picked,
                // clamped to the list: old position 3 in a five-item list picks 2, and old
                // position 0 picks 0.
                if (items.contains(selectedItem)) {

                    // previous selection
                    newItemToSelect = selectedItem;
                }
                else {

                    // try to select previous position
                    int newSelectedPosition = Math.max(0, Math.min(selectedPosition - 1, items.size() - 1));

                    newItemToSelect = items.get(newSelectedPosition);
                }
            }
        }

        navigationDrawer.setNavItems(items, newItemToSelect);
    }


    /**
     * Only opens login through the runtime config; the drawer selection is not changed.
     */
    public void selectNavItem() {

        // login screen
        mRuntimeConfig.showLogin(getActivity(), true);
    }


    public void onConfigRequested() {

        mRuntimeConfig.launch(this);
    }

    @Override
    public void refreshDrawer() {

        // change nav drawer login state
        navigationDrawer.refresh();
    }

}

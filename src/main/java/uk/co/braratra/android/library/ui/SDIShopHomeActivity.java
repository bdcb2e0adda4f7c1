/*
 * Runs the shop's home screen inside a navigation drawer. The drawer lists home, music, wish list,
 * downloads, charts and genre entries, and a chosen entry either swaps a fragment into the shared
 * container or starts another activity. Most routes into shop content first check the
 * external-storage read and write grants; when either is missing, they ask for the grants instead
 * of navigating. The grant results arrive in onRequestPermissionsResult, which records refusals
 * for onPostResume to explain in a dialog. Separately, property-change events and each resume run
 * an update check that either shows an update dialog or schedules a daily alarm.
 */
package uk.co.braratra.android.library.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.util.SDIModelJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIPermissionDescriptionDialogFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopEditorialGridActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopMerchandisingGridActivity;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;

public class SDIShopHomeActivity extends SDIShopHomeBaseActivity implements JSAOnEventListener<JSAPropertyChangeEvent>, SDISnackable, SDIShopHomeSectionedListFragment.FragmentListener, SDIPermissionDescriptionDialogFragment.DialogListener {

    /**
     * The base class reads this as a position in the list from getNavDrawerItems, so one number
     * can mean different entries. Logged out, index 2 is downloads; logged in, the wish list is
     * inserted and index 2 is the wish list. The value goes straight to List.get, so it must be
     * below the list size; a missing extra defaults to 0, which is home.
     */
    static final String EXTRA_NAVIGATE_TO_INDEX = "extra_navigate_to_index";
    /**
     * When this is true and the user is not logged in, the base class asks the runtime config to
     * show login, both on create and on a new intent.
     */
    static final String EXTRA_NAVIGATE_TO_LOGIN = "extra_navigate_to_login";
    /**
     * Only the base class's onNewIntent reads this; a true value makes it call recreateActivity,
     * which recreates this activity.
     */
    static final String EXTRA_CLEAR_SHOP_DATA = "extra_clear_shop_data";

    @Inject
    protected SDIRuntimeConfig mRuntimeConfig;

    /**
     * Kept so checkForUpdate can skip building a second dialog while one is still showing, and so
     * onDestroy can dismiss it.
     */
    private AlertDialog updateDialog = null;

    /**
     * Set in onCreate from SDIPackageUtil; it gates both the check in onResume and the
     * event-driven check in onUpdateEvent.
     */
    private boolean updateCheckEnabled;

    /**
     * onRequestPermissionsResult fills this with each refused permission name, and onPostResume
     * drains it into one explanation dialog.
     */
    private List<String> deniedPermissions = new ArrayList<>();


    /**
     * Asks only for the storage permissions not yet granted; below API 23 these are granted at
     * install, so it returns without asking. The request code 1337 must match the check in
     * onRequestPermissionsResult, or the results go straight to super and neither the folder jobs
     * nor the refusal list see them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermissions() {

        // api 23 check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // build permission list
        List<String> permissions = new ArrayList<>();

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // request
        requestPermissions(JSAArrayUtil.toTypedArray(permissions, String.class), 1337);
    }


    /**
     * True only when both storage permissions are held; before API 23 there is no runtime grant,
     * so it reports true. Callers treat false as a reason to request the grants and drop the
     * navigation they were about to do, so the user repeats the tap after granting.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStoragePermissions() {

        // api 23 check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * @return A new Intent that clears the shops data.
     */
    @NonNull
    public static Intent newClearDataIntent(@NonNull final Context context) {

        // Only the clear flag is set, so when the base class handles this in onNewIntent the index
        // extra defaults to 0 and home is selected as well.
        Intent intent = new Intent(context, SDIShopHomeActivity.class);
        intent.putExtra(EXTRA_CLEAR_SHOP_DATA, true);

        return intent;
    }


    /**
     * @param context               A context to build an intent against.
     * @param navigateToIndex       The nav drawer item index to navigate to.
     * @param activityExtras        Extras to add to the intent.
     * @return An Intent that opens the Shop Activity.
     */
    @NonNull
    public static Intent newIndexIntent(@NonNull final Context context, final int navigateToIndex, @Nullable final Bundle activityExtras) {

        Intent intent = new Intent(context, SDIShopHomeActivity.class);
        intent.putExtra(EXTRA_NAVIGATE_TO_INDEX, navigateToIndex);

        if (activityExtras != null)
        {
            // putExtras runs after the index is set, so a key of the same name in activityExtras
            // replaces the index passed as an argument.
            intent.putExtras(activityExtras);
        }

        return intent;
    }


    /**
     * @param context               A context to build an intent against.
     * @param navigateToLoginScreen True if the login screen should be shown as soon as possible.
     * @param activityExtras        Extras to add to the intent.
     * @return An Intent that opens the Shop Activity.
     */
    @NonNull
    public static Intent newLoginIntent(@NonNull final Context context, final boolean navigateToLoginScreen, @Nullable final Bundle activityExtras) {

        Intent intent = new Intent(context, SDIShopHomeActivity.class);
        intent.putExtra(EXTRA_NAVIGATE_TO_LOGIN, navigateToLoginScreen);

        // As in newIndexIntent, a key of the same name in activityExtras overrides the login flag
        // set above.
        if (activityExtras != null) {
            intent.putExtras(activityExtras);
        }

        return intent;
    }


    /**
     * Maps a permission name to its rationale text for the onPostResume dialog. Any other name
     * yields an empty string, which still takes a slot, and a blank-line separator, in the joined
     * message.
     */
    private String getPermissionRationale(String permission) {

        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return getString(R.string.sdi_permission_rationale_write_external_storage);
        }

        if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return getString(R.string.sdi_permission_rationale_read_external_storage);
        }

        // not required
        return "";
    }


    /**
     * handleEvent calls this for the update-available property; the flag check keeps event-driven
     * checks off when onCreate found update checks disabled.
     */
    private void onUpdateEvent(JSAPropertyChangeEvent event) {

        // check?
        if (updateCheckEnabled == false) {
            return;
        }

        // if an update exists and a dialog isn't shown, show the dialog
        checkForUpdate();
    }


    protected void setNavTitle(String activityTitle, int type) {
        setTitle(activityTitle);
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // SDIShopHomeSectionedListFragment.FragmentListener Method(s)
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    public void showMerchandisingSection(String uri, String heading) {

        // This guard is repeated in each fragment callback below: without both grants it requests
        // them and this navigation is dropped.
        if (hasStoragePermissions() == false) {
            requestStoragePermissions();
            return;
        }

        SDIShopMerchandisingGridActivity.start(this, heading, uri);
    }

    @Override
    public void showEditorialSection(String type, String heading, String path) {

        if (hasStoragePermissions() == false) {
            requestStoragePermissions();
            return;
        }

        SDIShopEditorialGridActivity.start(this, heading, path, type);
    }

    @Override
    public void openRelease(SDIShopReleaseActivity.ActivityExtras extras, String upMode) {

        //permissions check
        if (hasStoragePermissions() == false) {
            requestStoragePermissions();
            return;
        }

        SDIShopReleaseActivity.start(this, extras, upMode);
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // BASE CLASS IMPLEMENTATION
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    protected boolean handleEvent(JSAPropertyChangeEvent event) {

        // update event
        if (event.equals("partner_update_available")) {
            onUpdateEvent(event);
            return true;
        }

        // An access-token change rebuilds the drawer through onLoginRequested, so the wish list
        // entry follows the login state. Both matched events return true without calling super.
        if(event.equals("access_token")) {
            onLoginRequested();
            return true;
        }

        return super.handleEvent(event);
    }

    /**
     * Maps a drawer entry type to an action. Type 0 opens preferences, and 104 and 105 start the
     * music and download screens after the storage check; all of these return false. Only 100 to
     * 103 return true, the types that showNavFragment draws inside this activity. Unknown types,
     * including the -1 of the untitled drawer entry, also return false.
     */
    public boolean onNavItemSelected(@NonNull NavDrawerItem drawerItem) {

        switch(drawerItem.getType())
        {
            case 0: { // account
                SDIAnalyticsUtil.drawerSettings();
                SDIPreferenceActivity.start(getActivity(), 0);
                return false;
            }

            case 104: { // music
                // Analytics is recorded before the permission check, so a tap that ends in a
                // permission request still counts; the same order is used for downloads.
                SDIAnalyticsUtil.drawerYourMusic();

                // permissions check
                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return false;
                }

                SDIMusicMainActivity.start(this);
                return false;
            }

            case 105: { // downloads
                SDIAnalyticsUtil.drawerDownloads();

                // permissions check
                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return false;
                }

                // download list
                SDIDownloadTrackListActivity.start(this);

                return false;
            }

            // discover, charts, genre and wish list are shown in this activity
            case 100:
            case 101:
            case 102:
            case 103: {
                return true;
            }

            default: {
                return false;
            }
        }
    }


    /**
     * For types 100 to 103, replaces the content of fragment_container. Each branch looks up a
     * fragment by its tag and creates one only when none exists, then replaces using that same tag
     * so a later call finds it again. Home is the only branch without the storage check, so it is
     * shown even without the grants.
     */
    @Override
    public void showNavFragment(@Nullable NavDrawerItem drawerItem) {

        // null item?
        if (drawerItem == null) {
            return;
        }

        // reference to fragment manager
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // item specific
        switch(drawerItem.getType())
        {
            case 100: { // discover

                // set fragment title
                setNavTitle(getString(R.string.sdi_nav_item_title_home), drawerItem.getType());

                // load or re-use existing fragment
                Fragment discoveryFragment = fragmentManager.findFragmentByTag("discover");
                if (discoveryFragment == null) {
                    discoveryFragment = SDIShopHomeSectionedListFragment.newInstance("Shop home", "Recommended");
                }

                // commit transaction
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, discoveryFragment, "discover");
                // commitAllowingStateLoss lets the replace go through even after the activity's
                // state has been saved; the cost is that the change is missing from that saved
                // state.
                transaction.commitAllowingStateLoss();

                return;
            }
            case 101: { // charts

                // permissions check
                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return;
                }

                // Here analytics comes after the permission check, unlike the music and downloads
                // drawer actions, so attempts that end in a permission request are not counted.
                SDIAnalyticsUtil.drawerCharts();

                // set fragment title
                setNavTitle(getString(R.string.sdi_nav_item_title_charts), drawerItem.getType());

                // load or re-use existing fragment
                Fragment chartsFragment = fragmentManager.findFragmentByTag("charts");
                if (chartsFragment == null) {
                    chartsFragment = SDIShopChartsContainerFragment.newInstance();
                }

                // commit transaction
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, chartsFragment, "charts");
                transaction.commitAllowingStateLoss();

                return;
            }

            case 102: { // genre

                // permissions check
                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return;
                }

                SDIAnalyticsUtil.drawerGenres();

                // set fragment title
                setNavTitle(getString(R.string.sdi_nav_item_title_genre), drawerItem.getType());

                // load or re-use existing fragment
                Fragment discoveryFragment = fragmentManager.findFragmentByTag("genre");
                if (discoveryFragment == null) {
                    discoveryFragment = SDIShopGenreListFragment.newInstance();
                }

                // commit transaction
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, discoveryFragment, "genre");
                transaction.commitAllowingStateLoss();

                return;
            }
            case 103: { // wish list

                // permissions check
                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return;
                }

                SDIAnalyticsUtil.drawerWishlist();

                // set fragment title
                setNavTitle(getString(R.string.sdi_title_wish_list), drawerItem.getType());

                // load or re-use existing fragment
                Fragment wishlistFragment = fragmentManager.findFragmentByTag("wishlist");
                if (wishlistFragment == null) {
                    wishlistFragment = SDIMusicWishlistListFragment.newInstance();
                }

                // commit transaction
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, wishlistFragment, "wishlist");
                transaction.commitAllowingStateLoss();

                return;
            }

            default: {
                return;
            }

        }

    }

    /**
     * The layout must provide fragment_container, used by showNavFragment and
     * onRequestPermissionsResult, and coordinator, used by getSnackbarView.
     */
    protected int getLayoutId() {
        return R.layout.activity_shop_home;
    }


    @Override
    public View getSnackbarView() {
        // findViewById returns null if the current layout has no view with this id.
        return findViewById(R.id.coordinator);
    }


    /**
     * Compares the running version name with the stored update version; with nothing stored, the
     * current version fills both sides, so isNewerVersion compares a version with itself. When an
     * update is found it shows the dialog. Otherwise, when the update manager is enabled and the
     * stored timestamp is more than a day old, it reschedules an alarm that starts SDIUpdateAlarm
     * a day later.
     */
    protected void checkForUpdate() {

        final SharedPreferences appPrefs = SDIApplication.getPrivatePreferences();
        final SharedPreferences adminPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // check for update
        String currentAppVersion = SDIPackageUtil.getVersionName(getApplicationContext());
        String updateVersion = appPrefs.getString("update_version_name", currentAppVersion);
        boolean isUpdateFlagSet = adminPrefs.getBoolean("admin_pref_update_available", false);
        boolean isUpdateAvailable = SDIPackageUtil.isNewerVersion(currentAppVersion, updateVersion);

        // update the stored available update preference as required and show dialog
        boolean shouldShowDialog = isUpdateAvailable;
        // The admin flag is rewritten only when it disagrees with the computed result, so it
        // mirrors isUpdateAvailable without a write on every check.
        if (isUpdateFlagSet != isUpdateAvailable) {
            adminPrefs.edit().putBoolean("admin_pref_update_available", isUpdateAvailable).apply();
        }

        // show dialog?
        if (shouldShowDialog) {

            // dialog reference
            if (updateDialog == null || !updateDialog.isShowing()) {

                // dialog builder
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                // listener
                SDIUpdateDialogListener listener = new SDIUpdateDialogListener(this);

                // framework drawable
                dialogBuilder.setIcon(17301569);
                dialogBuilder.setTitle(R.string.sdi_dialog_title_update);
                // The format string gets the toolbar title as its single argument.
                dialogBuilder.setMessage(String.format(getString(R.string.sdi_dialog_message_format_update), getString(R.string.sdi_toolbar_title)));
                dialogBuilder.setPositiveButton(R.string.sdi_button_ok, listener);

                // create and show dialog
                updateDialog = dialogBuilder.create();
                updateDialog.show();
            }
        }
        else {

            // don't alarm all the time
            long lastAlarmTimestamp = appPrefs.getLong("admin_pref_update_alarm", -1);
            long currentTimestamp = System.currentTimeMillis();

            // 86400000 ms is 24 × 60 × 60 × 1000, one day. With no stored timestamp, the default
            // of -1 makes the difference larger than that, so the first check always qualifies.
            boolean shouldAlarm = ((currentTimestamp - lastAlarmTimestamp) > 86400000L);

            // alarm for updates
            if (SDIApplication.getUpdateManager().isEnabled() && shouldAlarm) {

                SDIApplication.execute(new Runnable() {
                    @Override
                    public void run() {

                        // refresh timestamp
                        appPrefs.edit().putLong("admin_pref_update_alarm", System.currentTimeMillis()).apply();

                        // alarm manager
                        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        // pending intents
                        Intent updateAlarmIntent = new Intent(getApplicationContext(), SDIUpdateAlarm.class);
                        // The same component, request code 0 and flags 0 yield a matching
                        // PendingIntent each time. So the cancel below removes any alarm set by an
                        // earlier check before a new one-shot alarm is set one day of elapsed time
                        // ahead, waking the device if needed.
                        PendingIntent pendingUpdateIntent = PendingIntent.getService(getApplicationContext(), 0, updateAlarmIntent, 0);

                        // stop old check
                        alarmMgr.cancel(pendingUpdateIntent);

                        // check again in 24 hours
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, pendingUpdateIntent);
                    }
                });
            }
        }
    }

    /**
     * Entry point for fragments that need storage access; it asks for whichever of the two
     * permissions are still missing, without the check the navigation paths do first.
     */
    public void onStoragePermissionNeeded() {

        requestStoragePermissions();
    }

    public void onFragmentCallback() {

    }


    @Override
    @Nullable
    protected NavDrawerItem getDefaultNavItem() {
        // Type 100 matches the home entry, so refreshNavItems falls back to home when nothing was
        // selected before.
        return new NavDrawerItem(getString(R.string.sdi_nav_item_title_discover), R.drawable.sdi_ic_drawer_discover, 100);
    }


    /**
     * Builds the drawer list in display order. The wish list entry appears only when SDIShopHelper
     * reports a login, and the genre entry only when the runtime config enables it, so the
     * positions after those points shift for index-based navigation.
     */
    @Override
    @NonNull
    protected List<? extends NavDrawerItem> getNavDrawerItems() {

        // shop access
        final boolean isShopAccessible = SDIShopHelper.isLoggedIn(getActivity());

        // nav drawer items
        List<NavDrawerItem> items = new ArrayList<>();
        items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_home), R.drawable.sdi_ic_drawer_discover, 100));
        items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_music), R.drawable.sdi_ic_drawer_music, 104));
        if (isShopAccessible) {
            items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_wish_list), R.drawable.sdi_ic_drawer_wishlist, 103));
        }
        items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_downloads), R.drawable.sdi_ic_drawer_downloads, 105));
        // An entry with no title, icon -1 and type -1; both onNavItemSelected and showNavFragment
        // fall to their default branch for it.
        items.add(new NavDrawerItem(null, -1, -1));
        items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_charts), R.drawable.sdi_ic_drawer_charts, 101));

        if (mRuntimeConfig.isGenreEnabled()) {
            items.add(new NavDrawerItem(getString(R.string.sdi_nav_item_title_genre), R.drawable.sdi_ic_drawer_genre, 102));
        }

        return items;
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // CLASS OVERRIDE(S)
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate throws before this point if the runtime config has the shop disabled.
        // It has also already built the drawer and selected the entry named by the intent.
        super.onCreate(savedInstanceState);

        // activity title
        setTitle(getString(R.string.sdi_nav_item_title_home));

        // version check
        updateCheckEnabled = SDIPackageUtil.isUpdateCheckEnabled(getApplicationContext());

        final SharedPreferences appPrefs = SDIApplication.getPrivatePreferences();
        final Context applicationContext = getApplicationContext();

        // SDIHelper is initialised with the application context and the private preferences only
        // after the base setup in super.onCreate has run.
        SDIHelper.initialise(applicationContext, appPrefs);

        // permissions
        if (hasStoragePermissions() == false) {
            // Asking at startup brings up the prompt before any storage-dependent entry is picked;
            // the result arrives in onRequestPermissionsResult.
            requestStoragePermissions();
        }
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // ACTIVITY OVERRIDE(S)
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Two menu resources are inflated into the same menu, the screen's own first and the
        // shared globals second, before the menu is passed to super.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_shop_activity_shop_home, menu);
        inflater.inflate(R.menu.shop_menu_globals, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the update dialog's window from outliving the activity.
        if (updateDialog != null)
        {
            updateDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh is intercepted only when storage grants are missing: it then requests them and
        // returns true. Otherwise the case ends without a return and the item reaches super.
        switch(item.getItemId()) {
            case (R.id.action_refresh): {

                if (hasStoragePermissions() == false) {
                    requestStoragePermissions();
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        // DialogFragment.show commits a fragment transaction, so it runs here, once the activity
        // is active again, rather than inside the permission callback. The rationales are joined
        // with a blank line between them; two refusals give "write text\n\nread text".
        if (deniedPermissions.size() > 0) {

            String title = getString(R.string.sdi_permission_rationale_heading);
            StringBuilder messageBuilder = new StringBuilder();

            for(int i = 0; i < deniedPermissions.size(); i++) {
                if (i != 0) {
                    messageBuilder.append("\n\n");
                }
                messageBuilder.append(getPermissionRationale(deniedPermissions.get(i)));
            }

            SDIPermissionDescriptionDialogFragment permissionDialog = SDIPermissionDescriptionDialogFragment.newInstance(title, messageBuilder.toString());
            permissionDialog.show(getSupportFragmentManager(), "PERMISSION_DESCRIPTION_DIALOG");

            // Clearing after showing means each refusal is explained once; a later refusal fills
            // the list again.
            deniedPermissions.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Grants and refusals are matched by index across the two parallel arrays. Each granted
        // entry starts both storage-folder jobs, so two grants in one result start them twice.
        if (requestCode == 1337) {   // permissions

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    SDIDatabaseJobLauncher.UpdateStorageFoldersIntentService.startUpdateStorageFolders(this);
                    SDIModelJobUtil.CacheStorageFolderStatesIntentService.startCacheStorageFolderStates(this);
                }
                else {
                    deniedPermissions.add(permissions[i]);
                }
            }

            // Only when the home fragment is the one in the container is it told to refresh its
            // editorial lists and visibility; other fragments are left as they are.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof SDIShopHomeSectionedListFragment) {
                ((SDIShopHomeSectionedListFragment)fragment).refreshEditorialLists();
                ((SDIShopHomeSectionedListFragment)fragment).updateVisibility();
            }
        }

        // super is called for every request code, this one included.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check for updates
        if (updateCheckEnabled) {
            // Runs on every resume, so returning to the screen checks the stored update version
            // again and can show the dialog again after it was dismissed.
            checkForUpdate();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // When the navigation policy forbids the shop, the music screen is started; this activity
        // is not finished here.
        if (!SDIUiApplication.getInstance().getNavigationPolicy().allowShopNavigation()) {
            SDIMusicMainActivity.start(this);
        }
    }

    @Override
    protected void recreateActivity() {
        // The base class calls this when a new intent carries the clear-shop-data flag.
        recreate();
    }

}

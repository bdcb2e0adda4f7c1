/*
 * Adds and handles developer options menu items, identifying each item by its title text rather
 * than by an id. addMenuItems and handleMenuItem check developer mode first, so in other builds
 * nothing is added and every item is reported as unhandled. The populate and handle aliases only
 * forward to them.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The options menu items that JSA activities add: in developer mode, an item that e-mails the
 * application information.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class JSAActivityUtil {

    /** Title of the developer item that e-mails the application information. */
    public static final String EMAIL_APPLICATION_INFO = "Email application info";

    /** Adds the standard items: the developer items in developer mode. */
    public static void addMenuItems(Activity activity, Menu menu) {
        if (JSAApplicationUtil.isDevMode(activity.getApplicationContext())) {
            addDevMenuItems(activity, menu);
        }
    }

    /** Handles a standard item; false when the item is not one. */
    public static boolean handleMenuItem(Activity activity, MenuItem menuItem) {
        // The && short-circuits, so outside developer mode the item is never compared at all.
        return JSAApplicationUtil.isDevMode(activity.getApplicationContext()) && handleDevMenuItem(activity, menuItem);
    }

    /** Same as {@link #addMenuItems(Activity, Menu)}. */
    public static void populateOptionsMenu(Activity activity, Menu menu) {
        addMenuItems(activity, menu);
    }

    /** Same as {@link #handleMenuItem(Activity, MenuItem)}. */
    public static boolean handleOptionsItemSelected(Activity activity, MenuItem menuItem) {
        return handleMenuItem(activity, menuItem);
    }

    public static void addDevMenuItems(Context context, Menu menu) {
        addMenuItem(context, menu, EMAIL_APPLICATION_INFO);
    }

    /** Handles a developer item; false when the item is not one. */
    public static boolean handleDevMenuItem(Activity activity, MenuItem menuItem) {
        if (isMenuItem(activity, menuItem, EMAIL_APPLICATION_INFO)) {
            JSAApplicationUtil.emailApplicationInfo(activity);
            return true;
        }
        return false;
    }

    /** Adds an item with the title, unless the menu already has one. */
    public static void addMenuItem(Context context, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matching by title makes repeated calls harmless: calling addMenuItems twice, e.g.
            // from each onCreateOptionsMenu, still leaves one item. String.valueOf turns a null
            // title into "null" for the comparison.
            if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
                return;
            }
        }
        // menu.add with only a title gives the item no id of its own, which is why handling goes
        // by title.
        menu.add(title);
    }

    /** True when the item has the title. */
    public static boolean isMenuItem(Context context, MenuItem menuItem, String title) {
        // A null item is never a match; the comparison is exact and case-sensitive.
        return menuItem != null && title.equals(String.valueOf(menuItem.getTitle()));
    }
}

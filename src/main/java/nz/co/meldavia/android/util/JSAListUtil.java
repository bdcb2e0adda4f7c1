/*
 * Sets the adapter on any list or grid view through their shared AbsListView type, so callers need
 * not know which kind they hold.
 */
package nz.co.meldavia.android.util;

import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * List view helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAListUtil {

    /**
     * Sets the adapter of a list or grid view; {@link AbsListView#setAdapter} is only public from
     * API 11, through the subclasses.
     */
    public static void setAdapter(AbsListView listView, ListAdapter adapter) {
        listView.setAdapter(adapter);
    }
}

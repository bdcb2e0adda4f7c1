/*
 * Lays out an activity with its content beside a drawer of debug items and builds the item views
 * there. Items are recorded per section in the order first added. They are shown at once if the
 * drawer exists; otherwise they are all shown together when inflateContent creates it. Each
 * section gets one vertical layout topped by its title, made when its first item is shown. Each
 * item makes its own view and keeps it, so its setters can update the view afterwards. Destroy
 * callbacks are kept here and run through JDDActivity.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.braranex.android.daggerdrawer.R;

/**
 * Holds an activity's content and, in a drawer beside it, debug items grouped under section titles.
 * Items may be added before or after the content is inflated; their views are made once the
 * drawer exists.
 *
 */
public class JDDActivityContainer {
    /**
     * Insertion-ordered, so sections pending at inflation are shown in the order each name was
     * first used.
     */
    private final Map<String, List<ContainerItem>> sections = new LinkedHashMap<>();
    /**
     * Maps a section name to its layout in the drawer; an entry exists only once an item of that
     * section has been shown.
     */
    private final Map<String, ViewGroup> sectionViews = new HashMap<>();
    /**
     * Run in the order added, by dispatchDestroy.
     */
    private final List<ActivityContainerLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();
    /**
     * The activity whose content this container holds, or null before any is inflated.
     */
    Activity activity;
    /**
     * Null until inflateContent runs; add uses it to decide whether to make a view now or leave
     * the item for inflation.
     */
    private ViewGroup drawerItems;

    /**
     * Sets the activity's content view to the layout, inside the drawer, and shows the items added
     * so far.
     *
     * @param activity the activity
     * @param layoutId the content layout
     * @return the view group the layout was inflated into
     */
    public ViewGroup inflateContent(@NonNull Activity activity, @LayoutRes int layoutId) {
        // Set first, because showItem builds views with this activity as their context.
        this.activity = activity;
        activity.setContentView(R.layout.daggerdrawer_container);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.daggerdrawer_content);
        // Inflated with the content frame as parent, so the layout's root is attached to that
        // frame, which is what gets returned.
        activity.getLayoutInflater().inflate(layoutId, content);
        drawerItems = (ViewGroup) activity.findViewById(R.id.daggerdrawer_items);
        // Shows every item added before this call. For example, two items in "Net" and then one in
        // "UI" give a "Net" section with two views followed by a "UI" section with one.
        for (Map.Entry<String, List<ContainerItem>> section : sections.entrySet()) {
            for (ContainerItem item : section.getValue()) {
                showItem(section.getKey(), item);
            }
        }
        return content;
    }

    /**
     * Adds a labelled value.
     */
    public TextViewContainerItem addItem(String section, String label, String value) {
        // The value is stored before any view exists; createView applies it.
        TextViewContainerItem item = new TextViewContainerItem(label);
        item.setValue(value);
        return add(section, item);
    }

    /**
     * Adds a button that runs the listener.
     */
    public ActionContainerItem addActionItem(String section, String label, View.OnClickListener listener) {
        return add(section, new ActionContainerItem(label, listener));
    }

    /**
     * Adds a labelled choice of items, the one at the selection chosen.
     */
    public SpinnerContainerItem addSpinnerItem(String section, String label, List<String> items, int selection,
                                               AdapterView.OnItemSelectedListener listener) {
        SpinnerContainerItem item = new SpinnerContainerItem(label, listener);
        item.setItems(items, selection);
        return add(section, item);
    }

    /**
     * Adds callbacks told of the activity's lifecycle once the container is registered with
     * {@link JDDActivity#register(JDDActivityContainer)}.
     */
    public void addLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks) {
        lifecycleCallbacks.add(callbacks);
    }

    /**
     * Package-private; called by the callback that JDDActivity.register installs.
     */
    void dispatchDestroy() {
        for (ActivityContainerLifecycleCallbacks callbacks : lifecycleCallbacks) {
            callbacks.onDestroy();
        }
    }

    /**
     * Returns the item as its own type, so the caller can keep it and change its value or items
     * later. A new section name starts a new list, and a repeated name adds to the existing one.
     */
    private <I extends ContainerItem> I add(String section, I item) {
        List<ContainerItem> items = sections.get(section);
        if (items == null) {
            items = new ArrayList<>();
            sections.put(section, items);
        }
        items.add(item);
        if (drawerItems != null) {
            showItem(section, item);
        }
        return item;
    }

    private void showItem(String section, ContainerItem item) {
        ViewGroup sectionView = sectionViews.get(section);
        if (sectionView == null) {
            TextView title = new TextView(activity);
            title.setText(section);
            title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            sectionView = new LinearLayout(activity);
            ((LinearLayout) sectionView).setOrientation(LinearLayout.VERTICAL);
            sectionView.addView(title);
            // Sections are appended to the drawer, so they appear in the order they are first
            // shown.
            drawerItems.addView(sectionView);
            sectionViews.put(section, sectionView);
        }
        sectionView.addView(item.createView(activity));
    }

    /**
     * Told of the lifecycle of the container's activity.
     */
    public interface ActivityContainerLifecycleCallbacks {
        /**
         * The activity is being destroyed.
         */
        void onDestroy();
    }

    /**
     * An item of the drawer.
     */
    public abstract static class ContainerItem {
        final String label;

        ContainerItem(String label) {
            this.label = label;
        }

        /**
         * Called when the item is shown; implementations keep the view they make so later setters
         * can reach it.
         */
        abstract View createView(Context context);
    }

    /**
     * A label over a value that can change.
     */
    public static class TextViewContainerItem extends ContainerItem {
        private String value;
        private int lines;
        private TextView valueView;

        TextViewContainerItem(String label) {
            super(label);
        }

        public void setValue(String value) {
            this.value = value;
            if (valueView != null) {
                // Puts the label and value on two lines: "Host" and "a" give "Host\na", and a null
                // value prints as "null".
                valueView.setText(label + "\n" + value);
            }
        }

        /**
         * Sets how many lines to keep for the value, at the least.
         */
        public void setLines(int lines) {
            this.lines = lines;
            if (valueView != null) {
                // one more line for the label
                valueView.setMinLines(lines + 1);
            }
        }

        @Override
        View createView(Context context) {
            valueView = new TextView(context);
            // Reapplies what was set before the view existed; lines is 0 unless set, which still
            // keeps one line for the label.
            setValue(value);
            setLines(lines);
            return valueView;
        }
    }

    /**
     * A button.
     */
    public static class ActionContainerItem extends ContainerItem {
        private final View.OnClickListener listener;

        ActionContainerItem(String label, View.OnClickListener listener) {
            super(label);
            this.listener = listener;
        }

        @Override
        View createView(Context context) {
            Button button = new Button(context);
            button.setText(label);
            // A null listener leaves a click doing nothing.
            button.setOnClickListener(listener);
            return button;
        }
    }

    /**
     * A labelled choice whose items can change.
     */
    public static class SpinnerContainerItem extends ContainerItem {
        private final AdapterView.OnItemSelectedListener listener;
        /**
         * The adapter is built over this same list, so setItems changes what the spinner shows by
         * refilling the list in place and notifying the adapter.
         */
        private final List<String> items = new ArrayList<>();
        private int selection;
        private ArrayAdapter<String> adapter;
        private Spinner spinner;

        SpinnerContainerItem(String label, AdapterView.OnItemSelectedListener listener) {
            super(label);
            this.listener = listener;
        }

        public void setItems(List<String> items, int selection) {
            // Copies the caller's list, so later changes to that list do not reach the spinner.
            this.items.clear();
            this.items.addAll(items);
            this.selection = selection;
            // Before createView there is no spinner; the stored items and selection are applied
            // when it is made.
            if (spinner != null) {
                adapter.notifyDataSetChanged();
                // a selection made here is no choice of the user's: the listener is not told
                spinner.setOnItemSelectedListener(null);
                spinner.setSelection(selection);
                spinner.setOnItemSelectedListener(listener);
            }
        }

        @Override
        View createView(Context context) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner = new Spinner(context);
            spinner.setAdapter(adapter);
            // An index into items: items a, b, c with selection 1 start on b.
            spinner.setSelection(selection);
            spinner.setOnItemSelectedListener(listener);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(labelView);
            layout.addView(spinner);
            return layout;
        }
    }
}

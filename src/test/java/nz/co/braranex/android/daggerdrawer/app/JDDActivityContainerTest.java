/*
 * Checks a JDDActivityContainer on a bare Robolectric activity. Items added before and after
 * inflateContent land in the drawer's items view, grouped by section name. A value changed through
 * a returned item shows in its view, and a registered lifecycle callback hears the activity's
 * destroy exactly once.
 */
package nz.co.braranex.android.daggerdrawer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.braranex.android.daggerdrawer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JDDActivityContainerTest {

    @Test
    public void itemsShowInTheDrawerUnderTheirSectionsAndCallbacksHearOfTheDestroy() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        JDDActivityContainer container = new JDDActivityContainer();
        // A one-element array lets the anonymous callback change the count.
        final int[] destroyed = {0};
        container.addLifecycleCallbacks(new JDDActivityContainer.ActivityContainerLifecycleCallbacks() {
            @Override
            public void onDestroy() {
                destroyed[0]++;
            }
        });
        JDDActivityContainer.TextViewContainerItem heap = container.addItem("Memory", "Heap", "1 MB");

        // The given layout becomes the content and keeps its own views, here text1.
        ViewGroup content = container.inflateContent(activity, android.R.layout.simple_list_item_1);
        assertNotNull(content.findViewById(android.R.id.text1));
        container.addItem("Device", "Model", "Robolectric");
        container.addSpinnerItem("Memory", "Unit", new ArrayList<String>(), 0, null);
        heap.setValue("2 MB");

        ViewGroup items = (ViewGroup) activity.findViewById(R.id.daggerdrawer_items);
        // There are two sections, Memory and Device, in the order each name was first used.
        assertEquals(2, items.getChildCount());
        ViewGroup memory = (ViewGroup) items.getChildAt(0);
        // Memory has three children for its two items, and the Heap item sits at index 1, after
        // the section's first child.
        assertEquals(3, memory.getChildCount());
        assertTrue(((TextView) memory.getChildAt(1)).getText().toString().contains("2 MB"));

        // The container is handed to JDDActivity before the lifecycle is driven through to
        // destroy, and the test then expects exactly one onDestroy.
        JDDActivity.register(container);
        controller.start().stop().destroy();
        assertEquals(1, destroyed[0]);
    }
}

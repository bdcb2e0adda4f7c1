/*
 * Runs JDDActivityContainerUtil.addDynamicModules with a provider that holds two String modules
 * and one Integer module, registered out of order. It expects one spinner row per module class in
 * the first section, each listing a none choice ahead of that class's modules, with the active
 * module preselected. Picking an entry then sets or clears the provider's active module for that
 * class.
 */
package nz.co.braranex.android.daggerdrawer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;

import nz.co.braranex.android.daggerdrawer.R;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.dynamic.JDHDynamicModule;
import nz.co.braranex.android.dynamic.JDHDynamicModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JDDActivityContainerUtilTest {

    @Test
    public void oneSpinnerPerModuleClassWithNoneFirstAndTheActiveModuleChosen() {
        JDHDynamicModule<String> live = new JDHDynamicModule<>("live", String.class, "live");
        JDHDynamicModule<String> mock = new JDHDynamicModule<>("mock", String.class, "mock");
        JDHDynamicModule<Integer> single = new JDHDynamicModule<>("single", Integer.class, 1);
        JDHDynamicModuleProvider provider = new JDHDynamicModuleProvider(live, single, mock);
        // Mock is made active so the String spinner has to select something other than its first
        // entries.
        provider.setActiveModule(String.class, mock);

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        JDDActivityContainer container = new JDDActivityContainer();
        container.inflateContent(activity, android.R.layout.simple_list_item_1);
        JDDActivityContainerUtil.addDynamicModules(activity, container, provider);

        ViewGroup section = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.daggerdrawer_items)).getChildAt(0);
        // The section has three children for two module classes, with the spinner rows at indexes
        // 1 and 2.
        assertEquals(3, section.getChildCount());
        Spinner strings = (Spinner) ((ViewGroup) section.getChildAt(1)).getChildAt(1);
        Spinner integers = (Spinner) ((ViewGroup) section.getChildAt(2)).getChildAt(1);
        // There are three entries: none, then live and mock in the order they reached the
        // provider, with single between them ignored.
        assertEquals(3, strings.getCount());
        // Position 2 is mock, so none is at 0 and live is at 1.
        assertEquals(2, strings.getSelectedItemPosition());
        // No Integer module was made active, so none stays selected.
        assertEquals(0, integers.getSelectedItemPosition());

        // The listener is called directly in place of a user's pick, and position 1 makes live the
        // active String module.
        strings.getOnItemSelectedListener().onItemSelected(strings, null, 1, 1);
        assertSame(live, provider.getModule(String.class));
        // Position 0 is none, which leaves the provider with no String module.
        strings.getOnItemSelectedListener().onItemSelected(strings, null, 0, 0);
        assertNull(provider.getModule(String.class));
    }
}

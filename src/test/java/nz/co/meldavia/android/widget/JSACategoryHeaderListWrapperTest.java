/*
 * Attaches a list that has no adapter yet to a header wrapper. At that point the wrapper should
 * add no child view. Once the list has an adapter, attachAdapter should pick up that same adapter
 * and add exactly one child.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSACategoryHeaderListWrapperTest {

    /**
     * Two rows, of which only the first counts as sticky, so it is the only row that can be shown
     * as a header.
     */
    static class StickyAdapter extends ArrayAdapter<String>
            implements JSACategoryHeaderListWrapper.StickyListAdapter, JSACategoryHeaderListWrapper.NewViewListAdapter {
        StickyAdapter(Activity activity) {
            super(activity, android.R.layout.simple_list_item_1, new String[] {"Header", "Row"});
        }

        @Override public boolean isSticky(int position) { return position == 0; }

        /**
         * The two-argument getView comes from NewViewListAdapter and returns a fresh, empty
         * TextView on every call, whatever the position.
         */
        @Override public View getView(int position, ViewGroup parent) { return new TextView(getContext()); }
    }

    @Test
    public void aListWithoutAnAdapterAttachesWithNoHeaderAndTakesItsAdapterLater() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSACategoryHeaderListWrapper wrapper = new JSACategoryHeaderListWrapper(activity);
        ListView list = new ListView(activity);

        wrapper.setList(list);
        // No adapter is set yet, so there is nothing to build a header from.
        assertEquals(0, wrapper.getChildCount());

        StickyAdapter adapter = new StickyAdapter(activity);
        list.setAdapter(adapter);
        // Called only after setAdapter, so the wrapper reads the adapter the list now holds.
        wrapper.attachAdapter();
        // The test reads the adapter field directly, which it can do because it shares the
        // wrapper's package.
        assertSame(adapter, wrapper.adapter);
        assertEquals(1, wrapper.getChildCount());
    }
}

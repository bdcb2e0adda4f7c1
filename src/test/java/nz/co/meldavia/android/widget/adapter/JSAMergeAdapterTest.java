/*
 * Checks that the merge adapter joins two row adapters into one list. Positions 0 to 2 map to the
 * first adapter and 3 to 4 to the second. View types are pooled by layout, so rows of different
 * adapters that use the same layout share one merged type. getView hands binding to the adapter
 * that owns the position, and reuses a recycled row together with its wrapper tag even when that
 * row came from the other adapter.
 */
package nz.co.meldavia.android.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSAMergeAdapterTest {

    /**
     * The wrapper looks up text1, which both simple_list_item layouts contain, so one Row class
     * serves either layout.
     */
    static class Row extends JSACustomRowWrapper {
        final TextView text;

        Row(View row) {
            super(row);
            text = (TextView) row.findViewById(android.R.id.text1);
        }
    }

    /** Rows of the first layout, except a first row of the second layout when headed. */
    static class TextAdapter extends JSACustomArrayAdapter<String, Row> {
        final boolean headed;

        TextAdapter(Context context, int[] layouts, boolean headed, String... items) {
            super(Row.class, context, layouts, Arrays.asList(items));
            this.headed = headed;
        }

        @Override
        public int getItemViewType(int position) {
            // The type indexes the layouts array: when headed, position 0 uses layouts[1] and
            // every other row uses layouts[0].
            return headed && position == 0 ? 1 : 0;
        }

        @Override
        protected void bindRowItem(Row row, String item) {
            row.text.setText(item);
        }
    }

    /**
     * Each TextAdapter lists its layouts in an array that its view type indexes.
     */
    private static final int ONE_LINE = android.R.layout.simple_list_item_1, TWO_LINE = android.R.layout.simple_list_item_2;

    private Context context;
    private TextAdapter first, second;
    private JSAMergeAdapter merged;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // "Queue" is the header row on TWO_LINE, and "a" and "b" use ONE_LINE; the second adapter
        // puts every row on TWO_LINE.
        first = new TextAdapter(context, new int[] {ONE_LINE, TWO_LINE}, true, "Queue", "a", "b");
        second = new TextAdapter(context, new int[] {TWO_LINE}, false, "Recent", "c");
        merged = new JSAMergeAdapter();
        merged.addAdapter(first);
        merged.addAdapter(second);
    }

    @Test
    public void positionsMapToTheAdapterHoldingThemAndItsOwnPosition() {
        // Three items from the first adapter plus two from the second make 5.
        assertEquals(5, merged.getCount());
        assertSame(first, merged.getAdapterForPosition(2));
        assertEquals(2, merged.getPositionInAdapter(2));
        assertSame(second, merged.getAdapterForPosition(3));
        // Position 4 minus the first adapter's 3 items gives local position 1, which is "c".
        assertEquals(1, merged.getPositionInAdapter(4));
        assertEquals("c", merged.getItem(4));
        // Past the end the lookup yields null, and a negative position maps to -1.
        assertNull(merged.getAdapterForPosition(5));
        assertEquals(-1, merged.getPositionInAdapter(-1));
    }

    @Test
    public void adaptersShareAViewTypeWhereTheyShareALayout() {
        // The three pairs of adapter and local type use only two layouts, ONE_LINE and TWO_LINE,
        // so two merged types.
        assertEquals(2, merged.getViewTypeCount());
        assertEquals(1, merged.getItemViewType(0));
        assertEquals(0, merged.getItemViewType(1));
        // The second adapter's local type 0 is TWO_LINE, the same layout as the first adapter's
        // type 1, so both become merged type 1.
        assertEquals(1, merged.getItemViewType(3));
        assertEquals(1, merged.getItemViewType(4));
    }

    @Test
    public void rowsAreBoundByTheirAdapterAndRecycledWithTheirWrapper() {
        FrameLayout parent = new FrameLayout(context);
        // With no convertView a new row is inflated, and its tag carries the Row wrapper.
        View row = merged.getView(3, null, parent);
        Row wrapper = (Row) row.getTag();
        assertEquals("Recent", wrapper.text.getText().toString());

        // A row of the shared layout comes back bound to the other adapter's item
        assertSame(row, merged.getView(0, row, parent));
        // The recycled row and its wrapper are reused as they are; only the text is rebound by the
        // first adapter.
        assertSame(wrapper, row.getTag());
        assertEquals("Queue", wrapper.text.getText().toString());
    }
}

/*
 * Checks the RecyclerView merge adapter, which joins single views and child adapters into one list
 * in the order they were added. setUp adds a header, a first child with three items of type 0, a
 * footer and a second child with two items of type 5, which gives seven positions. The tests trace
 * position lookup and view-type mapping: child types pass through unchanged, while each added view
 * gets its own negative type. They also check that creating and binding a holder is delegated to
 * the owning child, and that child notifications and removals reach observers of the merged
 * adapter.
 */
package nz.co.meldavia.android.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSAMergeRecyclerAdapterTest {

    /** Items as text rows of one view type; records what it binds. */
    static class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * A mutable copy, so a test can add an item and then notify.
         */
        final List<String> items;
        final int viewType;
        /**
         * Every item this child binds, used to prove which child did the binding.
         */
        final List<String> bound = new ArrayList<>();

        TextAdapter(int viewType, String... items) {
            this.viewType = viewType;
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        @Override public int getItemCount() { return items.size(); }
        @Override public int getItemViewType(int position) { return viewType; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
            bound.add(items.get(position));
        }
    }

    private Context context;
    private JSAMergeRecyclerAdapter<TextAdapter> merged;
    private View header, footer;
    private TextAdapter first, second;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        merged = new JSAMergeRecyclerAdapter<>(context);
        header = new View(context);
        footer = new View(context);
        first = new TextAdapter(0, "a", "b", "c");
        second = new TextAdapter(5, "x", "y");
        merged.addView(header);
        merged.addAdapter(first);
        merged.addView(footer);
        merged.addAdapter(second);
    }

    @Test
    public void positionsRunThroughViewsAndAdaptersInTheOrderAdded() {
        // Header 1 + first 3 + footer 1 + second 2 = 7.
        assertEquals(7, merged.getItemCount());

        // A position held by a plain view reports a null adapter.
        assertNull(merged.getLocalAdapter(0).adapter);
        assertSame(first, merged.getLocalAdapter(3).adapter);
        // Position 3 minus the header's one slot gives local 2 ("c"), while position keeps the
        // merged index.
        assertEquals(2, merged.getLocalAdapter(3).localPosition);
        assertEquals(3, merged.getLocalAdapter(3).position);
        assertNull(merged.getLocalAdapter(4).adapter);
        assertSame(second, merged.getLocalAdapter(6).adapter);
        // The header, the first child and the footer fill positions 0 to 4, so position 6 is local
        // 1 ("y"); getPositionInfo gives the same local position.
        assertEquals(1, merged.getPositionInfo(6).localPosition);
        // Out-of-range positions on either side give null instead of throwing.
        assertNull(merged.getLocalAdapter(7));
        assertNull(merged.getLocalAdapter(-1));
    }

    @Test
    public void adapterViewTypesPassThroughAndEachViewHasItsOwn() {
        assertEquals(0, merged.getItemViewType(1));
        assertEquals(5, merged.getItemViewType(5));
        int headerType = merged.getItemViewType(0), footerType = merged.getItemViewType(4);
        // Views use negative types, so they cannot clash with the children's types, which start at
        // 0 here.
        assertTrue(headerType < 0 && footerType < 0);
        assertNotEquals(headerType, footerType);

        FrameLayout parent = new FrameLayout(context);
        // Creating a holder for a view's type wraps that very view instead of inflating anything.
        assertSame(footer, merged.onCreateViewHolder(parent, footerType).itemView);

        // The type is queried first, in the order RecyclerView itself uses, before the holder for
        // type 5 is created and bound.
        merged.getItemViewType(6);
        RecyclerView.ViewHolder holder = merged.onCreateViewHolder(parent, 5);
        merged.onBindViewHolder(holder, 6);
        assertEquals("y", ((TextView) holder.itemView).getText().toString());
        assertEquals(Arrays.asList("y"), second.bound);
        // Only the second child bound anything; the first child was not touched.
        assertTrue(first.bound.isEmpty());
    }

    @Test
    public void removingAndClearingPiecesAndChildChangesReachTheMergedAdapter() {
        // A one-element array, so the anonymous observer can count into it.
        final int[] changes = new int[1];
        merged.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only onChanged is counted; the child's item insertion above still arrives here as
            // one change.
            @Override public void onChanged() { changes[0]++; }
        });

        first.items.add("d");
        first.notifyItemInserted(3);
        assertEquals(1, changes[0]);
        // The added "d" makes 7 + 1 = 8.
        assertEquals(8, merged.getItemCount());

        merged.removeView(header);
        // With the header gone, the first child's items start at position 0.
        assertSame(first, merged.getLocalAdapter(0).adapter);
        // getAdapters and indexOfAdapter count only adapters and ignore views, so the second child
        // is at index 1.
        assertEquals(Arrays.asList(first, second), merged.getAdapters());
        assertEquals(1, merged.indexOfAdapter(second));

        merged.removeAdapter(first);
        assertEquals(1, merged.getAdapterCount());
        first.notifyDataSetChanged();
        // Three changes in all since the observer was registered.
        assertEquals(3, changes[0]);

        merged.removeAllAdapters();
        // Only the footer view is left, so one position.
        assertEquals(1, merged.getItemCount());
        merged.clear();
        // clear also removes the remaining views.
        assertTrue(merged.isEmpty());
    }
}

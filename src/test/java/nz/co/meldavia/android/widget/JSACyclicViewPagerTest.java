/*
 * Tests JSACyclicViewPager, which shows three adapter items with item 1 in the middle and keeps a
 * separate page index that wraps around the adapter's count. Settling on a side item moves the
 * index by one and brings the pager back to item 1, then binds the views again through updateView.
 * The test adapter counts the views it creates and labels each with the current index and its
 * position, so the tests can check both the binding and the reuse.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSACyclicViewPagerTest {

    /** Three pages, the middle one showing the current index, as the player's track pager. */
    static class PageAdapter extends JSACyclicPagerAdapter {
        /**
         * Counts createView calls, to show that rebinding reuses views instead of creating new
         * ones.
         */
        int created;

        @Override public int getCount() { return 3; }

        @Override
        protected View createView(ViewGroup parent, int itemType, int position) {
            created++;
            TextView view = new TextView(parent.getContext());
            // The id is position + 1, so findViewById(2) finds the middle page at position 1.
            view.setId(position + 1);
            return view;
        }

        @Override
        protected void updateView(View view, int itemType, int position) {
            ((TextView) view).setText("index " + getCurrentPageIndex() + " page " + position);
        }

        /**
         * Returning the same view lets the pager keep it and bind it again later.
         */
        @Override
        protected View saveView(ViewGroup container, View view, int position) {
            return view;
        }
    }

    private JSACyclicViewPager pager;
    private PageAdapter adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new JSACyclicViewPager(activity, null);
        activity.setContentView(pager);
        adapter = new PageAdapter();
        pager.setAdapter(adapter);
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 300);
    }

    @Test
    public void thePageIndexRunsRoundThePageCountBothWays() {
        // With a count of 3, -1 wraps to 2 and 3 wraps to 0, while the pager item stays at the
        // middle, 1.
        pager.setCurrentPageIndex(-1);
        assertEquals(2, pager.getCurrentPageIndex());
        pager.setCurrentPageIndex(3);
        assertEquals(0, pager.getCurrentPageIndex());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void settlingOnASidePageStepsTheIndexAndRecentresEvenWithTheUsersOwnListener() {
        final List<Integer> selected = new ArrayList<>();
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Records only the side-page selections; the recentring to item 1 is filtered out.
            @Override public void onPageSelected(int position) { if (position != 1) selected.add(position); }
        });

        // A drag of -300, a full page width to the left, settles on the next item: the index goes
        // from 0 to 1 and the pager returns to item 1.
        swipe(-300);
        assertEquals(1, pager.getCurrentPageIndex());
        assertEquals(1, pager.getCurrentItem());

        swipe(300);
        // Two drags to the right take the index from 1 to 0 and then wrap it to 2; the selections
        // record 2 first, then 0 for each drag.
        swipe(300);
        assertEquals(2, pager.getCurrentPageIndex());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("[2, 0, 0]", selected.toString());

        // The pages were bound again around the new index, reusing the saved views
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // After measuring again, the middle page shows index 2, and a creation count of 3 means no
        // views beyond the first three were made.
        TextView middle = (TextView) pager.findViewById(2);
        assertNotNull(middle);
        assertEquals("index 2 page 1", middle.getText().toString());
        assertEquals(3, adapter.created);
    }

    private void swipe(float distance) {
        // The fake drag moves the pager as a swipe would, and endFakeDrag lets it settle on a
        // page.
        pager.beginFakeDrag();
        pager.fakeDragBy(distance);
        pager.endFakeDrag();
    }
}

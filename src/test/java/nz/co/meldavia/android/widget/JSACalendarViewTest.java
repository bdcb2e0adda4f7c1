package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSACalendarViewTest {

    @Test
    public void inflatingTheViewSetsItUpWithoutThrowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSACalendarView view = new JSACalendarView(activity, Robolectric.buildAttributeSet().build());

        // Robolectric's spinner otherwise reports every setSelection as a new selection at once,
        // which a device does not, and the month spinner's listener would recurse
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            view.onFinishInflate();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }

        // The controls, the weekday names and the pager
        assertEquals(3, view.getChildCount());
    }
}

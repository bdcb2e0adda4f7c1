/*
 * Checks when JSAClearableEditText shows its clear button and how it handles touches. setUp places
 * a focusable plain View beside the field so that focus can move away, and lays the field out at
 * 300 by 60 so that touch coordinates fall on known parts of it. The button counts as shown when
 * the right compound drawable is set. The tests vary focus, text and the clear mode flags, then
 * tap either the text or the button.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAClearableEditTextTest {

    private JSAClearableEditText editText;
    private View other;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        editText = new JSAClearableEditText(activity, null);
        other = new View(activity);
        other.setFocusable(true);
        layout.addView(other);
        layout.addView(editText, new FrameLayout.LayoutParams(300, 60));
        activity.setContentView(layout);
        editText.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // Laying the field out by hand gives it real bounds, which the x-based touch tests below
        // depend on.
        editText.layout(0, 0, 300, 60);
    }

    private boolean clearShown() {
        // Compound drawables come as left, top, right and bottom, so index 2 is the drawable on
        // the right.
        return editText.getCompoundDrawables()[2] != null;
    }

    @Test
    public void byDefaultTheClearButtonShowsOnlyWhileFocusedWithText() {
        // The default mode, 1, shows the button only while the field is focused and has text;
        // focused but empty still hides it.
        assertEquals(1, editText.getClearMode());
        editText.requestFocus();
        assertFalse(clearShown());

        editText.setText("abc");
        assertTrue(clearShown());

        other.requestFocus();
        assertFalse(clearShown());
    }

    @Test
    public void theModeFlagsSelectUnfocusedAndEmptyToo() {
        // Mode 2 shows the button on an unfocused field with text, and hides it once the field
        // takes focus.
        editText.setClearMode(2);
        editText.setText("abc");
        assertTrue(clearShown());
        editText.requestFocus();
        assertFalse(clearShown());

        // 1 | 4 combines the flags, so the field, still focused from above, shows the button even
        // when empty.
        editText.setClearMode(1 | 4);
        editText.setText("");
        assertTrue(clearShown());

        // Mode 0 hides the button whatever the focus or text.
        editText.setClearMode(0);
        assertFalse(clearShown());
    }

    @Test
    public void aTapOnTheClearButtonEmptiesTheTextAndOtherTouchesReachTheCallersListener() {
        final int[] forwarded = new int[1];
        // The caller's own touch listener counts the touches that get past the field's
        // clear-button handling.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                forwarded[0]++;
                return true;
            }
        });
        editText.requestFocus();
        editText.setText("abc");
        assertNotNull(editText.getClearDrawable());

        long now = SystemClock.uptimeMillis();
        // x = 20 is far from the right edge, so the touch misses the button: the text stays and
        // the caller's listener gets the event.
        editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        assertEquals("abc", editText.getText().toString());
        assertEquals(1, forwarded[0]);

        // x = 295 lies within the right edge of the 300-wide field, so the touch clears the text
        // without reaching the caller's listener, and the empty field then drops the button.
        editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 295, 30, 0));
        assertEquals("", editText.getText().toString());
        assertEquals(1, forwarded[0]);
        assertNull(editText.getCompoundDrawables()[2]);
    }
}

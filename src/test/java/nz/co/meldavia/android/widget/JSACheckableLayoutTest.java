/*
 * Checks the three checkable layout variants nested in JSACheckableLayout. Checking one shows the
 * given checked background drawable. Unchecking one that had no background of its own leaves it
 * with none. The frame variant can also take its checked background from an XML attribute when
 * LayoutInflater builds it.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.meldavia.android.R;

@RunWith(RobolectricTestRunner.class)
public class JSACheckableLayoutTest {

    /**
     * A fresh resumed activity for each test, used as the context for every layout.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void uncheckingALayoutWithoutItsOwnBackgroundTakesTheCheckedOneAway() {
        // One drawable is shared by all three layouts; assertSame checks that each layout shows
        // this very object.
        Drawable checked = new ColorDrawable(Color.RED);
        JSACheckableLayout.FrameLayout frame = new JSACheckableLayout.FrameLayout(activity);
        frame.setCheckedBackgroundDrawable(checked);
        JSACheckableLayout.LinearLayout linear = new JSACheckableLayout.LinearLayout(activity);
        linear.setCheckedBackgroundDrawable(checked);
        JSACheckableLayout.RelativeLayout relative = new JSACheckableLayout.RelativeLayout(activity);
        relative.setCheckedBackgroundDrawable(checked);

        // Each layout goes through the same check-then-uncheck steps; the cast to Checkable is how
        // setChecked is reached for each type.
        for (View layout : new View[] {frame, linear, relative}) {
            ((Checkable) layout).setChecked(true);
            assertSame(checked, layout.getBackground());
            ((Checkable) layout).setChecked(false);
            // The simple class name is the failure message, so a failure names the variant that
            // kept a background.
            assertNull(layout.getClass().getSimpleName(), layout.getBackground());
        }
    }

    @Test
    public void theFrameLayoutInflatesFromXmlWithItsCheckedBackground() throws Exception {
        // LayoutInflater builds a layout tag by class name through its (Context, AttributeSet) constructor
        View frame = LayoutInflater.from(activity).createView(JSACheckableLayout.FrameLayout.class.getName(), null,
                Robolectric.buildAttributeSet().addAttribute(R.attr.jsaCheckedBackground, "#ffff0000").build());

        ((Checkable) frame).setChecked(true);
        // The attribute value #ffff0000 is opaque red in ARGB notation, so the background built
        // from it must have the color Color.RED.
        assertEquals(Color.RED, ((ColorDrawable) frame.getBackground()).getColor());
    }
}

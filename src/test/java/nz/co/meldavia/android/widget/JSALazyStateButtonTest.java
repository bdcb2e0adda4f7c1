/*
 * Checks that JSALazyStateButton tints its background with the colour for its current state and
 * fades that background when disabled. setUp builds the button from an attribute set and gives it
 * a white GradientDrawable, whose colour filter and alpha the tests then read.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;

import nz.co.meldavia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSALazyStateButtonTest {

    private JSALazyStateButton button;
    private GradientDrawable background;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The three colour attributes are the ones the tint asserts expect for the normal, pressed
        // and selected states, and jsaDisabledAlpha gives the 64 expected when disabled.
        button = new JSALazyStateButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.jsaNormalColor, "#ff0000ff")
                .addAttribute(R.attr.jsaPressedColor, "#ff00ff00")
                .addAttribute(R.attr.jsaSelectedColor, "#ffff0000")
                .addAttribute(R.attr.jsaDisabledAlpha, "64")
                .build());
        background = new GradientDrawable();
        background.setColor(Color.WHITE);
        button.setBackground(background);
    }

    private void assertTint(int color) {
        // The tint is expected as a SRC_ATOP PorterDuffColorFilter, compared by equals.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
    }

    @Test
    public void theBackgroundTakesTheColourOfTheStateWithSelectedBeforePressed() {
        // Refreshing with no state set applies the normal colour.
        button.refreshDrawableState();
        assertTint(Color.BLUE);

        button.setPressed(true);
        assertTint(Color.GREEN);

        // The button is still pressed here, so selected taking over shows that selected ranks
        // above pressed.
        button.setSelected(true);
        assertTint(Color.RED);
    }

    @Test
    public void aDisabledButtonFadesToTheDisabledAlpha() {
        button.setEnabled(false);
        assertEquals(64, background.getAlpha());

        button.setEnabled(true);
        // Enabling the button again brings the alpha back up to the full 255.
        assertEquals(255, background.getAlpha());
    }
}

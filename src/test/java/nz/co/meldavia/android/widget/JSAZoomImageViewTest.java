/*
 * Checks that setting a bitmap on a freshly built zoom view leaves its scale factor at exactly
 * 1.0. No layout or scale bounds exist when the bitmap is set.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAZoomImageViewTest {

    @Test
    public void anImageSetBeforeAnyScaleBoundsKeepsItsInitialScale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSAZoomImageView view = new JSAZoomImageView(activity);

        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));

        // A tolerance of zero means the factor must equal 1.0 exactly.
        assertEquals(1.0f, view.getScaleFactor(), 0.0f);
    }
}

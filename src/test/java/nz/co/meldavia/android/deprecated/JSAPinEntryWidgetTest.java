/*
 * Checks a pin entry widget built by hand from four one-digit text fields. Inflation is finished
 * by reflection and the widget is then shown in an activity. After that, getFocus should focus the
 * first field, and submit in ENTRY mode should report the digits, joined in child order, through
 * onEntered alone.
 */
package nz.co.meldavia.android.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAPinEntryWidgetTest {

    @Test
    public void anInflatedWidgetFocusesTheFirstFieldAndSubmitsTheDigitsInFieldOrder() throws Exception {
        // setup drives the activity through create, start and resume, so the widget later set as
        // its content sits in a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSAPinEntryWidget widget = new JSAPinEntryWidget(activity, null);
        EditText[] fields = new EditText[4];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(activity);
            // Field i holds the digit i + 1, so the fields read 1, 2, 3, 4 and the expected
            // passcode 1234 also proves the order in which they were read.
            fields[i].setText(String.valueOf(i + 1));
            widget.addView(fields[i]);
        }
        // As LayoutInflater does once the children are in; the call goes through View, where it is protected
        Method onFinishInflate = View.class.getDeclaredMethod("onFinishInflate");
        onFinishInflate.setAccessible(true);
        onFinishInflate.invoke(widget);
        activity.setContentView(widget);
        final List<String> events = new ArrayList<>();
        widget.setPinEntryMode(JSAPinEntryWidget.PinEntryMode.ENTRY);
        // Each callback appends a tagged entry, so a list holding a single entry also shows that
        // no other callback fired.
        widget.setPinListener(new JSAPinEntryWidget.PinListener() {
            @Override public void onCreated(String passcode) { events.add("created " + passcode); }
            @Override public void onInvalidPasscode(String passcode) { events.add("invalid " + passcode); }
            @Override public void onConfirmed(String passcode) { events.add("confirmed " + passcode); }
            @Override public void onEntered(String passcode) { events.add("entered " + passcode); }
            @Override public void onMismatch() { events.add("mismatch"); }
            // Every passcode counts as valid, so the validity check cannot turn the submit into an
            // invalid-passcode event.
            @Override public boolean isValid(String passcode) { return true; }
        });

        widget.getFocus();
        assertTrue(fields[0].hasFocus());

        widget.submit();
        assertEquals("[entered 1234]", events.toString());
    }
}

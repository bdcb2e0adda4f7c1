/*
 * Checks the four-field PIN widget under Robolectric. setUp builds the widget in code with four
 * EditText children, calls onFinishInflate by hand, attaches the widget to an activity and
 * installs a listener that accepts only "1234" and records every outcome as a string. Each test
 * drives the fields by setting text, sending editor actions or key events, then asserts on focus,
 * field errors and the order of the recorded outcomes.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAPinEntryWidgetTest {

    /**
     * Outcomes in call order, such as "accepted 1234" or "VALIDATION_FAILURE 1235"; tests compare
     * its toString with a whole expected list.
     */
    private final List<String> events = new ArrayList<>();
    private JSAPinEntryWidget widget;
    private EditText[] fields;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AttributeSet is null because the widget is built in code rather than inflated.
        widget = new JSAPinEntryWidget(activity, null);
        fields = new EditText[4];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(activity);
            widget.addView(fields[i]);
        }
        // Called only after all four fields are added, the point at which inflation would call it.
        widget.onFinishInflate();
        // Attaching to the activity's window gives the fields real focus, which the focus
        // assertions depend on.
        activity.setContentView(widget);
        widget.setPinListener(new JSAPinEntryWidget.PinListener() {
            // Only "1234" verifies, so in entry mode any other four digits count as a failure.
            @Override public boolean verifyPin(String pin) { return pin.equals("1234"); }
            @Override public void onPinFailure(JSAPinEntryWidget.PinFailureType type, String pin) { events.add(type + " " + pin); }
            @Override public void onPinAccepted(String pin) { events.add("accepted " + pin); }
        });
    }

    /**
     * Writes one digit per field from field 0 onward, so a second call overwrites the same fields
     * and a PIN longer than four would run past the array.
     */
    private void type(String pin) {
        for (int i = 0; i < pin.length(); i++) {
            fields[i].setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void typingTheDigitsSubmitsThePinInFieldOrderOnTheLastDigit() {
        widget.setPinEntryMode(JSAPinEntryWidget.PinEntryMode.ENTRY);
        widget.getFocus();

        // After three digits focus has moved forward one field per digit and now sits on the last
        // field.
        type("123");
        assertTrue(fields[3].hasFocus());
        // Nothing is submitted until the last field gets its digit.
        assertTrue(events.isEmpty());

        fields[3].setText("4");
        assertEquals("[accepted 1234]", events.toString());

        // Clearing and refilling the last field submits again: "1235" fails verifyPin and becomes
        // the second event, at index 1.
        fields[3].setText("");
        fields[3].setText("5");
        assertEquals("VALIDATION_FAILURE 1235", events.get(1));
    }

    @Test
    public void creationRejectsOnlyTheInvalidPasscodesAndNeverAsksTheListener() {
        widget.setPinEntryMode(JSAPinEntryWidget.PinEntryMode.CREATION);
        // Creation mode rejects only the listed passcodes.
        widget.setInvalidPasscodes(new String[] {"0000"});

        type("0000");
        type("5678");

        // "5678" is accepted although verifyPin would refuse it, which shows creation mode never
        // asks the listener.
        assertEquals("[INVALID_PIN 0000, accepted 5678]", events.toString());
    }

    @Test
    public void aBlankFieldStopsTheSubmitWithAnError() {
        widget.setPinEntryMode(JSAPinEntryWidget.PinEntryMode.CREATION);
        fields[0].setText("1");
        // Fields 1 and 3 are left blank.
        fields[2].setText("3");

        // Done in the last field submits
        fields[3].onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(events.isEmpty());
        // The error goes on the first blank field, index 1, while the filled field 0 gets none.
        assertNotNull(fields[1].getError());
        assertNull(fields[0].getError());
    }

    @Test
    public void eachFieldTakesOneDigitOnly() {
        // A non-digit is refused outright and the field stays empty.
        fields[0].setText("a");
        assertEquals("", fields[0].getText().toString());

        fields[0].append("7");
        // A second digit is dropped because the field already holds one.
        fields[0].append("8");
        assertEquals("7", fields[0].getText().toString());
    }

    @Test
    public void deleteOnAnEmptyFieldClearsThePreviousDigitAndMovesBack() {
        fields[0].setText("1");
        // One event object serves both key calls below.
        KeyEvent delete = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

        // Delete on the empty field 1 is consumed: field 0 is cleared and takes focus.
        assertTrue(widget.onKey(fields[1], KeyEvent.KEYCODE_DEL, delete));
        assertEquals("", fields[0].getText().toString());
        assertTrue(fields[0].hasFocus());

        // The first field has nowhere to go back to
        assertEquals(false, widget.onKey(fields[0], KeyEvent.KEYCODE_DEL, delete));
    }
}

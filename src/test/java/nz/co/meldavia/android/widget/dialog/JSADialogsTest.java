/*
 * Shows each dialog of the package in a Robolectric host activity and checks its title, texts and
 * buttons through its views. It then clicks a button or list item and checks the outcome that was
 * reported. Fragment dialogs report to the activity through onDialogResult, collected as "id:code"
 * strings. Plain dialogs hand DialogEvent objects to the recorder listener. The main looper is
 * idled after a fragment is shown and after each click, so posted work such as the fragment
 * transaction and result delivery has run before the asserts.
 */
package nz.co.meldavia.android.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.widget.JSAClearableEditText;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSADialogsTest {

    /**
     * Implements the dialog result interface, so fragment dialogs shown with this activity can
     * deliver their results to it.
     */
    public static class HostActivity extends FragmentActivity implements JSADialog.DialogFragmentEventListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void onDialogResult(int dialogId, Serializable data, JSADialog.DialogEvent event) {
            // Results are kept as "dialogId:code" strings, so "7:1" means dialog 7 reported code
            // 1.
            results.add(dialogId + ":" + event.getCode());
        }
    }

    private HostActivity activity;
    private final List<JSADialog.DialogEvent> events = new ArrayList<>();
    /**
     * Collects the events of plain dialogs, in the order they arrive.
     */
    private final JSAOnEventListener<JSADialog.DialogEvent> recorder = new JSAOnEventListener<JSADialog.DialogEvent>() {
        @Override
        public void onEvent(JSADialog.DialogEvent event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String title(AlertDialog dialog) {
        // AlertDialog has no public title getter, so the title is read through its Robolectric
        // shadow.
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void textDialogFragmentShowsItsTextsAndButtonsAndReportsTheChoiceToTheActivity() {
        JSATextDialog.DialogFragment fragment = JSATextDialog.DialogFragment.createWithText("Upgrade", "Upgrade your tracks?",
                new JSADialog.DecisionDialogConfigurator("Yes", "No"));
        // The id is echoed back in the activity's result string.
        fragment.setDialogId(7);
        fragment.showWithCallback(activity);
        // Idling commits the fragment transaction, so the dialog exists and is showing before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        JSATextDialog dialog = fragment.getTextDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade", title(dialog));
        assertEquals("Upgrade your tracks?", text((TextView) dialog.findViewById(R.id.textview)));
        assertEquals("Yes", text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("No", text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button reports code 1 together with dialog id 7.
        assertEquals("[7:1]", activity.results.toString());
    }

    @Test
    public void textInputDialogEnablesOkOnlyForSomeText() {
        JSATextInputDialog dialog = JSATextInputDialog.create(activity, "Playlist name");
        dialog.setHint("Name");
        dialog.setText("Road trip");
        dialog.addEventListener(recorder, true);
        dialog.show();

        JSAClearableEditText editText = (JSAClearableEditText) dialog.findViewById(R.id.input_edittext);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist name", title(dialog));
        assertEquals("Name", editText.getHint().toString());
        assertEquals(activity.getString(android.R.string.ok), text(ok));
        assertEquals(activity.getString(android.R.string.cancel), text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
        // OK starts enabled because the field was filled with "Road trip" before showing.
        assertTrue(ok.isEnabled());

        editText.setText("");
        // OK follows the text as it changes: empty text disables it, and any text enables it
        // again.
        assertFalse(ok.isEnabled());
        editText.setText("Road trip 2");
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The OK click reports code 0.
        assertEquals(0, events.get(0).getCode());
    }

    @Test
    public void numberPickerDialogShowsItsValuesAndAnOkButton() {
        JSANumberPickerDialog dialog = JSANumberPickerDialog.createWithValues(activity, "Sleep timer", new String[] {"15 min", "30 min", "60 min"});
        // Max value 2 is the last index of the three displayed values.
        dialog.setMaxValue(2);
        dialog.setValue(1);
        dialog.addEventListener(recorder, true);
        dialog.show();

        JSANumberPickerCompat picker = (JSANumberPickerCompat) dialog.findViewById(R.id.numberpicker);
        assertEquals("Sleep timer", title(dialog));
        assertEquals(1, picker.getValue());
        // Displayed values are indexed by the picker value, so value 1 shows "30 min".
        assertEquals("30 min", picker.getDisplayedValues()[picker.getValue()]);

        // This dialog puts OK on the neutral button; it reports code 0 and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.get(0).getCode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonAndImageDialogsShowTheirContent() {
        JSAButtonDialog buttons = new JSAButtonDialog(activity) {};
        buttons.setTitle("Share to");
        // One button is added to the layout for each text, in list order.
        buttons.buttonTexts = Arrays.asList("Mail", "Message");
        buttons.addEventListener(recorder, true);
        buttons.show();

        LinearLayout layout = (LinearLayout) buttons.findViewById(R.id.linearlayout);
        assertEquals(2, layout.getChildCount());
        assertEquals("Message", text((Button) layout.getChildAt(1)));
        layout.getChildAt(1).performClick();
        // A button click reports code 301, with the clicked button's text as the result.
        assertEquals(301, events.get(0).getCode());
        assertEquals("Message", events.get(0).getResult());

        JSAImageDialog image = new JSAImageDialog(activity) {};
        // Any drawable resource from the library serves to prove that the image is set.
        image.imageResId = R.drawable.jsa__ic_input_delete;
        image.show();
        assertNotNull(((ImageView) image.findViewById(R.id.imageview)).getDrawable());
        // The image dialog's only button is a neutral OK.
        assertEquals(activity.getString(android.R.string.ok), text(image.getButton(DialogInterface.BUTTON_NEUTRAL)));
    }

    @Test
    public void alertDialogFragmentShowsItsChoicesAndItsBuilderSurvivesParcelling() {
        JSAAlertDialogFragment.Builder builder = new JSAAlertDialogFragment.Builder(activity)
                .setTitleRes(R.string.JSAConfigureProxyDialog_title)
                .setSingleChoiceItems(new CharSequence[] {"Low", "High"}, 1);

        // The builder is written to a Parcel and read back, the way fragment arguments are saved
        // and restored; setDataPosition(0) rewinds the parcel before reading.
        Parcel parcel = Parcel.obtain();
        builder.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        JSAAlertDialogFragment fragment = JSAAlertDialogFragment.newInstance(JSAAlertDialogFragment.Builder.CREATOR.createFromParcel(parcel));
        // The parcel is recycled only after the copy has been read from it.
        parcel.recycle();

        fragment.setDialogId(4);
        fragment.show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = fragment.getAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.JSAConfigureProxyDialog_title), title(dialog));
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        // The list holds the two choices in order, so item 1 is "High".
        assertEquals("High", list.getItemAtPosition(1).toString());

        // Picking item 0 of the single-choice list reports code 202 for dialog id 4.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[4:202]", activity.results.toString());
    }
}

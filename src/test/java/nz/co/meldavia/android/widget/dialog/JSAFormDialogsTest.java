/*
 * Checks three form dialogs: proxy settings, date and time, and save file. The proxy dialog writes
 * JVM-wide system properties, so clearProxy removes them after every test to keep later tests
 * independent. The date and time dialog writes picker changes straight into the Calendar it was
 * given. The save-file dialog is built through its Builder around a hand-made view that carries
 * the ids it looks up. It warns when the name already exists, disables Save on a blank name and
 * reports its handler's action when Done is pressed in the name field.
 */
package nz.co.meldavia.android.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAFormDialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs after every test, failed ones included, so proxy settings never leak into other tests.
     */
    @After
    public void clearProxy() {
        System.getProperties().remove("proxySet");
        System.getProperties().remove("proxyHost");
        System.getProperties().remove("proxyPort");
    }

    /**
     * Runs everything posted to the main looper so that clicks and dismissals complete before the
     * asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configureProxyDialogEnablesItsFieldsWithTheCheckboxAndSetsTheProxyOnOk() {
        // Host and port are prefilled, but the proxy starts switched off.
        JSAConfigureProxyDialog dialog = JSAConfigureProxyDialog.newInstance(activity, "Proxy", "127.0.0.1", 8080);
        dialog.show();

        CheckBox enable = (CheckBox) dialog.findViewById(R.id.enable_checkbox);
        EditText host = (EditText) dialog.findViewById(R.id.host_edittext);
        EditText port = (EditText) dialog.findViewById(R.id.port_edittext);
        assertEquals("Proxy", shadowOf(dialog).getTitle().toString());
        assertEquals("127.0.0.1", host.getText().toString());
        assertEquals("8080", port.getText().toString());
        // Unchecked by default, and both fields stay disabled until the box is ticked.
        assertFalse(enable.isChecked() || host.isEnabled() || port.isEnabled());
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        enable.setChecked(true);
        assertTrue(host.isEnabled() && port.isEnabled());
        port.setText("3128");
        // OK writes proxySet, proxyHost and proxyPort, taking the edited port 3128 rather than the
        // 8080 it was created with.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("true", System.getProperty("proxySet"));
        assertEquals("127.0.0.1", System.getProperty("proxyHost"));
        assertEquals("3128", System.getProperty("proxyPort"));
    }

    @Test
    public void dateTimeDialogShowsTheCalendarAndWritesThePickersBackIntoIt() {
        Calendar calendar = new GregorianCalendar(2020, Calendar.MAY, 17, 10, 30);
        // With the last argument true the time picker is shown, as the VISIBLE assert confirms.
        JSADateTimeDialog dialog = JSADateTimeDialog.create(activity, "Remind me", calendar, true);
        dialog.show();

        DatePicker date = (DatePicker) dialog.findViewById(R.id.datepicker);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
        assertEquals("Remind me", shadowOf(dialog).getTitle().toString());
        assertEquals(2020, date.getYear());
        assertEquals(View.VISIBLE, time.getVisibility());
        // The time picker opens on the calendar's hour, which is 10.
        assertEquals(10, (int) time.getCurrentHour());
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        date.updateDate(2021, Calendar.JANUARY, 2);
        time.setCurrentHour(23);
        // Picker changes reach the passed-in calendar at once, before any button is pressed.
        assertEquals(2021, calendar.get(Calendar.YEAR));
        assertEquals(2, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, calendar.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Each handler carries an action string that comes back as DialogEvent.getAction, and starts
     * with an empty composite of listeners.
     */
    private static JSASaveFileDialogUtil.ClickHandler handler(String action) {
        JSASaveFileDialogUtil.ClickHandler handler = new JSASaveFileDialogUtil.ClickHandler();
        handler.action = action;
        handler.listeners = new JSACompositeEventListener<>();
        return handler;
    }

    @Test
    public void saveFileDialogWarnsOfAnExistingFileAndSavesOnDone() throws Exception {
        File directory = new File(activity.getCacheDir(), "playlists");
        directory.mkdirs();
        // The file is created so that the default name already exists, which shows the overwrite
        // warning from the start.
        new File(directory, "mix.m3u").createNewFile();

        // A view built in code carries the two ids the dialog looks up, in place of an inflated
        // layout.
        LinearLayout view = new LinearLayout(activity);
        TextView overwrite = new TextView(activity);
        overwrite.setId(R.id.overwrite_textview);
        EditText filename = new EditText(activity);
        filename.setId(R.id.filename_edittext);
        view.addView(overwrite);
        view.addView(filename);

        JSASaveFileDialogUtil.Builder builder = new JSASaveFileDialogUtil.Builder(activity);
        builder.params = new JSASaveFileDialogUtil.BuilderParams();
        builder.params.directory = directory.getPath();
        builder.params.defaultFilename = "mix.m3u";
        builder.params.view = view;
        builder.params.positiveHandler = handler("save");
        builder.params.negativeHandler = handler("cancel");
        // The same handlers sit in params and are set as the button listeners.
        builder.setTitle("Save playlist").setView(view)
                .setPositiveButton("Save", builder.params.positiveHandler)
                .setNegativeButton("Cancel", builder.params.negativeHandler);
        final List<String> actions = new ArrayList<>();
        builder.setSaveListener(new JSAOnEventListener<JSASaveFileDialogUtil.DialogEvent>() {
            @Override
            public void onEvent(JSASaveFileDialogUtil.DialogEvent event) {
                actions.add(event.getAction());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The default name "mix.m3u" already exists, so the warning is visible.
        assertEquals(View.VISIBLE, overwrite.getVisibility());

        filename.setText("");
        // A blank name disables Save.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        filename.setText("road trip.m3u");
        // A name not found in the directory hides the warning and enables Save again.
        assertEquals(View.GONE, overwrite.getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Done in the name field acts as Save: the "save" action is reported and the dialog is
        // dismissed.
        filename.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("[save]", actions.toString());
        assertFalse(dialog.isShowing());
    }
}

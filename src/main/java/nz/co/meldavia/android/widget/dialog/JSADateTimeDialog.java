/*
 * A date-and-time picker dialog that keeps one Calendar as its state. The factories create it and
 * set the title, calendar, time visibility and calendar-view mode. Each setter stores its value
 * and calls updateViews to push it into the pickers. Until onCreate inflates the layout the picker
 * fields are null, so those early pushes only store state. onCreate then builds the pickers from
 * the Calendar, wires their change listeners to write back into that same Calendar, and refreshes
 * once more; the nested fragment rebuilds the dialog from its argument Bundle.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSADateTimeDialog extends JSADialog {
    protected JSADateTimeDialog(Context context, int theme) {
        super(context, theme);
    }
    protected JSADateTimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener, DialogConfigurator configurator) {
        super(context, cancelable, cancelListener, configurator);
    }
    /**
     * Uses the theme-only constructor, so no configurator is passed and JSADialog.onCreate falls
     * back to its default buttons; the calendar-view flag stays false and the time row stays
     * hidden unless setTimeShown(true) is called later.
     */
    public static JSADateTimeDialog create(Context context, int themeId, String title) {
        JSADateTimeDialog dateTimeDialog = new JSADateTimeDialog(context, themeId);
        dateTimeDialog.setTitle(title);
        dateTimeDialog.setCalendar(new GregorianCalendar());
        return dateTimeDialog;
    }
    /**
     * Passes a null calendar, which the five-argument factory replaces with the current time, and
     * shows the time row.
     */
    public static JSADateTimeDialog create(Context context, String title) {
        return create(context, title, (Calendar) null);
    }
    public static JSADateTimeDialog create(Context context, String title, Calendar calendar) {
        return create(context, title, calendar, true);
    }
    public static JSADateTimeDialog create(Context context, String title, Calendar calendar, boolean includeTime) {
        return create(context, title, calendar, includeTime, null);
    }
    /**
     * The given Calendar object itself is stored, not a copy, so the pickers' listeners later
     * change the caller's own instance.
     */
    public static JSADateTimeDialog create(Context context, String title, Calendar calendar, boolean includeTime, DialogConfigurator configurator) {
        JSADateTimeDialog dateTimeDialog = new JSADateTimeDialog(context, true, null, configurator);
        dateTimeDialog.setTitle(title);
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        dateTimeDialog.setCalendar(calendar);
        dateTimeDialog.setTimeShown(includeTime);
        dateTimeDialog.setCalendarViewShown(JSADeviceUtil.shouldShowCalendarView(context));
        return dateTimeDialog;
    }
    /**
     * Every view access is null-checked because the setters call this before onCreate has inflated
     * the pickers.
     */
    @SuppressLint("NewApi")
    private void updateViews() {
        Calendar calendar = this.calendar;
        if (datePicker != null) {
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // DatePicker.setCalendarViewShown exists only from Honeycomb on, hence the version check.
        if (datePicker != null && JSADeviceUtil.isHoneycombOrLater()) {
            datePicker.setCalendarViewShown(this.calendarViewShown);
        }
        // The minute is read before the hour is applied because setCurrentHour can fire the time
        // listener, which writes the picker's old minute back into the calendar; the saved value
        // is then restored by setCurrentMinute.
        int minute = calendar.get(Calendar.MINUTE);
        if (timePicker != null) {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }
        if (timePicker != null) {
            timePicker.setCurrentMinute(minute);
        }
        if (timePicker != null) {
            timePicker.setVisibility(this.timeShown ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Called from the time listener; changes the stored Calendar in place, so whoever holds that
     * Calendar sees the picked time.
     */
    private void setTime(int hours, int minutes) {
        this.calendar.set(Calendar.HOUR_OF_DAY, hours);
        this.calendar.set(Calendar.MINUTE, minutes);
    }
    /**
     * pMonth is zero-based, as both DatePicker and Calendar.MONTH are, e.g. 0 for January.
     */
    private void setDate(int pYear, int pMonth, int pDay) {
        this.calendar.set(Calendar.YEAR, pYear);
        this.calendar.set(Calendar.MONTH, pMonth);
        this.calendar.set(Calendar.DAY_OF_MONTH, pDay);
    }
    // makes the inner number pickers' text fields non-focusable and sets their speed via reflection
    @SuppressLint("NewApi")
    private static void correctDatePicker(DatePicker dp) {
        try {
            // Class.forName throws rather than returning null when the class is absent, so that
            // case ends in the catch block.
            if (Class.forName("android.widget.NumberPicker") == null) {
                return;
            }
            // Reads private picker fields by name; any failure, such as a field that does not
            // exist on this platform, lands in the catch and leaves the picker unmodified.
            NumberPicker day = (NumberPicker) JSAObjectUtil.getField(DatePicker.class, "mDayPicker", true).get(dp);
            NumberPicker month = (NumberPicker) JSAObjectUtil.getField(DatePicker.class, "mMonthPicker", true).get(dp);
            NumberPicker year = (NumberPicker) JSAObjectUtil.getField(DatePicker.class, "mYearPicker", true).get(dp);
            ((EditText) JSAObjectUtil.getField(NumberPicker.class, "mText", true).get(day)).setFocusable(false);
            ((EditText) JSAObjectUtil.getField(NumberPicker.class, "mText", true).get(month)).setFocusable(false);
            ((EditText) JSAObjectUtil.getField(NumberPicker.class, "mText", true).get(year)).setFocusable(false);
            // setSpeed is looked up reflectively and given 50 for each of the three pickers.
            JSAObjectUtil.getMethod(NumberPicker.class, "setSpeed", int.class).invoke(day, 50);
            JSAObjectUtil.getMethod(NumberPicker.class, "setSpeed", int.class).invoke(month, 50);
            JSAObjectUtil.getMethod(NumberPicker.class, "setSpeed", int.class).invoke(year, 50);
        } catch (Exception e) {
            // Errors are only logged, so the dialog still opens with the stock pickers.
            JSALogUtil.logError("error correcting shonky date picker", e);
        }
    }
    /**
     * Same reflective adjustment as correctDatePicker, applied to the hour and minute pickers.
     */
    @SuppressLint("NewApi")
    private static void correctTimePicker(TimePicker tp) {
        try {
            if (Class.forName("android.widget.NumberPicker") == null) {
                return;
            }
            NumberPicker hour = (NumberPicker) JSAObjectUtil.getField(TimePicker.class, "mHourPicker", true).get(tp);
            NumberPicker minute = (NumberPicker) JSAObjectUtil.getField(TimePicker.class, "mMinutePicker", true).get(tp);
            ((EditText) JSAObjectUtil.getField(NumberPicker.class, "mText", true).get(hour)).setFocusable(false);
            ((EditText) JSAObjectUtil.getField(NumberPicker.class, "mText", true).get(minute)).setFocusable(false);
            JSAObjectUtil.getMethod(NumberPicker.class, "setSpeed", int.class).invoke(hour, 50);
            JSAObjectUtil.getMethod(NumberPicker.class, "setSpeed", int.class).invoke(minute, 50);
        } catch (Exception e) {
            JSALogUtil.logError("error correcting shonky time picker", e);
        }
    }
    /**
     * The date and time being edited; every create path sets it and setCalendar rejects null, so
     * updateViews and onCreate read it without a check.
     */
    private Calendar calendar;
    private boolean timeShown;
    public void setCalendar(final Calendar calendar) {
        if (calendar == null) {
            throw new IllegalArgumentException();
        }
        // A calendar the helper reports as equal is ignored, so the stored instance is not
        // replaced and the views are not refreshed.
        if (JSAObjectUtil.areEqual(calendar, this.calendar)) {
            return;
        }
        this.calendar = calendar;
        updateViews();
    }
    public void setTimeShown(boolean timeShown) {
        if (timeShown == this.timeShown) {
            return;
        }
        this.timeShown = timeShown;
        updateViews();
    }
    /**
     * Applied only on Honeycomb and later; the five-argument factory sets it from JSADeviceUtil.
     */
    private boolean calendarViewShown;
    public void setCalendarViewShown(boolean calendarViewShown) {
        if (calendarViewShown == this.calendarViewShown) {
            return;
        }
        this.calendarViewShown = calendarViewShown;
        updateViews();
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View content = LayoutInflater.from(getContext()).inflate(R.layout.jsa__datetime_dialog, null);
        datePicker = (DatePicker) content.findViewById(R.id.datepicker);
        timePicker = (TimePicker) content.findViewById(R.id.timepicker);
        if (JSADeviceUtil.isHoneycombOrLater()) {
            Calendar cal=Calendar.getInstance();
            // Only the year is changed, so the minimum keeps the current month, day and time of
            // day but in year 1901.
            cal.set(Calendar.YEAR, 1901);
            datePicker.setMinDate(cal.getTime().getTime());
        }
        Calendar mCalendar = this.calendar;
        // The view must be set before super.onCreate, because AlertDialog lays out its content
        // during onCreate.
        setView(content);
        // init sets the initial date and the listener; each later change is written straight into
        // the stored Calendar.
        datePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                JSADateTimeDialog.this.setDate(year, monthOfYear, dayOfMonth);
            }
        });
        // 24-hour mode lets the hour picker map directly to HOUR_OF_DAY, 0 to 23.
        timePicker.setIs24HourView(true);
        // These run before the time listener is attached, so they do not write back into the
        // calendar.
        timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                JSADateTimeDialog.this.setTime(hourOfDay, minute);
            }
        });
        // JSADialog.onCreate installs the configurator's buttons before AlertDialog builds the
        // layout.
        super.onCreate(savedInstanceState);
        correctDatePicker(datePicker);
        correctTimePicker(timePicker);
        // Applies the time visibility and calendar-view flag that setters stored before the
        // pickers existed.
        updateViews();
    }
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Reads the "calendar" and "include_time" arguments; "include_time" defaults to false here,
     * unlike the direct factory, which defaults to true.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {
        @Override
        public JSADialog createDialog(Bundle savedInstanceState) {
            int themeId = getThemeId();
            String title = getTitle();
            Calendar calendar = (Calendar) getSerializableArgument("calendar");
            boolean includeTime = getBooleanArgument("include_time", false);
            JSADateTimeDialog dialog;
            // A nonzero theme takes the themed factory, which does not set the calendar-view flag;
            // zero takes the factory that sets it from the device.
            if (themeId != 0) {
                dialog = JSADateTimeDialog.create(getActivity(), themeId, title);
            } else {
                dialog = JSADateTimeDialog.create(getActivity(), title);
            }
            // A supplied calendar replaces the factory's current-time default; otherwise that
            // default stays.
            if (calendar != null) {
                dialog.setCalendar(calendar);
            }
            dialog.setTimeShown(includeTime);
            return dialog;
        }
        @Override
        public JSADateTimeDialog getJsaDialog() {
            // The cast holds because onCreateDialog builds the dialog through createDialog, which
            // always returns a JSADateTimeDialog.
            return (JSADateTimeDialog) super.getJsaDialog();
        }
    }
}

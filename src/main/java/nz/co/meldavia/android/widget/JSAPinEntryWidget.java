package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Control that queries user for a pin number of the specified length.  Optionally checks
 * all the values with a predefined list of invalid passcodes.
 * <p/>
 * Implements the focus jumping behaviour required for the masked digit entry to be usable
 */
@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener {

    static int counter = 1;
    /**
     * Digit fields keyed by their Integer tag, starting at 1; neighbours are found by tag plus or
     * minus one.
     */
    private Map<Integer, EditText> digitViews;
    private PinEntryMode entryMode;
    private String[] invalidPasscodes;
    private PinListener pinListener;

    public JSAPinEntryWidget(Context context) {
        super(context);
    }

    public JSAPinEntryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes every EditText child, left to right, as one digit field tagged 1, 2, ...: each field
     * takes one digit, a digit moves the focus on, Delete on an empty field moves it back, and a
     * digit or Done in the last field submits the pin.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        digitViews = new TreeMap<Integer, EditText>();

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) getChildAt(i);
                editText.setTag(digitViews.size() + 1);
                editText.setFilters(new InputFilter[] {new DigitOnlyFilter()});
                editText.setOnKeyListener(this);
                digitViews.put(digitViews.size() + 1, editText);
            }
        }

        for (EditText editText : digitViews.values()) {
            CustomTextWatcher watcher;

            if (editText == digitViews.get(digitViews.size())) {
                FocusAdvanceWatcher submitWatcher = new FocusAdvanceWatcher();
                submitWatcher.widget = this;
                watcher = submitWatcher;

                SubmitOnDoneListener doneListener = new SubmitOnDoneListener();
                doneListener.widget = this;
                editText.setOnEditorActionListener(doneListener);
            } else {
                watcher = new FocusNextWatcher();
            }

            watcher.editText = editText;
            watcher.owner = this;
            editText.addTextChangedListener(watcher);
        }
    }

    /**
     * setBackground exists only from Jelly Bean; older levels use setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    private void setBackgroundCompat(Drawable d) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(d);
        else
            super.setBackground(d);
    }

    public View getNextView(View v) {
        Integer i = (Integer) v.getTag();
        // Returns null when v is the last field.
        return digitViews.get(i + 1);
    }

    /**
     * Only checks for an empty field; digit content is enforced by DigitOnlyFilter.
     */
    public Boolean validateDigit(EditText editText) {

        Editable text = editText.getText();

        if (text.length() == 0) {
            editText.setError("Number can't be blank");
            return false;
        }

        return true;
    }

    /**
     * Validates and submits the pin to the PinListener.
     * If validation fails, an error will be set on the current view, and the entire
     * procedure will be aborted
     */
    public void submitPin() {

        // Checked before validation, so a missing listener throws even when digits are blank.
        if (pinListener == null) {
            throw new IllegalArgumentException("a PinListener must be set");
        }

        String pin = "";

        // Digits are joined in the map's iteration order. The first blank field gets an error and
        // the whole submit stops without telling the listener.
        for (EditText editText : digitViews.values()) {
            if (!validateDigit(editText))
                return;

            pin += editText.getText().toString();
        }

        switch (entryMode) {
            // Creation mode never calls verifyPin; it only rejects pins found in invalidPasscodes.
            case CREATION:
                if (invalidPasscodes != null && Arrays.asList(invalidPasscodes).contains(pin)) {
                    pinListener.onPinFailure(PinFailureType.INVALID_PIN, pin);
                } else {
                    pinListener.onPinAccepted(pin);
                }
                break;

            case ENTRY:
                // Entry mode leaves the accept or reject decision to the listener.
                if (pinListener.verifyPin(pin)) {
                    pinListener.onPinAccepted(pin);
                } else {
                    pinListener.onPinFailure(PinFailureType.VALIDATION_FAILURE, pin);
                }
                break;
        }
    }

    public View getPreviousView(View v) {
        Integer i = (Integer) v.getTag();
        // Returns null when v is the first field.
        return digitViews.get(i - 1);
    }

    public EditText getFirstDigitEditText() {
        return digitViews.get(1);
    }

    /**
     * Using the widget means that it is expected that focus will be set to the widget.
     * This is typically done in the activities onResume() method, otherwise the first
     * view in the layout will have keyboard focus.
     */
    public void getFocus() {
        getFirstDigitEditText().requestFocus();
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Acts only on key down, so a single Delete press does not move back twice. On an empty
        // field, focus moves to the previous field and that digit is cleared; the event is
        // consumed.
        if (i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (((EditText) view).getText().length() == 0) {
                View previous = getPreviousView(view);
                // The first field has no previous one
                if (previous == null)
                    return false;
                view.clearFocus();
                previous.requestFocus();
                ((EditText) previous).setText("");
                return true;
            }
        }

        return false;
    }

    public void setInvalidPasscodes(List<String> invalidPasscodes) {
        // The list is copied into an array, so later changes to it are not seen; the array
        // overload keeps the caller's array.
        this.invalidPasscodes = invalidPasscodes.toArray(new String[invalidPasscodes.size()]);
    }

    public void setInvalidPasscodes(String[] invalidPasscodes) {
        this.invalidPasscodes = invalidPasscodes;
    }

    public void setPinEntryMode(PinEntryMode pinEntryMode) {
        this.entryMode = pinEntryMode;
    }

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    public enum PinEntryMode {
        ENTRY,
        CREATION
    }

    public enum PinFailureType {
        INVALID_PIN,
        VALIDATION_FAILURE

    }

    /**
     * Default watcher: once a character is entered, focus moves to the next field. editText and
     * owner must be set before any text changes.
     */
    static class CustomTextWatcher implements TextWatcher {
        protected EditText editText;
        JSAPinEntryWidget owner;

        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                focusNext();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void focusNext() {

            View nextView = owner.getNextView((View) editText);
            editText.clearFocus();
            nextView.requestFocus();
        }

        public void focusPrevious() {

            View previousView = owner.getPreviousView(editText);
            editText.clearFocus();
            previousView.requestFocus();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


    }

    public interface PinListener {
        /**
         * Called only in ENTRY mode.
         */
        public boolean verifyPin(String pin);

        public void onPinFailure(PinFailureType pinFailureType, String pin);

        public void onPinAccepted(String pin);


    }


}

/*
 * Wraps a number picker in a dialog. Before the picker view exists, each setter only records min,
 * max, displayed values, wheel wrapping, soft input and current value in fields. onCreate inflates
 * the picker and applies all of them in a fixed order, with the value last. After that, each
 * setter also writes straight through to the picker. The nested DialogFragment reads the same
 * settings from its arguments and replays them through the setters on a freshly built dialog.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;

/** NumberPicker Dialog. */
public class JSANumberPickerDialog extends JSADialog {
    /**
     * Theme-only constructor; no configurator, cancel listener or cancelable flag is passed on.
     */
    protected JSANumberPickerDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Passes cancelability, cancel listener and configurator straight to JSADialog.
     */
    protected JSANumberPickerDialog(Context context, boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener, DialogConfigurator configurator) {
        super(context, cancelable, cancelListener, configurator);
    }

    /**
     * Uses the theme constructor, so no configurator is attached and displayed values must be set
     * separately.
     */
    public static JSANumberPickerDialog createWithTitleId(Context context, int themeId, String title) {
        JSANumberPickerDialog jsaDialog = new JSANumberPickerDialog(context, themeId);
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    public static JSANumberPickerDialog createWithValues(Context context, String title, String[] displayedValues) {
        return createWithConfigurator(context, title, displayedValues, null);
    }

    /**
     * Always builds a cancelable dialog with no cancel listener. Displayed values are applied only
     * when non-null, because setDisplayedValues throws on null or an empty array.
     */
    public static JSANumberPickerDialog createWithConfigurator(Context context, String title, String[] displayedValues, DialogConfigurator configurator) {
        JSANumberPickerDialog jsaDialog = new JSANumberPickerDialog(context, true, null, configurator);
        if(displayedValues != null) {
            jsaDialog.setDisplayedValues(displayedValues);
        }
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    private int minValue;

    /**
     * Each setter follows the same pattern. It skips the call when the value equals the stored
     * field, pushes the value to the picker only once onCreate has created it, and keeps the field
     * so onCreate can apply it. Since fields start at 0, setMinValue(0) before creation does
     * nothing, and onCreate still applies 0.
     */
    public void setMinValue(int maxMinValue) {
        if(maxMinValue == minValue) {
            return;
        }
        if(picker != null) {
            picker.setMinValue(maxMinValue);
        }
        minValue = maxMinValue;
    }

    private int maxValue;

    /**
     * Same buffering as setMinValue. No check against minValue is made here.
     */
    public void setMaxValue(int maxMaxValue) {
        if(maxMaxValue == maxValue) {
            return;
        }
        if(picker != null) {
            picker.setMaxValue(maxMaxValue);
        }
        maxValue = maxMaxValue;
    }

    private String[] displayedValues;

    /**
     * Rejects a null or zero-length array with IllegalArgumentException. An array that
     * JSAObjectUtil.areEqual reports as matching the stored one is ignored.
     */
    public void setDisplayedValues(String[] displayedValues) {
        if(displayedValues == null || displayedValues.length == 0) {
            throw new IllegalArgumentException();
        }
        if(JSAObjectUtil.areEqual(displayedValues, this.displayedValues)) {
            return;
        }

        this.displayedValues = displayedValues;

        if(picker != null) {
            picker.setDisplayedValues(displayedValues);
        }
    }

    private boolean wrapSelectorWheel;

    /**
     * Field default is false, which matches the fragment's "wrap_selector_wheel" default.
     */
    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        if(wrapSelectorWheel == this.wrapSelectorWheel) {
            return;
        }
        if(picker != null) {
            picker.setWrapSelectorWheel(wrapSelectorWheel);
        }
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    /**
     * Defaults to true, so onCreate enables soft input unless it is switched off beforehand.
     */
    private boolean softInputEnabled = true;

    public void setSoftInputEnabled(boolean softInputEnabled) {
        if(softInputEnabled == this.softInputEnabled) {
            return;
        }
        if(picker != null) {
            picker.setSoftInputEnabled(softInputEnabled);
        }
        this.softInputEnabled = softInputEnabled;
    }

    private int value;

    /**
     * No range check here; the value is stored and pushed exactly as given.
     */
    public void setValue(int value) {
        if(value == this.value) {
            return;
        }
        if(picker != null) {
            picker.setValue(value);
        }
        this.value = value;
    }

    private JSANumberPickerCompat picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // inflate view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; setView attaches it to the dialog below.
        View numberPickerDialog = inflater.inflate(R.layout.jsa__numberpicker_dialog, null);

        // The layout must hold a JSANumberPickerCompat under this id. Any other view type fails
        // the cast, and every later picker call depends on this lookup.
        picker = (JSANumberPickerCompat) numberPickerDialog.findViewById(R.id.numberpicker);

        setView(numberPickerDialog);

        // set number picker params
        picker.setMinValue(minValue);
        // Min and max go in before the displayed values and the value, so those later calls see
        // the final range.
        picker.setMaxValue(maxValue);
        if(displayedValues != null) {
            picker.setDisplayedValues(displayedValues);
        }
        picker.setWrapSelectorWheel(wrapSelectorWheel);

        picker.setSoftInputEnabled(softInputEnabled);

        // Value is set last, after range, labels and wrapping are in place.
        picker.setValue(value);

        // Runs only after the view is set and the picker fully configured.
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the dialog from fragment arguments each time createDialog is called.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {
        public JSANumberPickerDialog getNumberPickerDialog() {
            return (JSANumberPickerDialog) super.getJsaDialog();
        }

        @Override
        public JSADialog createDialog(Bundle savedInstanceState) {
            int theme = getThemeId();
            String title = getTitle();
            // Missing "displayed_values" gives null, which both code paths below skip.
            String[] displayedValues = (String[]) getSerializableArgument("displayed_values");

            // Absent numeric arguments default to 0, and soft input defaults to true, matching the
            // dialog's own field defaults.
            int minValue = getIntArgument("min_value", 0);
            int maxValue = getIntArgument("max_value", 0);
            int value = getIntArgument("value", 0);

            boolean wrapSelectorWheel = getBooleanArgument("wrap_selector_wheel", false);
            boolean softInputEnabled = getBooleanArgument("soft_input_enabled", true);

            JSANumberPickerDialog numberPickerDialog;
            // With a theme, displayed values are not passed to the factory and are applied only at
            // the setter call below. Without a theme, they go to createWithValues and are passed
            // again below.
            if(theme != 0) {
                numberPickerDialog = JSANumberPickerDialog.createWithTitleId(getActivity(), theme, title);
            }
            else {
                numberPickerDialog = JSANumberPickerDialog.createWithValues(getActivity(), title, displayedValues);
            }

            // Replays every setting through the setters. The picker does not exist yet, so this
            // only fills the fields that onCreate will read.
            numberPickerDialog.setMinValue(minValue);
            numberPickerDialog.setMaxValue(maxValue);
            if(displayedValues != null) {
                numberPickerDialog.setDisplayedValues(displayedValues);
            }
            numberPickerDialog.setWrapSelectorWheel(wrapSelectorWheel);
            numberPickerDialog.setSoftInputEnabled(softInputEnabled);
            numberPickerDialog.setValue(value);

            return numberPickerDialog;
        }

        @Override
        public JSADialog getJsaDialog() {
            return getNumberPickerDialog();
        }

        @Override
        public Dialog getDialog() {
            return getNumberPickerDialog();
        }
    }
}

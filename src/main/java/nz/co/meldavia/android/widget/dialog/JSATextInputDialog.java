/*
 * Dialog built around one EditText. IME options, input type, hint, text, line mode, filters and
 * clear mode are held in fields until onCreate inflates the field and applies them. onCreate then
 * makes sure a TextInputDialogConfigurator is set, falling back to
 * DefaultTextInputDialogConfigurator, and calls its JSATextInputDialog overload once base creation
 * has finished. The default configurator sends the IME done action to the positive button handler
 * and keeps the OK button enabled only for non-empty input. validationSuppressed switches that
 * enabling off. The nested DialogFragment rebuilds the dialog from stored arguments.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAClearableEditText;

/** Dialog for inputting text */
public class JSATextInputDialog extends JSADialog {
    /**
     * Adds an overload that onCreate calls with the typed dialog after base creation.
     */
    public interface TextInputDialogConfigurator extends JSADialog.DialogConfigurator {
        void configure(JSATextInputDialog textInputDialog);
    }

    protected JSATextInputDialog(Context context) {
        super(context);
    }

    protected JSATextInputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static JSATextInputDialog createWithTitleId(Context context, int themeId, String title) {
        JSATextInputDialog jsaDialog = new JSATextInputDialog(context, themeId);
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    public static JSATextInputDialog create(Context context, String title) {
        JSATextInputDialog jsaDialog = new JSATextInputDialog(context);
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    protected int imeOptions;
    /**
     * Like every setter here, it skips equal values, updates the field, and touches the EditText
     * only once it exists. Setting 0 before creation is therefore a no-op, and onCreate treats 0
     * as "keep the layout's value".
     */
    public JSATextInputDialog setImeOptions(int imeOptions) {
        if(imeOptions == this.imeOptions) {
            return this;
        }

        this.imeOptions = imeOptions;
        if(editText != null) {
            editText.setImeOptions(this.imeOptions);
        }

        return this;
    }

    protected int inputType;
    public JSATextInputDialog setInputType(int inputType) {
        if(inputType == this.inputType) {
            return this;
        }

        this.inputType = inputType;
        if(editText != null) {
            editText.setInputType(this.inputType);
        }

        return this;
    }

    protected String hint;
    /**
     * Equality goes through JSAObjectUtil.areEqual, so a null hint can be stored and compared.
     */
    public JSATextInputDialog setHint(String hint) {
        if(JSAObjectUtil.areEqual(hint, this.hint)) {
            return this;
        }

        this.hint = hint;
        if(editText != null) {
            editText.setHint(this.hint);
        }

        return this;
    }

    protected String text;
    /**
     * Once the view exists, this replaces the user's current input with the given text.
     */
    public JSATextInputDialog setText(String text) {
        if(JSAObjectUtil.areEqual(text, this.text)) {
            return this;
        }

        this.text = text;
        if(editText != null) {
            editText.setText(this.text);
        }

        return this;
    }

    /**
     * Applied in onCreate every time, unlike the zero-means-skip fields.
     */
    protected boolean singleLine = true;

    /**
     * Zero leaves the layout's max lines untouched.
     */
    protected int maxLines;

    protected InputFilter[] filters;

    /**
     * Passed on only when the inflated field is a JSAClearableEditText.
     */
    protected int clearMode = 1;

    /**
     * When true, updateOkButton leaves the OK button's enabled state alone.
     */
    protected boolean validationSuppressed;

    protected EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // inflate view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View textInputDialogView = inflater.inflate(R.layout.jsa__text_input_dialog, null);

        // The layout must have an EditText under this id; every configurator call uses this field.
        editText = (EditText) textInputDialogView.findViewById(R.id.input_edittext);

        // check if using clearable edittext
        JSAClearableEditText clearableEditText = editText instanceof JSAClearableEditText
                ? (JSAClearableEditText) editText
                : null;

        // set params
        if(imeOptions != 0) {
            // Zero and null settings are skipped, so the layout's own attributes stay in effect
            // for them.
            editText.setImeOptions(imeOptions);
        }
        if(inputType != 0) {
            editText.setInputType(inputType);
        }
        if(text != null) {
            editText.setText(text);
        }
        if(hint != null) {
            editText.setHint(hint);
        }
        // Set before maxLines so an explicit max-lines value is applied on top of single-line
        // mode.
        editText.setSingleLine(singleLine);

        if(maxLines != 0) {
            editText.setMaxLines(maxLines);
        }
        if(filters != null) {
            editText.setFilters(filters);
        }
        if(clearableEditText != null) {
            clearableEditText.setClearMode(clearMode);
        }

        setView(textInputDialogView);

        // Installs the default configurator before super.onCreate so the base dialog is created
        // with it.
        if(getTextInputConfigurator() == null) {
            setConfigurator(new DefaultTextInputDialogConfigurator());
        }

        super.onCreate(savedInstanceState);

        // Passing this selects the JSATextInputDialog overload, the most specific match. It runs
        // after base creation, when dialog buttons can be looked up.
        getTextInputConfigurator().configure(this);
    }

    @Override
    protected DialogConfigurator getConfigurator() {
        return getTextInputConfigurator();
    }

    protected TextInputDialogConfigurator getTextInputConfigurator() {
        return (TextInputDialogConfigurator) super.getConfigurator();
    }

    public static class DefaultTextInputDialogConfigurator extends DecisionDialogConfigurator implements TextInputDialogConfigurator {
        private static final long serialVersionUID = -145428351711271871L;

        /**
         * Expects a JSATextInputDialog whose EditText already exists. It adds the IME and text
         * listeners, sets the initial OK state, then lets DecisionDialogConfigurator do its part.
         */
        @Override
        public void configure(final JSADialog dialog) {
            final JSATextInputDialog textInputDialog = (JSATextInputDialog) dialog;

            // register ok on ime button press
            textInputDialog.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the done action is handled; false lets other actions take default
                    // handling.
                    if(actionId != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }

                    // a disabled OK button means the input is not accepted
                    Button okButton = textInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // A missing button does not block the action; only an existing, disabled one
                    // does.
                    if(okButton != null && !okButton.isEnabled()) {
                        return false;
                    }

                    // hide ime
                    InputMethodManager inputMethodManager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the positive handler runs, using the edit field's
                    // window token.
                    inputMethodManager.hideSoftInputFromWindow(textInputDialog.editText.getWindowToken(), 0);

                    // call positive click handler
                    onPositiveClick(textInputDialog);

                    // Returns false even after handling, leaving the editor's default behaviour in
                    // place.
                    return false;
                }
            });

            // register update validation ok button
            textInputDialog.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Re-validates on each change, so OK tracks the text as it is typed.
                    updateOkButton(textInputDialog);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Sets the OK state for the initial text before any edit happens.
            updateOkButton(textInputDialog);

            super.configure(dialog);
        }

        @Override
        public void configure(JSATextInputDialog textInputDialog) {
            // Only refreshes the OK state; the listeners come from the JSADialog overload.
            updateOkButton(textInputDialog);
        }

        /**
         * Example: with empty text OK is disabled, and after typing "a" it is enabled. Nothing
         * changes if validation is suppressed or the button is absent.
         */
        protected void updateOkButton(JSATextInputDialog textInputDialog) {
            if(!textInputDialog.validationSuppressed) {
                Button okButton = textInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(okButton != null) {
                    okButton.setEnabled(textInputDialog.editText.getText().toString().length() > 0);
                }
            }
        }
    }

    /**
     * Restores title, text, hint, input type and IME options from arguments; the other settings
     * keep their field defaults.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<TextInputDialogConfigurator> {
        public JSATextInputDialog getTextInputDialog() {
            return (JSATextInputDialog) super.getJsaDialog();
        }

        @Override
        public JSADialog createDialog(Bundle savedInstanceState) {
            int theme = getThemeId();
            String title = getTitle();
            // Null strings and zero ints mean absent and skip the matching setter below.
            String text = getStringArgument("text", null);
            String hint = getStringArgument("hint", null);
            int inputType = getIntArgument("input_type", 0);
            int imeOptions = getIntArgument("ime_options", 0);

            JSATextInputDialog textInputDialog;
            // A non-zero theme id selects the themed factory.
            if(theme != 0) {
                textInputDialog = JSATextInputDialog.createWithTitleId(getActivity(), theme, title);
            }
            else {
                textInputDialog = JSATextInputDialog.create(getActivity(), title);
            }

            if(text != null) {
                textInputDialog.setText(text);
            }
            if(hint != null) {
                textInputDialog.setHint(hint);
            }
            if(inputType != 0) {
                textInputDialog.setInputType(inputType);
            }
            if(imeOptions != 0) {
                textInputDialog.setImeOptions(imeOptions);
            }

            return textInputDialog;
        }

        @Override
        public JSADialog getJsaDialog() {
            return getTextInputDialog();
        }

        @Override
        public Dialog getDialog() {
            return getTextInputDialog();
        }
    }
}

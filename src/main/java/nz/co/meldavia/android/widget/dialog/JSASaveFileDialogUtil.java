/*
 * Builds a save-file AlertDialog around a filename field. A Controller watches every edit, checks
 * whether the name already exists in the target directory, shows an overwrite warning, and enables
 * the save button only for a non-empty name. Two ClickHandlers turn button presses into
 * DialogEvents tagged with an action string and fan them out to registered listeners. create()
 * registers the Controller itself with both handlers, so "save" dismisses the dialog and "cancel"
 * cancels it. Builder.params must already hold the view, directory, default name and both handlers
 * before create() runs.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAFileUtil;

public final class JSASaveFileDialogUtil {
    /**
     * Extends the platform AlertDialog.Builder, adding save and cancel listeners plus controller
     * wiring in create().
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        protected BuilderParams params;

        public Builder(Context context) {
            super(context);
        }

        /**
         * Adds the listener to the positive handler's list. If that handler is null, the listener
         * is silently dropped.
         */
        public Builder setSaveListener(JSAOnEventListener<DialogEvent> listener) {
            if(params.positiveHandler != null) {
                params.positiveHandler.addListener(listener);
            }
            return this;
        }

        /**
         * Mirror of setSaveListener for the negative handler.
         */
        public Builder setCancelListener(JSAOnEventListener<DialogEvent> listener) {
            if(params.negativeHandler != null) {
                params.negativeHandler.addListener(listener);
            }
            return this;
        }

        @Override
        public AlertDialog create() {
            // The AlertDialog must exist first, because the Controller keeps it and registers its
            // show listener on it.
            AlertDialog alertDialog = super.create();

            // Constructing the Controller already fills in the default filename and runs a first
            // state update.
            Controller controller = new Controller(alertDialog, params);

            // Registers the Controller as one more listener, so a "save" or "cancel" event closes
            // the dialog after it reaches the listeners added earlier.
            setSaveListener(controller);
            setCancelListener(controller);

            // give controller to handlers
            params.positiveHandler.setController(controller);
            // Events carry the handler's controller, which stays null until these two calls.
            params.negativeHandler.setController(controller);

            return alertDialog;
        }
    }

    /**
     * Shared by the Builder, the Controller and both handlers; it is filled before create().
     */
    protected static class BuilderParams {
        protected String directory;
        protected String defaultFilename;
        protected View view;

        protected ClickHandler positiveHandler;
        protected ClickHandler negativeHandler;
    }

    /**
     * Bridges a dialog button click to a composite listener list. The action string is what
     * Controller.onDialogEvent matches, e.g. "save" or "cancel".
     */
    protected static class ClickHandler implements android.content.DialogInterface.OnClickListener,
            JSAICompositeEventListener<DialogEvent> {
        protected String action;

        protected JSACompositeEventListener<DialogEvent> listeners;

        /**
         * Sends the same event as a button click without a click happening; the IME done action
         * uses it.
         */
        public void dispatch() {
            listeners.onEvent(new DialogEvent(controller, action));
        }

        protected Controller controller;

        protected void setController(Controller controller) {
            this.controller = controller;
        }

        @Override
        public boolean addListener(JSAOnEventListener<DialogEvent> listener) {
            return listeners.addListener(listener);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignores which button or dialog fired and sends only the stored action.
            listeners.onEvent(new DialogEvent(controller, action));
        }
    }

    /**
     * Keeps the overwrite warning and the save button in step with the filename, and closes the
     * dialog on save or cancel events.
     */
    public static class Controller implements TextWatcher, TextView.OnEditorActionListener, JSAOnEventListener {
        protected BuilderParams params;

        protected TextView overwriteView;
        protected EditText filenameEdit;

        protected AlertDialog dialog;

        public Controller(AlertDialog dialog, BuilderParams params) {
            this.dialog = dialog;
            this.params = params;

            // The params view must contain both ids; the lookups are not null-checked.
            overwriteView = (TextView) params.view.findViewById(R.id.overwrite_textview);
            filenameEdit = (EditText) params.view.findViewById(R.id.filename_edittext);
            // The watcher is attached before setText, so filling in the default name already
            // triggers updateState through afterTextChanged.
            filenameEdit.addTextChangedListener(this);
            filenameEdit.setText(this.params.defaultFilename);
            filenameEdit.setOnEditorActionListener(this);
            updateState();
            // Re-checks when the dialog is shown, since the positive button may not exist during
            // construction and the earlier update would have skipped it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    updateState();
                }
            });
        }


        /**
         * Example: "notes.txt" existing in params.directory shows the warning and enables save. An
         * empty name hides the warning and disables save whatever existsAt returns.
         */
        protected void updateState() {
            boolean filenameEmpty = true;
            String filename = filenameEdit.getText().toString();
            if(filename != null && !filename.equals("")) {
                filenameEmpty = false;
            }

            // check for filename collision
            boolean collision = JSAFileUtil.existsAt(
                    params.directory,
                    filename);

            // update overwrite text view visibility
            overwriteView.setVisibility(collision && !filenameEmpty
                    ? View.VISIBLE
                    : View.GONE);

            // update save button enabled state
            Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton can return null before the dialog has been created, so the enable step is
            // skipped then.
            if(saveButton != null) {
                saveButton.setEnabled(!filenameEmpty);
            }
        }

        protected void dismissDialog() {
            dialog.dismiss();
        }

        protected void cancelDialog() {
            dialog.cancel();
        }

        @Override
        public void onEvent(JSAEvent eventArgs) {
            onDialogEvent((DialogEvent) eventArgs);
        }

        /**
         * Only the exact action strings "save" and "cancel" are acted on; any other action is
         * ignored.
         */
        public void onDialogEvent(DialogEvent eventArgs) {
            if(eventArgs.getAction().equals("save")) {
                dismissDialog();
            }
            else if(eventArgs.getAction().equals("cancel")) {
                cancelDialog();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the programmatic setText in the constructor.
            updateState();
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The IME done action saves, as the save button does. Returning false leaves the
            // default editor handling in place.
            if(actionId == EditorInfo.IME_ACTION_DONE && filenameEdit.getText().length() > 0) {
                // Requires a non-empty name, the same rule that enables the save button, then
                // notifies every save listener, including this Controller, which dismisses.
                params.positiveHandler.dispatch();
            }
            return false;
        }
    }

    /**
     * Carries the originating Controller and the action string from the handler that fired.
     */
    public static class DialogEvent extends JSAEvent {
        protected Controller controller;
        protected String action;

        public DialogEvent(Controller controller, String action) {
            this.controller = controller;
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }
}

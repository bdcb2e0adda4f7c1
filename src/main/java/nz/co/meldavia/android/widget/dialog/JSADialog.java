/*
 * An AlertDialog base whose buttons are installed by a serializable configurator during onCreate
 * and whose button presses are reported as DialogEvents through a composite listener. The nested
 * DialogFragment keeps its settings (title, theme, id, data, configurator, callback flag) in its
 * argument Bundle, builds the concrete dialog through createDialog, and forwards dialog events,
 * plus its own cancel, to the hosting activity when that activity implements
 * DialogFragmentEventListener. DecisionDialogConfigurator gives OK and Cancel buttons;
 * DefaultDialogConfigurator, used when none is set, gives one OK button.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;

public abstract class JSADialog extends AlertDialog
        implements JSAICompositeEventListener<JSADialog.DialogEvent> {
    /**
     * Receives the events fired by the configurators' button handlers, which reach this private
     * field directly as nested classes.
     */
    private JSACompositeEventListener<DialogEvent> listeners = new JSACompositeEventListener<>();
    protected JSADialog(Context context) {
        super(context);
    }
    protected JSADialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Only this constructor takes a configurator; the others leave it null until setConfigurator,
     * and a null one makes onCreate use the default.
     */
    protected JSADialog(Context context, boolean cancelable, OnCancelListener cancelListener, DialogConfigurator configurator) {
        super(context, cancelable, cancelListener);
        this.configurator = configurator;
    }
    /**
     * Takes effect only if called before the dialog is first created, since the configurator is
     * read only in onCreate.
     */
    protected void setConfigurator(DialogConfigurator pConfigurator) {
        this.configurator = pConfigurator;
    }
    /**
     * The synchronous flag and the return value pass straight through to the composite listener.
     */
    public boolean addEventListener(JSAOnEventListener<DialogEvent> eventListener, boolean synchronous) {
        return this.listeners.addEventListener(eventListener, synchronous);
    }
    protected JSACompositeEventListener<DialogEvent> getEventListener() {
        return this.listeners;
    }
    private DialogConfigurator configurator;
    protected DialogConfigurator getConfigurator() {
        return this.configurator;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Buttons must be set before super.onCreate lays out the dialog; with no configurator a
        // single neutral OK button is added.
        if (this.configurator != null) {
            this.configurator.configure(this);
        } else {
            DefaultDialogConfigurator configurator = new DefaultDialogConfigurator();
            configurator.configure(this);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * C is the configurator type accepted by putConfigurator; getConfigurator hands it back as the
     * base type.
     */
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {
        private void dispatchEvent(DialogEvent event) {
            // Forwards only when the host activity implements the listener and
            // "dialog_perform_callback" is not false, a missing key counting as true; a missing id
            // gives 0 and missing data gives null.
            if ((getActivity() instanceof DialogFragmentEventListener) && getArguments().getBoolean("dialog_perform_callback", true) == true) {
                DialogFragmentEventListener listener = (DialogFragmentEventListener) getActivity();
                int dialogId = getArguments().getInt("dialog_id", 0);
                Serializable dialogData = getArguments().getSerializable("dialog_data");
                listener.onDialogResult(dialogId, dialogData, event);
            }
        }

        public static boolean dismissByTag(FragmentActivity activity, String tag) {
            return dismissByTag(activity.getSupportFragmentManager(), tag);
        }

        public static boolean dismissByTag(FragmentManager fragmentManager, String tag) {
            return dismissByTag(fragmentManager, tag, false);
        }

        /**
         * Returns false when no fragment has the tag or it is not a DialogFragment, true once
         * dismissal is requested; allowStateLoss selects dismissAllowingStateLoss, which works
         * after the activity has saved its state.
         */
        protected static boolean dismissByTag(FragmentManager fragmentManager, String tag, boolean allowStateLoss) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                return false;
            }
            if (!(fragment instanceof android.support.v4.app.DialogFragment)) {
                return false;
            }
            android.support.v4.app.DialogFragment dialogFragment = (android.support.v4.app.DialogFragment) fragment;
            if (allowStateLoss) {
                dialogFragment.dismissAllowingStateLoss();
            } else {
                dialogFragment.dismiss();
            }
            return true;
        }

        protected Bundle putIntArgument(String name, int value) {
            Bundle arguments;
            // Reuses the existing Bundle so earlier arguments are kept, otherwise starts a new
            // one; setArguments attaches it either way, and the other put methods follow the same
            // pattern.
            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putInt(name, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putSerializableArgument(String name, Serializable value) {
            Bundle arguments;
            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putSerializable(name, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putCharSequenceArgument(String name, CharSequence value) {
            Bundle arguments;
            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putCharSequence(name, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putStringArgument(String name, String value) {
            Bundle arguments;
            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putString(name, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putBooleanArgument(String name, boolean value) {
            Bundle arguments;
            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putBoolean(name, value);
            setArguments(arguments);
            return arguments;
        }

        /**
         * Stored as a Serializable argument so it survives fragment recreation; buildDialog reads
         * it back.
         */
        protected Bundle putConfigurator(C configurator) {
            return putSerializableArgument("dialog_configurator", configurator);
        }

        /**
         * The id and data are only echoed back to the activity in onDialogResult, letting one
         * activity tell its dialogs apart.
         */
        public DialogFragment<C> setDialogId(int dialogId) {
            putIntArgument("dialog_id", dialogId);
            return this;
        }

        public DialogFragment<C> setDialogData(Serializable pData) {
            putSerializableArgument("dialog_data", pData);
            return this;
        }

        protected abstract JSADialog createDialog(Bundle savedInstanceState);

        /**
         * The bounds on F make the compiler check that the activity can receive results; the
         * shared "dialog" tag means a second dialog shown this way replaces the first.
         */
        public <F extends FragmentActivity & DialogFragmentEventListener> void showWithCallback(F activity) {
            showDialog(activity, "dialog", false, true);
        }

        protected void showDialog(FragmentActivity activity, String pLabel, boolean pAdd, boolean pPerformCallback) {
            final String finalLabel;
            // A null label throws IllegalArgumentException before any argument or transaction is
            // touched.
            if (pLabel != null) {
                finalLabel = pLabel;
            } else {
                throw new IllegalArgumentException();
            }

            // Stored before showing so dispatchEvent later reads the flag for this showing.
            putBooleanArgument("dialog_perform_callback", pPerformCallback);
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Any fragment already under this tag is removed in the same transaction that adds
            // this one.
            Fragment previousDialog = manager.findFragmentByTag(finalLabel);
            if (previousDialog != null) {
                transaction.remove(previousDialog);
            }
            // DialogFragment.show adds and commits the transaction itself; the other branch adds
            // and commits with state loss allowed.
            if (!pAdd) {
                show(transaction, finalLabel);
            } else {
                transaction.add(this, finalLabel);
                transaction.commitAllowingStateLoss();
            }
        }

        /**
         * Returns defaultValue when there are no arguments or the key is absent.
         */
        protected int getIntArgument(String key, int defaultValue) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                return getArguments().getInt(key, defaultValue);
            } else {
                return defaultValue;
            }
        }

        /**
         * buildDialog applies this after createDialog, and only when non-null, so a null title
         * keeps whatever createDialog set.
         */
        protected Bundle setTitle(String title) {
            return putStringArgument("title", title);
        }

        protected CharSequence getCharSequenceArgument(String key, CharSequence defaultValue) {
            Bundle arguments = getArguments();
            // containsKey means a key stored with a null value returns null rather than
            // defaultValue.
            if (arguments != null && arguments.containsKey(key)) {
                return arguments.getCharSequence(key);
            } else {
                return defaultValue;
            }
        }

        protected String getStringArgument(String key, String defaultValue) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey(key)) {
                return arguments.getString(key);
            } else {
                return defaultValue;
            }
        }

        public JSADialog getJsaDialog() {
            return (JSADialog) super.getDialog();
        }

        /**
         * Final so every subclass dialog gets the same post-processing: inverse-background flag,
         * title, a configurator from the arguments replacing the dialog's own only when present,
         * and a listener forwarding events to dispatchEvent. Setting the configurator here still
         * works because it is read later in onCreate.
         */
        public final JSADialog buildDialog(Bundle savedInstanceState) {
            JSADialog dialog = this.createDialog(savedInstanceState);
            dialog.setInverseBackgroundForced(isInverseBackgroundForced());
            String title = getTitle();
            if (title != null) {
                dialog.setTitle(title);
            }
            JSADialog.DialogConfigurator configurator = getConfigurator();
            if (configurator != null) {
                dialog.setConfigurator(configurator);
            }
            // Registered with the synchronous flag false.
            dialog.addEventListener(new JSAOnEventListener<JSADialog.DialogEvent>() {
                @Override
                public void onEvent(JSADialog.DialogEvent event) {
                    dispatchEvent(event);
                }
            }, false);
            return dialog;
        }

        public void showWithoutCallback(FragmentActivity activity) {
            showDialog(activity, "dialog", false, false);
        }

        protected boolean getBooleanArgument(String key, boolean defaultValue) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                return getArguments().getBoolean(key, defaultValue);
            } else {
                return defaultValue;
            }
        }

        /**
         * Returns null when there are no arguments or the key is absent.
         */
        protected Serializable getSerializableArgument(String key) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                return arguments.getSerializable(key);
            } else {
                return null;
            }
        }

        protected String getTitle() {
            return getStringArgument("title", null);
        }

        protected DialogConfigurator getConfigurator() {
            return (DialogConfigurator) getSerializableArgument("dialog_configurator");

        }

        /**
         * 0 means no theme, which subclasses treat as using their default constructor.
         */
        protected int getThemeId() {
            return getIntArgument("theme", 0);
        }

        protected boolean isInverseBackgroundForced() {
            return getBooleanArgument("inverse_background_forced", false);
        }

        @Override
        public Dialog getDialog() {
            // getJsaDialog calls super.getDialog, so this override does not recurse.
            return getJsaDialog();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling bypasses the configurators' buttons, so it is reported here with code 3
            // and no dialog reference.
            dispatchEvent(new DialogEvent(null, 3, "cancel"));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Every dialog this fragment shows goes through buildDialog.
            return buildDialog(savedInstanceState);
        }
    }

    /**
     * getCode carries the outcome; the string passed with it is "ok" or "cancel" in the shown
     * callers.
     */
    public static class DialogEvent extends JSAEvent {
        protected DialogEvent(@Nullable JSADialog pDialog, int code, @NonNull String result) {
            this.dialog = pDialog;
            this.code = code;
            this.message = result;
        }

        // 0 = ok, 1 = cancel button, 3 = dialog cancelled
        private final int code;
        @Deprecated
        private final JSADialog dialog;
        @Deprecated
        private final String message;

        @Deprecated
        @NonNull
        public String getResult() {
            return this.message;
        }

        public int getCode() {
            return this.code;
        }
    }

    public interface DialogFragmentEventListener {
        void onDialogResult(int dialogId, Serializable data, DialogEvent event);
    }

    public static class DecisionDialogConfigurator implements DialogConfigurator {
        private static final long serialVersionUID = 5901699836023802819L;

        public DecisionDialogConfigurator() {
        }

        public DecisionDialogConfigurator(Context context, int okTextResId, int cancelTextResId) {
            this(context.getString(okTextResId), context.getString(cancelTextResId));
        }

        public DecisionDialogConfigurator(String pOkText, String pCancelText) {
            this.mPositiveButtonText = pOkText;
            this.mNegativeButtonText = pCancelText;
        }

        private String mPositiveButtonText;
        private String mNegativeButtonText;

        @Override
        public void configure(final JSADialog dialog) {
            // A missing text is filled from the platform OK string and stored in the field, so a
            // configurator reused across dialogs keeps the first dialog's string.
            if (this.mPositiveButtonText == null) {
                this.mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveClick(dialog);
                }
            });

            if (this.mNegativeButtonText == null) {
                this.mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onNegativeClick(dialog);
                }
            });
        }

        /**
         * Dismisses first, then fires code 0 to the dialog's listeners; through buildDialog's
         * listener that reaches the activity.
         */
        protected void onPositiveClick(JSADialog dialog) {
            dialog.dismiss();
            dialog.listeners.onEvent(new DialogEvent(dialog, 0, "ok"));
        }

        /**
         * Same sequence as onPositiveClick but with code 1.
         */
        protected void onNegativeClick(JSADialog dialog) {
            dialog.dismiss();
            dialog.listeners.onEvent(new DialogEvent(dialog, 1, "cancel"));
        }
    }

    /**
     * Extends Serializable so an instance can be stored in a fragment argument Bundle and restored
     * on recreation.
     */
    public interface DialogConfigurator extends Serializable {
        void configure(JSADialog dialog);
    }

    /**
     * Adds one neutral button that reports the same code-0 "ok" event as the decision
     * configurator's positive button.
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {
        private static final long serialVersionUID = -7719445770044434561L;

        @Override
        public void configure(final JSADialog dialog) {
            if (this.mButtonText == null) {
                this.mButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.mButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveClick(dialog);
                }
            });

        }
        /**
         * Null until the first configure call fills it from the platform OK string; later calls
         * reuse it.
         */
        private String mButtonText;

        protected void onPositiveClick(JSADialog dialog) {
            dialog.dismiss();
            dialog.listeners.onEvent(new DialogEvent(dialog, 0, "ok"));
        }
    }
}

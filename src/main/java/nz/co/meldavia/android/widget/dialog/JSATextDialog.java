/*
 * Shows a block of text, with optional gravity, in a dialog. Text and gravity are held in fields
 * until onCreate inflates the TextView. After that, setTextAndGravity also updates the view
 * directly. Links in the text respond to taps through LinkMovementMethod. The nested
 * DialogFragment stores title, text and gravity as arguments and rebuilds the dialog from them.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;

/** Dialog for just displaying text */
public class JSATextDialog extends JSADialog {
    protected JSATextDialog(Context context) {
        super(context);
    }

    protected JSATextDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Builds with the given theme and title, which is then shown on the dialog.
     */
    public static JSATextDialog createWithTitleId(Context context, int themeId, String title) {
        JSATextDialog jsaDialog = new JSATextDialog(context, themeId);
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    public static JSATextDialog create(Context context, String title) {
        JSATextDialog jsaDialog = new JSATextDialog(context);
        jsaDialog.setTitle(title);
        return jsaDialog;
    }

    protected CharSequence text;
    protected int gravity;
    /**
     * Returns early only when the text is equal to the stored one, so a new gravity passed with
     * unchanged text is ignored. Gravity 0 leaves the view's own gravity alone, and null text
     * hides the view.
     */
    public JSATextDialog setTextAndGravity(CharSequence text, int gravity) {
        if(JSAObjectUtil.areEqual(text, this.text)) {
            return this;
        }

        this.text = text;
        this.gravity = gravity;

        if(textView != null) {
            textView.setText(this.text);
            if(this.gravity != 0) {
                textView.setGravity(this.gravity);
            }
            textView.setVisibility(this.text != null ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    protected TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // inflate view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View textDialogView = inflater.inflate(R.layout.jsa__text_dialog, null);

        textView = (TextView) textDialogView.findViewById(R.id.textview);
        // Lets links in the text be followed by tapping them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if(text != null) {
            textView.setText(text);
        }
        // Zero means no gravity was requested, so the layout's own gravity stays.
        if(gravity != 0) {
            textView.setGravity(gravity);
        }
        // With no text set, the view is hidden and only the title remains.
        textView.setVisibility(text != null ? View.VISIBLE : View.GONE);

        setView(textDialogView);

        // Called after setView, once the text view is filled in.
        super.onCreate(savedInstanceState);
    }

    public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {
        public JSATextDialog getTextDialog() {
            return (JSATextDialog) super.getJsaDialog();
        }

        /**
         * Passes no configurator and gravity 0, so the layout's gravity is kept.
         */
        public static DialogFragment createWithTextOnly(String title, CharSequence message) {
            return createWithTextAndGravity(
                    title,
                    message,
                    null,
                    0);
        }

        /**
         * Only records arguments under "text" and "text_gravity", plus the title and configurator.
         * The dialog itself is built later in createDialog.
         */
        public static DialogFragment createWithTextAndGravity(String title, CharSequence message, DialogConfigurator configurator, int gravity) {
            DialogFragment dialogFragment = new DialogFragment();

            dialogFragment.setTitle(title);

            dialogFragment.putCharSequenceArgument("text", message);
            dialogFragment.putIntArgument("text_gravity", gravity);
            dialogFragment.putConfigurator(configurator);

            return dialogFragment;
        }

        public static DialogFragment createWithText(String title, CharSequence message, DialogConfigurator configurator) {
            return createWithTextAndGravity(title, message, configurator, 0);
        }

        /**
         * Resource ids are resolved to strings here, so the arguments hold text rather than ids.
         */
        public static DialogFragment createWithResourcesAndConfigurator(Context context, int title, int message, DialogConfigurator configurator) {
            return createWithText(context.getString(title), context.getString(message), configurator);
        }

        public static DialogFragment createWithResources(Context context, int titleId, int messageId) {
            return createWithTextOnly(context.getString(titleId), context.getString(messageId));
        }

        @Override
        public JSADialog createDialog(Bundle savedInstanceState) {
            int theme = getThemeId();
            String title = getTitle();
            // Reads back the arguments stored by createWithTextAndGravity; a missing text gives
            // null and gravity 0.
            CharSequence text = getCharSequenceArgument("text", null);
            int gravity = getIntArgument("text_gravity", 0);

            JSATextDialog textDialog;
            if(theme != 0) {
                textDialog = JSATextDialog.createWithTitleId(getActivity(), theme, title);
            }
            else {
                textDialog = JSATextDialog.create(getActivity(), title);
            }

            // Null text skips the setter, and onCreate then hides the text view.
            if(text != null) {
                textDialog.setTextAndGravity(text, gravity);
            }

            return textDialog;
        }

        @Override
        public JSADialog getJsaDialog() {
            return getTextDialog();
        }

        @Override
        public Dialog getDialog() {
            return getTextDialog();
        }
    }
}

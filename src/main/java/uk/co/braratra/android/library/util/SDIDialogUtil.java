/*
 * Shows the app's dialogs: an info dialog and a download confirmation. confirmDownload with a
 * positive account id loads the account from the injected data hub on the IO scheduler, then
 * builds and shows the confirmation dialog on the main thread for each value emitted. The dialog's
 * OK button calls the optional listener; with an account id of zero or less, the listener is
 * called at once and no dialog is shown. mDataHub is static and must be injected before
 * confirmDownload is called with a positive id.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.afollestad.materialdialogs.MaterialDialog;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;

public class SDIDialogUtil
{
    /**
     * Static injection target; it stays null until injection runs and is only read on the account
     * path of confirmDownload.
     */
    @Inject static SDIDataHub mDataHub;

    public static void showInfoDialog(Activity activity)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.customView(R.layout.cenc_dialog_about, false);
        builder.positiveText(R.string.misc_ok);
        builder.show();
    }

    public static void showDialog(final Activity activity, final SDIApplicationModel model)
    {
        // Passes no listener, so OK only closes the dialog and starts nothing.
        buildDownloadConfirmDialog(activity, model, null).show();
    }

    public static void confirmDownload(final Activity activity, final SDIApplicationModel model, final @Nullable OnDownloadConfirmListener downloadConfirmListener, final long accountId)
    {
        // An id of 0 or less means there is no account to check, so confirmation is skipped.
        if (accountId > 0)
        {
            //noinspection ResultOfMethodCallIgnored
            mDataHub.getAccount(accountId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SDIDialogUtil.OnAccountLoadedSubscriber(activity, model, downloadConfirmListener));
            return;
        }

        // if no account, and listener not null, perform action
        if (downloadConfirmListener != null)
        {
            downloadConfirmListener.onDownloadConfirmed();
        }
    }

    private static MaterialDialog buildDownloadConfirmDialog(final Activity activity, final SDIApplicationModel model, final @Nullable OnDownloadConfirmListener downloadConfirmListener)
    {
        // build spannable text
        final String title = activity.getString(R.string.misc_download);
        final String highlightString = activity.getString(R.string.download_to_device);
        // The highlight text is put into the message template so that it can be found again and
        // made bold.
        final String messageFull = String.format(activity.getString(R.string.downloads_choose_type_to_download), highlightString);
        final SpannableString messageSpannable = new SpannableString(messageFull);
        final StyleSpan span = new StyleSpan(Typeface.BOLD);
        // The length of the text before the first occurrence of the highlight gives its start
        // offset; for example, "Tap Save now" with highlight "Save" splits into "Tap " and " now",
        // so the span runs from 4 to 8.
        final int messageStart = messageFull.split(highlightString)[0].length();
        final int messageEnd = messageFull.split(highlightString)[0].length();
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from turning bold.
        messageSpannable.setSpan(span, messageStart, messageEnd + highlightString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // build the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(title);
        builder.content(messageSpannable);
        builder.positiveText(R.string.misc_ok);
        builder.negativeText(android.R.string.cancel);
        builder.callback(new SDIDialogUtil.OnDownloadDialogButtonClickListener(model, downloadConfirmListener, activity));

        // The dialog is returned unshown so that each caller decides when to show it.
        return builder.build();
    }

    // ------------------------------------------------------------------------------------------ //
    // inner classes
    // ------------------------------------------------------------------------------------------ //

    /** Told when the user confirmed a download (or when no confirmation was needed). */
    public interface OnDownloadConfirmListener
    {
        void onDownloadConfirmed();
    }

    /*
        Subscribers
    */
    private static class OnAccountLoadedSubscriber extends Subscriber<Object>
    {
        private final Activity m_activity;
        private final SDIApplicationModel m_model;
        private final OnDownloadConfirmListener m_downloadConfirmListener;

        public OnAccountLoadedSubscriber(final Activity activity, final SDIApplicationModel model, final OnDownloadConfirmListener downloadConfirmListener)
        {
            m_activity = activity;
            m_model = model;
            m_downloadConfirmListener = downloadConfirmListener;
        }

        @Override
        public void onCompleted()
        {
            // ignore
        }

        @Override
        public void onError(Throwable error)
        {
            // ignore
        }

        @Override
        public void onNext(Object account)
        {
            // ask the user to confirm the download
            buildDownloadConfirmDialog(m_activity, m_model, m_downloadConfirmListener).show();
        }
    }

    /*
        Callbacks
    */
    private static class OnDownloadDialogButtonClickListener extends MaterialDialog.ButtonCallback
    {
        private final SDIApplicationModel m_model;
        private final OnDownloadConfirmListener m_downloadConfirmListener;
        private final Context m_context;

        public OnDownloadDialogButtonClickListener(final SDIApplicationModel model, final @Nullable OnDownloadConfirmListener downloadConfirmListener, final Context context)
        {
            m_model = model;
            m_downloadConfirmListener = downloadConfirmListener;
            m_context = context;
        }

        /**
         * This is the only path on which the listener runs after a dialog is shown; with a null
         * listener, OK just closes the dialog.
         */
        @Override
        public void onPositive(MaterialDialog dialog)
        {
            // perform action after download
            if (m_downloadConfirmListener != null)
            {
                m_downloadConfirmListener.onDownloadConfirmed();
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog)
        {
            // if cancel clicked on main dialog, just dismiss
            dialog.dismiss();
        }
    }
}

/*
 * Asks the user, through a single decision dialog, whether downloads may upgrade automatically;
 * the activity has no layout of its own and only hosts that dialog. onCreate shows the dialog with
 * id 1, and its answer comes back through onDialogResult. There the answer is recorded in
 * analytics and stored in the model's auto-upgrade settings; acceptance also resumes the
 * downloader, and either answer then finishes the activity.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import javax.inject.Inject;

import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIAutoUpgradeDialogActivity extends SDIBaseActivity implements JSADialog.DialogFragmentEventListener
{
    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIDownloader       mDownloader;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from any Context, including one that is not an
     * activity.
     */
    public static void start(final Context context)
    {
        Intent uperIntent = new Intent(context, SDIAutoUpgradeDialogActivity.class);
        uperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uperIntent);
    }

    private void showUpgradeDialog()
    {
        JSATextDialog.DialogFragment dialog = JSATextDialog.DialogFragment.createWithResourcesAndConfigurator(this,
                2131296330,
                2131296329,
                new JSADialog.DecisionDialogConfigurator(this,
                        2131296710,
                        2131296525)
        );
        // Not cancelable, so back and outside taps do not close it; the user has to press one of
        // its buttons, whose result finishes the activity.
        dialog.setCancelable(false);
        dialog.setDialogId(1).showWithCallback(this);
    }

    @Override
    public void onDialogResult(final int dialogId, final Serializable data, final JSADialog.DialogEvent dialogEvent)
    {
        switch (dialogId)
        {
            case 1:
                // Only the result string "ok" counts as acceptance; any other button stores false
                // and leaves downloads as they are.
                boolean result  = dialogEvent.getResult().equals("ok");
                SDIAnalyticsUtil.trackAutoUpgrade(result);
                mModel.getAutoUpgradeSettings().setAutoUpgrade(result);
                if (result)
                    mDownloader.resumeDownloads();
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showUpgradeDialog();
    }

    @Override
    protected int getLayoutResId()
    {
        // Returns -1 instead of a layout resource, since the dialog is the activity's only
        // interface.
        return -1;
    }
}

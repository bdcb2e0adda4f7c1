package nz.co.meldavia.android.widget.dialog;

import android.content.DialogInterface;

final class JSAGPSDialogUtil$1 implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancels rather than dismisses, so the dialog's cancel handling runs.
        dialog.cancel();
    }
}

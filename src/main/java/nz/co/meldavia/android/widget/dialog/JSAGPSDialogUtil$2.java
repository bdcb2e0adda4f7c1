package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class JSAGPSDialogUtil$2 implements DialogInterface.OnClickListener {
    Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the location source settings. activity must be set before any click, and the
        // result returns to it with request code 10.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 10);
        dialog.dismiss();
    }
}

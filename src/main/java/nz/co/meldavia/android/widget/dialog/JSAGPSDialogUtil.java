/*
 * Two click listeners for a location prompt: one cancels the dialog, the other opens the system
 * location-source settings screen and dismisses the dialog.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * The button listeners of a dialog that asks to turn on location (GPS).
 */
public final class JSAGPSDialogUtil {

    static final class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    static final class SettingsClickListener implements DialogInterface.OnClickListener {
        /**
         * Must be assigned before a click; it starts the settings screen with request code 10, so
         * its onActivityResult receives the return.
         */
        Activity activity;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 10);
            dialog.dismiss();
        }
    }
}

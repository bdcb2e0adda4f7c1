/*
 * Dismisses the dialog, then sends a view intent with a market URI built from the activity's
 * package name; a device with nothing to handle that URI only gets a log line.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The update dialog's button: opens the app's page in the device's app store, where the newer
 * version is had.
 */
public class SDIUpdateDialogListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public SDIUpdateDialogListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// The market scheme goes to whichever installed app claims it, and startActivity
			// throws ActivityNotFoundException when none does.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			JSALogUtil.logException("no app store to update from", e);
		}
	}
}

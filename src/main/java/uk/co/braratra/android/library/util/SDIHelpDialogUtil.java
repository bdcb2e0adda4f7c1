/*
 * Shows an AlertDialog naming the app and the server. Its positive button opens the help page,
 * built from the store base URL, through a URL intent.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import nz.co.meldavia.android.util.JSAIntentUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * The settings' help: a dialog saying where help is found, which opens the store's help pages.
 */
public final class SDIHelpDialogUtil
{
	private SDIHelpDialogUtil()
	{
	}

	/** The store's help pages. */
	@NonNull
	public static String getHelpUrl(@NonNull final Activity activity)
	{
		// The base URL comes from the runtime config for this activity, and "/help" is appended as
		// it is.
		return SDIRuntimeConfig.getStoreBaseUrl(activity) + "/help";
	}

	/** Shows the help dialog over the activity. */
	public static void showHelp(@NonNull final Activity activity)
	{
		// The analytics event is recorded on every call, before the dialog appears, whether or not
		// the user goes on to open the page.
		SDIAnalyticsUtil.settingsHelp();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.SDIPreferenceHelpTitle)
				.setMessage(activity.getString(R.string.sdi_help_message, activity.getString(R.string.app_name), SDIServerUtil.getServerName(activity)))
				.setPositiveButton(R.string.sdi_help_open, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// The URL is built when the button is tapped, not when the dialog is made.
						activity.startActivity(JSAIntentUtil.createUrlIntent(activity, getHelpUrl(activity)));
					}
				})
				.setNegativeButton(R.string.SDICancel, null)
				.show();
	}
}

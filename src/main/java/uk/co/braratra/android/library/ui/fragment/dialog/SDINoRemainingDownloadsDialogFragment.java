/*
 * A one-button alert fragment: newInstance takes no arguments because the title and message are
 * fixed string resources. onCreateDialog builds that alert, and its OK button has no listener, so
 * a tap only closes it and nothing goes back to the host.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import uk.co.braratra.android.library.R;

/**
 * Tells the user a track can't be downloaded again: its downloads are used up (the store allows a
 * track a limited number of downloads).
 */
public class SDINoRemainingDownloadsDialogFragment extends DialogFragment {

	public static SDINoRemainingDownloadsDialogFragment newInstance() {
		return new SDINoRemainingDownloadsDialogFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sdi_no_remaining_downloads_title)
				.setMessage(R.string.sdi_no_remaining_downloads_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

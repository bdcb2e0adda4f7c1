/*
 * Builds an indeterminate progress dialog showing the message given to newInstance, which is kept
 * in the arguments so it survives recreation. The fragment is made not cancelable, so back presses
 * and outside taps leave it open. The overridden dismiss closes it even after the activity has
 * saved its state.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog with a message, which the user can't dismiss: its owner dismisses it
 * when the work ends.
 */
public class SDIProgressDialogFragment extends DialogFragment
{
	private static final String ARG_MESSAGE = "message";

	@NonNull
	public static SDIProgressDialogFragment newInstance(final String message)
	{
		final SDIProgressDialogFragment fragment = new SDIProgressDialogFragment();
		final Bundle arguments = new Bundle();
		arguments.putString(ARG_MESSAGE, message);
		fragment.setArguments(arguments);
		// Set on the fragment rather than the dialog, so the setting also holds for the dialog
		// built again after recreation.
		fragment.setCancelable(false);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments().getString(ARG_MESSAGE));
		return dialog;
	}

	/** Dismisses the dialog, also once its activity has saved its state. */
	@Override
	public void dismiss()
	{
		// Without a fragment manager the fragment isn't added, so there is nothing to close.
		// dismissAllowingStateLoss avoids the exception a plain dismiss throws after
		// onSaveInstanceState.
		if (getFragmentManager() != null)
			super.dismissAllowingStateLoss();
	}
}

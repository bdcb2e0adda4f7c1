/*
 * Shows the terms of use with Accept and Cancel buttons. The host activity is taken as the
 * listener when the fragment attaches and is dropped when it detaches. Accept reports to the host
 * only while one is attached.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import uk.co.braratra.android.library.R;

/**
 * Shows the store's terms of use; accepting them tells the host (a {@link DialogListener}).
 */
public class SDITermsOfUseDialogFragment extends DialogFragment
{
	/** The host activity, told when the user accepts the terms. */
	public interface DialogListener
	{
		void onTermsAccepted();
	}

	/**
	 * Set in onAttach and cleared in onDetach; null whenever the fragment has no host that
	 * implements DialogListener.
	 */
	private DialogListener listener;

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		// A host that doesn't implement DialogListener leaves this null, so Accept then just
		// closes the dialog.
		listener = activity instanceof DialogListener ? (DialogListener) activity : null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that no reference to a detached activity is kept.
		listener = null;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sdi_terms_of_use)
				.setMessage(R.string.sdi_terms_of_use_message)
				.setPositiveButton(R.string.sdi_terms_accept, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// The null check covers a host without DialogListener and a tap after
						// detaching.
						if (listener != null)
							listener.onTermsAccepted();
					}
				})
				.setNegativeButton(R.string.SDICancel, null)
				.create();
	}
}

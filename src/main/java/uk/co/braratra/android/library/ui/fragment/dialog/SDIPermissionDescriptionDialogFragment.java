/*
 * Shows a title and message chosen by the caller and, on OK, asks the host activity to request the
 * storage permissions again. newInstance stores both texts in the fragment's arguments, so
 * onCreateDialog can read them again after the fragment is recreated. onAttach takes the activity
 * as the listener only if it implements DialogListener, and onDetach drops it. The button reaches
 * the host only through that field.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import uk.co.braratra.android.library.R;

/**
 * Explains why the app needs the permissions the user denied. Its button asks the host (a
 * {@link DialogListener}) to request the storage permissions again.
 */
public class SDIPermissionDescriptionDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/** The host activity: asked for the storage permissions once the user has read why. */
	public interface DialogListener {
		void onStoragePermissionNeeded();
	}

	/**
	 * Non-null only between onAttach and onDetach, and only when the activity implements
	 * DialogListener.
	 */
	private DialogListener listener;

	@NonNull
	public static SDIPermissionDescriptionDialogFragment newInstance(String title, String message) {
		final SDIPermissionDescriptionDialogFragment fragment = new SDIPermissionDescriptionDialogFragment();
		final Bundle arguments = new Bundle();
		arguments.putString(ARG_TITLE, title);
		arguments.putString(ARG_MESSAGE, message);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = activity instanceof DialogListener ? (DialogListener) activity : null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(arguments.getString(ARG_TITLE))
				.setMessage(arguments.getString(ARG_MESSAGE))
				.setPositiveButton(R.string.sdi_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener, because the host doesn't implement the interface or
						// the fragment is detached, the tap still closes the dialog but requests
						// nothing.
						if (listener != null) {
							listener.onStoragePermissionNeeded();
						}
					}
				})
				.create();
	}
}

/*
 * Asks the user for a new playlist name and sends the rename through the data hub. The result
 * reaches the fragment that opened the dialog. newInstance stores the current name and playlist id
 * in the arguments and makes the caller the target fragment. The positive button checks the name,
 * shows the loading text and starts the request. The callbacks switch to the main thread before
 * they touch the UI or the target.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAKeyboardUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.util.SDICommonUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Fragment for renaming a playlist
 */
public class SDIRenamePlaylistDialogFragment extends DialogFragment
{

	/** The screen that opened the dialog (its target fragment), told of the new name. */
	public interface RenamePlaylistFragmentListener
	{
		/**
		 * Called on the main thread, and only when the data hub reports a true result.
		 */
		void onPlaylistRenamed(@NonNull String playlistName);
	}

	/**
	 * Read from the arguments in onCreateDialog before the rename button can be pressed.
	 */
	private Long                               playlistId;

	@Inject SDIDataHub mDataHub;

	/**
	 * The value in padUuid is stored under the current-name key and shown as the starting text.
	 * playlistId is unboxed by putLong, so a null value throws.
	 */
	public static SDIRenamePlaylistDialogFragment newInstance(final String padUuid, final @NonNull Long playlistId, final @NonNull Fragment createPlaylistCallback)
	{
		final SDIRenamePlaylistDialogFragment dialogFragment = new SDIRenamePlaylistDialogFragment();
		final Bundle b = new Bundle();


		b.putString("current_name_extra", padUuid);
		b.putLong("playlist_id_extra", playlistId);
		dialogFragment.setArguments(b);

		// The caller becomes the target with request code 100. The success callback finds it again
		// through getTargetFragment.
		dialogFragment.setTargetFragment(createPlaylistCallback, 100);

		return dialogFragment;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Injection must happen before onCreateDialog, whose rename button uses mDataHub.
		JDHInjectUtil.inject(getActivity(), this);
		JSAKeyboardUtil.showKeyboard(getActivity());
	}

	@Override @NonNull public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		final Dialog dialog;

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.dialog_add_playlist_loader, null);
		final TextView loadingText = (TextView) view.findViewById(R.id.dialog_add_playlist_loader_loading_text);
		final EditText input = (EditText) view.findViewById(R.id.dialog_add_playlist_loader_input);

		// Populate the text field with the current name
		if (getArguments().getString("current_name_extra") != null) {

			// Skipped when no name was given, which leaves the field empty.
			input.setText(getArguments().getString("current_name_extra"));
		}
		// getLong returns 0 if the key is missing.
		playlistId = getArguments().getLong("playlist_id_extra");

		final SDIPlaylistHelper.NonDismissingDialog _alert = new SDIPlaylistHelper.NonDismissingDialog(getActivity());
		_alert.setView(view);
		_alert.setTitle(R.string.dialog_rename_playlist_title);

		_alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				JSAKeyboardUtil.hideKeyboard(getActivity());
				dialog.dismiss();
			}
		});
		_alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.option_playlist_rename), new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

				final String name = input.getText().toString();

				// check the entered name is valid
				if (SDICommonUtil.isValidPlaylistName(name)) {

					loadingText.setVisibility(View.VISIBLE);

					// kick off the rename playlist request
					mDataHub.renamePlaylist(playlistId, name, new Callback<Boolean>()
					{
						@Override public void success(Boolean t, Response response)
						{
							// heard off the main thread: the screen is told there
							SDIApplication.runOnUiThread(new Runnable()
							{
								@Override public void run()
								{
									// Both checks are needed: a false result or a target that does
									// not implement the listener leads to no callback, but the
									// dialog still closes.
									if (Boolean.TRUE.equals(t) && getTargetFragment() instanceof RenamePlaylistFragmentListener) {
										((RenamePlaylistFragmentListener) getTargetFragment()).onPlaylistRenamed(name);
									}
									// Allows state loss because the reply can arrive after the
									// activity has saved its state, when a plain dismiss would
									// throw.
									dismissAllowingStateLoss();
								}
							});
						}

						@Override public void failure(RetrofitError error)
						{
							// heard off the main thread: the dialog stays open so the user can try again
							SDIApplication.runOnUiThread(new Runnable()
							{
								@Override public void run()
								{
									// The loading text is hidden again so that the user can retry
									// with the same dialog.
									loadingText.setVisibility(View.GONE);
									Toast.makeText(loadingText.getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
								}
							});
						}
					});

				} else {
					SDIUiTrackUtil.showInvalidNameMessage(getActivity(), getTag(), name);
				}
			}
		});
		dialog = _alert;


		return dialog;
	}


}

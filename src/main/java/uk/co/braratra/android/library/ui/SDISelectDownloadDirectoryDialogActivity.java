/*
 * Shows a chooser of download folders as an AlertDialog that is the whole screen, and returns the
 * chosen folder's path to the caller. onCreate filters the model's storage folder states down to
 * download folders that are mounted and available. It turns each one into a line of text and shows
 * the lines as the dialog's list. Tapping a line sets the result and finishes. Cancel and any
 * other dismissal finish with no result set. The dialog and the activity end together: the dismiss
 * listener finishes the activity, and onDestroy dismisses a dialog that is still showing.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

/**
 * Asks which storage folder downloads go to, listing the download folders that can be reached. The
 * chosen folder's path goes back to the settings (result -17, extra
 * EXTRA_SETTINGS_CURRENT_DIRECTORY); a cancel returns nothing.
 */
public class SDISelectDownloadDirectoryDialogActivity extends SDIBaseActivity
{
	/**
	 * onCreate reads this right after super.onCreate, so injection must have filled it by then.
	 */
	@Inject SDIApplicationModel mModel;

	/**
	 * Kept so that onDestroy can dismiss the dialog, so its window doesn't outlive the activity.
	 */
	private AlertDialog dialog;

	/**
	 * The download folders (the phone's, a memory card's, a custom one) that are mounted and
	 * available, as the model's storage folder states have them.
	 */
	@NonNull
	public static List<SDIStorageFolderState> getStorageFolderStates(@NonNull final SDIApplicationModel model)
	{
		final List<SDIStorageFolderState> states = new ArrayList<>();
		for (SDIStorageFolderState<SDIStorageFolder> state : model.getStorageFolderStates())
		{
			final SDIDbeStorageFolder.FolderType type = state.getFolder().getFolderType();
			// Only these three folder types count; a folder of any other type is skipped even when
			// it is mounted and available.
			final boolean downloadFolder = type == SDIDbeStorageFolder.FolderType.DOWNLOAD || type == SDIDbeStorageFolder.FolderType.EXTERNAL_DOWNLOAD
					|| type == SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD;
			// Both flags must hold, so an unmounted card is left out. With nothing left, the
			// dialog has no items and only Cancel.
			if (downloadFolder && state.isMounted() && state.isAvailable())
				states.add(state);
		}
		return states;
	}

	/**
	 * Describes a folder: which storage it is on, its path and its free space.
	 */
	@NonNull
	public static String getFolderDescription(@NonNull final Context context, @NonNull final SDIStorageFolderState<SDIStorageFolder> state)
	{
		final SDIStorageFolder folder = state.getFolder();
		// Any folder that isn't on the primary external storage is described as being on the card.
		final int storageResId = folder.isPrimaryExternalStorage() ? R.string.sdi_storage_phone : R.string.sdi_storage_card;
		// The free space is shown in short rounded form, so a value of about 1,500,000,000 bytes
		// reads as roughly 1.5 GB rather than the raw byte count.
		return context.getString(R.string.sdi_storage_folder_description, context.getString(storageResId), folder.getPath(),
				Formatter.formatShortFileSize(context, state.getFreeSpaceBytes()));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// states and descriptions share indexes: line i of the dialog is state i. The click
		// handler depends on this when it looks up which.
		final List<SDIStorageFolderState> states = getStorageFolderStates(mModel);
		final String[] descriptions = new String[states.size()];
		// The model hands back raw-typed states, so each one is cast back to a state of
		// SDIStorageFolder for getFolderDescription.
		for (int i = 0; i < descriptions.length; i++)
			descriptions[i] = getFolderDescription(this, (SDIStorageFolderState<SDIStorageFolder>) states.get(i));

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sdi_select_storage_folder_title)
				.setItems(descriptions, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						final Intent data = new Intent();
						// which is the index of the tapped line, so it picks the matching state
						// from the same list.
						data.putExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY", states.get(which).getFolder().getPath());
						// This is the only place a result is set, so leaving any other way returns
						// the activity's default canceled result.
						setResult(-17, data);
						finish();
					}
				})
				.setNegativeButton(R.string.SDICancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(final DialogInterface dialogInterface)
					{
						// After an item tap, finish has already run and this does nothing. For
						// Cancel, back or a touch outside, it ends the activity.
						if (!isFinishing())
							finish();
					}
				})
				.create();
		dialog.show();
	}

	@Override
	protected void onDestroy()
	{
		// Only a dialog that is still showing is dismissed; after an item tap it is already gone.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected int getLayoutResId()
	{
		// -1 is not a layout resource: the screen has no content view of its own, and the dialog
		// is all it shows.
		return -1;
	}
}

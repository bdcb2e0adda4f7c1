/*
 * Lets the user choose how the music list is sorted, by title or by purchase date. It reports the
 * choice to the hosting activity. onCreateDialog injects the model, binds the two checkable
 * options and checks the one that matches the stored sort method. A tap passes the chosen constant
 * to the listener, if the activity implements one, and closes the dialog. onStart sets a fixed
 * dialog width from a dimension resource.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;

public class SDISortSelectionDialogFragment extends DialogFragment
{
	/**
	 * Injected in onCreateDialog, before the switch that reads the current sort method.
	 */
	@Inject SDIApplicationModel mModel;
////////////
// FIELDS //
////////////

private SDISortSelectionDialogFragment.FragmentListener        listener;

	/////////////
	// STATICS //
	/////////////


	public static final String FRAGMENT_TAG = SDISortSelectionDialogFragment.class.getName();

	/////////////
	// VIEWS   //
	/////////////

	@InjectView(R.id.a_z_button) protected CheckedTextView mAZButton;
	/**
	 * Both options are bound by ButterKnife from the inflated dialog layout in onCreateDialog.
	 */
	@InjectView(R.id.recently_downloaded_button) protected CheckedTextView mRecentlyDownloadedButton;


	public static SDISortSelectionDialogFragment newInstance()
	{
		return new SDISortSelectionDialogFragment();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The listener is set here, after onCreateDialog has run. The buttons read it only when
		// tapped, and by then it is assigned. If the activity does not implement the interface it
		// stays null and taps just close the dialog.
		if (getActivity() instanceof SDISortSelectionDialogFragment.FragmentListener) {
			listener = (SDISortSelectionDialogFragment.FragmentListener) getActivity();
		}
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Injected here rather than in onCreate, but still before mModel is read below.
		JDHInjectUtil.inject(getActivity(), this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(true);

		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_selection, null);
		builder.setView(layout);
		// Binding must follow the inflate, since the two views are looked up in this layout.
		ButterKnife.inject(this, layout);

		mAZButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// notify listener that sort has been chosen
				if (listener != null) {
					// The constant goes to the activity; this dialog does not save the choice
					// itself.
					listener.onSortMethodChosen(SDIYourMusicModel.SORT_TITLE);
				}

				// Closes after every tap, even when no listener is set.
				dismiss();
			}
		});

		mRecentlyDownloadedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// notify listener that sort has been chosen
				if (listener != null) {
					listener.onSortMethodChosen(SDIYourMusicModel.SORT_PURCHASE_DATE);
				}

				dismiss();
			}
		});

		// Any sort value other than SORT_TITLE or SORT_PURCHASE_DATE leaves both options unchecked.
		switch (mModel.getMusicSettings().getSortMethod()) {
			case SDIYourMusicModel.SORT_TITLE:
				mAZButton.setChecked(true);
				break;
			case SDIYourMusicModel.SORT_PURCHASE_DATE:
				mRecentlyDownloadedButton.setChecked(true);
				break;
		}

		return builder.create();
	}


	@Override public void onStart()
	{
		super.onStart();

		// getDialog() is null when the fragment is not shown as a dialog, and then no window is
		// sized.
		if (getDialog() == null) {

			return;
		}

		// Set the dialog width

		final Window window = getDialog().getWindow();

		final Rect displayRect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

		// Width comes from the dialog_sort_selection_width dimension resource, and the height
		// wraps the content.
		window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_sort_selection_width), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	////////////////
	// INTERNAL   //
	////////////////


	/**
	 * Interface to be implemented by the hosting activity to receive action callbacks
	 */
	public interface FragmentListener
	{
		/**
		 * Called when a sort method was chosen
		 *
		 * @param sortMethod Value of the sort method
		 */
		void onSortMethodChosen(final int sortMethod);
	}


}

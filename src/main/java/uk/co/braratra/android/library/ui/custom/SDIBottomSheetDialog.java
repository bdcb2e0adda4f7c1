/*
 * Inflates a layout into a bottom sheet dialog and hands the inflated view to a listener exactly
 * once, inside the constructor, before the sheet is shown.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A sheet that slides up from the bottom of the screen with the content of a layout. The listener
 * gets the content view as soon as it is inflated, to fill it and wire its items.
 */
public class SDIBottomSheetDialog extends BottomSheetDialog {

	/** Sets up the sheet's content. */
	public interface BottomSheetDialogListener {

		/** The sheet's content, inflated: the listener fills it and wires its items. */
		void onSheetItemClick(View view);
	}

	private final View mContentView;

	public SDIBottomSheetDialog(@NonNull Context context, @LayoutRes int layoutResId, @NonNull BottomSheetDialogListener listener) {
		super(context);
		// With a null root, the layout's own root layout params are dropped; setContentView then
		// places the view in the sheet.
		mContentView = LayoutInflater.from(getContext()).inflate(layoutResId, null, false);
		setContentView(mContentView);
		// Called once, from the constructor, so a subclass's own fields are not set yet when the
		// listener runs.
		listener.onSheetItemClick(mContentView);
	}

	/** The sheet's content. */
	public View getContentView() {
		return mContentView;
	}
}

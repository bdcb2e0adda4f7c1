/*
 * Shows a dialog whose content is a vertical list of buttons, one per string in buttonTexts, and
 * each click sends the pressed label to the dialog's event listener. onCreate inflates the layout,
 * keeps its LinearLayout, fills it with buttons and only then calls the base onCreate.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.List;

import nz.co.meldavia.android.R;

public class JSAButtonDialog extends JSADialog {

	/**
	 * A {@link DialogEvent} subclass designed to keep track of the text label
	 * of the pressed button.
	 * 
	 */
	public static final class ButtonDialogEvent extends JSADialog.DialogEvent {

		private final String	result;

		protected ButtonDialogEvent(JSADialog dialog, @NonNull String result) {
			// Code 301 marks button events, and the label also serves as the base event's result
			// string.
			super(dialog, 301, result);
			this.result = result;
		}

		@Override
		@Deprecated
		@NonNull
		public String getResult() {
			return result;
		}

	}

	// Subviews -------------------------------------------------------------
	protected JSAButtonDialog(Context context) {
		super(context);
	}

	protected LinearLayout	layout;

	// Stateful token storage -----------------------------------------------
	protected List<String>	buttonTexts;

	protected Button createButton(final String text) {
		Button rv = new Button(layout.getContext());

		rv.setText(text);

		rv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The label is captured when the button is built, so later edits to buttonTexts
				// show only after refreshButtons rebuilds.
				getEventListener().onEvent(new ButtonDialogEvent(JSAButtonDialog.this, text));
			}
		});

		return rv;
	}

	protected void refreshButtons() {
		// Before onCreate the layout is null and this does nothing; onCreate calls it again once
		// the layout exists.
		if (layout != null) {
			layout.removeAllViews();

			// One params object is shared by every button: full width, height wrapping the text.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			if (buttonTexts != null) {
				for (String buttonText : buttonTexts) {
					layout.addView(createButton(buttonText), params);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.jsa__button_dialog, null);

		layout = (LinearLayout) contentView.findViewById(R.id.linearlayout);

		refreshButtons();

		setView(contentView);

		super.onCreate(savedInstanceState);
	}

}

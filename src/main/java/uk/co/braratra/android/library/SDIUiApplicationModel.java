package uk.co.braratra.android.library;

import android.content.Context;

/**
 * The root model of the app with its UI: the {@link SDIApplicationModel} that
 * {@link SDIUiApplication}'s graph makes and that the UI reads through
 * {@link SDIUiApplication#getUiModel()}.
 */
public class SDIUiApplicationModel extends SDIApplicationModel {

	public SDIUiApplicationModel(Context context) {
		super(context);
	}
}

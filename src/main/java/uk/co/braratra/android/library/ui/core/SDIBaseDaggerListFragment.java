/*
 * Two overrides of the support ListFragment: attach injects first and only then calls up, and the
 * saved-state setter catches the exception the support library throws once the fragment is active.
 */
package uk.co.braratra.android.library.ui.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import nz.co.braranex.android.util.JDHInjectUtil;

/**
 * A list fragment injected from the application's graph as it is attached, before its own
 * onAttach methods run; like {@link SDIBaseDaggerFragment} it ignores an
 * {@link IllegalStateException} when its initial saved state is set.
 */
public class SDIBaseDaggerListFragment extends ListFragment {

	@Override
	public void onAttach(Context context) {
		// Injection comes before super, so subclass code that runs after its own super.onAttach
		// call finds the injected fields set.
		JDHInjectUtil.inject(context, this);
		super.onAttach(context);
	}

	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		try {
			super.setInitialSavedState(state);
		}
		catch (IllegalStateException e) {
			// Ignored: the fragment keeps its state
		}
	}
}

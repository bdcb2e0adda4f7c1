package nz.co.meldavia.android.widget.dialog;

import nz.co.meldavia.android.util.JSAArrayUtil;

class JSAAlertDialogFragment$Builder$1 implements JSAArrayUtil.MapFunction<Integer, String> {

	JSAAlertDialogFragment.Builder builder;

		@Override
		public String apply(Integer resId) {
			// Resolves a string resource id; fails when the builder's context is null, as after
			// unparcelling.
			return builder.context.getString(resId);
		}
	
}

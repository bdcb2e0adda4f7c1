package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.View;

/**
 * Holds the views of one list row; the custom adapters build one per row view, by reflection
 * through a (Context, View) or a (View) constructor, and keep it in the row's tag.
 */
public class JSACustomRowWrapper {

	protected final Context mContext;
	protected final View mRow;

	public JSACustomRowWrapper(Context context, View row) {
		this.mContext = context;
		this.mRow = row;
	}

	public JSACustomRowWrapper(View row) {
		this(row.getContext(), row);
	}

	public Context getContext() {
		return mContext;
	}

	public View getRow() {
		return mRow;
	}

}

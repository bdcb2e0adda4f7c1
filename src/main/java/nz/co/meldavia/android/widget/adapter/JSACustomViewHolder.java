package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Recycler view holder for the custom recycler adapters, which build it by reflection through a
 * (Context, View) or a (View) constructor.
 */
public class JSACustomViewHolder extends RecyclerView.ViewHolder {

	protected final Context mContext;

	public JSACustomViewHolder(Context context, View row) {
		super(row);
		this.mContext = context;
	}

	public JSACustomViewHolder(View row) {
		this(row.getContext(), row);
	}

	public Context getContext() {
		return mContext;
	}

	public View getRow() {
		return itemView;
	}

	/**
	 * A click on the row reports the row and its position in the recycler view's adapter.
	 */
	public void setOnListItemClickListener(final JSACustomArrayRecyclerAdapter.OnListItemClickListener listener) {
		itemView.setOnClickListener(listener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, getAdapterPosition());
			}
		});
	}

}

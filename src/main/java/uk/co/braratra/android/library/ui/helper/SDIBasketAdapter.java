/*
 * An ArrayAdapter over basket items that inflates its own list_item_basket rows, or reuses a
 * recycled row, and fills in the title, artist and formatted price. When not read-only, each row's
 * remove button takes its item out of the adapter, which refreshes the list. In read-only mode the
 * button is hidden and has no listener. As a RecyclerListener it also clears the button's listener
 * on rows that move to the scrap heap.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIBasket;

/**
 * The rows of the basket: each item's title, artist and the price the store gives it. While not
 * read-only, a row's remove button takes the item out of the list.
 */
public class SDIBasketAdapter extends ArrayAdapter<SDIBasket.SDIBasketItem> implements AbsListView.RecyclerListener {

	private final LayoutInflater mInflater;
	private boolean mReadOnly;

	public SDIBasketAdapter(@NonNull Context context, @NonNull List<SDIBasket.SDIBasketItem> items) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default row view.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	/** A read-only basket offers no remove button. */
	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
		notifyDataSetChanged();
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	@NonNull
	@Override
	public View getView(int position, View reuse, @NonNull ViewGroup parent) {
		final View row = reuse != null ? reuse : mInflater.inflate(R.layout.list_item_basket, parent, false);
		final SDIBasket.SDIBasketItem item = getItem(position);

		((TextView) row.findViewById(R.id.basket_item_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.basket_item_artist)).setText(item.getArtistName());
		((TextView) row.findViewById(R.id.basket_item_price)).setText(item.getFormattedPrice());

		final ImageButton removeButton = (ImageButton) row.findViewById(R.id.basket_item_remove);
		removeButton.setVisibility(mReadOnly ? View.GONE : View.VISIBLE);
		// A new listener on every bind ties the button to the item now shown. A recycled row
		// keeping its old listener would remove the item it showed before.
		removeButton.setOnClickListener(mReadOnly ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ArrayAdapter.remove changes the list given to the constructor and, because
				// notify-on-change is on by default, redraws the list.
				remove(item);
			}
		});
		return row;
	}

	/** A row leaving the screen lets go of its item. */
	@Override
	public void onMovedToScrapHeap(View view) {
		final View removeButton = view.findViewById(R.id.basket_item_remove);
		if (removeButton != null) {
			removeButton.setOnClickListener(null);
		}
	}
}

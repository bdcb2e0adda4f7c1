/*
 * Holds a section header row and finds its title and "more" button once, when the holder is built.
 */
package uk.co.braratra.android.library.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import uk.co.braratra.android.library.R;

/**
 * Holds a list section's header row: its title and its "more" button (which opens the whole
 * section). The row is a layout holding R.id.section_header_title_text_view and
 * R.id.section_header_more_button.
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

	private final TextView titleView;
	private final View moreButton;

	public SectionHeaderViewHolder(View itemView) {
		super(itemView);
		// The views are looked up once per holder, so binding needs no repeated findViewById.
		// Either view is null if the row's layout lacks its id.
		this.titleView = (TextView) itemView.findViewById(R.id.section_header_title_text_view);
		this.moreButton = itemView.findViewById(R.id.section_header_more_button);
	}

	/**
	 * The header row itself.
	 */
	public View getRootView() {
		return itemView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public View getMoreButton() {
		return moreButton;
	}
}

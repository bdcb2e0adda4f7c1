/*
 * Builds a one-row adapter for the heading of a home section, meant to sit in a merged recycler
 * list beside the adapters that show the section's items. The constructor fixes the title, section
 * key, action type, link and listener. Each bind writes the title and hooks the more button, whose
 * tap hands all of those values and the row's view to the listener. Its view type is the heading
 * layout's id, so it stays apart from the view types of the adapters merged with it.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.braratra.android.library.R;

/**
 * The heading row of a section of the shop's home: the section's title and its "more" button,
 * which tells the {@link OnViewAllClickListener} to open the section in full. One row.
 */
public class SDIHomeSectionAdapter extends RecyclerView.Adapter<SDIHomeSectionAdapter.ViewHolder> {

	/** Told when a section's "more" is tapped. */
	public interface OnViewAllClickListener {
		/**
		 * @param row         The heading row.
		 * @param viewId      The id of the tapped view.
		 * @param sectionType The section's key.
		 * @param actionType  What the section is (the type the adapter was made with).
		 * @param title       The section's title.
		 * @param id          The section's link, if it has one.
		 */
		void onSectionAction(View row, int viewId, String sectionType, int actionType, String title, String id);
	}

	private final Context context;
	private final String title;
	private final String sectionType;
	private final int actionType;
	private final String id;
	private final OnViewAllClickListener listener;

	/**
	 * All values are kept as given. A null listener is allowed and makes the more button do
	 * nothing.
	 */
	public SDIHomeSectionAdapter(Context context, String title, String sectionType, int actionType, String id, OnViewAllClickListener listener) {
		this.context = context;
		this.title = title;
		this.sectionType = sectionType;
		this.actionType = actionType;
		this.id = id;
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with attachToRoot false because the RecyclerView adds the row itself.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sdi_row_home_section_header, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.titleTextView.setText(title);
		// The listener is set again on every bind and captures this holder, so the row it reports
		// is the one bound. The viewId it passes is the more button's own id.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSectionAction(holder.itemView, v.getId(), sectionType, actionType, title, id);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// Always exactly one row, whatever the title.
		return 1;
	}

	/** Its own view type (the row's layout), apart from the types of the adapters merged with it. */
	@Override
	public int getItemViewType(int position) {
		return R.layout.sdi_row_home_section_header;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		final TextView titleTextView;
		final View moreButton;

		ViewHolder(View itemView) {
			super(itemView);
			titleTextView = (TextView) itemView.findViewById(R.id.section_title);
			moreButton = itemView.findViewById(R.id.section_more);
		}
	}
}

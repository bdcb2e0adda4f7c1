/*
 * Everything depends on getSection. bindItemToHolder compares a genre's section with its
 * neighbours' to decide whether to show the section title and the divider. The SectionIndexer
 * methods rebuild the list of distinct sections, in item order, on every call. A section is one
 * run of rows only when the genres arrive grouped by first letter. If a letter reappears later, it
 * keeps its first index and getPositionForSection points to its first row.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIGenre;

/**
 * Recycler adapter of the store's genres in sections by their first letter ("#" for a name that
 * starts with anything else): the first genre of a section shows the section's title above its name,
 * and the genres of a section are divided by a line. The sections serve the fast scroller's title.
 */
public class SDIGenreListAdapter extends JSACustomArrayRecyclerAdapter<SDIGenre, SDIGenreListAdapter.ViewHolder> implements SectionIndexer {

	public SDIGenreListAdapter(Context context, int rowLayoutId, List<SDIGenre> genres) {
		super(ViewHolder.class, context, rowLayoutId, genres);
	}

	/** The section (title) of a genre: the upper-case first letter of its name, or "#". */
	public static String getSection(SDIGenre genre) {
		// Leading spaces are trimmed, so " rock" falls under R. A null genre or name gives an
		// empty string, which maps to "#".
		final String name = genre == null || genre.getName() == null ? "" : genre.getName().trim();
		if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
			return "#";
		}
		// The first character is upper-cased in the device locale, so "jazz" gives "J". A digit
		// start, such as "80s Pop", gives "#".
		return name.substring(0, 1).toUpperCase(Locale.getDefault());
	}

	@Override
	protected void bindItemToHolder(ViewHolder holder, int position) {
		final SDIGenre genre = getItem(position);
		final String section = getSection(genre);
		// Position 0 always starts a section and the last position always ends one, so the
		// neighbour look-ups never leave the list.
		final boolean firstOfSection = position == 0 || !section.equals(getSection(getItem(position - 1)));
		final boolean lastOfSection = position == getItemCount() - 1 || !section.equals(getSection(getItem(position + 1)));

		holder.getGenreNameTextView().setText(genre.getName());
		holder.getSectionName().setText(section);
		holder.getSectionName().setVisibility(firstOfSection ? View.VISIBLE : View.GONE);
		// The divider hides under a section's last genre, so lines separate genres only within a
		// section.
		holder.getDividerView().setVisibility(lastOfSection ? View.GONE : View.VISIBLE);
	}

	@Override
	public Object[] getSections() {
		// Rebuilt on every call and searched with contains, so the cost grows with item count
		// times section count.
		final List<String> sections = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++) {
			final String section = getSection(getItem(i));
			if (!sections.contains(section)) {
				sections.add(section);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		final Object[] sections = getSections();
		// An out-of-range index scrolls to the top.
		if (sectionIndex < 0 || sectionIndex >= sections.length) {
			return 0;
		}
		// Returns the first genre in that section. For example, with genres A, A, B, index 1 ("B")
		// gives position 2.
		for (int i = 0; i < getItemCount(); i++) {
			if (sections[sectionIndex].equals(getSection(getItem(i)))) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Out-of-range positions map to section 0 instead of failing.
		if (position < 0 || position >= getItemCount()) {
			return 0;
		}
		final Object[] sections = getSections();
		final String section = getSection(getItem(position));
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(section)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Genre row holder. The genre name uses the row's subtitle view and the section name uses its
	 * title view. Views are looked up once and reused on every rebind.
	 */
	@JSAKeep
	public static class ViewHolder extends JSACustomViewHolder {

		private TextView genreName = null;

		private TextView sectionName = null;

		private View dividerView = null;

		@JSAKeep
		public ViewHolder(final View view) {
			super(view);
			// Looked up by id, so the row layout must contain row_subtitle, row_title and divider
			// for binding to find them.
			genreName = (TextView) view.findViewById(R.id.row_subtitle);
			sectionName = (TextView) view.findViewById(R.id.row_title);
			dividerView = view.findViewById(R.id.divider);
		}

		public TextView getGenreNameTextView() {
			return genreName;
		}

		public TextView getSectionName() {
			return sectionName;
		}

		public View getDividerView() {
			return dividerView;
		}
	}
}

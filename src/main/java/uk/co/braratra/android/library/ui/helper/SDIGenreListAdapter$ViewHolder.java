package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;

/**
 * Genre row holder. The genre name uses the row's subtitle view and the section name uses its
 * title view. Views are looked up once and reused on every rebind.
 */
@JSAKeep
public class SDIGenreListAdapter$ViewHolder extends JSACustomViewHolder {

    private TextView genreName = null;

    private TextView sectionName = null;

    private View dividerView = null;

    @JSAKeep
    public SDIGenreListAdapter$ViewHolder(final View view) {
        super(view);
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

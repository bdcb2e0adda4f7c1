/*
 * Adds setItems, which replaces all the artists in one step with a single redraw.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;

import java.util.List;

import uk.co.braratra.android.library.eo.SDIItem;

/**
 * An artist adapter whose artists are replaced as a whole (a list the store gave).
 */
public class SDIArtistListAdapter<T extends SDIItem> extends SDIArtistAdapter<T> {

	public SDIArtistListAdapter(Context context, int rowLayoutId, List<T> artists) {
		super(context, rowLayoutId, artists);
	}

	/** Shows the artists in place of the ones held; null shows none. */
	public void setItems(List<T> artists) {
		// Notification is off during clear and addAll, so the list redraws once at the end instead
		// of after each change.
		setNotifyOnChange(false);
		clear();
		if (artists != null) {
			addAll(artists);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}
}

/*
 * Binds each playlist of the constructor's list into a row inflated from the given layout, reusing
 * recycled rows. Rows of playlists with a negative id hide their count and delete button. The
 * delete button also stays hidden while no listener is set, and a tap hands the row's playlist to
 * that listener.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIPlaylist;

/**
 * The rows of the playlists page: each playlist's name and how many tracks it has, with a button
 * that asks for a playlist of the user's to be deleted. The adapter shows the list it is given, so
 * the page changes that list and then tells the adapter.
 */
public class SDIPlaylistsAdapter extends ArrayAdapter<SDIPlaylist> {

	/** Told when the delete button of a playlist's row is tapped. */
	public interface OnDeletePlaylistListener {
		void onDeletePlaylist(@NonNull SDIPlaylist playlist);
	}

	/**
	 * The layout inflated for a row that has no recycled view; it must hold the name, count and
	 * delete views that getView looks up.
	 */
	private final int mResource;
	@Nullable private OnDeletePlaylistListener mOnDeletePlaylistListener;

	public SDIPlaylistsAdapter(@NonNull Context context, int resource, @NonNull List<SDIPlaylist> playlists) {
		super(context, resource, playlists);
		mResource = resource;
	}

	/**
	 * Only rows bound afterwards show or hide their delete buttons by it; rows already on screen
	 * change once they are bound again.
	 */
	public void setOnDeletePlaylistListener(@Nullable OnDeletePlaylistListener listener) {
		mOnDeletePlaylistListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so every view it holds is set again below rather than
		// kept from its previous playlist.
		final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		final SDIPlaylist playlist = getItem(position);

		final TextView nameTextView = (TextView) view.findViewById(R.id.item_playlist_name);
		final TextView trackCountTextView = (TextView) view.findViewById(R.id.item_playlist_track_count);
		final ImageView deleteImageView = (ImageView) view.findViewById(R.id.item_playlist_delete);

		nameTextView.setText(playlist.getName());

		// the play queue and the device's music (negative ids) are no stored playlists
		final boolean userPlaylist = playlist.getId() >= 0;
		trackCountTextView.setVisibility(userPlaylist ? View.VISIBLE : View.GONE);
		// Set even when hidden, so a recycled row never keeps another playlist's count. The count
		// is both the plural selector and the format argument, e.g. 1 picks the singular form.
		trackCountTextView.setText(getContext().getResources().getQuantityString(R.plurals.playlist_track_count, playlist.getTrackCount(), playlist.getTrackCount()));

		deleteImageView.setVisibility(userPlaylist && mOnDeletePlaylistListener != null ? View.VISIBLE : View.GONE);
		// A new listener is attached on every bind and captures this row's playlist, so a recycled
		// row never deletes the playlist it showed before; the null check covers a listener
		// cleared after binding.
		deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDeletePlaylistListener != null) {
					mOnDeletePlaylistListener.onDeletePlaylist(playlist);
				}
			}
		});
		return view;
	}
}

/*
 * Shows the player model's current item and play state in a bar, and sends play or pause to the
 * player service launcher. It listens to the application model only between onStart and onStop,
 * and redraws from the model on every start and on each matching property change, so it never
 * keeps its own copy of the state. Its views come from ButterKnife and are null outside the view's
 * lifetime, which refresh checks before drawing. Opening the full player goes through the host
 * activity, when that activity implements FragmentListener.
 */
package uk.co.braratra.android.library.ui.custom;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * The player bar every screen carries at the foot of its sliding player panel: the playing
 * track's title and artist, and a play/pause button that controls the player service. A tap on
 * the bar opens the full player.
 */
public class SDIPlayerBarFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * What the bar needs from the screen that carries it.
	 */
	public interface FragmentListener {
		/** Opens the full player over the screen. */
		void expandPanel();

		/** @return whether the screen carries the sliding player panel */
		boolean hasPlayerBar();

		/** @return whether the player panel is showing (not hidden) */
		boolean isPlayerVisible();
	}

	@InjectView(R.id.player_bar_title_text_view)
	protected TextView mTitleTextView;

	@InjectView(R.id.player_bar_artist_text_view)
	protected TextView mArtistTextView;

	@InjectView(R.id.player_bar_play_pause_button)
	protected ImageButton mPlayPauseButton;

	private FragmentListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement FragmentListener leaves listener null, and a tap on the
		// bar then does nothing.
		listener = activity instanceof FragmentListener ? (FragmentListener) activity : null;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.sdi_fragment_player_bar, container, false);
		ButterKnife.inject(this, view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayer();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Any event sent while the fragment was stopped was missed, so refresh reads the model
		// again straight away.
		getModel().register(this);
		refresh();
	}

	@Override
	public void onStop() {
		getModel().unregister(this);
		super.onStop();
	}

	/**
	 * Shows the playing track and state again if the player is playing, as they may have changed
	 * while the screen was away.
	 */
	public void refreshIfPlaying() {
		if (isPlaying(getModel().getPlayerModel().getPlayerState())) {
			refresh();
		}
	}

	/**
	 * Shows the current track's title and artist, and the button of the player's state.
	 */
	public void refresh() {
		// The views are null before onCreateView and again after ButterKnife.reset in
		// onDestroyView. An event or a refreshIfPlaying call in that span draws nothing.
		if (mTitleTextView == null) {
			return;
		}
		final SDIPlayerModel playerModel = getModel().getPlayerModel();
		final SDIPlayableItem item = playerModel.getCurrentItem();
		mTitleTextView.setText(item != null ? item.getTrackTitle() : null);
		mArtistTextView.setText(item != null ? item.getArtistName() : null);

		final boolean playing = isPlaying(playerModel.getPlayerState());
		// With no current item, the title and artist are cleared and the button is disabled, so
		// play or pause cannot be sent with nothing loaded.
		mPlayPauseButton.setEnabled(item != null);
		mPlayPauseButton.setImageResource(playing ? R.drawable.sdi_player_bar_pause : R.drawable.sdi_player_bar_play);
		mPlayPauseButton.setContentDescription(getString(playing ? R.string.sdi_player_bar_pause : R.string.sdi_player_bar_play));
	}

	@OnClick(R.id.player_bar_play_pause_button)
	protected void onPlayPauseClicked() {
		// The choice follows the model's state, not the button's icon. The icon changes only when
		// a state event arrives or refresh runs again.
		if (isPlaying(getModel().getPlayerModel().getPlayerState())) {
			SDIApplication.getPlayerServiceLauncher().pause();
		}
		else {
			SDIApplication.getPlayerServiceLauncher().resume();
		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Each of the three names is matched through the event's equals. Any other property change
		// leaves the bar as it is.
		if (event.equals(SDIPlayerModel.PROPERTY_PLAYER_STATE) || event.equals(SDIPlayerModel.PROPERTY_CURRENT_ITEM)
				|| event.equals("current_track_item")) {
			refresh();
		}
	}

	private void openPlayer() {
		// The panel opens only when the host reports that it carries the player bar.
		if (listener != null && listener.hasPlayerBar()) {
			listener.expandPanel();
		}
	}

	private static boolean isPlaying(PlayerState state) {
		// playing or preparing to play
		return state == PlayerState.c || state == PlayerState.b;
	}

	private static SDIApplicationModel getModel() {
		return SDIApplication.getApplicationModel();
	}
}

/*
 * Drives a music player screen: it reads the shared player model, shows the current track's title,
 * artist, format, progress and album art, and passes user actions to the player service launcher.
 * Model property-change events and broadcasts arrive through onEvent and onAction. Broad refreshes
 * are deferred through UpdateViewDispatcher, which ends in adjustControlLayout, while narrower
 * events redraw only the play controls, the pager artwork or the progress views. A three-page
 * cyclic pager keeps the current track's art on the centre page, and settling on a side page asks
 * the service for the next or previous track. Seek-bar drags go through a second deferred
 * dispatcher that seeks and then resumes. Views are bound in onActivityCreated, which must come
 * before onStart registers broadcasts and starts both dispatchers.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADeferredDispatcher;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.JSACyclicPagerAdapter;
import nz.co.meldavia.android.widget.JSACyclicViewPager;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.ThemeableMediaRouteActionProvider;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy;
import uk.co.braratra.android.library.util.SDITintHelper;
import uk.co.braratra.android.library.util.SDIUiShareUtil;

/**
 * Implements the toolbar, seek bar, broadcast, model event, playlist dialog, snackbar and media
 * route proxy callbacks so that they all land on this one object. The host activity must implement
 * FragmentListener, because onAttach casts the activity to it.
 */
public class SDIMusicPlayerFragment extends SDIBaseDaggerFragment implements Toolbar.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
		JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>, SDIPlaylistHelper.PlaylistDialogListener, SDISnackable,
		SDIMediaRouteActionProxy.OnProxyStateChangedListener {

	/**
	 * Bound to the looper of the thread that constructs the fragment; onDestroy removes
	 * pendingRunnable from it when one is set.
	 */
	private final Handler handler = new Handler();

	/**
	 * Injected through javax.inject. The playback commands on this screen go through it: pause,
	 * resume, seek, next, previous, repeat and shuffle.
	 */
	@SuppressWarnings("UnusedDeclaration")
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.play_button)
	protected ImageButton mPlayButton;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.top_controls_layout)
	protected View mTopControlsLayout;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.track_controls_layout)
	protected View mTrackControlsLayout;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.toolbar)
	protected Toolbar mToolbar;

	@SuppressWarnings("UnusedDeclaration")
	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	@SuppressWarnings("UnusedDeclaration")
	@Inject
	SDIApplicationModel mModel;

	@SuppressWarnings("UnusedDeclaration")
	@Inject
	MediaRouteSelector mMediaRouteSelector;

	@SuppressWarnings("UnusedDeclaration")
	@Inject
	VideoCastManager mVideoCastManager;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.track_duration_text_view)
	protected TextView mTrackDurationTextView;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.current_position_text_view)
	protected TextView mCurrentPositionTextView;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.track_title_text_view)
	protected TextView mTrackTitleTextView;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.loading_progress_bar)
	protected View mLoadingProgressBar;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.buffering_progress_bar)
	protected View mBufferingProgressBar;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.artist_name_text_view)
	protected TextView mArtistNameTextView;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.track_format_text_view)
	protected TextView mTrackFormatTextView;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.view_pager)
	protected JSACyclicViewPager mViewPager;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.previous_track_button)
	protected ImageButton mPreviousTrackButton;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.next_track_button)
	protected ImageButton mNextTrackButton;

	/**
	 * Some layouts may not contain this button, so every use below checks it for null.
	 */
	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.shuffle_button)
	protected ImageButton mShuffleButton;

	/**
	 * Like the shuffle button, this one may be missing from the layout and is null-checked at each
	 * use.
	 */
	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.repeat_button)
	protected ImageButton mRepeatButton;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.track_progress_bar)
	protected ProgressBar mTrackProgressBar;

	@SuppressWarnings("UnusedDeclaration")
	@InjectView(R.id.seek_bar)
	protected SeekBar mSeekBar;

	private SDIMediaRouteActionProxy mediaRouteProxy;
	/**
	 * Set to true only at the end of onActivityCreated. updatePlayControls, adjustControlLayout
	 * and UpdateViewDispatcher.run check it so they never reach unbound views.
	 */
	private boolean isViewReady;
	private boolean isServiceBound;
	/**
	 * True when the screen's height-to-width ratio is below 1.6. adjustControlLayout then drops
	 * the landscape side margin to 0.
	 */
	private boolean isNarrowScreen;
	private boolean isLargeScreen;
	private boolean isTabletDevice;
	private JSABroadcastHandler broadcastHandler;
	private TrackPagerAdapter trackPagerAdapter;
	private Runnable pendingRunnable = null;
	/**
	 * Assigned in onAttach from the host activity; supplies the tint helper and receives
	 * onFragmentReady after the first layout pass following each onResume.
	 */
	private FragmentListener fragmentListener;

	/**
	 * Carries the deferred full refresh requested by model events, broadcasts and onStart.
	 */
	private final UpdateViewDispatcher updateViewDispatcher = new UpdateViewDispatcher(this);

	/**
	 * Carries user seek requests as percentages of the track so that the service can be asked to
	 * seek after a delay.
	 */
	private final UpdateMediaPlayerSeekDispatcher seekDispatcher = new UpdateMediaPlayerSeekDispatcher(this);

	/**
	 * Contract the host activity must fulfil; getTintHelper must not return null, because
	 * onActivityCreated uses it directly for status bar height and colour.
	 */
	public interface FragmentListener {
		void onFragmentReady();

		@NonNull
		SDITintHelper getTintHelper();
	}

	@SuppressWarnings("SameParameterValue")
	private void setTextView(TextView textView, CharSequence text, boolean horizontalScroll, boolean smallScroll) {
		textView.setText(text);
	}

	private String formatDescription(@NonNull SDIFormat format){
		return format.getLongDescription();
	}

	/**
	 * Redraws the play/pause, shuffle and repeat icons from the player model. With no current
	 * track, the play button is made INVISIBLE, which keeps its layout space, and the loading
	 * spinner is shown. Once a track exists, the spinner becomes GONE.
	 */
	private void updatePlayControls() {
		if (!isAdded() || !isViewReady) {return;}
		SDIPlayerModel model = mModel.getPlayerModel();
		SDIPlayerServiceUtil.PlayerState playerState = model.getPlayerState();
		SDIPlayableItem playableItem = model.getCurrentTrackItem();

		mPlayButton.setImageDrawable(getResources().getDrawable(playerState.isPlaying() ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp));

		mPlayButton.setVisibility(playableItem == null ? View.INVISIBLE : View.VISIBLE);

		if (mShuffleButton != null) {
			mShuffleButton.setImageDrawable(getResources().getDrawable(model.isShuffling() ? R.drawable.ic_shuffle_white_large_on : R.drawable.ic_shuffle_white_large_off));
		}

		if (mRepeatButton != null) {
			SDIPlayerServiceUtil.RepeatMode repeatMode = model.getRepeatMode();
			int resource;
			// Two repeat mode constants map to the on and off icons. Any other mode falls through
			// to the repeat-once icon.
			switch (repeatMode) {
				case b:
					resource = R.drawable.ic_repeat_white_large_on;
					break;
				case a:
					resource = R.drawable.ic_repeat_white_large_off;
					break;
				default:
					resource = R.drawable.ic_repeat_once_white_large_on;
			}

			mRepeatButton.setImageDrawable(getResources().getDrawable(resource));

		}

		mLoadingProgressBar.setVisibility(playableItem != null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Hides the position, duration and format texts and turns off indeterminate mode on both bars.
	 * The bars' progress values are left as they were.
	 */
	private void resetProgressViews(SDIApplicationModel model) {

		model.getPlayerModel();
		mCurrentPositionTextView.setVisibility(View.INVISIBLE);
		mTrackDurationTextView.setVisibility(View.INVISIBLE);
		mTrackFormatTextView.setVisibility(View.INVISIBLE);
		mTrackProgressBar.setIndeterminate(false);
		mSeekBar.setIndeterminate(false);
	}

	/**
	 * Both bars use a 0..1000 scale, so a model percentage maps to tenths of a percent. The text
	 * and progress views are filled only when animation is requested and a track is current;
	 * otherwise they are reset.
	 */
	private void updatePlaybackViews(SDIApplicationModel model, boolean animateProgress) {

		mTrackProgressBar.setMax(1000);
		mSeekBar.setMax(1000);

		SDIPlayerModel playerModel = model.getPlayerModel();

		// The model uses -1 as the current track index when no track is loaded.
		boolean hasTrack = playerModel.getCurrentTrackIndex() != -1;

		if (animateProgress && hasTrack) {

			// Negative percentages are clamped to 0. For example, 42.5 becomes (int)(42.5 / 100 *
			// 1000) = 425 on both bars.
			float percentagePlayed = Math.max(0.0F, playerModel.getCurrentTrackPercent());

			mTrackProgressBar.setProgress((int) (percentagePlayed / 100.0F * 1000.0F));
			mSeekBar.setProgress((int) (percentagePlayed / 100.0F * 1000.0F));

			float bufferedFraction = Math.max(0, playerModel.getCurrentTrackBufferPercent()) / 100.0F;

			// The current playback position in milliseconds, clamped at 0, is shown as the elapsed
			// time. The duration is shown unclamped.
			int loadedMs = Math.max(0, playerModel.getCurrentTrackPosition());
			int audioDurationMs = playerModel.getCurrentTrackDuration();

			mCurrentPositionTextView.setVisibility(View.VISIBLE);
			mTrackDurationTextView.setVisibility(View.VISIBLE);
			mTrackFormatTextView.setVisibility(View.VISIBLE);
			mCurrentPositionTextView.setText(SDIPlayerHelper.formatTime(loadedMs));
			mTrackDurationTextView.setText(SDIPlayerHelper.formatTime(audioDurationMs));

		} else {

			resetProgressViews(model);
		}
	}

	/**
	 * Moves the pager instead of calling the service. TrackPagerPageChangeListener sees the last
	 * page selected and issues playNext.
	 */
	private void showNextPage() {
		mViewPager.scrollToLastPage();
	}

	/**
	 * Scrolling to the first page makes TrackPagerPageChangeListener issue playPrevious.
	 */
	private void showPreviousPage() {
		mViewPager.scrollToFirstPage();
	}

	private void stopPlayback() {
		mPlayerServiceLauncher.stop(false);
	}

	protected void pausePlayback() {
		mPlayerServiceLauncher.pause();
	}

	protected void resumePlayback() {
		mPlayerServiceLauncher.resume();
	}

	/**
	 * In landscape, fits the row of track controls into the width left over once the screen height
	 * is taken out, then refreshes progress, buffering state, texts, swipe enablement and play
	 * controls for the current track. The second half is skipped when no track is current.
	 */
	private void adjustControlLayout() {

		if (!isAdded() || !isViewReady) {return;}

		JSATuple<Integer, Integer> screenSize = JSADimensionUtil.getScreenSize(getActivity());

		int screenWidth = screenSize.getFirst();
		int screenHeight = screenSize.getSecond();

		boolean hasScreenWidth = screenWidth > 0 && screenHeight > 0;
		boolean isLandscapeLayout = screenWidth > screenHeight;

		if (isLandscapeLayout && hasScreenWidth && mTrackControlsLayout != null) {

			// set the padding so that we get a margin either side of the controls - dependant on screen size ratio, and maximum margin size from dimens
			// we use that margin for the controls width unless there isn't enough screen, then we take a chunk out of each button until we can fit them all.
			int sideMargin = isNarrowScreen ? 0 : (int) (getResources().getDimension(R.dimen.common_padding_length_x_tall));

			// Width left beside a square area as tall as the screen. For example, 1920x1080 leaves
			// 840.
			int margin = screenWidth - screenHeight;

			int top = mTrackControlsLayout.getPaddingTop();
			int bottom = mTrackControlsLayout.getPaddingBottom();
			int right = mTrackControlsLayout.getPaddingRight();
			// Left padding is cleared before measuring, so the measured width is the controls'
			// natural width without padding from an earlier pass. Without this, repeated calls
			// would feed their own padding back into the measurement.
			mTrackControlsLayout.setPadding(0, top, right, bottom);
			mTrackControlsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int totalWidth = mTrackControlsLayout.getMeasuredWidth();
			// Padding is the spare space capped at the side margin. For example, 840 of space with
			// controls 600 wide leaves 240, and with a 48 side margin the padding becomes 48.
			// Controls wider than the space get 0.
			int remainingSpace = Math.max(0, margin - totalWidth);
			int newPaddingLeft = Math.min(remainingSpace, sideMargin);
			mTrackControlsLayout.setPadding(newPaddingLeft, top, right, bottom);

			// if we can't fit (by putting it back to the original padding), then shave a bit of the button sizes
			if (margin < totalWidth) {

				// The space is split evenly among the five buttons of the row. For example, 840
				// gives each button 168 by 168.
				int editedItemSize = margin / 5;

				// re-size the icons
				if (mShuffleButton != null) {
					mShuffleButton.getLayoutParams().width = editedItemSize;
				}

				if (mShuffleButton != null) {mShuffleButton.getLayoutParams().height = editedItemSize;}

				mPreviousTrackButton.getLayoutParams().width = editedItemSize;
				mPreviousTrackButton.getLayoutParams().height = editedItemSize;

				mPlayButton.getLayoutParams().width = editedItemSize;
				mPlayButton.getLayoutParams().height = editedItemSize;

				mNextTrackButton.getLayoutParams().width = editedItemSize;
				mNextTrackButton.getLayoutParams().height = editedItemSize;

				if (mRepeatButton != null) {mRepeatButton.getLayoutParams().width = editedItemSize;}
				if (mRepeatButton != null) {mRepeatButton.getLayoutParams().height = editedItemSize;}
			}
		}

		SDIPlayerModel model = mModel.getPlayerModel();
		SDIPlayableItem item = model.getCurrentTrackItem();

		// Without a current track, the texts, progress and controls keep whatever they last
		// showed.
		if (item == null || !isAdded() || !isViewReady) {return;}

		updatePlaybackViews(mModel, true);

		SDIPlayerServiceUtil.PlayerState playerState = model.getPlayerState();

		mBufferingProgressBar.setVisibility(playerState.isBuffering() ? View.VISIBLE : View.GONE);

		boolean horizontalScroll = isNarrowScreen;
		setTextView(mTrackTitleTextView, item.getTrackTitle(), horizontalScroll, isLargeScreen);
		// Shows the artist and release title joined as "artist - release".
		setTextView(mArtistNameTextView, item.getTrackArtistName() + " - " + item.getTrackReleaseTitle(), horizontalScroll, isLargeScreen);

		// Swiping between tracks is allowed only when the play queue holds more than one item.
		mViewPager.setTouchScrollingEnabled(mModel.getPlayerModel().getPlayQueueCount() > 1);
		updatePlayControls();
	}

	/**
	 * While a cast device is connected, the format line names that device instead of the track
	 * format. Otherwise it shows the format's long description, or an empty string when the model
	 * has no format.
	 */
	private void updateTrackFormat() {

		if(mVideoCastManager != null && mVideoCastManager.isConnected()){
			mTrackFormatTextView.setText(getString(com.google.android.libraries.cast.companionlibrary.R.string.ccl_casting_to_device,
					mVideoCastManager.getDeviceName()));
			return;
		}
		SDIFormat format = mModel.getPlayerModel().getCurrentTrackFormat();
		if (format != null) {
			mTrackFormatTextView.setText(formatDescription(format));
			return;
		}
		mTrackFormatTextView.setText("");
	}

	/**
	 * Does nothing unless the shop is enabled in the runtime config and reported available by the
	 * shop config, and a track is current.
	 */
	private void openArtist() {

		boolean onlineStoreEnabled = SDIApplication.getRuntimeConfig().isShopEnabled() && SDIUiApplication.getUiInstance().getShopConfig().isShopAvailable();

		if (onlineStoreEnabled) {
			SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
			if (playableItem != null) {
				SDIScreenSizeHelper.openArtist(getActivity(), playableItem.getArtistName(), playableItem.getArtistId(), playableItem.getArtistImageUrl());
				return;
			}
		}
	}

	/**
	 * Under the same shop conditions as openArtist, opens the release of the current track. When
	 * the track's artist id is 0, the release screen is opened directly with an item built from
	 * the track; otherwise the release is opened by id through SDIScreenSizeHelper.
	 */
	private void openAlbum() {
		boolean onlineStoreEnabled = SDIApplication.getRuntimeConfig().isShopEnabled() && SDIUiApplication.getUiInstance().getShopConfig().isShopAvailable();
		if (onlineStoreEnabled) {
			SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
			if (playableItem != null) {
				if (playableItem.getArtistId() == 0) {
					// build a placeholder release item from the track's data
					SDIReleaseShopItem fakeItem = new SDIReleaseShopItem(0);
					// The second setId call below overrides this one, so the item carries the
					// track's release id.
					fakeItem.setId(0);
					fakeItem.setArtistName(playableItem.getArtistName());
					fakeItem.setTitle(playableItem.getReleaseTitle());
					fakeItem.setImageUrl(playableItem.getReleaseImageUrl());
					fakeItem.setId(playableItem.getReleaseId());

					Intent intent = SDIShopReleaseActivity.createIntent(getActivity(), fakeItem, "up_home_finish");
					getActivity().startActivity(intent);
				} else {
					SDIScreenSizeHelper.openRelease(getActivity(), playableItem.getReleaseId());
				}
			}
		}
	}

	private void refreshMediaRoute() {
		mediaRouteProxy.performAction();
	}

	/**
	 * When the user is logged in, the intent service adds the track straight away. Otherwise
	 * requestLogin is handed an add job built for the same track.
	 */
	private void addToWishlist() {
		SDIAnalyticsUtil.playerActionIconPressed("Add to wish list");
		SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
		if (SDIShopHelper.isLoggedIn(getActivity())) {
			SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.start(SDIApplication.getInstance().getApplicationContext(), playableItem);
		} else {
			mRuntimeConfig.requestLogin(getActivity(), SDIAddOrRemoveProductsWishlistJob.createAddJob(playableItem));
		}
	}

	/**
	 * Opens the play queue screen with request code 4.
	 */
	public void showPlayQueue() {
		SDIAnalyticsUtil.playQueueIconPressed();
		Intent openMusicPlayQueueActivity = new Intent(getActivity(), SDIMusicPlayQueueActivity.class);
		startActivityForResult(openMusicPlayQueueActivity, 4);
	}


	public void onArtistClicked() {
		SDIAnalyticsUtil.playerActionIconPressed("Artist");
		openArtist();
	}

	public void onAlbumClicked() {
		SDIAnalyticsUtil.playerActionIconPressed("Album");
		openAlbum();
	}

	/**
	 * The dialog is built from the current track and given this fragment's tag, and it is shown on
	 * the activity's support fragment manager.
	 */
	public void showAddToPlaylist() {
		SDIAnalyticsUtil.playerActionIconPressed("Add to playlist");
		SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
		SDIAnalyticsUtil.menuAddTo();
		SDIMusicAddToDialogFragment addToDialogFragment = SDIMusicAddToDialogFragment.newTrackInstance(
				new SDIMusicAddToDialogFragment.TrackConfig(playableItem), getTag());
		addToDialogFragment.show(getActivity().getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
	}

	/**
	 * Snackbars are anchored to the activity window's content view rather than to this fragment's
	 * own view.
	 */
	@Override
	public View getSnackbarView() {
		return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
	}

	/**
	 * The share analytics event is logged even when there is no current track to share.
	 */
	public void shareTrack() {
		SDIAnalyticsUtil.share();

		SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();

		if (playableItem == null) {return;}

		SDIUiShareUtil.shareTrack(getActivity(), playableItem);
	}

	/**
	 * All view setup happens here rather than in onCreateView. ButterKnife binds the fields first,
	 * and every later step uses them. setRetainInstance keeps this instance across configuration
	 * changes. The final flags and the format update run only after all listeners are attached.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (SDIApplication.isAppReady()) { JSALogUtil.logMethod(); }
		setRetainInstance(true);
		ButterKnife.inject(this, getView());

		mToolbar.inflateMenu(R.menu.menu_media_player);
		mToolbar.setOnMenuItemClickListener(this);

		// Setup toolbar
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// The menu item must declare a ThemeableMediaRouteActionProvider; any other provider type
		// makes this cast throw.
		ThemeableMediaRouteActionProvider mediaRouteActionProvider = (ThemeableMediaRouteActionProvider) MenuItemCompat.getActionProvider(
				mToolbar.getMenu().findItem(com.google.android.libraries.cast.companionlibrary.R.id.media_route_menu_item));
		mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

		trackPagerAdapter = new TrackPagerAdapter(this);

		mViewPager.setAdapter(trackPagerAdapter);
		mViewPager.setCurrentPageIndex(0);

		TrackPagerPageChangeListener pageChangeListener = new TrackPagerPageChangeListener(this, mViewPager);

		mViewPager.setOnPageChangeListener(pageChangeListener);
		mViewPager.setHandleDisabledTouchScrollingEvents(false);

		// A press released within the system tap timeout counts as a tap: it opens the artist and
		// consumes the release event. Longer presses and moves return false, so the pager still
		// handles swipes.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			private long lastEventTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastEventTime = System.currentTimeMillis();
				}

				if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastEventTime < ViewConfiguration.getTapTimeout()) {
					onArtistClicked();
					return true;
				}
				return false;
			}
		});

		// Toggles playback based on the state held by the model at the moment of the click.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPlaying = mModel.getPlayerModel().getPlayerState().isPlaying();

				if (isPlaying) {
					pausePlayback();
				} else {
					resumePlayback();
				}
			}
		});

		// With a translucent status bar, the top controls are pushed down by the status bar height
		// so they are not drawn under it.
		if (JSADeviceUtil.supportsTranslucentStatusBar()) {
			RelativeLayout.LayoutParams borderViewLayoutParams = (RelativeLayout.LayoutParams)mTopControlsLayout.getLayoutParams();
			borderViewLayoutParams.topMargin = fragmentListener.getTintHelper().getStatusBarHeight();
		}

		SDITintHelper.tintToolbar(mToolbar, getResources().getColor(R.color.sd_primary_dark), getActivity());

		// The status bar colour is set only when the host is SDIMusicPlayerActivity.
		if(getActivity() instanceof SDIMusicPlayerActivity) {
			final int statusColour = getResources().getColor(R.color.sd_primary_dark);
			fragmentListener.getTintHelper().setStatusBarColor(statusColour);
		}

		mSeekBar.setOnSeekBarChangeListener(this);

		// In REPEAT_ALL mode, a touch release is consumed and a toast is shown when the current
		// position is within 5.5 seconds of either end. isZeroPosition holds near the end and
		// isEndPosition near the start. For example, with duration 200000 and position 196000, the
		// gap is 4000, which is under 5500, so the release is consumed.
		mSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mModel.getPlayerModel().getRepeatMode() == SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL && event.getAction() == MotionEvent.ACTION_UP) {

					int duration = mModel.getPlayerModel().getCurrentTrackDuration();
					int time = mModel.getPlayerModel().getCurrentTrackPosition();
					int extraTime = 5 * 1000 + 500;
					boolean isZeroPosition = duration - time < extraTime;
					boolean isEndPosition = time < extraTime;

					if (isZeroPosition || isEndPosition) {
						Toast.makeText(getActivity(), getString(R.string.repeat_mode_cant_seek), Toast.LENGTH_SHORT).show();
						return true;
					}
				}

				return false;
			}
		});

		mArtistNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArtistClicked();
			}
		});

		mPreviousTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousPage();
			}
		});

		mNextTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPage();
			}
		});

		if (mRepeatButton != null) {
			mRepeatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPlayerServiceLauncher.changeRepeatMode();
				}
			});
		}

		if (mShuffleButton != null) {
			mShuffleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPlayerServiceLauncher.changeShuffle();
				}
			});
		}

		// The legacy options menu is used before Honeycomb, or on Ice Cream Sandwich and later
		// when the device has a hardware menu key.
		boolean hasOptionsMenu = !JSADeviceUtil.isHoneycombOrLater()
				|| (JSADeviceUtil.isIceCreamSandwichOrLater() && ViewConfiguration.get(getActivity()).hasPermanentMenuKey());
		setHasOptionsMenu(hasOptionsMenu);

		// Created here but registered only in onStart and unregistered in onStop. onStart
		// therefore depends on this having run.
		broadcastHandler = new JSABroadcastHandler(getActivity(), this);
		broadcastHandler.addAction("media_files_scanned");
		broadcastHandler.addAction("network_state_changed");

		// Paired with removeOnEventListener in onDestroy.
		mModel.addOnEventListener(this);

		isNarrowScreen = false;
		JSATuple<Integer, Integer> screenSize = JSADimensionUtil.getScreenSize(getActivity());
		// Height divided by width. For example, a portrait 768x1024 screen gives 1.33, which is
		// below 1.6, so it counts as narrow; 800x1280 gives exactly 1.6 and does not.
		float aspectRatio = (float) screenSize.getSecond() / screenSize.getFirst();
		if (aspectRatio < 1.6f) {
			isNarrowScreen = true;
		}

		isLargeScreen = JSADeviceUtil.isLargeScreen(getActivity());

		isTabletDevice = JSADeviceUtil.isTablet(getActivity());

		isViewReady = true;
		isServiceBound = true;

		updateTrackFormat();

	}

	/**
	 * Request code 0 with result -2 passes -2 on as the activity's result when no access token is
	 * stored, whether the token is missing or empty. Request codes 107 and 102 react to three
	 * result codes: -10 and -15 start the purchase confirmation screen for result 103, and -15
	 * also copies the returned extras into it. Result -11 is passed to handleLoginCancelled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && resultCode == -2) {
			String accessToken = SDIApplication.getPrivatePreferences().getString("ACCESS_TOKEN", "");
			if (accessToken == null || accessToken.length() == 0) {
				getActivity().setResult(-2);
			}
		}

		if (requestCode == 107 || requestCode == 102) {

			if (resultCode == -10) {
				SDIShopPurchaseConfirmationActivity.startForResult(this, 103);
				return;
			}

			if (resultCode == -15) {

				Intent startIntent = new Intent(getActivity(), SDIShopPurchaseConfirmationActivity.class);
				startIntent.putExtras(data);
				startActivityForResult(startIntent, 103);
				return;
			}

			if (resultCode == -11) {
				SDIUiShopHelper.handleLoginCancelled(this);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement FragmentListener.
		fragmentListener = (FragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sd_now_playing, container, false);
	}

	@Override
	public void onDestroy() {
		mModel.removeOnEventListener(this);
		// Posted work is removed before the fragment goes away so that it cannot run against a
		// destroyed fragment.
		if (pendingRunnable != null) {handler.removeCallbacks(pendingRunnable);}
		super.onDestroy();
	}

	/**
	 * Routes each model property change to the narrowest refresh that covers it. Current item,
	 * player state, buffering, storage folder and queue size changes go to the deferred full
	 * refresh. A queue position change reloads the pager adapter. Track and art changes without a
	 * position change redraw the pager pages. For example, "player_state" triggers the deferred
	 * refresh and a pager redraw; the direct updatePlayControls call is skipped, because the
	 * deferred refresh ends in that method when a track is present.
	 */
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {

		SDIPlayerModel playerModel = mModel.getPlayerModel();
		if (event.equals("fail") && isAdded()) {
			// errors are not handled here
		} else if (event.equals(SDIPlayerModel.PROPERTY_FORMAT)) {
			updateTrackFormat();
		}

		boolean isCurrentQueueCountChange = event.equals(SDIPlayerModel.PROPERTY_PLAY_QUEUE_SIZE);
		if (isCurrentQueueCountChange && playerModel.hasPlayQueueItems() && isAdded()) {
		}

		boolean refreshPlayerControls = event.equals("current_track_is_buffering")
				|| event.equals(SDIPlayerModel.PROPERTY_CURRENT_ITEM)
				|| event.equals("player_state")
				|| event.equals("storage_folder_state")
				|| isCurrentQueueCountChange;

		boolean isPositionChange = event.equals(SDIPlayerModel.PROPERTY_QUEUE_POSITION);

		if (refreshPlayerControls) {
			updateViewDispatcher.dispatch();
		}
		if (isPositionChange) {refreshPagerAdapter();}

		boolean isTrackChange = event.equals(SDIPlayerModel.PROPERTY_CURRENT_ITEM)
				|| event.equals(SDIPlayerModel.PROPERTY_NEXT_ITEM)
				|| event.equals(SDIPlayerModel.PROPERTY_PREVIOUS_ITEM)
				|| event.equals("album_art")
				|| event.equals("player_state")
				|| event.equals("current_track_is_buffering");

		if (isTrackChange && !isPositionChange) {updatePagerViews();}

		boolean refreshPlayButtons = event.equals("player_state")
				|| event.equals(SDIPlayerModel.PROPERTY_SHUFFLE)
				|| event.equals(SDIPlayerModel.PROPERTY_REPEAT_MODE);

		if (refreshPlayButtons && !refreshPlayerControls) {
			updatePlayControls();
		}


		// progress, buffer, duration or seek support changes only refresh the progress views
		boolean playTimeChange = event.equals(SDIPlayerModel.PROPERTY_BUFFER_PERCENT)
				|| event.equals(SDIPlayerModel.PROPERTY_POSITION)
				|| event.equals(SDIPlayerModel.PROPERTY_DURATION)
				|| event.equals("seek_supported");

		// Progress-only events redraw the progress views directly, unless a full refresh or an
		// adapter reload is already under way for the same event.
		if (playTimeChange && !refreshPlayerControls && !isPositionChange) {
			updateCurrentTrackView();
		}
	}

	@Override
	public void onPlaylistCancelled() {
	}

	@Override
	public void onPlaylistDismissed() {
	}

	/**
	 * Always returns false, after the matching action has run.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cast_player_menu_item_play_queue:
				showPlayQueue();
				break;
			case R.id.menu_now_playing_add_to:
				showAddToPlaylist();
				break;
			case R.id.menu_now_playing_artist:
				onArtistClicked();
				break;
			case R.id.menu_now_playing_album:
				onAlbumClicked();
				break;
			case R.id.menu_now_playing_share:
				shareTrack();
				break;
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek. Programmatic setProgress calls from updatePlaybackViews are
		// ignored here, which keeps the display refresh from triggering a seek.
		if (!fromUser) {return;}

		// stop dispatching on seek and wait for it to finish
		seekDispatcher.cancel();
		// Converts the bar's 0..1000 scale back to a percentage; for example, 250 becomes 25.0.
		// cancel is called before each dispatch so that the newest value replaces any earlier
		// pending one.
		seekDispatcher.dispatch(progress / 1000.0F * 100.0F);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProxyStateChanged(final SDIMediaRouteActionProxy.ProxyState newState) {
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SDIApplication.getInstance().getApplicationContext());

		final boolean useLockScreenWidget = defaultSharedPreferences.getBoolean("use_lock_screen_widget_pref", true);

		// Before Ice Cream Sandwich, the player is shown over the lock screen when the preference
		// is on; the preference defaults to true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Boolean.valueOf(useLockScreenWidget)) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		if (getView() != null) {
			// Layout sizes are only reliable after a layout pass. The listener removes itself on
			// its first call so that it runs once per onResume, using the deprecated removal
			// method before Jelly Bean. It then fits the controls and tells the host that the
			// fragment is ready.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (getView() == null) {return;}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					adjustControlLayout();
					if (isViewReady && getActivity() != null && fragmentListener != null) {
						fragmentListener.onFragmentReady();
					}
				}
			});
		}
	}

	/**
	 * Refreshes the progress views only while the centre page exists. Pages use their position as
	 * their view id, so id 1 is the centre page.
	 */
	private void updateCurrentTrackView() {

		if (!isAdded() || mViewPager == null) {return;}

		TrackPagerAdapterView adapterView = (TrackPagerAdapterView) mViewPager.findViewById(1);
		if (adapterView == null) {return;}
		updatePlaybackViews(mModel, true);
	}

	/**
	 * Registers the broadcasts created in onActivityCreated and reloads the pager. Both
	 * dispatchers are started before the first dispatch so that the initial refresh is not lost.
	 */
	@Override
	public void onStart() {
		super.onStart();
		broadcastHandler.register();
		refreshPagerAdapter();
		updateViewDispatcher.start();
		seekDispatcher.start();
		updateViewDispatcher.dispatch();
	}

	private void refreshPagerAdapter() {
		if (mViewPager != null) {
			mViewPager.reloadAdapter();
		}
	}

	@Override
	public void onAction(String action, Intent data) {
		// A finished media scan reloads the pager pages. A network change schedules the deferred
		// full refresh.
		if (action.equals("media_files_scanned")) {
			refreshPagerAdapter();
		} else if (action.equals("network_state_changed")) {
			updateViewDispatcher.dispatch();
		}
	}

	/**
	 * Mirrors onStart: broadcasts stop arriving and neither dispatcher runs while the fragment is
	 * stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		broadcastHandler.unregister();
		updateViewDispatcher.stop();
		seekDispatcher.stop();
	}

	/**
	 * Visits the three pager pages by their position ids, 0 to 2, and skips any page not yet
	 * created.
	 */
	private void updatePagerViews() {
		if (!isAdded() || mViewPager == null || trackPagerAdapter == null) {return;}

		for (int i = 0; i < 3; i++) {
			TrackPagerAdapterView imageView = (TrackPagerAdapterView) mViewPager.findViewById(i);
			int type = trackPagerAdapter.getItemType(i);
			if (imageView == null) {
				continue;
			}
			trackPagerAdapter.updateView(imageView, type, i);
		}
	}

	/**
	 * Maps numeric action ids to player actions; ids other than 0 and 2 through 6 do nothing.
	 */
	public void handleActionId(int id) {
		if (id == 0) {
			refreshMediaRoute();
		} else if (id == 2) {
			showAddToPlaylist();
		} else if (id == 3) {
			onArtistClicked();
		} else if (id == 4) {
			onAlbumClicked();
		} else if (id == 5) {
			addToWishlist();
		} else if (id == 6) {
			shareTrack();
		}
	}

	/**
	 * Turns settling on a side page into a track change. The centre page always stands for the
	 * current track.
	 */
	private static class TrackPagerPageChangeListener implements JSACyclicViewPager.OnPageChangeListener {

		private final SDIMusicPlayerFragment fragment;
		private final JSACyclicViewPager viewPager;

		public TrackPagerPageChangeListener(final SDIMusicPlayerFragment fragment, JSACyclicViewPager viewPager) {
			this.fragment = fragment;
			this.viewPager = viewPager;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// the centre page holds the current track, the side pages change track
			if (position == 1) {return;}

			// Only pages 0 and 2 reach this point, so page 2 plays the next track and page 0 the
			// previous one.
			if (position > 1) {
				fragment.mPlayerServiceLauncher.playNext();
			} else {
				fragment.mPlayerServiceLauncher.playPrevious();
			}
		}
	}

	/**
	 * Always reports three pages, all of ITEM_TYPE_TRACK. Each page's view id is its position,
	 * which updateCurrentTrackView and updatePagerViews rely on.
	 */
	public static class TrackPagerAdapter extends JSACyclicPagerAdapter {

		private static final int ITEM_TYPE_TRACK = 0;

		private final SDIMusicPlayerFragment fragment;

		@SuppressWarnings("UnusedDeclaration")
		public TrackPagerAdapter(final SDIMusicPlayerFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		protected View createView(ViewGroup parent, int itemType, int position) {
			return new TrackPagerAdapterView(fragment, position);
		}

		@Override
		protected void updateView(View view, int itemType, int position) {
			// Side pages and non-track items are left untouched. Only the centre page is given
			// album art.
			if (fragment == null || !fragment.isAdded()) {return;}

			// only the centre page shows the current track's artwork
			if (itemType != ITEM_TYPE_TRACK || position != 1) {return;}

			SDIPlayerModel playerModel = fragment.mModel.getPlayerModel();
			SDIPlayableItem currentPlayingItem = playerModel.getCurrentTrackItem();

			TrackPagerAdapterView trackView = (TrackPagerAdapterView) view;
			// With no current track, the model is asked for art with a null URL.
			Bitmap bitmap = playerModel.getAlbumArt(currentPlayingItem != null ? currentPlayingItem.getReleaseImageUrl() : null);
			// Compares by reference, so the image view is reset only when the model returns a
			// different Bitmap object.
			if (bitmap == trackView.getCurrentBitmap()) {return;}

			trackView.setCurrentBitmap(bitmap);
		}

		protected int getItemType(int position) {
			return ITEM_TYPE_TRACK;
		}

		@Override
		protected void restoreView(View view, int position) {
			// Restore state
		}

		@Override
		protected View saveView(ViewGroup container, View view, int position) {
			return view;
		}
	}

	/**
	 * One pager page: a frame holding a centre-cropped album art image that fills it, plus the
	 * last bitmap set, which updateView compares against.
	 */
	static class TrackPagerAdapterView extends FrameLayout {

		private final ImageView albumArtView;

		private Bitmap mCurrentBitmap;

		public TrackPagerAdapterView(final SDIMusicPlayerFragment fragment, int position) {
			super(fragment.getActivity());

			// the page index doubles as the view id so the pages can be found again
			setId(position);

			albumArtView = new ImageView(fragment.getActivity());
			albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(albumArtView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		public void setCurrentBitmap(Bitmap bitmap) {
			mCurrentBitmap = bitmap;
			albumArtView.setImageBitmap(bitmap);
		}

		public Bitmap getCurrentBitmap() {
			return mCurrentBitmap;
		}
	}

	/**
	 * Built with the value 500 for JSADeferredDispatcher. run asks the service to seek to the
	 * stored percentage, and terminate resumes playback only when the dispatcher reports a natural
	 * finish, not after cancel or stop.
	 */
	@SuppressWarnings("RefusedBequest")
	private static class UpdateMediaPlayerSeekDispatcher extends JSADeferredDispatcher<Float, SDIMusicPlayerFragment> {

		public UpdateMediaPlayerSeekDispatcher(SDIMusicPlayerFragment fragment) {
			super(fragment, 500);
		}

		@Override
		protected boolean run(SDIMusicPlayerFragment mediaPlayerFragment) {
			mediaPlayerFragment.mPlayerServiceLauncher.seekTo(getValue());
			return true;
		}

		@Override
		protected void terminate(SDIMusicPlayerFragment mediaPlayerFragment, boolean finishedNaturally) {
			if (finishedNaturally) {
				mediaPlayerFragment.mPlayerServiceLauncher.resume();
			}
		}
	}

	/**
	 * Built with the value 500, like the seek dispatcher. run returns false without touching views
	 * while the fragment is detached or not yet bound; otherwise it runs adjustControlLayout,
	 * which also redraws the progress views and play controls.
	 */
	private static class UpdateViewDispatcher extends JSADeferredDispatcher<Void, SDIMusicPlayerFragment> {

		public UpdateViewDispatcher(SDIMusicPlayerFragment fragment) {
			super(fragment, 500);
		}

		@Override
		protected boolean run(SDIMusicPlayerFragment fragment) {
			if (!fragment.isAdded() || !fragment.isViewReady) {
				return false;
			}

			fragment.adjustControlLayout();

			return true;
		}

		@Override
		protected void terminate(SDIMusicPlayerFragment fragment, boolean finishedNaturally) {
		}
	}
}

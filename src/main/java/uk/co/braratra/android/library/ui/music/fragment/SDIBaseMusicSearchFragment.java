package uk.co.braratra.android.library.ui.music.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.InjectView;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Fragment that displays music search results.
 */
public abstract class SDIBaseMusicSearchFragment extends SDIActionModeRecyclerBaseFragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Class that is returned from the observable for loading search results.
	 */
	protected static class CursorResult {

		/**
		 * query is compared with the fragment's current searchQuery to drop stale results, so a
		 * subclass must set it to the query it searched for.
		 */
		public String query;
		public Cursor results;
		/**
		 * Only 200 with a non-null cursor is treated as a successful search; any other value
		 * clears the results.
		 */
		public int responseCode;
		public String responseMessage;

		/**
		 * Create a new instance of {@link uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment.CursorResult}.
		 *
		 * @param query String search query.
		 * @param cursor Cursor with results.
		 * @param responseCode int response code.
		 * @param responseMessage String response message.
		 */
		protected CursorResult(String query, Cursor cursor, int responseCode, String responseMessage) {
			this.query = query;
			this.results = cursor;
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}

	}

	protected String searchQuery;

	@InjectView( R.id.fragment_layout ) View mFragmentLayout;
	@InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
	@InjectView(R.id.recycler_view_empty) View mEmpty;
	@InjectView(R.id.recycler_view_progress_bar) ProgressBar mProgressBar;
	@Inject SDIApplicationModel mModel;
	@Inject SDIDbHelper mDbHelper;
	@Inject SDIDeviceState mDeviceState;
	@Inject SDIDownloadQueue mDownloadQueue;
	@Inject SDIAnalyticsUtil.AnalyticsTracker mTracker;
	@Inject SDIRuntimeConfig mRuntimeConfig;
	protected Subscription searchSubscription;
	@InjectView(R.id.toolbar) Toolbar mToolbar;

	/**
	 * Show/hide loading indicator.
	 */
	protected void showLoading(final boolean isLoading) {
		// The list is made INVISIBLE rather than GONE while loading, so it keeps its layout space;
		// the empty view is always hidden here, and callers show it afterwards when needed.
		mRecyclerView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
		mEmpty.setVisibility(View.GONE);
		mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/////////// Search /////////

	/**
	 * Perform a search.
	 *
	 * @param query String search query.
	 */
	protected void performSearch(final String query) {
		// save search query
		searchQuery = query;

		// show loader
		showLoading(true);

		// clear results if required
		clearResults();

		// log search event
		SDIAnalyticsUtil.logSearch(searchQuery);

		// run search
		searchSubscription = createSearchObservable(searchQuery)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<CursorResult>() {
				
				// onStart runs on the subscribing thread before any result, repeating the loader
				// and clear steps so a resubscription starts from the same cleared state.
				@Override
				public void onStart() {
					// show loader
					showLoading(true);

					// clear results if required
					clearResults();
				}

				@Override
				public void onCompleted() {
					// do nothing
				}

				// On failure the list is reset and cleared rather than left showing the previous
				// query's results; the empty view stays hidden, since showLoading(false) sets it
				// to GONE.
				@Override
				public void onError(Throwable e) {
					// reset the adapter
					resetAdapter();

					// hide loader
					showLoading(false);

					// clear result
					clearResults();
				}

				// Runs on the main thread because of observeOn; the adapter is reset and the
				// loader hidden before the response is checked, so every outcome ends with the
				// loader gone.
				@Override
				public void onNext(final CursorResult result) {
					// reset the adapter
					resetAdapter();

					// hide loader
					showLoading(false);

					// check we got a valid response
					if (result.responseCode == 200  && result.results != null) {
						// if a search has completed while the view has been destroyed, don't try update the results ui that no longer exists
						if (getView() == null) {
							// The subscription is unsubscribed in onDestroyView, but a result
							// already queued on the main thread can still arrive; with no view,
							// the bound widgets cannot be updated.
							return;
						}

						// no items, show empty view
						if (result.results.getCount() == 0) {
							// clear result
							clearResults();

							// show empty message
							mEmpty.setVisibility(View.VISIBLE);

							// finish here
							return;
						}

						// only show results of the current search query
						if (result.query.equals(searchQuery)) {
							// pass result to success handler
							onSearchSuccess(result.results);
						}
					} else {
						// clear result
						clearResults();
					}
				}
			});
	}

	/**
	 * Create an observable for a given search query that returns an {@link uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment.CursorResult}.
	 *
	 * @param query String search query.
	 *
	 * @return observable of the search result.
	 */
	protected abstract Observable<CursorResult> createSearchObservable(String query);

	/**
	 * Clear search results.
	 */
	protected abstract void clearResults();

	/**
	 * Reset the adapter.
	 */
	protected abstract void resetAdapter();

	//region Invoked from observable

	/**
	 * Handler for a search success message with results.
	 *
	 * @param cursor Cursor containing search results.
	 */
	protected abstract void onSearchSuccess(Cursor cursor);

	/**
	 * Handler for a search results cursor.
	 *
	 * @param cursor Cursor containing search results.
	 */
	protected abstract void onSearchEmpty(Cursor cursor);

	/**
	 * Handler for a search results cursor.
	 *
	 * @param cursor Cursor containing search results.
	 */
	protected abstract void onSearchFailure(Cursor cursor);
	//endregion

	///////////// Click Handlers ////////////

	/**
	 * Open the release details activity.
	 *
	 * @param cursor Cursor set to row.
	 * @param position int position.
	 */
	protected void onReleaseRowClick(final Cursor cursor, final int position) {
		// get release info
		cursor.moveToPosition(position);
		// Columns 0, 1 and 3 are read by position, so the search projection must keep sdiid, title
		// and release id in those slots.
		final long releaseId = cursor.getLong(3);
		final String releaseTitle = cursor.getString(1);
		final String sdiid = cursor.getString(0);
		final String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
        // No label id is available from search rows, so -1 is passed to the details activity.
        final long labelId = -1;
        final String labelName = cursor.getString(cursor.getColumnIndex("label"));

		// show track list
		SDIMusicReleaseDetailsActivity.start(getActivity(), releaseId, sdiid, labelId, releaseTitle, labelName, imageUrl);
	}

	/**
	 * Open the artist details activity.
	 *
	 * @param cursor Cursor.
	 * @param position int position.
	 */
	protected void onArtistRowClick(final Cursor cursor, final int position) {
		// get artist info
		cursor.moveToPosition(position);
		// Every artist column is looked up by name; getColumnIndex returns -1 for a missing
		// column, which makes the getter fail.
		final long artistId = cursor.getLong(cursor.getColumnIndex("_id"));
		final long artistSdiId = cursor.getLong(cursor.getColumnIndex("sdiid"));
		final String artistName = cursor.getString(cursor.getColumnIndex("name"));
		final String imageUrl = cursor.getString(cursor.getColumnIndex("url"));
        final int artistType = cursor.getInt(cursor.getColumnIndex("artisttype"));

		// show artist discography
        SDIMusicArtistDetailsActivity.start(getActivity(), artistId, artistSdiId, artistName, imageUrl, artistType, 1);
	}

	/**
	 * Handle the selection of a row in a RecyclerView.
	 *
	 * @param cursor Cursor containing row.
	 * @param position int position of row.
	 */
	protected void onTrackRowClick(final JSACursorProxy.CloneableCursorProxy cursor, final int position) {
		// get context
		final FragmentActivity context = getActivity();

		// set cursor to this position
		cursor.moveToPosition(position);

		// get track info
		final long trackId = cursor.getLong(0);
		// Column 0 holds the local track id and column 1 the sdiid; the PLAY branch also reads the
		// release sdiid from column 2 by position.
		final long sdiid = cursor.getLong(1);
		final int trackType = cursor.getInt(cursor.getColumnIndex("tracktype"));
		final String releasedDate = cursor.getString(cursor.getColumnIndex("releaseddate"));
		final String trackMediaType = cursor.getString(cursor.getColumnIndex("track_media_type"));
		final String trackCacheState = cursor.getString(cursor.getColumnIndex("sditrack_cachestate"));
		final int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
		final boolean available = cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
		// The streamable column is optional in this cursor; when absent, the track counts as not
		// streamable instead of the lookup failing with index -1.
		final boolean streamable = cursor.getColumnIndex("streamable") != -1 && SDITrack.intToBoolean(cursor.getInt(cursor.getColumnIndex("streamable")));

		// get streaming
		final SDIStreamModel streamModel = mModel.getStreamModel();

		// flag whether currently playing track is the track that was clicked
		final SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentItem();
		// No current item means nothing is playing, so the clicked track cannot be the playing
		// one.
		final boolean isCurrentlyPlaying = playableItem != null && SDIPlayableUtil.isSameTrack(playableItem, trackType, sdiid, false);

		// get network and wifi data
		final boolean hasConnection = mDeviceState.isConnected();
		final boolean hasWifiConnection = mDeviceState.isWifiConnected();
		final boolean isStreamingEnabled = streamModel.isStreamingEnabled();

		// get useful track type information
		final boolean isTrackAnAudioTrack = SDITrackUtil.isAudioFormat(trackMediaType);
		final boolean isReleaseAvailableYet = SDIRelease.isReleased(releasedDate);
		final boolean hasRemainingDownloads = remainingDownloads > 0;
		// A missing or unrecognised cache state string falls back to NOT_CACHED.
		final SDITrack.CacheState trackCache = SDITrack.CacheState.fromString(trackCacheState, SDITrack.CacheState.NOT_CACHED);

		// get playable item information
		final boolean isTrackPlayable = SDIPlayableUtil.isTrackPlayable(trackType, isReleaseAvailableYet, isTrackAnAudioTrack, trackCache, hasConnection, hasWifiConnection, mModel, isStreamingEnabled, available);

		// get correct action
		final SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getRowClickAction(context, isReleaseAvailableYet, isTrackAnAudioTrack, streamable, isTrackPlayable, trackCache, isCurrentlyPlaying, !hasRemainingDownloads);

		//////// PERFORM ACTION ///////

		if (action.equals(SDITrackUtil.TrackRowClickAction.NoAction)) {
			// show why the track is not available for play
			SDIUiTrackUtil.showTrackUnavailableMessage(SDIRelease.parseReleaseDate(releasedDate), context, mFragmentLayout);

			// end here
			return;
		}

		// Each branch returns, so exactly one action runs per click; an action with no branch
		// reaches the exception at the end.
		if (action.equals(SDITrackUtil.TrackRowClickAction.CannotPlay)) {
			// show playback options for the track
			SDITrackUtil.showPlaybackToast(context, trackCache, hasConnection, hasWifiConnection, true, mModel.isOfflineMode(), cursor.getCount(), available);

			// end here
			return;
		}

		if (action.equals(SDITrackUtil.TrackRowClickAction.DownloadTrack)) {
			// queue in background
			mDownloadQueue.enqueueTrack(trackId);

			// update status to notify user it's been queued
			SDIUiTrackUtil.showTrackQueuedMessage(context, mFragmentLayout);

			// end here
			return;
		}

		// A redownload is queued the same way as a first download; the two actions differ only in
		// how they were chosen.
		if (action.equals(SDITrackUtil.TrackRowClickAction.DownloadFile)) {
			// queue in background
			mDownloadQueue.enqueueTrack(trackId);

			// update status to notify user it's been queued
			SDIUiTrackUtil.showTrackQueuedMessage(context, mFragmentLayout);

			// end here
			return;
		}

		if (action.equals(SDITrackUtil.TrackRowClickAction.PlayingMedia)) {
			// show player
			SDIMusicPlayerActivity.start(getActivity(), this, mModel);

			// end here
			return;
		}

		if (action.equals(SDITrackUtil.TrackRowClickAction.OpenFile)) {
			// show track options dialog
			SDIUiHelper.showTrackOptionsDialog(cursor, getActivity(), trackId);

			// end here
			return;
		}

		// The release sdiid is read only here, since only playback needs it.
		if (action.equals(SDITrackUtil.TrackRowClickAction.PlayMedia)) {
            // play the track
            String releaseSdiid = cursor.getString(2);
            SDITrackHelper.TrackFile trackFile = new SDITrackHelper.TrackFile(Long.parseLong(releaseSdiid), trackId, sdiid, trackType, trackMediaType);
            SDITrackUtil.openTrackFile(getActivity(), trackFile);

			// end here
			return;
		}

		// throw exception, no action has been handled for this style of track
		throw new IllegalArgumentException( "unhandled track row click action: " + action );
	}

	/**
	 * Open the download track list activity.
	 *
	 * @param fromNotification boolean flag, not used here.
	 */
	protected void openDownloadTrackList(final boolean fromNotification) {
		// show download track list
		SDIDownloadTrackListActivity.start(getActivity());
	}

	/**
	 * Handle a download button click.
	 *
	 * @param button {@link uk.co.braratra.android.library.ui.widget.SDIDownloadButton} clicked.
	 * @param trackId long track id of track/release.
	 */
	protected void onTrackDownloadClick(@NonNull final SDIDownloadButton button, final long trackId) {
		// The download is queued even when canDownload is false; the dialog only explains the
		// state and does not stop the enqueue below.
		final SDIApplicationModel appModel = mModel;

		// log the download click
		SDIAnalyticsUtil.logDownloadClick();

		// if download exists, open download track list
		if (mDownloadQueue.isQueued(trackId)) {
			// open downloads activity
			SDIDownloadTrackListActivity.start(getActivity());

			// end here
			return;
		}

		// Connection state is read only after the queue check, so an already queued track opens
		// the download list whatever the network state.
		final boolean hasConnection = mDeviceState.isConnected();
		final boolean hasWifiConnection = mDeviceState.isWifiConnected();
		final boolean canDownload = SDIDownloadUtil.canDownload(hasConnection, hasWifiConnection) && appModel.hasDownloadQuota();

		// check if we currently have a download quota
		if (!canDownload) {
			// if no quota or no connection, show dialog explaining this
			SDIDownloadUtil.showDownloadUnavailableDialog(getActivity(), hasConnection, hasWifiConnection, appModel, 1);
		}

		// update button state view
		button.setState(SDIDownloadButton.State.QUEUED);

		// perform/queue the download on the download manager
		mDownloadQueue.enqueueTrack(trackId);
	}

	//region Lifecycle
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The instance is retained across configuration changes, so searchQuery and
		// searchSubscription survive while the views are rebuilt; the view fields must not be used
		// after onDestroyView.
		super.onCreate(savedInstanceState);

		// retain instance
		setRetainInstance(true);
	}

	/**
	 * Called on rotation as well as on removal; a search in progress is cancelled here, and since
	 * the fragment is retained, the new view does not reissue it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// finish the search
		if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
			// After unsubscribing, no further onNext or onError callbacks are delivered for this
			// search.
			searchSubscription.unsubscribe();
		}
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get toolbar
		final AppCompatActivity activity = (AppCompatActivity)getActivity();
		// The toolbar must be set as the support action bar before the action bar is configured on
		// the next line; the cast requires the host to be an AppCompatActivity.
		activity.setSupportActionBar(mToolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	//endregion
}

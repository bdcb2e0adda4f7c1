package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSAMergeAdapter;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDIDownloadHeaderTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIDownloadHeaderTrackAdapter.DownloadHeaderTrackAdaptorCallback;
import uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIDownloadRecentTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.ui.helper.loader.DownloadQueueCursorLoader;
import uk.co.braratra.android.library.ui.helper.loader.PlaylistTrackListLoader;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil.ActionModeTrackDownloadRecentListContainer;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Download screen: one list made of a queue header, the queued tracks, a recent header and the
 * recent tracks, fed by two loaders and refreshed from queue and downloader changes.
 */
public class SDIDownloadListFragment extends SDIActionModeBaseListFragment implements
		JSAOnEventListener<JSAPropertyChangeEvent>,
		SDIPlaylistHelper.PlaylistDialogListener,
		DownloadHeaderTrackAdaptorCallback,
		SDIActionModeTrackUtil.ActionModeTrackListener {

	/**
	 * Set only after both loaders exist, so updateLoadingState does nothing before the views and
	 * loaders are in place.
	 */
	private boolean loadersReady;

	private final JRXSubscriptionPool subscriptions = new JRXSubscriptionPool();

	// fields relating to the download queue
	private List<SDIPlayableItem> playableItems;
	private DownloadQueueLoaderCallbackManager queueLoaderCallbacks;
	private DownloadRecentLoaderCallbackManager recentLoaderCallbacks;
	private SDIDownloadQueueTrackAdapter queueAdapter;
	private SDIDownloadRecentTrackAdapter recentAdapter;
	private Loader<Cursor> queueLoader;
	private PlaylistTrackListLoader recentLoader;
	private JSAMergeAdapter mergeAdapter;

	// ui elements
	private View listView;
	private View emptyView;

	// loader statuses
	private boolean queueLoading;
	private boolean recentLoading;

	private FragmentListener fragmentListener;

	@Inject
	SDIStreamService mStreamService;

	@Inject
	SDIApplicationModel mModel;

	@Inject
	SDIDbHelper mDbHelper;

	@Inject
	SDIDownloadQueue mDownloadQueue;

	@Inject
	SDIDownloader mDownloader;

	@Override
	public boolean onActionItemClicked(
			final ActionMode actionMode,
			final MenuItem actionItem) {

		// With nothing checked or no activity there is nothing to act on, so the action is left
		// unhandled.
		if (getCheckedItemCount() == 0 || !isAdded()) {
			return false;
		}

		// the container for the actionmodeutil tasks
		final ActionModeTrackDownloadRecentListContainer downloadRecentListContainer =
				new ActionModeTrackDownloadRecentListContainer(getListView(), false);

		// check the util
		if (SDIActionModeTrackUtil.handleActionItem(
				getActivity(),
				mModel,
				actionMode,
				actionItem,
				downloadRecentListContainer,
				this)) {

			return true;
		}

		// nothing handled it, use the superclass
		return super.onActionItemClicked(actionMode, actionItem);
	}

	@Override
	protected boolean handleItemClick(
			final ListView listView,
			final View view,
			final int position,
			final long id) {

		// When the superclass consumes the click (e.g. toggling a checked item) this reports
		// false, and no playback or retry starts.
		if (super.handleItemClick(listView, view, position, id)) {
			return false;
		}

		// retrieve the cursor
		final Cursor cursor = queueAdapter.getCursor();
		// A missing cursor counts as an empty queue, so recent positions still line up after the
		// two headers.
		final int queueSize = (cursor != null) ? cursor.getCount() : 0;

		// set the indices (skipping the queue header, and the queue plus the recent header)
		final int cursorPosition = position - 1;
		// Recent tracks start after the queue header, the queue rows and the recent header; with 3
		// queued tracks, list position 5 is recent item 0.
		final int recentPosition = position - 2 - queueSize;

		// check if a queued track was clicked
		if (cursor != null && cursorPosition >= 0 && cursorPosition < queueSize) {

			// retrieve the track id
			cursor.moveToPosition(cursorPosition);
			// The queue cursor must expose "_id" and "downloadstate" columns, or getColumnIndex
			// gives -1 and the read fails.
			final long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
			final int downloadState = cursor.getInt(cursor.getColumnIndex("downloadstate"));

			// check the state of this download
			final boolean downloadFailed = downloadState == -1;
			// State -1 means failed and -2 means stopped by the user download limit; any other
			// state makes the click a no-op.
			final boolean noRemainingDownloads = downloadState == -2;

			// if the download has failed, restore it
			if (downloadFailed) {
				SDIDatabaseJobLauncher.RestoreFailedDownloadsIntentService.startForTrack(getActivity(), trackId);
			}

			// track the analytics
			if (downloadFailed) {
				SDIAnalyticsUtil.retryDownload();
			}

			// if the download was stopped due to user limit
			if (noRemainingDownloads) {

				showNoDownloadsDialog();
				// The track is dropped from the queue without passing the removal on, since the
				// dialog already tells the user why.
				deleteTracks(new long[]{trackId}, false);
			}

		} else {

			// if it's in range, then play
			if (recentPosition >= 0 && recentPosition < playableItems.size()) {

				// The whole recent list is queued with the clicked item as the start, so playback
				// goes on through the following tracks.
				final SDIQueueTracksForPlayAsyncTask.Builder builder = new SDIQueueTracksForPlayAsyncTask.Builder(playableItems);
				builder.setStartPlaying(true);
				builder.setStartItem(true, playableItems.get(recentPosition));
				new SDIQueueTracksForPlayAsyncTask(
						getActivity(),
						builder)
						.execute();
			}
		}

		return true;
	}

	/**
	 * Deletes the given tracks, also passing the removal on.
	 */
	@Override
	public void onTracksDeleteRequested(
			final long[] trackIds) {

		// Deletes asked for by the user are passed on, unlike the silent removal after the limit
		// dialog.
		deleteTracks(trackIds, true);
	}

	@Override
	public void onTracksDeleteConfirmed(
			final long[] trackIds,
			final boolean statusChange) {

		// fragmentListener is set only when the activity implements FragmentListener; otherwise
		// nothing is passed on.
		if (fragmentListener != null) {
			fragmentListener.onTracksDeleted(trackIds, statusChange);
		}
	}

	@Override
	public void onDialogDismissed() {

		finishActionMode();
	}

	/**
	 * Removes the given tracks from the download queue and deletes them in an async task.
	 *
	 * @param trackIds Array of track ids.
	 */
	public void deleteTracks(
			final long[] trackIds,
			final boolean removeFromJS) {

		// Removing from the queue first stops the track being downloaded while the async delete is
		// still running.
		SDIAnalyticsUtil.cancelDownload();

		// remove from the download queue
		mDownloadQueue.removeTracks(trackIds);

		// remove the tracks in an async task
		final DeleteRecentTracksAsyncTask deleteRecentTracksAsyncTask = new DeleteRecentTracksAsyncTask(
				this,
				getActivity(),
				new SDIDeleteTracksAsyncTask.DeleteTrackDetails(trackIds),
				removeFromJS);

		deleteRecentTracksAsyncTask.execute();
	}

	@Override
	public boolean onPrepareActionMode(
			final ActionMode mode,
			final Menu menu) {

		// call the super first
		boolean actionModePrepared = super.onPrepareActionMode(mode, menu);

		// check if we have an activity, if we do, call the util method to prepare the action mode
		if (isAdded()) {

			// the container for the actionmodeutil tasks
			final ActionModeTrackDownloadRecentListContainer downloadRecentListContainer =
					new ActionModeTrackDownloadRecentListContainer(getListView(), false);

			// first, check using the util
			actionModePrepared = SDIActionModeTrackUtil.prepareActionMode(
					getActivity(),
					mModel,
					mode,
					menu,
					downloadRecentListContainer) || actionModePrepared;

			// hide the queue action
			final MenuItem queueItemMenuItem = menu.findItem(R.id.actionmode_option_queue);
			// Queueing is hidden here, because these tracks already belong to the download lists.
			if (queueItemMenuItem != null) {
				queueItemMenuItem.setVisible(false);
			}
		}

		return actionModePrepared;
	}

	@Override
	public void onHeaderActionClicked() {

		finishActionMode();
	}

	@Override
	protected int[] getMenuResourceIds() {

		return new int[]{R.menu.download_options};
	}

	public boolean hasQueueTracks() {

		return queueAdapter != null && queueAdapter.getCount() != 0;
	}

	@Override
	protected BaseAdapter getQueueAdapter() {

		return queueAdapter;
	}

	public boolean hasRecentTracks() {

		return recentAdapter != null && recentAdapter.getCount() != 0;
	}

	@Override
	public void onActivityCreated(
			final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// log when logging is enabled
		if (SDIApplication.isLoggingEnabled()) {
			JSALogUtil.logCurrentMethod();
		}
		// The retained instance keeps adapters, loaders and playableItems when the activity is
		// recreated.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// keep the activity as the listener if it is one
		final FragmentActivity activity = getActivity();
		if (activity instanceof FragmentListener) {
			fragmentListener = (FragmentListener) activity;
		}

		// find the list view
		listView = getListView();
		// Without a root view the empty view cannot be found, so no adapters or loaders are set up
		// and loadersReady stays false.
		if (getView() == null) {
			return;
		}
		emptyView = getView().findViewById(R.id.download_empty_view);

		// create adapter
		mergeAdapter = new JSAMergeAdapter();

		// The adapter order must match the offsets used in handleItemClick: queue header, queue,
		// recent header, recent.
		mergeAdapter.addAdapter(new SDIDownloadHeaderTrackAdapter(getActivity(),
				SDIDownloadHeaderTrackAdapter.HeaderType.QUEUE, this));

		queueAdapter = new SDIDownloadQueueTrackAdapter(activity, null);
		mergeAdapter.addAdapter(queueAdapter);
		mergeAdapter.addAdapter(new SDIDownloadHeaderTrackAdapter(getActivity(),
				SDIDownloadHeaderTrackAdapter.HeaderType.RECENT, this));

		playableItems = new ArrayList<>();
		// The recent adapter shares playableItems, so the list that clicks index into is the one
		// shown.
		recentAdapter = new SDIDownloadRecentTrackAdapter(activity, playableItems);
		mergeAdapter.addAdapter(recentAdapter);
		getListView().setAdapter(mergeAdapter);

		// create the loader callbacks
		queueLoaderCallbacks = new DownloadQueueLoaderCallbackManager();
		recentLoaderCallbacks = new DownloadRecentLoaderCallbackManager();
		final LoaderManager loaderManager = getActivity().getSupportLoaderManager();

		// init both loaders
		queueLoader = loaderManager.initLoader(0, null, queueLoaderCallbacks);
		// Loader ids 0 and 1 tell the two loaders apart in the activity's loader manager; reusing
		// either id would return the other loader.
		recentLoader = (PlaylistTrackListLoader) loaderManager.initLoader(1, null, recentLoaderCallbacks);

		loadersReady = true;
	}

	@Override
	public void onCreateOptionsMenu(
			final Menu menu,
			final MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.download, menu);
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_download_list, container, false);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// unsubscribe callbacks
		subscriptions.unsubscribeAll();
	}

	@Override
	public void onEvent(
			final JSAPropertyChangeEvent event) {

		// Track changes update both the rows and the menu; a pause only changes which menu items
		// fit.
		if (event.equals("current_track_item")) {

			notifyAdapters();
			refreshOptionsMenu();
		} else if (event.equals("download_paused")) {
			refreshOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {

		if (item.getItemId() == R.id.download_clear_queue) {

			SDIAnalyticsUtil.cancelDownload();
			SDIDatabaseJobLauncher.ClearDownloadQueueIntentService.start(getActivity());
			return true;
		} else if (item.getItemId() == R.id.download_cache_disable) {

			mDownloader.setEnabled(false);
			SDIAnalyticsUtil.pauseDownload();
			return true;
		} else if (item.getItemId() == R.id.download_cache_enable) {

			mDownloader.setEnabled(true);
			SDIAnalyticsUtil.resumeDownload();
			return true;
		} else if (item.getItemId() == R.id.download_retry_failed) {

			SDIDatabaseJobLauncher.RestoreFailedDownloadsIntentService.startForSources(getActivity(),
					new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD});

			SDIAnalyticsUtil.retryDownload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the visibility of the enable/disable, clear queue and retry options.
	 */
	@Override
	public void onPrepareOptionsMenu(
			final Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// check the downloader and queue state
		final boolean hasUserDownloads = mDownloader.hasUserDownloads();
		final boolean downloadsDisabled = !mDownloader.isEnabled();
		// Despite its name this holds whether the queue has failed downloads, and it controls only
		// the retry item.
		final boolean queueHasItems = mDownloadQueue.hasFailedDownloads();

		// enable the enable cache button
		final MenuItem enableCache = menu.findItem(R.id.download_cache_enable);
		if (enableCache != null) {
			enableCache.setVisible(downloadsDisabled);
		}

		// enable the disable cache button
		final MenuItem disableCache = menu.findItem(R.id.download_cache_disable);
		if (disableCache != null) {
			// Disable is offered only while downloads are on and there is at least one user
			// download.
			disableCache.setVisible(hasUserDownloads && !downloadsDisabled);
		}

		// enable the clear queue button
		final MenuItem clearQueue = menu.findItem(R.id.download_clear_queue);
		if (clearQueue != null) {
			clearQueue.setVisible(queueAdapter != null && queueAdapter.getCount() != 0);
		}

		// enable the retry failed button
		final MenuItem retryFailed = menu.findItem(R.id.download_retry_failed);
		if (retryFailed != null) {
			retryFailed.setVisible(queueHasItems);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// track the screen
		SDIApplication.getTracker().trackScreen("Downloads");

		// refresh the activity and menu button
		SDIHelper.updateActivity(getActivity());
		getActivity().supportInvalidateOptionsMenu();

		// listen to the model, refresh the loaders and loading state
		mModel.addEventListener(this);
		refreshLoaders();
		updateLoadingState();

		// add callback to know when the download queue has changed
		subscriptions.subscribe(mDownloadQueue.observeTracks()
				.filter(new Func1<Object, Boolean>() {

					@Override
					public Boolean call(
							final Object _Value) {

						// Changes are dropped while the fragment is detached, before the one
						// second step and the switch to the main thread that touches the views.
						return isAdded();
					}
				})
				.onBackpressureLatest()
				.throttleLast(1L, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread()),
				new Action1<Object>() {

					@Override
					public void call(
							final Object _Value) {

						notifyAdapters();
						refreshOptionsMenu();
					}
				},
				new Action1<Throwable>() {

					// Errors are swallowed so a failing stream does not crash the screen; after
					// one, updates stop until the next onStart.
					@Override
					public void call(
							Throwable _Throwable) {

						// ignore
					}
				}
		);

		// add callback to know when the downloads have changed
		subscriptions.subscribe(mDownloader.observeDownloads()
				.filter(new Func1<Object, Boolean>() {

					@Override
					public Boolean call(
							final Object _Value) {

						return isAdded();
					}
				})
				.onBackpressureLatest()
				.throttleLast(1L, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread()),
				new Action1<Object>() {

					@Override
					public void call(
							Object _Value) {

						refreshOptionsMenu();
						notifyAdapters();
					}
				},
				new Action1<Throwable>() {

					@Override
					public void call(
							Throwable _Throwable) {

						// ignore
					}
				}
		);
	}

	@Override
	public void onStop() {

		super.onStop();

		// stop listening to the model and unsubscribe callbacks
		mModel.removeEventListener(this);
		// Subscriptions made in onStart end here, so a restart does not stack duplicate callbacks.
		subscriptions.unsubscribeAll();
	}

	/*
					USER INTERFACE METHODS
	*/

	private void updateLoadingState() {

		// check loaders are added
		if (!isAdded() || !loadersReady) {
			return;
		}

		// set progress bar
		final boolean loading = queueLoading || recentLoading;
		// The empty view is shown while either loader is still running, not when the lists are
		// empty.
		getActivity().setProgressBarIndeterminateVisibility(loading);

		// set list and empty view
		listView.setVisibility(loading ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void showNoDownloadsDialog() {

		if (!isAdded()) {
			return;
		}

		// show dialog
		final SDINoRemainingDownloadsDialogFragment noDownloadsDialogFragment =
				SDINoRemainingDownloadsDialogFragment.newInstance();
		// The fragment manager needs an attached fragment, hence the isAdded check above.
		noDownloadsDialogFragment.show(getFragmentManager(), "NO_DOWNLOADS_DIALOG");
	}

	private void refreshLoaders() {

		// refresh download data
		if (queueLoader != null) {
			queueLoader.onContentChanged();
		}
		if (recentLoader != null) {
			recentLoader.onContentChanged();
		}
	}

	/**
	 * Each sub-adapter is notified before the merge adapter, so the merged positions are worked
	 * out from current counts.
	 */
	private void notifyAdapters() {

		// notify the queue adapter
		if (queueAdapter != null) {
			queueAdapter.notifyDataSetChanged();
		}

		// notify the recent and merge adapters
		if (recentAdapter != null) {
			recentAdapter.notifyDataSetChanged();
		}
		if (mergeAdapter != null) {
			mergeAdapter.notifyDataSetChanged();
		}
	}

	private void refreshOptionsMenu() {

		// invalidate
		if (isAdded()) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/** How many of the recently downloaded tracks the recent section shows. */
	private static final int RECENT_TRACK_LIMIT = 50;

	/**
	 * Feeds the queue section with the download queue's cursor, loaded again as the queue changes.
	 */
	private class DownloadQueueLoaderCallbackManager implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(
				final int id,
				final Bundle args) {

			queueLoading = true;
			updateLoadingState();
			return new DownloadQueueCursorLoader(getActivity());
		}

		@Override
		public void onLoadFinished(
				final Loader<Cursor> loader,
				final Cursor cursor) {

			queueLoading = false;
			// the loader closes the cursor this one replaces
			queueAdapter.swapCursor(cursor);
			notifyAdapters();
			refreshOptionsMenu();
			updateLoadingState();
		}

		@Override
		public void onLoaderReset(
				final Loader<Cursor> loader) {

			queueAdapter.swapCursor(null);
		}
	}

	/**
	 * Feeds the recent section (the list the recent adapter shows) with the recently downloaded
	 * tracks, loaded again as downloads come and go.
	 */
	private class DownloadRecentLoaderCallbackManager implements LoaderManager.LoaderCallbacks<List<SDIPlayableItem>> {

		@Override
		public Loader<List<SDIPlayableItem>> onCreateLoader(
				final int id,
				final Bundle args) {

			recentLoading = true;
			updateLoadingState();
			return new PlaylistTrackListLoader(getActivity(), PlaylistTrackListLoader.recentDownloads(RECENT_TRACK_LIMIT),
					"download_queue_modified", "track_cache_state_updated");
		}

		@Override
		public void onLoadFinished(
				final Loader<List<SDIPlayableItem>> loader,
				final List<SDIPlayableItem> items) {

			recentLoading = false;
			playableItems.clear();
			if (items != null) {
				playableItems.addAll(items);
			}
			notifyAdapters();
			refreshOptionsMenu();
			updateLoadingState();
		}

		@Override
		public void onLoaderReset(
				final Loader<List<SDIPlayableItem>> loader) {

			playableItems.clear();
			notifyAdapters();
		}
	}

	/**
	 * Deletes the downloads of the tracks taken off the download screen, then tells the screen (if
	 * it is still there) that they are gone.
	 */
	private static class DeleteRecentTracksAsyncTask extends SDIDeleteTracksAsyncTask {

		private final WeakReference<SDIDownloadListFragment> fragmentReference;
		private final boolean statusChange;

		DeleteRecentTracksAsyncTask(
				final SDIDownloadListFragment fragment,
				final Context context,
				final DeleteTrackDetails details,
				final boolean statusChange) {

			super(context, details);
			this.fragmentReference = new WeakReference<>(fragment);
			this.statusChange = statusChange;
		}

		@Override
		protected void onPostExecute(
				final Integer deleted) {

			final SDIDownloadListFragment fragment = fragmentReference.get();
			if (fragment != null && fragment.isAdded()) {
				fragment.onTracksDeleteConfirmed(getDetails().getTrackIds(), statusChange);
			}
		}
	}

	/**
	 * The screen that holds the download list.
	 */
	public interface FragmentListener {

		/**
		 * Offers to add the tracks to a playlist.
		 *
		 * @param trackStatistic whether the add counts in the statistics
		 */
		void addTracksToPlaylist(long[] trackIds, boolean trackStatistic);

		/**
		 * The tracks were deleted from the device ({@code statusChange}: their download state
		 * changed with it). The list itself shows the change; by default nothing more is done.
		 */
		default void onTracksDeleted(long[] trackIds, boolean statusChange) {
		}
	}
}

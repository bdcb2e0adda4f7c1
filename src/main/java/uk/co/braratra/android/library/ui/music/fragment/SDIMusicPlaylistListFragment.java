/*
 * Shows the user's playlists in a swipe-to-refresh list and runs the long-press actions on them:
 * play, view, rename, download all and send to the watch. A LoaderManager loader reads the
 * playlists from the local database and puts two fixed entries at the top. deliverPlaylists copies
 * the result into the list the adapter already holds. The list reloads when the loader's content
 * is marked changed, which happens on start, on a swipe, on the handled broadcasts and while a
 * playlist sync is running. Long-press actions read the playlist that the context menu stored in
 * selectedPlaylist. Database work runs on AsyncTasks and track fetching runs on RxJava.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.loader.JSAModelLoader;
import nz.co.meldavia.android.util.JSAKeyboardUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDataCommon;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIGearSyncIntentService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDICommonUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.SDIUiUtil;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

/**
 * Must be created as a child of a fragment that implements FragmentListener, because onAttach
 * casts getParentFragment() to that type.
 */
public class SDIMusicPlaylistListFragment extends SDIBaseDaggerFragment implements
              LoaderManager.LoaderCallbacks,
              ViewPager.OnPageChangeListener,
              SwipeRefreshLayout.OnRefreshListener,
              AdapterView.OnItemClickListener,
              JSABroadcastReceiver,
              JSAOnEventListener<JSAPropertyChangeEvent>,
              SDIPlaylistHelper.PlaylistDialogListener,
              SDISnackable,
              SDISimpleFragmentPagerAdapter.FragmentTitle
{


	//////////////
	// INTERNAL //
	//////////////


	public interface FragmentListener
	{
		/**
		 * Called from the View item of the long-press menu with the id and name of
		 * selectedPlaylist.
		 */
		void                  onViewPlaylist(final long playlistId, final String playlistName);

		/** Asks the user whether to delete the playlist (and deletes it if so). */
		void                  confirmDeletePlaylist(final long playlistId, final String playlistTitle);
	}


	///////////////
	// CONSTANTS //
	///////////////


	private static final int MENU_PLAY_ALL          = 2040;
	/**
	 * onPlaylistMenuItemSelected switches on these item ids, so each must stay unique among the
	 * ids that reach onContextItemSelected.
	 */
	private static final int MENU_VIEW              = 2041;
	private static final int MENU_RENAME            = 2042;
	private static final int MENU_SEND_TO_GEAR      = 2043;
	private static final int MENU_DOWNLOAD_ALL      = 2044;


	/////////////
	// MEMBERS //
	/////////////


	private ArrayList<SDIPlaylist> playlists               = new ArrayList<SDIPlaylist>();
	/**
	 * Built over the playlists list itself, so deliverPlaylists and onLoaderReset change that list
	 * in place and then call notifyDataSetChanged instead of replacing it.
	 */
	private SDIPlaylistsAdapter adapter;

	/**
	 * Set once ButterKnife has bound the views in onCreateView. updateRefreshing checks it so that
	 * it never touches mSwipeRefreshLayout before the view exists.
	 */
	private boolean viewCreated;

	/**
	 * Written by populateContextMenu when a real playlist is long-pressed. Every context-menu
	 * action and PlayPlaylistTrackAsyncTask read it afterwards, so the menu must have been built
	 * before any of them run.
	 */
	private SDIPlaylist selectedPlaylist;


	/**
	 * Dismissed, if set, when the track fetch ends or fails and in onDestroy.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Shared with the nested AsyncTasks: a non-null title passed to their constructors overwrites
	 * it, and it becomes the title of their progress dialogs.
	 */
	private String title = null;

	private JSABroadcastHandler broadcastHandler;
	/**
	 * Taken from the parent fragment in onAttach. It receives view and delete requests.
	 */
	private SDIMusicPlaylistListFragment.FragmentListener listener;

	/**
	 * Kept from initLoader so that other callbacks can call onContentChanged and force a reload.
	 */
	private Loader<List<SDIPlaylist>> loader;

	/**
	 * Holds the running track-fetch subscriber and is cleared once the fetch completes.
	 */
	private Subscriber<List<SDIPlayableDataPlaylistTrack>> trackSubscriber;

	//////////////
	// INJECTED //
	//////////////


	@Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
	@Inject SDIDataHub mDataHub;
	@Inject SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
	@Inject SDIApplicationJobLauncher mJobLauncher;
	@Inject SDIDownloadQueue mDownloadQueue;
	@Inject SDIDbHelper mDbHelper;
	@Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject SDIApplicationModel mModel;


	/////////////
	// VIEWS   //
	/////////////


	@InjectView(R.id.swipe_refresh) protected SDISwipeRefreshLayout mSwipeRefreshLayout;
	@InjectView(R.id.list_view) protected ListView mListView;
	@InjectView(R.id.root_fragment_layout) ViewGroup mRootFragmentLayout;

/////////////////////////////////
// METHODS - PRIVATE - HELPERS //
/////////////////////////////////


	/**
	 * Populates the context menu for the long-pressed playlist.
	 *
	 * @param menu
	 * @param v
	 * @param info
	 */
	private void populateContextMenu(ContextMenu menu, View v, AdapterView.AdapterContextMenuInfo info)
	{
		// This position counts the two fixed rows that the loader puts at indexes 0 and 1, so the
		// real playlists start at 2.
		final int index = info.position;

		// Ignore the first two items
		if (index > 1) {

			// The choice is stored here because the menu item handler gets only the MenuItem, not
			// the list position.
			selectedPlaylist = playlists.get(index);
			menu.setHeaderTitle(selectedPlaylist.getName());

			menu.add(0, MENU_PLAY_ALL, 0, R.string.option_playlist_play);
			menu.add(0, MENU_VIEW, 0, R.string.option_playlist_view);
			menu.add(0, MENU_RENAME, 0, R.string.option_playlist_rename);
			menu.add(0, MENU_DOWNLOAD_ALL, 0, R.string.option_playlist_download);
			// The send option is added only when the model reports the watch as available, so
			// MENU_SEND_TO_GEAR can never be picked otherwise.
			if (mModel.isGearAvailable()) {
				menu.add(0, MENU_SEND_TO_GEAR, 0, R.string.option_playlist_send_to_gear);
			}
		}
	}

	private void downloadTrack(SDIPlayableDataPlaylistTrack playlistTrack)
	{
		// Both connection states are read once and used for the check and the warning, so the two
		// always agree.
		final boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		final boolean cellularConnected = SDIApplication.getDeviceState().isCellularConnected();

		// Warn the user if the track can't be downloaded over the current connection
		if (! playlistTrack.canDownload(wifiConnected, cellularConnected, mModel)) {

			SDIDownloadUtil.showConnectionWarning(getActivity(), wifiConnected, cellularConnected, mModel, 1);
		}

		// The track is queued whether or not the warning above was shown.
		mDownloadQueue.add(playlistTrack.getDownloadTrack());
	}

	/**
	 * Returns true when the item is one of this fragment's menu ids. Otherwise it returns false so
	 * that onContextItemSelected passes the item on to the superclass.
	 */
	private boolean onPlaylistMenuItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId()) {

			case MENU_PLAY_ALL:

				SDIAnalyticsUtil.longPressPlayPlaylist();

				// create a new fetch songs asynctask for the selected playlist
				SDIMusicPlaylistListFragment.PlayPlaylistTrackAsyncTask fetchTracks = new SDIMusicPlaylistListFragment.PlayPlaylistTrackAsyncTask(this, getActivity(), null);
				// The task reads selectedPlaylist on its background thread, not now, so a later
				// long-press could change which playlist gets played.
				fetchTracks.execute();

				return true;

			case MENU_VIEW:

				SDIAnalyticsUtil.trackPlaylistView();

				listener.onViewPlaylist(selectedPlaylist.getId(), selectedPlaylist.getName());

				return true;

			case MENU_RENAME:

				showRenameDialog();

				return true;

			case MENU_SEND_TO_GEAR:

				// A transfer is started only while no watch sync is running; otherwise a busy
				// message is shown and nothing is sent.
				if (! mModel.isGearSyncRunning()) {
					// send the selected playlist to the gear
					new SDIMusicPlaylistListFragment.SendPlaylistToGearAsyncTask(this, getActivity(), selectedPlaylist.getId(), null).execute();

				} else {

					// Show snackbar
					SDIUiTrackUtil.showSnackbar(getActivity(), getSnackbarView(), getString(R.string.dialog_transfer_failure_gear_busy));
				}

				return true;

			case MENU_DOWNLOAD_ALL:

				// Downloads by id through the data hub instead of reusing the loaded SDIPlaylist,
				// because the loaded object carries no tracks.
				fetchPlaylistTracks(selectedPlaylist.getId());

				return true;

			default:

				return false;
		}
	}

	private void fetchPlaylistTracks(final long playlistId)
	{
		SDIAnalyticsUtil.longPressDownloadPlaylist();

		// The playback and music settings are passed to the data hub, which builds the playable
		// track list from them.
		final Observable<List<SDIPlayableDataPlaylistTrack>> observable = mDataHub.getPlaylistTracks(playlistId, SDIApplication.getApplicationModel().getPlaybackSettings(), SDIApplication.getApplicationModel().getMusicSettings());

		trackSubscriber = new Subscriber<List<SDIPlayableDataPlaylistTrack>>()
		{
			@Override public void onCompleted()
			{

				// The dialog is checked for null because it may never have been shown.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// Cleared only on success; on error the field keeps the finished subscriber.
				trackSubscriber = null;
			}
			@Override public void onError(Throwable e)
			{

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// Any failure from the data hub gives the same "no tracks" message, with no
				// detail.
				SDIUiTrackUtil.showSnackbar(getActivity(), getSnackbarView(), getString(R.string.error_no_tracks_returned));
			}

			@Override public void onNext(List<SDIPlayableDataPlaylistTrack> playlistTracks)
			{
				// Each emitted list is queued track by track; an empty list queues nothing and
				// shows no message.
				for (final SDIPlayableDataPlaylistTrack playlistTrack : playlistTracks) {
					downloadTrack(playlistTrack);
				}
			}
		};

		// The query runs on the io scheduler, and the results are delivered on the main thread
		// because downloadTrack and the snackbars touch the UI.
		observable
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(trackSubscriber);
	}

	private void updateRefreshing()
	{
		// The spinner follows the model's sync flag, not the loader: it shows only while a
		// playlist sync is running.
		if (isAdded() && viewCreated) {

			mSwipeRefreshLayout.setRefreshing(mModel.isSyncPlaylistsRunning());
		}
	}

	private void showRenameDialog()
	{
		// The fragment's own tag is passed as the caller tag, so the dialog can find this fragment
		// again in the fragment manager.
		final SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment fragment = RenamePlaylistDialogFragment.newInstance(getTag(), selectedPlaylist);
		fragment.show(getActivity().getSupportFragmentManager(), SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.FRAGMENT_TAG);
	}

	private void sendAnalyticsScreen()
	{
		// Checked for null because onPageSelected can arrive before injection has filled this
		// field.
		if (mAnalyticsTracker != null) {
			mAnalyticsTracker.trackScreen("Your music playlists");
		}
	}

/////////////////////////////
// METHODS - OVERRIDDEN    //
/////////////////////////////


	@Override public String getTitle(Context context)
	{
		return context.getString(R.string.tabs_root_playlists);
	}

	@Override public void onNewPlaylist()
	{
		// Called back from the create-playlist dialog. Instead of adding the new playlist here,
		// the whole list is re-synced.
		SDIAnalyticsUtil.newPlaylist();
		// Initiate a new playlists sync

		mJobLauncher.startPlaylistSync();
	}

	/** A playlist was changed elsewhere (e.g. tracks added to it): the list is reloaded. */
	public void onPlaylistChanged(final long playlistId)
	{
		// The id is not used: any change reloads the whole list.
		if (loader != null) {
			loader.onContentChanged();
		}
	}

	public void deletePlaylist(final long playlistId)
	{
		new SDIMusicPlaylistListFragment.DeletePlaylistAsyncTask(this, playlistId, mDatabasePlaylistJobLauncher, null).execute();
	}

	public void deliverPlaylists(Loader<List<SDIPlaylist>> loader, List<SDIPlaylist> data)
	{
		// Ensure fragment only reacts to playlist loaders
		if (! isAdded() || loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
			return;
		}

		// Cleared first so that a null result leaves an empty list rather than stale rows.
		this.playlists.clear();

		if (data != null) {
			this.playlists.addAll(data);
		}

		adapter.notifyDataSetChanged();

		// Rebuilds the options menu, so the shuffle checks set in onCreateOptionsMenu pick up
		// current settings after each load.
		getActivity().supportInvalidateOptionsMenu();

	}

/////////////////////////////////
// METHODS - OVERRIDDEN - JSA  //
/////////////////////////////////

	@Override public void onAction(final String message, final Intent intent)
	{
		// Each of the four actions registered in onActivityCreated leads to the same full reload;
		// message and intent are not read.
		if (loader != null) {
			loader.onContentChanged();
		}
	}

//////////////////////////////////////
// METHODS - OVERRIDDEN - ANDROID   //
//////////////////////////////////////


	@Override public void onRefresh()
	{
		// A swipe reloads from the local database only. The spinner is not set here but in
		// updateRefreshing, from the sync state.
		loader.onContentChanged();
	}

	/**
	 * Nothing needs undoing when the create-playlist dialog is cancelled.
	 */
	@Override public void onDialogCancelled()
	{

	}


	@Override public View getSnackbarView()
	{

		// Snackbars from this fragment and its tasks are anchored to the list.
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (SDIApplication.isAppReady()) {
			JSALogUtil.log();
		}
		setHasOptionsMenu(true);
		// The adapter gets the shared playlists list, so later in-place changes show up after
		// notifyDataSetChanged.
		this.adapter = new SDIPlaylistsAdapter(getActivity(), R.layout.item_playlist, playlists);

		// A delete tapped in a row goes to the parent for confirmation. The parent is expected to
		// call deletePlaylist back if the user agrees.
		adapter.setOnDeletePlaylistListener(playlist -> listener.confirmDeletePlaylist(playlist.getId(), playlist.getName()));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);


		// Long-press on a row leads to onCreateContextMenu, which builds the menu through
		// populateContextMenu.
		registerForContextMenu(mListView);

		// init views
		mSwipeRefreshLayout = (SDISwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		SDIUiUtil.setupSwipeRefreshLayout(mSwipeRefreshLayout);
		// Sets the starting pull state before any scroll event arrives.
		mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isListAtTop(mListView, true));

		// Add scroll listener to list to disable pull to refresh when not at top
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

				// Uses 0 when there are no children yet, so an empty list still counts as at the
				// top.
				int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();
				// Pull-to-refresh is allowed only when the first row is fully in view. For
				// example, with padding 0, firstVisibleItem 0 and top 0 it is allowed; after a
				// small scroll the top is -12 and it is blocked.
				mSwipeRefreshLayout.setPullPermitted(firstVisibleItem == 0 && topRowVerticalPosition >= mListView.getPaddingTop());
			}
		});
		// Initialise loader for playlist list
		loader = getActivity().getSupportLoaderManager().initLoader(JSALoaderUtil.getLoaderId(getClass()), null, this);

		// create broadcast handler if required
		if (broadcastHandler == null) {

			// Created once and kept across view rebuilds. These four actions each lead to onAction
			// and a reload.
			broadcastHandler = new JSABroadcastHandler(getActivity(), this, new String[] {
				"playlist_added_by_user_to_database",
				"playlist_renamed_by_user_in_database",
				"playlist_soft_deleted_by_user_in_database",
				"playlists_sync_completed"
			});
		}

		// Registered each time the activity is created and unregistered in onDestroyView, which
		// keeps register and unregister calls in pairs.
		broadcastHandler.register();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the parent does not implement FragmentListener. The value
		// is null if the fragment sits directly in an activity.
		listener = (SDIMusicPlaylistListFragment.FragmentListener) getParentFragment();
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (onPlaylistMenuItemSelected(item)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because registerForContextMenu is called only on the ListView, which
		// supplies AdapterContextMenuInfo.
		populateContextMenu(menu, v, (AdapterView.AdapterContextMenuInfo) menuInfo);
	}


	@Override
	public Loader<List<SDIPlaylist>> onCreateLoader(int id, Bundle args)
	{
		// check if the id is for the playlist loader
		if (id != JSALoaderUtil.getLoaderId(getClass())) {
			// The loader manager belongs to the activity, so ids that belong to other fragments
			// must get no loader from here.
			return null;
		}
		// The loader gets the injected helper and model because it is static and holds no
		// reference to the fragment.
		return new SDIMusicPlaylistListFragment.PlaylistListLoader(getActivity(), mDbHelper, mModel);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_playlists, menu);

		// Set title and checks for menu options
		menu.findItem(R.id.submenu_shuffle_fast_shuffle).setTitle(getResources().getString(R.string.menu_shuffle_option, getString(R.string.preferences_play_in_order_interval_title)));
		// Both shuffle checks are read from the settings each time the menu is built;
		// deliverPlaylists forces that rebuild.
		menu.findItem(R.id.submenu_shuffle_shuffle_option).setChecked(mModel.getMusicSettings().isShuffleEnabled());

		menu.findItem(R.id.submenu_shuffle_fast_shuffle).setChecked(mModel.getPlaybackSettings().isFastShuffleEnabled());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_music_playlist_list, container, false);
		ButterKnife.inject(this, v);

		// Marks the views as bound, which updateRefreshing needs before it touches them.
		viewCreated = true;
		return v;
	}

	@Override
	public void onDestroy()
	{
		// The track-fetch dialog is dismissed here so that it does not outlive the fragment.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Stops reloads while there is no view, and pairs with the register call in
		// onActivityCreated.
		if (broadcastHandler != null) {
			broadcastHandler.unregister();
		}
	}


	@Override public void onEvent(final JSAPropertyChangeEvent event)
	{
		// Only changes to the playlist-sync running flag matter here; other model events are
		// ignored.
		if (event.equals("sync_playlists_running")) {

			// reload playlists while a sync is running
			if (mModel.isSyncPlaylistsRunning()) {
				// Reloads while the sync runs, so playlists written during the sync appear without
				// waiting for it to finish.
				loader.onContentChanged();
			}

			// Called on both edges, so the spinner also stops when the flag turns off.
			updateRefreshing();
		}

	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int i, long id)
	{

		// check that the fragment is added
		if (! isAdded()) {
			return;
		}

		// i indexes the same list as the adapter, fixed rows included. Row 0 is the play queue
		// (-10) and row 1 is the local-tracks entry (-20).
		final SDIPlaylist playlist = playlists.get(i);

		// Handle start queue items
		if (playlist.getId() == -10L) {

			// The fixed -10 entry opens the play queue screen instead of a playlist.
			final Intent intent = new Intent(getActivity(), SDIMusicPlayQueueActivity.class);
			startActivity(intent);

		} else {

			// Any other id, including -20, opens the playlist view screen with this screen name.
			SDIMusicPlaylistViewActivity.start(getActivity(), playlist, "Your music playlist details");
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// The unchecked cast holds because onCreateLoader creates only PlaylistListLoader, which
		// returns List<SDIPlaylist>.
		deliverPlaylists(loader, (List<SDIPlaylist>) data);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Emptied in place because the adapter still holds this list.
		this.playlists.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// menu options
		switch (item.getItemId()) {

			case R.id.submenu_new_playlist:

				// The empty array asks for a new playlist with no tracks. The result comes back
				// through the PlaylistDialogListener methods on this fragment.
				SDIPlaylistHelper.showCreatePlaylistDialog(getActivity(), getTag(), new long[0]);
				return true;
			default:

				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position)
	{
		// The screen is tracked each time this page of the pager is selected.
		sendAnalyticsScreen();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reloads on every start, so changes made while the fragment was stopped show up.
		if (loader != null) {
			loader.onContentChanged();
		}

		// Model events are received only between onStart and onStop.
		mModel.addEventListener(this);

		// Brings the spinner in line with any sync that started or ended while the fragment was
		// stopped.
		updateRefreshing();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mModel.removeEventListener(this);
	}


///////////////
// CLASSES   //
///////////////



	// PLAYLIST LIST LOADER //

	public static class PlaylistListLoader extends JSAModelLoader<List<SDIPlaylist>>
	{

		private SDIDbHelper mDbHelper;
		private SDIApplicationModel mModel;

		/**
		 * Gets the helper and model as arguments because it is a static class and holds no link to
		 * the fragment.
		 */
		public PlaylistListLoader(Context context, SDIDbHelper dbHelper, SDIApplicationModel mModel)
		{
			super(context);

			this.mDbHelper           = dbHelper;
			this.mModel              = mModel;
		}

		/**
		 * Runs off the main thread. Returns the saved playlists sorted by name, with the two fixed
		 * entries placed in front.
		 */
		@Override public List<SDIPlaylist> loadInBackground()
		{
			final SDIDbHelper mDbHelper = getDbHelper();

			List<SDIPlaylist> playlists;

			final SQLiteDatabase db = mDbHelper.getWritableDatabase();

			List<SDIPlaylist.Order> orders = new ArrayList<SDIPlaylist.Order>();
			orders.add(new SDIPlaylist.Order(SDIPlaylist.COL_NAME, SQLiteDatabase.CONFLICT_REPLACE, SDIPlaylist.CURSOR_INDEX_NAME));

			// The null argument passes no selection, so every stored playlist row is read.
			playlists = SDIDataCommon.createForQuery(SDIPlaylist.class, db, null, orders);

			// Starts a sync only if no sync has completed, none is running and the database is
			// empty. A repeated load during the sync finds the running flag set and does not start
			// a second one.
			if (! mModel.isPlaylistsSynced() && ! mModel.isSyncPlaylistsRunning() && playlists.isEmpty()) {
				// We don't have any playlists yet

				mModel.syncPlaylists();
			}

			// Create the playlists including the queue
			final List<SDIPlaylist> playlistList = new ArrayList<SDIPlaylist>(playlists);
			// Fixed play-queue entry at index 0, id -10, which onItemClick checks for. For
			// example, three saved playlists give a list of five, with the real ones at 2 to 4.
			playlistList.add(0, new SDIPlaylist(-10L, null, getContext().getString(R.string.playlist_play_queue), SCMPlaylist.PlaylistVisibility.PRIVATE, null, null, 0, null, null, false));
			// Fixed local-tracks entry at index 1, id -20. The context menu skips it together with
			// index 0.
			playlistList.add(1, new SDIPlaylist(-20L, null, getContext().getString(R.string.playlist_local_tracks), SCMPlaylist.PlaylistVisibility.PRIVATE, null, null, 0, null, null, false));

			return playlistList;
		}

		private SDIDbHelper getDbHelper()
		{
			return mDbHelper;
		}
	}


	// FETCH TRACK FOR PLAYLIST ASYNCTASK //

	public static class PlayPlaylistTrackAsyncTask extends AsyncTask<Void, Void, Void>
	{

		private SDIMusicPlaylistListFragment mFragment;
		private Context mContext;

		private ProgressDialog mPlaylistProgressDialog;

		/**
		 * A non-null title overwrites the fragment's title; the call in onPlaylistMenuItemSelected
		 * passes null, so the dialog shows whatever title already holds.
		 */
		private PlayPlaylistTrackAsyncTask(SDIMusicPlaylistListFragment fragment, Context context, String title)
		{
			mFragment = fragment;
			mContext  = context;

			if (title != null) {
				mFragment.title = title;
			}
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();

			// Shown on the main thread before doInBackground starts, and dismissed in
			// onPostExecute.
			mPlaylistProgressDialog = ProgressDialog.show(mContext, mFragment.title, mContext.getString(R.string.loading_tracks));
		}


		/**
		 * Plays the playlist in selectedPlaylist as it stands when this background step runs.
		 */
		@Override protected Void doInBackground(Void... params)
		{
			// get the tracks for the specified playlist and then clear and fill the play queue with them
			SDIPlaylistHelper.playPlaylist(mContext, mFragment.selectedPlaylist.getId(), true);

			return null;
		}

		@Override protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Dismisses without checking whether the activity is still showing.
			mPlaylistProgressDialog.dismiss();
		}

	}


	// DELETE PLAYLIST ASYNCTASK //

	public static class DeletePlaylistAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private SDIMusicPlaylistListFragment mFragment;
		private long mPlaylistId;
		private SDIDatabasePlaylistJobLauncher mDbPlaylistJobLauncher;


		private ProgressDialog progressDialog;

		/**
		 * Gets the job launcher as an argument because this static task cannot reach the
		 * fragment's injected fields on its own.
		 */
		private DeletePlaylistAsyncTask(SDIMusicPlaylistListFragment fragment, long playlistId, SDIDatabasePlaylistJobLauncher dbPlaylistJobLauncher, String title)
		{
			mFragment = fragment;
			this.mPlaylistId            = playlistId;
			this.mDbPlaylistJobLauncher = dbPlaylistJobLauncher;

			if (title != null) {
				fragment.title = title;
			}
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();

			// The dialog reuses the loading-tracks text for the delete.
			progressDialog = ProgressDialog.show(mFragment.getActivity(), mFragment.title, mFragment.getString(R.string.loading_tracks));
		}

		@Override protected Void doInBackground(Void... params)
		{

			// Only queues a soft delete. The list refreshes when the fragment receives the
			// soft-deleted broadcast it listens for.
			mDbPlaylistJobLauncher.softDeletePlaylistByIdQueue(mPlaylistId);

			return null;
		}

		@Override protected void onPostExecute(Void any)
		{
			super.onPostExecute(any);

			progressDialog.dismiss();

			// Says the delete is in progress, since it was only queued.
			SDIUiTrackUtil.showSnackbar(mFragment.getActivity(), mFragment.getSnackbarView(), mFragment.getString(R.string.toast_playlist_delete_processing));
		}

	}

	// SEND PLAYLIST TO GEAR ASYNCTASK //

	public static class SendPlaylistToGearAsyncTask extends AsyncTask<Bundle, Void, Bundle>
	{

		private SDIMusicPlaylistListFragment mFragment;
		private Context mContext;
		private long mPlaylistId;

		ProgressDialog mProgressDialog;

		/**
		 * The playlist id is copied in, so a later change to selectedPlaylist does not affect this
		 * transfer.
		 */
		private SendPlaylistToGearAsyncTask(SDIMusicPlaylistListFragment fragment, Context context, long playlistId, String title)
		{
			mFragment = fragment;
			mContext  = context;
			this.mPlaylistId = playlistId;

			if (title != null) {
				mFragment.title = title;
			}
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();

			mProgressDialog = ProgressDialog.show(mContext, mFragment.getString(R.string.preferences_music_gear_sync_title), mFragment.getString(R.string.loading_tracks));
		}

		/**
		 * The params are not used; the result bundle goes to onPostExecute.
		 */
		@Override protected Bundle doInBackground(Bundle... params)
		{
			// the sync service sends the playlist to the watch and answers with its extras
			return SDIGearSyncIntentService.sendPlaylist(mContext, mPlaylistId);
		}

		@Override protected void onPostExecute(Bundle results)
		{
			mProgressDialog.dismiss();

			super.onPostExecute(results);

			// Check for the number of items not complete
			int itemsNotComplete = 0;
			// A null result is treated as 0 items not complete and gives the "no tracks" message.
			if (results != null) {
				itemsNotComplete = results.getInt(SDIGearSyncIntentService.EXTRA_TRACKS_NOT_COMPLETE);
			}

			// More than 0 items not complete means a transfer was started; 0 means nothing needed
			// sending.
			if (itemsNotComplete > 0) {

				SDIUiTrackUtil.showSnackbar(mFragment.getActivity(), mFragment.getSnackbarView(), mFragment.getString(R.string.toast_syncgear_started));

			} else {

				SDIUiTrackUtil.showSnackbar(mFragment.getActivity(), mFragment.getSnackbarView(), mFragment.getString(R.string.toast_no_tracks_in_playlist));
			}
		}

	}


	/**
	 * Dialog used to rename a playlist
	 */
	public static class RenamePlaylistDialogFragment extends DialogFragment
	{

		/**
		 * The class name serves as the tag for showing the dialog in the fragment manager.
		 */
		public static final String FRAGMENT_TAG            = RenamePlaylistDialogFragment.class.getName();

		@Inject SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
		@Inject SDIDbHelper mDbHelper;

		/**
		 * The playlist is stored as a Serializable argument so that it survives re-creation of the
		 * dialog.
		 */
		public static SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment newInstance(final String callerTag, final SDIPlaylist playlist)
		{
			final SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment dialogFragment = new RenamePlaylistDialogFragment();
			final Bundle b = new Bundle();

			b.putString("extra_caller_tag", callerTag);
			b.putSerializable("extra_playlist", playlist);

			dialogFragment.setArguments(b);
			return dialogFragment;
		}

		@Override public void onAttach(Activity activity)
		{
			super.onAttach(activity);

			// Injected on attach, so the job launcher is set before onCreateDialog builds the
			// buttons.
			JDHInjectUtil.inject(activity, this);
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			// Fails if the dialog was not created through newInstance, because that is the only
			// place the argument is set.
			final SDIPlaylist playlist = (SDIPlaylist) getArguments().getSerializable("extra_playlist");

			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View view = inflater.inflate(R.layout.dialog_add_playlist_loader, null);
			final TextView loadingText = (TextView) view.findViewById(R.id.dialog_add_playlist_loader_loading_text);
			final EditText input = (EditText) view.findViewById(R.id.dialog_add_playlist_loader_input);

			input.setText(playlist.getName());

			// The layout is shared with the add-playlist dialog: its loading text stays hidden
			// until a rename starts.
			final SDIPlaylistHelper.NonDismissingDialog _alert = new SDIPlaylistHelper.NonDismissingDialog(getActivity());
			_alert.setView(view);
			_alert.setTitle(R.string.dialog_rename_playlist_title);

			_alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new Dialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					JSAKeyboardUtil.hideKeyboard(getActivity());
					dialog.dismiss();
				}
			});
			_alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.option_playlist_rename), new Dialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{

					final String name = input.getText().toString();

					// An invalid name only shows a message; the dialog stays open so the user can
					// edit the name.
					if (SDICommonUtil.isValidPlaylistName(name)) {
						loadingText.setVisibility(View.VISIBLE);
						// The rename is queued as a database job. The list refreshes from the
						// renamed broadcast that the list fragment listens for.
						mDatabasePlaylistJobLauncher.renameAPlaylistByIdQueue(name, playlist.getId());

					} else {
						SDIUiTrackUtil.showInvalidNameMessage(getActivity(), getTag(), name);
					}
				}
			});
			return _alert;
		}
	}
}

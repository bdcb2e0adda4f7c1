/*
 * Shows one release's tracks in a list, with a header (cover, title, artist, download and more
 * buttons, genres) and a footer (label, release date). The release, artist and cover values come
 * from the host activity's intent extras. onActivityCreated wires the views, the broadcast handler
 * and the tracks loader. onStart and onStop register and unregister for broadcasts and model
 * property events, which trigger track reloads and adapter refreshes. Loaded tracks pass through
 * onTracksLoaded, which filters them, builds adapter items with disc headings and redraws, while
 * LoadReleaseInfoAsyncTask fills in the release and artist fields and the cover. Row taps, the
 * download button and the popup menu become download-queue, playback or navigation actions.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.loader.JSAModelLoader;
import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;
import nz.co.meldavia.android.tuple.JSATuple;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIGenreModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIParallaxHelper;
import uk.co.braratra.android.library.util.SDITintHelper;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiShareUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Serves as its own loader callbacks, broadcast receiver and property-change listener, so data
 * changes all come back into this class. The host activity must implement FragmentListener,
 * because onAttach casts it without a check.
 */
public class SDIMusicReleaseDetailsFragment extends SDIActionModeBaseListFragment implements LoaderManager.LoaderCallbacks, JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>, SDIPlaylistHelper.PlaylistDialogListener, SDISnackable {

    /**
     * Maps a tagged track to its cache state, passing NOT_CACHED as the default to
     * resolveCacheState, in the same way filterTracks and onListItemClick resolve it.
     */
    private static final JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrack.CacheState> cacheStateMapper = new JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrack.CacheState>() {
        @Override
        public SDITrack.CacheState apply(SDITrack.TaggedTrack input) {
            return input.resolveCacheState(SDITrack.CacheState.NOT_CACHED);
        }
    };

    /**
     * The tracks currently shown, after filterTracks. onTracksLoaded replaces the whole content,
     * and onLoaderReset and resetState clear it.
     */
    private final List<SDITrack.TaggedTrack> tracks = new ArrayList<SDITrack.TaggedTrack>();
    private String releaseTitle;
    /**
     * The adapter's backing list. setUpFromIntent hands this same instance to trackAdapter, so it
     * is always changed in place and followed by notifyAdapter, never reassigned.
     */
    private final List<SDITrackListTrackAdapter.AdapterItem> adapterItems = new ArrayList<SDITrackListTrackAdapter.AdapterItem>();
    /**
     * -1 means no release id. setUpFromIntent reads it from the intent and uses -1 as the default,
     * and the tracks loader and download calls use it as is.
     */
    private long releaseId = -1;
    private long artistId = -1;
    private String artistName;
    private String artistSourceName;
    private SDITrackListTrackAdapter trackAdapter;
    /**
     * Drives the loading layout in updateViews. It starts at INITIAL, reloadTracks sets it to
     * LOADING, and onTracksLoaded sets it to LOADED.
     */
    private FragmentState fragmentState = FragmentState.INITIAL;
    private String coverUrl;
    /**
     * Filled by LoadReleaseInfoAsyncTask and null until then, so most header updates test it for
     * null first.
     */
    private SDIRelease release;
    /**
     * The artist's id from the artist record (getSdiId). It stays -1 until the release info task
     * finds the artist, and openArtist and showArtistScreen do nothing while it is -1.
     */
    private long sourceId = -1;
    /**
     * Bound to the inflated header and footer in onActivityCreated, so their view fields are null
     * before that.
     */
    private final HeaderViewHolder headerViewHolder = new HeaderViewHolder();
    private final FooterViewHolder footerViewHolder = new FooterViewHolder();

    /**
     * The host activity, cast in onAttach. It supplies the tint helper and the player, and
     * receives track action callbacks.
     */
    private FragmentListener fragmentListener;

    /**
     * The header row. Its height is used as the loading layout's top margin and decides whether
     * that layout may be shown.
     */
    private View headerView;

    /**
     * Returned by initLoader in onActivityCreated. reloadTracks does nothing while it is null.
     */
    private SimpleReleaseTracksLoader tracksLoader;
    /**
     * Only the latest task is kept, so loadReleaseInfo can cancel the one still running before it
     * starts another.
     */
    private LoadReleaseInfoAsyncTask loadReleaseInfoTask;
    /**
     * Created in onActivityCreated, registered in onStart and unregistered in onStop.
     */
    private JSABroadcastHandler broadcastHandler;
    /**
     * Set once onCreateView has inflated the layout. Methods that touch views return early while
     * it is false.
     */
    private boolean viewCreated;
    /**
     * Makes the unavailable-tracks snackbar show at most once for this fragment instance, which is
     * retained across configuration changes.
     */
    private boolean downloadWarningShown;
    /**
     * Holds the track detail subscriptions started by loadTrackDetails.
     */
    private JRXSubscriptionPool subscriptions = new JRXSubscriptionPool();
    /**
     * Kept so onDestroyView can dismiss a popup that is still open.
     */
    private PopupMenu moreMenu;
    /**
     * The last snackbar shown from here. It is never reset, so updateReleaseDate shows the
     * release-date snackbar only while no snackbar has been shown yet.
     */
    private Snackbar snackbar;

    // region Injection

    @Inject
    SDIDataHub mDataHub;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    @Inject
    SDIDbHelper mDbHelper;

    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIDownloadQueue mDownloadQueue;

    // endregion

    // region Views

    @InjectView(R.id.fragment_layout)
    CoordinatorLayout mFragmentLayout;

    /**
     * Shown over the list, just below the header, while tracks load. updateViews sets its top
     * margin and visibility.
     */
    @InjectView(R.id.loading_layout)
    View mLoadingLayout;

    /**
     * The cover behind the list. loadCoverImage fills it and the parallax helper moves it as the
     * list scrolls.
     */
    @InjectView(R.id.release_cover_image_view)
    SDIVolleyNetworkImageView mReleaseCoverImageView;

    // endregion

    // region Lifecycle

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FragmentListener.
        fragmentListener = ((FragmentListener) getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the fragment layout by its resource id and binds the @InjectView fields.
        // viewCreated then lets updateViews and loadCoverImage run.
        View view = inflater.inflate(2130903176, container, false);
        ButterKnife.inject(this, view);
        viewCreated = true;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isLoggingEnabled()) {
            JSALogUtil.logCurrentMethod();
        }

        // Because the instance is retained, tracks, release and downloadWarningShown survive a
        // configuration change. setUpFromIntent then skips loading the release info again when
        // tracks are already present.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // do dependency injection
        JDHInjectUtil.inject(getActivity(), this);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The header is added with isSelectable false. The list then wraps the adapter with its
        // header and footers, and getItem returns null for those rows, which getAdapterItem turns
        // into null.
        headerView = inflater.inflate(R.layout.view_item_header, getListView(), false);

        getListView().requestDisallowInterceptTouchEvent(true);
        getListView().addHeaderView(headerView, null, false);

        // add static footer
        View footerView = inflater.inflate(R.layout.view_item_footer, getListView(), false);
        // The static footer holds the label and release date that updateLabel and
        // updateReleaseDate fill.
        getListView().addFooterView(footerView, null, false);

        // add the footer view used by the parallax helper
        View spaces = new View(getListView().getContext());
        spaces.setBackgroundColor(0x880000FF);
        // The blank view is added after the static footer, so it is the list's last row; the
        // parallax helper receives it.
        getListView().addFooterView(spaces, null, false);

        // bind the view holders
        ButterKnife.inject(headerViewHolder, headerView);
        // Both holders are bound only here, after their views were inflated above.
        ButterKnife.inject(footerViewHolder, footerView);

        // read the intent extras and set up the adapter
        setUpFromIntent();

        // Hands the cover image, the header spacer, the trailing blank view and the list to the
        // parallax helper. The list already has its adapter at this point, because setUpFromIntent
        // ran just before.
        new SDIParallaxHelper((AppCompatActivity) getActivity(), fragmentListener.getTintHelper(), getListView(), mReleaseCoverImageView, headerViewHolder.mSpacer, spaces, null);

        headerViewHolder.mReleaseArtistTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openArtist();
            }
        });

        headerViewHolder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadRelease();
            }
        });

        // This view and the details and genres views are @Optional, so a layout may lack them and
        // each is null-checked before use.
        if (headerViewHolder.mMoreItemsButton != null) {
            headerViewHolder.mMoreItemsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    showMoreMenu();
                }
            });
        }

        if (headerViewHolder.mDetailsView != null) {
            headerViewHolder.mDetailsView.setOnArtistClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openArtist();
                }
            });
        }

        if (headerViewHolder.mDetailsView != null) {
            headerViewHolder.mDetailsView.setOnPlayQueueClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playRelease();
                }
            });
        }

        if (headerViewHolder.mDetailsView != null) {
            headerViewHolder.mDetailsView.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareRelease();
                }
            });
        }

        // These actions are the ones onAction handles. A new action needs both an addAction call
        // here and a case there.
        broadcastHandler = new JSABroadcastHandler(getActivity(), this);
        broadcastHandler.addAction("track_cache_state_updated");
        broadcastHandler.addAction("release_cache_state_updated");
        broadcastHandler.addAction("network_state_changed");
        broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
        broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
        broadcastHandler.addAction("local_releases_deleted");
        broadcastHandler.addAction("local_tracks_deleted");

        // The id comes from this class and index 0, which is the same pair onCreateLoader and
        // onTracksLoaded check, so results for other loader ids are ignored.
        int tracksLoaderId = JSALoaderUtil.getLoaderId(SDIMusicReleaseDetailsFragment.class, 0);
        // initLoader either reuses an existing loader with this id or calls onCreateLoader.
        // onCreateLoader reads releaseId, which setUpFromIntent has just set, and the cast relies
        // on it returning a SimpleReleaseTracksLoader.
        tracksLoader = (SimpleReleaseTracksLoader) getActivity().getSupportLoaderManager().initLoader(tracksLoaderId, null, this);

        // Loads the cover from the intent's coverUrl now. If that URL is null,
        // LoadReleaseInfoAsyncTask takes it from the release and calls updateCover again.
        updateCover();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Broadcasts and property events are only received between onStart and onStop. The
        // reloadTracks and updateViews calls below catch up on anything missed while the fragment
        // was stopped.
        broadcastHandler.register();
        mModel.addListener(this);
        trackScreen();
        notifyAdapter();
        reloadTracks();
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        SDIHelper.onActivityResumed(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        broadcastHandler.unregister();
        mModel.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The popup is anchored to a header button, so it is closed together with the view
        // hierarchy.
        if (moreMenu != null) {
            moreMenu.dismiss();
        }
    }

    // endregion

    // region Loader Callbacks

    @Override
    public Loader<List<SDITrack.TaggedTrack>> onCreateLoader(int id, Bundle args) {

        // Returns null for ids that do not belong to this class, or when the fragment is detached.
        if (!JSALoaderUtil.getLoaderIds(getClass(), new int[]{0}).contains(id) || !isAdded()) {
            return null;
        }

        Loader loader;
        // Each accepted id gets a tracks loader for the current releaseId. It is given the
        // application context, since the LoaderManager can keep the loader longer than one
        // activity instance.
        switch (id) {
            default:
                Context context = getActivity().getApplicationContext();
                loader = new SimpleReleaseTracksLoader(context, mModel, mDbHelper, releaseId);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // Results arrive untyped and are cast to the track list that SimpleReleaseTracksLoader
        // produces.
        onTracksLoaded(loader, (List) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clearing adapterItems empties the adapter as well, because both share that list.
        tracks.clear();
        adapterItems.clear();

        notifyAdapter();
        refreshOptionsMenu();
        updateActionMode();
    }

    public void onTracksLoaded(Loader<List<SDITrack.TaggedTrack>> loader, List<SDITrack.TaggedTrack> tracks) {

        // Drops results from other loaders, and results that arrive after the fragment was
        // detached.
        if (!JSALoaderUtil.getLoaderIds(getClass(), new int[]{0}).contains(loader.getId()) || !isAdded()) {
            return;
        }

        // A null result counts as an empty list, so the header still updates and the state still
        // becomes LOADED.
        if (tracks == null) {
            tracks = new ArrayList<SDITrack.TaggedTrack>();
        }

        // filterTracks removes entries from the loader's own list in place, before they are copied
        // into this.tracks.
        filterTracks(tracks);

        this.tracks.clear();
        this.tracks.addAll(tracks);

        adapterItems.clear();
        // Adapter items are rebuilt from the filtered list, so disc headings match only the tracks
        // that are shown.
        adapterItems.addAll(createAdapterItems(tracks));

        // Must come after the copy above, because loadTrackDetails reads this.tracks.
        loadTrackDetails();

        notifyAdapter();
        refreshOptionsMenu();
        updateActionMode();

        // LOADED is set before updateViews so that the loading layout hides and the
        // unavailable-tracks snackbar may show.
        fragmentState = FragmentState.LOADED;

        updateViews();
    }

    // endregion

    // region Options and Menus

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // A debug-only item. onOptionsItemSelected finds it again by the same title.
        if (SDIApplication.isDebug()) {
            JSAActivityUtil.addMenuItem(getActivity(), menu, "Spring clean cache tracks");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (JSAActivityUtil.isMenuItem(getActivity(), item, "Spring clean cache tracks")) {
            SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.start(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Events

    public void onEvent(JSAPropertyChangeEvent event) {

        // Each property picks the smallest refresh it needs. Playback changes only redraw rows,
        // and download queue changes also refresh the header button and the action mode.
        // show_on_device_only reloads, because filterTracks depends on it.
        if (event.equals("current_track_item") || event.equals("player_state")) {
            notifyAdapter();
        } else if (event.equals("release_genres")) {
            updateViews();
        } else if (event.equals("download_queue_tracks")) {
            updateDownloadButton();
            notifyAdapter();
            updateActionMode();
        } else if (event.equals("storage_folder_state")) {
            notifyAdapter();
            updateActionMode();
        } else if (event.equals("show_on_device_only")) {
            reloadTracks();
        } else if (event.equals("entire_downloadable_releases")) {
            updateViews();
        }
    }

    @Override
    public void onAction(String action, Intent extras) {
        // Locker actions and local track deletions reload unconditionally. Cache-state broadcasts
        // act only when they name this release.
        switch (action) {
            case "uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED":
            case "uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED":
                reloadTracks();
                break;
            case "network_state_changed":
                notifyAdapter();
                updateActionMode();
                break;
            case "track_cache_state_updated":
                // A missing extra reads as -1, so a broadcast without a release id also reloads
                // when this fragment's releaseId is -1.
                long targetReleaseId = extras.getLongExtra("broadcast_extra_release_id", -1);
                if (targetReleaseId == this.releaseId) {
                    reloadTracks();
                }
                break;
            case "release_cache_state_updated":
                if (extras.getLongExtra("broadcast_extra_release_id", -1) == releaseId) {
                    loadReleaseInfo(false);
                }
                break;
            case "local_releases_deleted":
                long[] releaseIds = extras.getLongArrayExtra("broadcast_extra_release_ids");
                // Closes the whole host activity when this release is among the deleted ones.
                // isAdded guards getActivity against returning null.
                if (releaseIds != null && JSAArrayUtil.containsLong(releaseIds, releaseId) && isAdded()) {
                    getActivity().finish();
                }
                break;
            case "local_tracks_deleted":
                reloadTracks();
                break;
        }
    }

    // endregion

    // region Click Handlers

    protected void onDownloadButtonClick(@NonNull SDIDownloadButton downloadButton, @NonNull ListAdapter adapter, int position) {

        if (trackAdapter != null && isAdded()) {

            // Null when the position is a heading row rather than a track.
            SDITrack.TaggedTrack item = getTaggedTrack(adapter, position);

            if (item != null) {

                SDIAnalyticsUtil.trackTrackDownload();

                // open the download queue if the track is already being downloaded
                boolean isDownloading = mDownloadQueue.isQueued(item.getId());
                if (isDownloading) {
                    SDIDownloadTrackListActivity.start(getActivity());
                    return;
                }

                boolean isOffline = !SDIApplication.getDeviceState().isNetworkConnected();
                boolean isWLANConnection = SDIApplication.getDeviceState().isWifiConnected();

                // display a warning if downloading is not possible right now.
                boolean downloadAllowed = SDIDownloadUtil.canDownload(isOffline, isWLANConnection) && mModel.isDownloadEnabled();
                if (!downloadAllowed) {
                    SDIDownloadUtil.showNetworkWarning(getActivity(), isOffline, isWLANConnection, mModel, 1);
                }

                // display warning if there no more downloads left.
                if (item.getRemainingDownloads() <= 0) {
                    showNoRemainingDownloadsDialog();
                    return;
                }

                // The button shows QUEUED right away. The later download_queue_tracks event
                // refreshes every row through notifyAdapter.
                downloadButton.setState(SDIDownloadButton.State.QUEUED);
                mDownloadQueue.enqueueTrack(item.getId());
            }
        }
    }

    protected boolean isTrackRowEnabled(int position) {

        // Uses the list's own adapter, so positions count the header. Header and footer rows give
        // null and throw below.
        SDITrackListTrackAdapter.AdapterItem item = getAdapterItem(getListView().getAdapter(), position);

        if (item == null) {
            throw new NullPointerException("adapter item cannot be null");
        }

        return item.isEnabled();
    }

    // endregion

    // region Fragment Overrides

    protected BaseAdapter getTrackAdapter() {
        return trackAdapter;
    }

    protected int[] getActionModeMenuIds() {
        // The contextual menu that the base class inflates when selection mode starts.
        return new int[]{R.menu.fragment_shop_release_tracks_contextual};
    }

    // endregion

    // region Public Methods

    @SuppressWarnings("unused")
    public void resetState() {
        // Clears the data and reads the intent again. Because tracks is now empty, setUpFromIntent
        // builds a new adapter and reloads the release info.
        tracks.clear();
        adapterItems.clear();

        release = null;
        sourceId = -1;

        setUpFromIntent();
    }

    public void loadTrackDetails() {
        // Fetches details for the current tracks on the io scheduler and observes on the main
        // thread. The result itself is not read: success only calls updateViews, and errors are
        // ignored. The pool keeps the subscription.
        subscriptions.subscribe(mDataHub.getTrackDetails(tracks).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                (Action1) new Action1<Object>() {
                    @Override
                    public void call(Object result) {
                        updateViews();
                    }
                },
                (Action1) new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // nothing to update on failure
                    }
                });
    }

    // endregion

    // region Private Methods

    private void setUpFromIntent() {

        // Absent extras give -1 for the ids and null for the strings.
        releaseId = getActivity().getIntent().getLongExtra("extra_release_id", -1);
        releaseTitle = getActivity().getIntent().getStringExtra("title");
        artistId = getActivity().getIntent().getLongExtra("sdiartist", -1);
        artistName = getActivity().getIntent().getStringExtra("name");

        // default to false.
        boolean hasMultipleArtists = getActivity().getIntent().getIntExtra("hasmultipleartistsflag", 0) == 1;

        coverUrl = getActivity().getIntent().getStringExtra("image");

        // The adapter gets the shared adapterItems list. Download button taps come back to
        // onDownloadButtonClick with the adapter's own positions.
        trackAdapter = new SDITrackListTrackAdapter(getActivity(), adapterItems, hasMultipleArtists);
        trackAdapter.setDownloadButtonListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDITrackListTrackAdapter>() {
            @Override
            public void onClick(SDITrackListTrackAdapter adapter, int position, SDIDownloadButton downloadButton) {
                onDownloadButtonClick(downloadButton, adapter, position);
            }
        });

        // Header and footers are already added, so the list wraps this adapter. That wrapping is
        // why list positions and adapter positions differ by the header.
        getListView().setAdapter(trackAdapter);

        // only load the release info when no tracks are shown yet
        if (tracks.size() != 0) {
            return;
        }

        loadReleaseInfo(true);
    }

    private void trackScreen() {
        // Reports this screen to the analytics tracker under a fixed name.
        SDIApplication.getTracker().trackScreen("Your music album tracks");
    }

    @NonNull
    private List<? extends SDITrackListTrackAdapter.AdapterItem> createAdapterItems(@NonNull List<? extends SDITrack.TaggedTrack> tracks) {

        // One TrackAdapterItem per track first, then disc headings are inserted. The lowest and
        // highest disc are read from the first and last tracks, so this relies on the loader's
        // order by disc.
        List<SDITrackListTrackAdapter.AdapterItem> adapterItems = JSAArrayUtil.mapCollectionToList(tracks, new JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrackListTrackAdapter.AdapterItem>() {
            @Override
            public SDITrackListTrackAdapter.AdapterItem apply(SDITrack.TaggedTrack input) {
                return new SDITrackListTrackAdapter.TrackAdapterItem(input);
            }
        });

        if (tracks.isEmpty()) {
            return adapterItems;
        }

        int minDisc = tracks.get(0).getDiscNumber();
        int maxDisc = tracks.get(tracks.size() - 1).getDiscNumber();

        // A single disc numbered 0 or 1 gets no headings. For example, all tracks on disc 1 stay
        // plain, while all tracks on disc 2 still get a "disc 2" heading.
        if (minDisc == maxDisc && minDisc <= 1) {

            return adapterItems;
        }

        // The first value of checkTaggedTrackOrder chooses the disc title format that includes the
        // disc count.
        boolean hasMultipleArtists = SDITrackUtil.checkTaggedTrackOrder(tracks).getFirst();
        // The loop runs backwards, so each insertion lands after index i and does not shift tracks
        // still to visit. For discs [1,1,2,2], the loop inserts the disc-2 heading at index 2,
        // giving [t0,t1,H2,t2,t3]. The step below then adds H1 at index 0.
        int lastDisc = maxDisc;

        // add a disc heading wherever the disc number changes
        for (int i = tracks.size() - 1; i >= 0; i--) {

            if (tracks.get(i).getDiscNumber() != lastDisc) {

                // The heading for lastDisc goes directly before the first track of that disc.
                adapterItems.add(i + 1, new SDITrackListTrackAdapter.HeadingAdapterItem(getDiscTitle(hasMultipleArtists, lastDisc, maxDisc)));

                lastDisc = tracks.get(i).getDiscNumber();
            }
        }

        String discTitle = getDiscTitle(hasMultipleArtists, minDisc, maxDisc);
        // A first disc numbered 0 gets no heading, so leading disc-0 tracks are shown without one.
        if (minDisc != 0) {
            adapterItems.add(0, new SDITrackListTrackAdapter.HeadingAdapterItem(discTitle));
        }

        return adapterItems;
    }

    @SuppressLint("StringFormatMatches")
    private String getDiscTitle(boolean hasMultipleArtists, int discNum, int maxDiscs) {
        // The multiple-artists format takes the disc and the highest disc number as its count, for
        // example "2" and "3" for the second of three discs. The other format takes only the disc.
        String format = hasMultipleArtists ? getString(R.string.formatter_disc_no_with_artist) : getString(R.string.formatter_disc_no);
        String disc = Integer.toString(discNum);
        String discCount = Integer.toString(maxDiscs);
        if (hasMultipleArtists) {
            return String.format(format, disc, discCount);
        }
        return String.format(format, disc);
    }

    @Nullable
    private SDITrackListTrackAdapter.AdapterItem getAdapterItem(@NonNull ListAdapter adapter, int position) {

        Object item = adapter.getItem(position);

        // Null covers header and footer rows, whose items are null, and anything that is not an
        // adapter item.
        if (!(item instanceof SDITrackListTrackAdapter.AdapterItem)) {
            return null;
        }

        return ((SDITrackListTrackAdapter.AdapterItem) item);
    }

    @Nullable
    private SDITrack.TaggedTrack getTaggedTrack(@NonNull ListAdapter adapter, int position) {

        SDITrackListTrackAdapter.AdapterItem adapterItem = getAdapterItem(adapter, position);

        // Disc headings are adapter items but not tracks, so they also give null.
        if (!(adapterItem instanceof SDITrackListTrackAdapter.TrackAdapterItem)) {
            return null;
        }

        return ((SDITrackListTrackAdapter.TrackAdapterItem) adapterItem).getTrack();
    }

    private void loadReleaseInfo(boolean useCache) {

        if (loadReleaseInfoTask != null) {
            // cancel makes isCancelled true, so a result still arriving from the older task is
            // dropped in onPostExecute.
            loadReleaseInfoTask.cancel(true);
        }

        // The task keeps a reference to this fragment and writes its fields directly when it
        // finishes.
        loadReleaseInfoTask = new LoadReleaseInfoAsyncTask(this, getActivity().getApplicationContext(), releaseId, artistId, useCache);
        loadReleaseInfoTask.execute();
    }

    private boolean updateCover() {
        // Returns whether the load started. It is false before the view exists or while detached,
        // and it is not retried then.
        return loadCoverImage();
    }

    private boolean loadCoverImage() {

        if (!isAdded() || !viewCreated) {
            return false;
        }

        // load album artwork.
        Context context = SDIApplication.getInstance().getApplicationContext();
        // The cover size is derived from the screen width and used for both sides of the image.
        int coverSize = SDICoverHelper.getCoverSize(JSADimensionUtil.getScreenWidth(context));

        SDIVolleyImageLoaderUtil.loadImage(mReleaseCoverImageView, coverUrl, 0, releaseId, true, coverSize, coverSize, true);
        return true;
    }

    private void downloadRelease() {

        // get state.
        boolean isOffline = !SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWLANConnection = SDIApplication.getDeviceState().isWifiConnected();

        // if already queued, go to download queue.
        boolean isDownloaded = mModel.getDownloadModel().isReleaseQueued(releaseId);
        // A release that is already queued opens the download queue instead of queueing it again.
        if (isDownloaded) {
            SDIDownloadTrackListActivity.start(getActivity());
            return;
        }

        // Same network and settings check as for a single track, but using the release's own
        // warning.
        boolean downloadAllowed = SDIDownloadUtil.canDownload(isOffline, isWLANConnection) && mModel.isDownloadEnabled();
        if (!downloadAllowed) {
            SDIDownloadUtil.showDownloadWarning(getActivity());
        }

        SDIAnalyticsUtil.trackReleaseDownload();

        mDownloadQueue.addRelease(releaseId);
    }

    private void openArtist() {

        // Needs all three values. sourceId comes only from the release info task, so taps before
        // it finishes do nothing.
        boolean artistDataMissing = sourceId == -1 || artistId == -1 || artistName == null;
        if (artistDataMissing) {
            return;
        }

        SDIMusicArtistDetailsActivity.start(getActivity(), artistId, sourceId, artistName, artistSourceName, release.getReleaseType(), 1);
    }

    private void reloadTracks() {

        // Null until onActivityCreated has called initLoader.
        if (tracksLoader == null) {
            return;
        }

        // reload marks the content changed, and the new list comes back through onLoadFinished.
        // LOADING lets updateViews show the loading layout when no tracks are shown yet.
        tracksLoader.reload();
        fragmentState = FragmentState.LOADING;
    }

    private void notifyAdapter() {
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    private void refreshOptionsMenu() {

        // getActivity would be null while detached.
        if (!isAdded()) {
            return;
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateActionMode() {
        invalidateActionMode();
    }

    private void openDownloadQueue(boolean fromSnackbar) {
        SDIDownloadTrackListActivity.start(getActivity());
    }

    // endregion

    // region Override Methods

    @Override
    public void onSelectionChanged() {
        // Any selection change ends the current action mode.
        finishActionMode();
    }

    @Override
    public boolean onActionItemSelected(ActionMode actionMode, MenuItem menuItem) {

        // With nothing selected, there is nothing for the action to work on.
        if (getSelectedCount() == 0) {
            return false;
        }

        if (!isAdded()) {
            return false;
        }

        // The container gives the util the list and the release's purchase state. It finds each
        // selected row's track through getTaggedTrack, so heading rows are skipped.
        SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer container = new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer(getListView(), release.isPurchased(), new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer.TrackProvider() {
            @Override
            public SDITrack.TaggedTrack getTrack(ListAdapter adapter, int position) {
                return getTaggedTrack(adapter, position);
            }
        });

        // let the track util handle the action
        boolean handled = SDIActionModeTrackUtil.handleActionItem(getActivity(), mModel, actionMode, menuItem, container, fragmentListener);

        if (handled) {
            return true;
        }

        // Menu items the track util does not handle fall back to the base class.
        return super.onActionItemSelected(actionMode, menuItem);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        boolean handled = super.onCreateActionMode(actionMode, menu);

        if (!isAdded()) {
            return handled;
        }

        SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer container = new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer(getListView(), release.isPurchased(), new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer.TrackProvider() {
            @Override
            public SDITrack.TaggedTrack getTrack(ListAdapter adapter, int position) {
                return getTaggedTrack(adapter, position);
            }
        });

        // The mode counts as created when either the base class or the track util prepared it.
        handled = SDIActionModeTrackUtil.prepareActionMode(getActivity(), mModel, actionMode, menu, container) || handled;
        if (handled) {
            return true;
        }

        return false;
    }

    @Override
    public void onActionModeClosed() {
        finishActionMode();
    }

    @Override
    public View getSnackbarView() {
        // Snackbars are anchored to the coordinator layout.
        return mFragmentLayout;
    }

    private void filterTracks(@NonNull List<SDITrack.TaggedTrack> tracks) {

        // Filtering applies only while the your-music model shows on-device tracks only.
        if (mModel.getYourMusicModel().isShowOnDeviceOnly()) {

            // keep only the tracks that are cached on the device
            for (int i = 0; i < tracks.size(); i++) {

                boolean isCached = tracks.get(i).resolveCacheState(SDITrack.CacheState.NOT_CACHED).isCached();
                if (!isCached) {
                    // After a removal the next track moves into index i, so i steps back to check
                    // it. For [A cached, B not, C not], B is removed at i=1, then i goes back to 1
                    // and C is checked and removed.
                    tracks.remove(i);

                    // step back to the index of the removed track
                    i--;
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected boolean onListItemClick(ListView l, View v, int position, long id) {

        if (!isAdded()) {
            return false;
        }

        // let the parent base fragments have their opportunity.
        boolean handled = super.onListItemClick(l, v, position, id);
        if (handled) {
            return false;
        }

        // Header, footer and disc heading rows have no track, so taps on them do nothing.
        SDITrack.TaggedTrack track = getTaggedTrack(l.getAdapter(), position);
        if (track == null) {
            return false;
        }

        SDIStreamModel streamModel = mModel.getStreamModel();
        SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentItem();
        // True when the tapped track is the player's current item; the same item matches only on
        // both track id and release id.
        boolean isPlayingTrack = playableItem != null && SDIPlayableUtil.isSameItem(playableItem, track.getId(), track.getReleaseId(), false);

        boolean isOffline = !SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWLANConnection = SDIApplication.getDeviceState().isWifiConnected();
        boolean isStreamingEnabled = streamModel.isStreamingEnabled();
        boolean isTrack = track.isAudio();
        boolean isAvailable = track.isReleaseAvailable();
        SDITrack.CacheState cacheState = track.resolveCacheState(SDITrack.CacheState.NOT_CACHED);
        // Playability depends on track type, whether the release date has passed, the audio flag,
        // cache state, connectivity, the streaming setting and availability.
        boolean isPlayable = SDIPlayableUtil.isTrackPlayable(track.getTrackType(), SDIRelease.isReleased(track.getReleasedDate()), isTrack, cacheState, !isOffline, isWLANConnection, mModel, isStreamingEnabled, isAvailable);
        boolean isOutOfDownloads = track.getRemainingDownloads() <= 0;

        Context context = SDIApplication.getInstance().getApplicationContext();
        // SDITrackUtil picks one action from these flags, and each branch below handles one of
        // them. An action with no branch throws, so a new action needs a branch here.
        SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getRowClickAction(context, isAvailable, isTrack, track.isStreamable(), isPlayable, cacheState, isPlayingTrack, isOutOfDownloads);
        if (action.equals(SDITrackUtil.TrackRowClickAction.NoAction)) {
            // NoAction explains the tap by showing the release date.
            showReleaseDateSnackbar();
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.CannotPlay)) {

            // The toast text depends on cache state, network, WLAN, offline mode and the number of
            // tracks shown.
            SDITrackUtil.showPlaybackToast(context, cacheState, !isOffline, isWLANConnection, true, mModel.isOfflineMode(), tracks.size(), true);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.DownloadTrack)) {

            // A track not yet downloaded is enqueued. The DownloadFile branch below requeues
            // instead.
            mDownloadQueue.enqueueTrack(track.getId());
            SDIUiTrackUtil.showDownloadQueuedSnackbar(context, mFragmentLayout);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.DownloadFile)) {

            mDownloadQueue.requeueTrack(track.getId());
            SDIUiTrackUtil.showDownloadQueuedSnackbar(context, mFragmentLayout);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.PlayingMedia)) {

            fragmentListener.showPlayer();
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.PlayMedia)) {

            // Queues the whole release in place of the current queue, starts at the tapped track
            // and opens the player without a snackbar.
            boolean streamOnly = mModel.getPlaybackModel().isStreamOnly();
            SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{releaseId}, streamOnly);
            builder.setClearQueue(true);
            builder.setStartTrack(true, track.getId());
            builder.setOpenPlayer(true, getActivity());
            builder.setShowSnackbar(false, getSnackbarView(), getActivity());
            new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();

            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.OpenFile)) {

            SDITrackHelper.TrackFile file = new SDITrackHelper.TrackFile(track);
            SDITrackUtil.openTrackFile(getActivity(), file);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.DownloadLimitReached)) {

            // Any dialog already shown with this tag is removed in the same transaction, so only
            // one remains. The back stack entry lets Back close it.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("NO_DOWNLOADS_DIALOG");
            if (dialog != null) {
                ft.remove(dialog);
            }

            ft.addToBackStack(null);
            SDINoRemainingDownloadsDialogFragment.newInstance().show(ft, "NO_DOWNLOADS_DIALOG");
            return true;
        } else {
            throw new IllegalArgumentException("unhandled track row click action: " + action);
        }
    }

    private void updateViews() {

        // Does nothing before the view is created or while detached.
        if (!isAdded() || !viewCreated) {
            return;
        }

        // The list's empty view is always hidden; the loading layout is shown in its place.
        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }

        // show the loading layout while nothing is loaded yet
        boolean hideIds = fragmentState == FragmentState.INITIAL || fragmentState == FragmentState.RELOADING || fragmentState == FragmentState.LOADING && tracks.size() == 0;

        // place the loading layout below the header
        MarginLayoutParams mlp = (MarginLayoutParams) mLoadingLayout.getLayoutParams();
        // The top margin equals the header height, so the loading layout sits below the header
        // rather than over it.
        if (mlp != null) {
            mlp.topMargin = headerView.getHeight();
        }

        // update layout after updating top margins
        mLoadingLayout.requestLayout();

        // && binds before ||, so INITIAL and RELOADING always count as loading, but LOADING counts
        // only while no tracks are shown. A reload with ten tracks visible therefore keeps the
        // list. Before the header is laid out its height is 0, and the layout stays hidden.
        mLoadingLayout.setVisibility((hideIds && headerView.getHeight() != 0 ? View.VISIBLE : View.GONE));

        // populate headerView with data
        updateDownloadButton();
        updateReleaseDate();
        updateArtistName();

        // Prefers the loaded release's title, then the intent's title, then an empty string. Both
        // titles are parsed as HTML.
        headerViewHolder.mReleaseTitleTextview.setText(release != null ? Html.fromHtml(release.getTitle()) : (releaseTitle != null ? Html.fromHtml(releaseTitle) : ""));

        SDIGenreModel genreModel = mModel.getGenreModel();
        // Genres are looked up only for a loaded release whose type is 0.
        List genres = release != null && release.getReleaseType() == 0 ? genreModel.getGenreNames(release.getGenreIds()) : null;
        boolean hasGenres = genres != null && genres.size() != 0;

        if (headerViewHolder.mGenresTextView != null) {
            headerViewHolder.mGenresTextView.setVisibility(hasGenres ? View.VISIBLE : View.GONE);
        }

        String categoryTitle = null;
        if (hasGenres && headerViewHolder.mGenresTextView != null) {
            // The genre names are joined with ", " into the genres line.
            categoryTitle = JSAArrayUtil.joinCollection(genres, ", ");
            headerViewHolder.mGenresTextView.setText(categoryTitle);
        }

        updateDetailsView();

        updateLabel();
        // Called on every update, but downloadWarningShown limits the snackbar to a single
        // showing.
        showUnavailableTracksSnackbar();
    }

    private void updateDetailsView() {

        if (headerViewHolder.mDetailsView == null) {
            return;
        }

        // The wishlist entry is always hidden here, and the play entry gets the play label.
        headerViewHolder.mDetailsView.setWishlistVisibility(View.GONE);
        headerViewHolder.mDetailsView.setPlayQueueText(getString(R.string.shop_release_play));
    }

    private void showUnavailableTracksSnackbar() {

        // Looks only at the first track; its type must be 1.
        boolean isAnyTrackMissing = !JSAArrayUtil.isNullOrEmpty(tracks) && tracks.get(0).getTrackType() == 1;
        if (fragmentState == FragmentState.LOADED && isAnyTrackMissing && !downloadWarningShown) {
            // The snackbar stays until dismissed, and its action opens the download queue.
            snackbar = SDIUiTrackUtil.showSnackbar(getActivity(), getSnackbarView(), getString(R.string.shop_release_some_tracks_unavailable_for_sale_title), 2131755223, getString(R.string.shop_release_some_tracks_unavailable_for_sale_more_info), R.color.green, Snackbar.LENGTH_INDEFINITE, new Runnable() {
                @Override
                public void run() {
                    openDownloadQueue(false);
                }
            });
            downloadWarningShown = true;
        }
    }

    private void updateDownloadButton() {

        // enabled means the release is cached and already released, visible means it is
        // downloadable and released, and enabled2 means it is purchased.
        boolean enabled = release != null && release.cacheStateOrDefault(SDIRelease.CacheState.NONE).isCached() && release.isReleasedNow();
        boolean visible = release != null && release.isDownloadable() && release.isReleasedNow();
        boolean enabled2 = release != null && release.isPurchased();

        // The button is shown only for a purchased, downloadable, released release that is not yet
        // cached. For example, purchased, released and not cached shows it, while cached hides it.
        headerViewHolder.mDownloadButton.setVisibility((visible && !enabled && enabled2 ? 0 : 8));

        SDIDownloadModel downloadModel = mModel.getDownloadModel();

        // The "on" icon marks a release that is already in the download queue.
        boolean downloaded = visible && !enabled && downloadModel.isReleaseQueued(releaseId);
        if (downloaded) {
            headerViewHolder.mDownloadButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_home_my_music_on));
        } else {
            headerViewHolder.mDownloadButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_home_my_music_off));
        }
    }

    private void updateLabel() {

        if (!isAdded() || !viewCreated || release == null) {
            return;
        }

        // The date is refreshed again here, even though updateViews has already done it.
        updateReleaseDate();

        footerViewHolder.mLabelTextView.setText(release.getLabel());
    }

    private void updateReleaseDate() {

        if (!isAdded() || !viewCreated) {
            return;
        }

        // Without a loaded release, or without a date, the date line is hidden.
        boolean show = release != null && release.getReleaseDate() != null;

        footerViewHolder.mReleaseDateTextView.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            String date = SDIDateUtil.formatDate(release.getReleaseDate());

            footerViewHolder.mReleaseDateTextView.setText(date);

            // The release-date snackbar appears only for releases not yet out, and only when no
            // snackbar has been shown yet.
            if (snackbar == null && !release.isReleasedNow()) {
                showReleaseDateSnackbar();
            }
        }
    }

    // endregion

    // region Snackbar display methods

    private void showReleaseDateSnackbar() {

        if (release == null) {
            return;
        }

        // Also called from a NoAction row tap, which bypasses the snackbar check in
        // updateReleaseDate.
        snackbar = SDIUiTrackUtil.showReleaseDateSnackbar(release.getReleaseDate(), getActivity(), mFragmentLayout);
    }

    private void showNoRemainingDownloadsDialog() {

        // The dialog uses this fragment's manager, unlike the row-tap path, which uses the
        // activity's manager with a back stack entry.
        if (!isAdded()) {
            return;
        }

        // display using support fragment.
        SDINoRemainingDownloadsDialogFragment.newInstance().show(getFragmentManager(), "NO_DOWNLOADS_DIALOG");
    }

    // endregion

    // region Section Methods

    private void showMoreMenu() {

        if (!isAdded()) {
            return;
        }

        // Share needs a loaded release and at least one shown track. Playlist and artist also need
        // the release to be out and purchased.
        boolean hasRelease = release != null && tracks.size() != 0;
        List<PopupMenuItems> options = new ArrayList<>();
        if (hasRelease) {
            options.add(PopupMenuItems.SHARE);
        }
        if (hasRelease && release.isReleasedNow() && release.isPurchased()) {
            options.add(PopupMenuItems.ADD_TO_PLAYLIST);
        }
        if (hasRelease && release.isReleasedNow() && release.isPurchased()) {
            options.add(PopupMenuItems.ARTIST);
        }
        // Play depends on the runtime config's streaming switch and the release being streamable,
        // not on tracks being shown.
        if (mRuntimeConfig.isStreamingEnabled() && release != null && release.isStreamable()) {
            options.add(PopupMenuItems.PLAY);
        }
        if (mRuntimeConfig.isRefreshOptionEnabled()) {
            options.add(PopupMenuItems.REFRESH);
        }

        // A new popup is built on every tap, so its items always reflect the current release
        // state.
        moreMenu = new PopupMenu(getActivity(), headerViewHolder.mMoreItemsButton);

        for (PopupMenuItems option : options) {
            // Each item's id is its enum ordinal, which the click listener maps back through
            // values().
            moreMenu.getMenu().add(Menu.NONE, option.ordinal(), Menu.NONE, option.getTitle());
        }

        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                int itemId = item.getItemId();
                // Ids beyond the enum are not handled here.
                if (itemId >= PopupMenuItems.values().length) {
                    return false;
                }

                PopupMenuItems selectedItem = PopupMenuItems.values()[itemId];
                if (selectedItem.equals(PopupMenuItems.SHARE)) {
                    shareRelease();
                } else if (selectedItem.equals(PopupMenuItems.ADD_TO_PLAYLIST)) {
                    showAddToDialog();
                } else if (selectedItem.equals(PopupMenuItems.ARTIST)) {
                    showArtistScreen();
                } else if (selectedItem.equals(PopupMenuItems.PLAY)) {
                    playRelease();
                } else if (selectedItem.equals(PopupMenuItems.REFRESH)) {
                    reloadTracks();
                } else {
                    throw new IllegalArgumentException("unhandled popup menu click: " + itemId);
                }

                return true;
            }
        });
        // Offsets the popup upward by the button's height.
        SDIMusicArtistDetailsFragment.setPopupVerticalOffset(moreMenu, -headerViewHolder.mMoreItemsButton.getHeight());
    }

    private void playRelease() {
        playAll(false);
    }

    /**
     * Plays the release from its first track, replacing the current queue and opening the player.
     * usePlayQueue only sets the builder's add-to-play-queue flag.
     */
    private void playAll(boolean usePlayQueue) {

        // add to queue and populate activity.
        if (!isAdded()) {
            return;
        }

        // disable if no tracks.
        if (tracks.size() == 0) {
            // With no tracks shown, nothing is queued.
            return;
        }

        boolean isStreamOnly = mModel.getPlaybackModel().isStreamOnly();
        SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{releaseId}, isStreamOnly);
        builder.setClearQueue(true);
        builder.setPlayFromStart(true);
        builder.setOpenPlayer(true, getActivity());
        builder.setShowSnackbar(false, getSnackbarView(), getActivity());
        builder.setAddToPlayQueue(usePlayQueue);
        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
    }

    private void queueRelease() {
        // The same as playRelease, but with the add-to-play-queue flag set.
        playAll(true);
    }

    private void showAddToDialog() {

        if (!isAdded()) {
            return;
        }

        // Passes this fragment's tag along with the release id so the dialog can address this
        // fragment.
        SDIMusicAddToDialogFragment dialog = SDIMusicAddToDialogFragment.newReleaseInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(new long[]{release.getId()}, false), getTag());
        dialog.show(getActivity().getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    private void shareRelease() {

        if (!isAdded()) {
            return;
        }

        // Shares using the artist name, which may come from the intent or from the artist record.
        SDIUiShareUtil.shareRelease(getActivity(), release, sourceId, artistName);
    }

    private void showArtistScreen() {

        if (!isAdded()) {
            return;
        }

        // Needs the release type and an artist source id, which only the release info task
        // provides.
        if (release == null || artistName == null || sourceId == -1) {
            return;
        }

        SDIScreenSizeHelper.showArtist(getActivity(), sourceId, release.getReleaseType(), artistName);
    }

    private void updateArtistName() {

        if (!isAdded() || !viewCreated) {
            return;
        }

        // Shows the intent's artist name, or the record's name when the intent had none.
        headerViewHolder.mReleaseArtistTextView.setText(artistName);
    }

    // endregion

    // region nested types

    /** Where the screen's loading stands. */
    enum FragmentState {
        INITIAL,
        LOADING,
        RELOADING,
        LOADED
    }

    /** The items of the "more" menu; an item's id is its ordinal. */
    enum PopupMenuItems {
        SHARE(R.string.music_release_menu_share),
        ADD_TO_PLAYLIST(R.string.music_release_menu_add_to_playlist),
        ARTIST(R.string.music_release_menu_artist),
        PLAY(R.string.music_release_menu_play),
        REFRESH(R.string.music_release_menu_refresh);

        private final int titleResId;

        PopupMenuItems(int titleResId) {
            this.titleResId = titleResId;
        }

        /** @return the title's string resource */
        public int getTitle() {
            return titleResId;
        }
    }

    /** The screen holding the release: its tint helper and player, and where track actions report. */
    public interface FragmentListener extends SDIActionModeTrackUtil.ActionModeTrackListener {

        /**
         * The tint helper that the parallax helper uses while scrolling.
         */
        SDITintHelper getTintHelper();

        /** Shows the player. */
        void showPlayer();
    }

    /**
     * The release's actions shown in its header (artist, play, share), when the header layout has
     * them as one view.
     */
    public static class ReleaseDetailsView extends LinearLayout {

        private final TextView playQueueTextView;
        private final View wishlistView;
        private final View artistView;
        private final View shareView;

        /**
         * Builds its children in code: artist, play and share labels, plus a blank view for the
         * wishlist. The click setters below attach to these children.
         */
        public ReleaseDetailsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(HORIZONTAL);
            artistView = new TextView(context);
            ((TextView) artistView).setText(R.string.music_release_menu_artist);
            playQueueTextView = new TextView(context);
            shareView = new TextView(context);
            ((TextView) shareView).setText(R.string.music_release_menu_share);
            wishlistView = new View(context);
            addView(artistView);
            addView(playQueueTextView);
            addView(shareView);
            addView(wishlistView);
        }

        public void setOnArtistClickListener(View.OnClickListener listener) {
            artistView.setOnClickListener(listener);
        }

        public void setOnPlayQueueClickListener(View.OnClickListener listener) {
            playQueueTextView.setOnClickListener(listener);
        }

        public void setOnShareClickListener(View.OnClickListener listener) {
            shareView.setOnClickListener(listener);
        }

        public void setWishlistVisibility(int visibility) {
            wishlistView.setVisibility(visibility);
        }

        public void setPlayQueueText(CharSequence text) {
            playQueueTextView.setText(text);
        }
    }

    /** The views of the list's header: cover spacer, title, artist, download and more buttons. */
    static class HeaderViewHolder {

        /**
         * Reserves the cover's space above the title; the parallax helper receives it.
         */
        @InjectView(R.id.spacer)
        View mSpacer;

        @InjectView(R.id.release_title_textview)
        TextView mReleaseTitleTextview;

        @InjectView(R.id.release_artist_text_view)
        TextView mReleaseArtistTextView;

        @InjectView(R.id.download_button)
        ImageView mDownloadButton;

        /**
         * May be absent from the layout, so it is null-checked before use.
         */
        @InjectView(R.id.more_items_button)
        @Optional
        View mMoreItemsButton;

        @InjectView(R.id.details_view)
        @Optional
        ReleaseDetailsView mDetailsView;

        @InjectView(R.id.genres_text_view)
        @Optional
        TextView mGenresTextView;
    }

    /** The views of the list's footer: the release's label and date. */
    static class FooterViewHolder {

        @InjectView(R.id.label_text_view)
        TextView mLabelTextView;

        @InjectView(R.id.release_date_text_view)
        TextView mReleaseDateTextView;
    }

    /**
     * Loads the release's tracks (and those of its proxy release) in the background, ordered by
     * disc and number.
     */
    static class SimpleReleaseTracksLoader extends JSAModelLoader<List<SDITrack.TaggedTrack>> {

        private final SDIDbHelper dbHelper;
        private final long releaseId;

        /**
         * The model argument is accepted but not stored; only the db helper and release id are
         * used.
         */
        SimpleReleaseTracksLoader(Context context, SDIApplicationModel model, SDIDbHelper dbHelper, long releaseId) {
            super(context);
            this.dbHelper = dbHelper;
            this.releaseId = releaseId;
        }

        /** Loads the tracks again. */
        void reload() {
            // onContentChanged makes a started loader load again, and otherwise loads when it is
            // next started.
            onContentChanged();
        }

        @Override
        public List<SDITrack.TaggedTrack> loadInBackground() {
            // Runs off the main thread. It reads the release's tracks together with those of its
            // proxy release.
            return SDITrack.listReleaseTracksWithProxy(dbHelper.getReadableDatabase(), releaseId);
        }
    }

    /** Loads the release and its artist from the database, then shows them. */
    static class LoadReleaseInfoAsyncTask extends AsyncTask<Void, Void, JSATuple<SDIRelease, SDIArtist>> {

        private final SDIMusicReleaseDetailsFragment fragment;
        private final long releaseId;
        private final long artistId;

        LoadReleaseInfoAsyncTask(SDIMusicReleaseDetailsFragment fragment, Context context, long releaseId, long artistId, boolean useCache) {
            this.fragment = fragment;
            this.releaseId = releaseId;
            this.artistId = artistId;
        }

        @Override
        protected JSATuple<SDIRelease, SDIArtist> doInBackground(Void... params) {
            // Both lookups run in the background with the fragment's injected db helper, so the
            // fragment must already be injected.
            final SQLiteDatabase db = fragment.mDbHelper.getReadableDatabase();
            return new JSATuple<SDIRelease, SDIArtist>(SDIRelease.findById(db, releaseId), SDIArtist.findById(db, artistId));
        }

        @Override
        protected void onPostExecute(JSATuple<SDIRelease, SDIArtist> result) {
            // Cancelled tasks and detached fragments leave the fragment unchanged.
            if (isCancelled() || !fragment.isAdded()) {
                return;
            }
            // The release may be null if no record is found; the view updates below allow for
            // that.
            fragment.release = result.getFirst();
            final SDIArtist artist = result.getSecond();
            if (artist != null) {
                fragment.sourceId = artist.getSdiId();
                fragment.artistSourceName = artist.getImageUrl();
                // A name from the intent takes priority over the stored artist name.
                if (fragment.artistName == null) {
                    fragment.artistName = artist.getName();
                }
            }
            // The cover falls back to the release's image only when the intent gave none, and
            // updateCover then loads it.
            if (fragment.release != null && fragment.coverUrl == null) {
                fragment.coverUrl = fragment.release.getImage();
                fragment.updateCover();
            }
            // The header is redrawn first, then the menu, since both depend on the release that
            // has just been set.
            fragment.updateViews();
            fragment.refreshOptionsMenu();
        }
    }

    // endregion
}

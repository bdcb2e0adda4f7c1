/*
 * Shows one page of the user's music library as a cursor-backed RecyclerView with a fast scroller,
 * pull-to-refresh and an empty/error panel, leaving the query, adapter, loader id and empty text
 * to subclasses. onActivityCreated wires the views and starts the loader; onCreateLoader reads the
 * sort type and the two filters from the application model and builds a MusicMainCursorLoader from
 * them. Model property events and broadcast actions then either rerun that loader through
 * reloadLoader or only rebind the visible rows through notifyAdapterChanged. Broadcasts are held
 * by the application between onStop and onStart, and onStart reloads if any arrived or if the
 * loader's parameters no longer match the model. The loadPending and viewCreated flags are shared
 * by the refresh helpers to decide what the empty layout and spinner show.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSAAbstractCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;
import uk.co.braratra.android.library.ui.widget.FastScrollerTouchListener;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Base fragment for my library fragments.
 */
public abstract class SDIMusicMainListFragment
    extends SDIActionModeRecyclerCursorBaseFragment
    implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener,
               JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>,
               SDIPlaylistHelper.PlaylistDialogListener, SDISimpleFragmentPagerAdapter.FragmentTitle {

    @Inject
    protected SDIApplicationModel mModel;

    @Inject
    protected SDIDbHelper mDbHelper;

    @Inject
    protected SDIDownloadQueue mDownloadQueue;

    @Inject
    protected SDIPlayerServiceLauncher mPlayerServiceLauncher;

    @InjectView(R.id.empty_layout)
    protected View mEmptyLayout;

    @InjectView(R.id.error_text_view)
    protected TextView mErrorTextView;

    @InjectView(R.id.retry_button)
    protected Button mRetryButton;

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    @InjectView(R.id.section_title_indicator)
    protected SDISimpleSectionTitleIndicator mSectionTitleIndicator;

    @InjectView(R.id.fast_scroller)
    protected VerticalRecyclerViewFastScroller mFastScroller;

    @InjectView(R.id.swipe_refresh_layout)
    protected SDISwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Built once by createAdapter in onActivityCreated; its item count and cursor decide the empty
     * state and loader staleness.
     */
    private JSACustomCursorRecyclerAdapter cursorAdapter;

    private LinearLayoutManager layoutManager;
    /**
     * Created on the first onActivityCreated only and reused afterwards, so its action list is
     * registered once.
     */
    private JSABroadcastHandler broadcastHandler;
    /**
     * The loader returned by initLoader, cast to this fragment's loader type; reloadLoader and
     * isLoaderStale do nothing while it is null.
     */
    private MusicMainCursorLoader cursorLoader;
    /**
     * Set true in onCreateLoader and cleared by onLoadCompleted for this fragment's loader id;
     * while true the empty layout stays hidden even with zero items.
     */
    private boolean loadPending;
    /**
     * Set only at the end of onActivityCreated, so every refresh helper ignores calls made before
     * all views are wired.
     */
    private boolean viewCreated;
    /**
     * Pull-to-refresh is only allowed while the list is scrolled to the top, so a downward drag in
     * mid-list scrolls instead of refreshing. It is added rather than set, so the
     * setOnScrollListener call in onActivityCreated does not replace it.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The third argument is passed through to SDIUiUtil as given; the result re-evaluates
            // on every scroll step.
            boolean isOnTop = SDIUiUtil.isAtTop(recyclerView, layoutManager, true);
            mSwipeRefreshLayout.setPullPermitted(isOnTop);
        }
    };

    /**
     * The section title indicator is shown only for title sorting; any other sort clears it, which
     * overrides the indicator set unconditionally in onActivityCreated once refreshViews runs.
     */
    private void updateSectionIndicator() {
        if (!isAdded() || !viewCreated) {
            return;
        }

        if (mModel.getYourMusicModel().getSortType() == SDIYourMusicModel.SORT_TITLE) {
            mFastScroller.setSectionIndicator(mSectionTitleIndicator);
        } else {
            mFastScroller.setSectionIndicator(null);
        }
    }

    /**
     * Picks the list header from the two filters: on-device-only with local music gives the "your
     * music" label, on-device-only without local music formats the library-only message around the
     * MP3 label, and when on-device-only is off the full-library label is used whatever the local
     * music setting.
     */
    protected String getHeaderTitle(SDIApplicationModel model) {
        boolean showOnDeviceOnly = model.getYourMusicModel().isShowOnDeviceOnly(),
            showLocalMusic = model.getPreferencesModel().isShowLocalMusic();

        if (showOnDeviceOnly && showLocalMusic) {
            return getString(R.string.sdi_label_your_music);
        } else if (showOnDeviceOnly && !showLocalMusic) {
            return String.format(getString(R.string.sdi_message_lib_only),
                getString(R.string.sdi_label_your_mp3s));
        } else {
            return getString(R.string.sdi_label_full_library);
        }
    }

    /**
     * Subclasses build their loader here from a readable database and the current sort and filter
     * values; onCreateLoader is the only caller.
     */
    protected abstract MusicMainCursorLoader createCursorLoader(SQLiteDatabase db,
                                                int sortType, boolean showLocalMusic, boolean showOnDeviceOnly);

    /**
     * Ignores loaders with another id; for this fragment's loader it only clears loadPending,
     * without putting the cursor into the adapter or refreshing views here.
     */
    public void onLoadCompleted(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() != getLoaderId()) {
            return;
        }

        loadPending = false;
    }

    @Nullable
    protected void injectViews(View rootView) {
        ButterKnife.inject(this, rootView);
    }

    /**
     * NOTIFICATION EVENTS
     */

    /** {@inheritDoc} */
    @Override
    public void onAction(String action, Intent intent) {
        // The two locker actions and track cache updates rerun the query; a network change only
        // rebinds rows so their appearance can change without a new cursor.
        if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
            reloadLoader();
        } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {
            reloadLoader();
        } else if (action.equals("network_state_changed")) {
            notifyAdapterChanged();
        } else if (action.equals("track_cache_state_updated")) {
            reloadLoader();
        }
    }

    @Override
    public void onPlaylistDialogConfirmed() {
        // Both playlist dialog outcomes end the action mode, so the selection never survives the
        // dialog.
        finishActionMode();
    }

    @Override
    public void onPlaylistDialogCancelled() {
        finishActionMode();
    }

    protected JSACustomCursorRecyclerAdapter getCursorAdapter() {
        return cursorAdapter;
    }

    /**
     * Refresh order is spinner, then empty panel, then section indicator; all three return early
     * before the view exists.
     */
    protected void refreshViews() {
        if (!isAdded() || !viewCreated) {
            return;
        }

        updateRefreshState();
        updateEmptyState();
        updateSectionIndicator();
    }

    protected void updateRefreshState() {
        if (!isAdded() || !viewCreated) {
            return;
        }

        // The spinner mirrors the global update flag from the model, not the local loadPending
        // flag.
        mSwipeRefreshLayout.setRefreshing(isUpdating());
    }

    protected void updateEmptyState() {
        if (!isAdded() || !viewCreated || mEmptyLayout == null) {
            return;
        }

        // Example: 0 items, not updating and no load pending gives a visible empty layout; 5
        // items, or any load still pending, hides it.
        boolean showEmptyLayout = true,
            hasItems = cursorAdapter != null && cursorAdapter.getItemCount() != 0,
            isLoading = isUpdating() || loadPending;

        if (hasItems || isLoading) {
            showEmptyLayout = false;
        }

        mEmptyLayout.setVisibility(showEmptyLayout ? View.VISIBLE : View.GONE);
        // The error text follows the empty layout's visibility and takes its message from the
        // subclass; the retry button is always hidden on these pages.
        mErrorTextView.setText(getEmptyMessage());
        mErrorTextView.setVisibility(mEmptyLayout.getVisibility());
        mRetryButton.setVisibility(View.GONE);
    }

    protected boolean isUpdating() {
        return mModel.getUpdateModel().isUpdating();
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before super.onActivityCreated so the adapter and recycler setup exist when the
        // base class continues its own setup.
        if (SDIApplication.isAppReady()) {
            JSALogUtil.logMethodCall();
        }

        // Create adapter.
        layoutManager = new LinearLayoutManager(getActivity());
        // The adapter must exist before the recycler is given it and before loading begins.
        cursorAdapter = createAdapter();

        // Set up the recycler view.
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(cursorAdapter);
        // Added here, while the fast scroller listener below uses setOnScrollListener; as the
        // field's comment explains, both then stay attached.
        mRecyclerView.addOnScrollListener(scrollListener);

        mFastScroller.setRecyclerView(mRecyclerView);
        mFastScroller.setSectionIndicator(mSectionTitleIndicator);
        // This listener takes the single slot; the one added further down goes alongside it
        // and does not replace it.
        mRecyclerView.setOnScrollListener(mFastScroller.getOnScrollListener());
        // The fast scroller gets its own touch handler so dragging the handle scrolls the list.
        mFastScroller.setOnTouchListener(new FastScrollerTouchListener(mFastScroller));

        // Called after the recycler is configured, so the base class sees a ready list.
        super.onActivityCreated(savedInstanceState);

        // Set up layout parameters for the empty layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the empty panel full-width in its RelativeLayout parent, whatever the layout
        // file set.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mEmptyLayout.setLayoutParams(params);

        // Create and start loader.
        cursorLoader = (MusicMainCursorLoader) getActivity().getSupportLoaderManager()
            .initLoader(getLoaderId(), null, this);

        // Register for notifications.
        if (broadcastHandler == null) {
            // Five actions are listened for; onAction reacts to four of them.
            broadcastHandler = new JSABroadcastHandler(getActivity(), this);
            broadcastHandler.addAction("track_cache_state_updated");
            broadcastHandler.addAction("release_cache_state_updated");
            broadcastHandler.addAction("network_state_changed");
            broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
            broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
        }

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Every scroll state change (idle, dragging, settling) rebinds the visible rows.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                notifyAdapterChanged();
            }
        });

        SDIUiUtil.styleSwipeRefreshLayout(mSwipeRefreshLayout);

        // Must stay last: refreshViews calls made earlier, including the one inside onCreateLoader
        // during initLoader, are skipped until here.
        viewCreated = true;
    }

    /** {@inheritDoc} */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this fragment's loader id is served; any other id returns null.
        if (id != getLoaderId()) {
            return null;
        }

        // Get sort id and filter parameters.
        int sort = mModel.getYourMusicModel().getSortType();
        boolean showLocalMusic = mModel.getPreferencesModel().isShowLocalMusic();
        boolean showOnDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();

        // Mark the load as pending until it has finished.
        loadPending = true;

        // Hides the empty layout while the load runs; on first creation this is a no-op because
        // viewCreated is still false.
        refreshViews();

        return createCursorLoader(
            mDbHelper.getReadableDatabase(),
            sort, showLocalMusic, showOnDeviceOnly
        );
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The handler is created in onActivityCreated, so a fragment destroyed before then has
        // nothing to release.
        if (broadcastHandler != null) {
            SDIApplication.getInstance().releaseBroadcasts(broadcastHandler);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Sort and filter changes rerun the query; track, download queue and storage changes only
        // rebind rows; the updating flag refreshes spinner and empty panel.
        if (event.equals("current_track_item")) {
            notifyAdapterChanged();
        } else if (event.equals("download_queue_tracks")) {
            notifyAdapterChanged();
        } else if (event.equals("sort_type")) {
            reloadLoader();
        } else if (event.equals("show_on_device_only")) {
            reloadLoader();
        } else if (event.equals("show_local_music")) {
            reloadLoader();
        } else if (event.equals("storage_folder_state")) {
            notifyAdapterChanged();
        } else if (event.equals("updating")) {
            refreshViews();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // Adapter from the raw LoaderCallbacks interface to the typed handler.
        onLoadCompleted(loader, (Cursor) result);
    }

    /** {@inheritDoc} */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** {@inheritDoc} */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    /** {@inheritDoc} */
    @Override
    public void onPageSelected(int position) {
        // Page selection in the hosting ViewPager is passed on to the subclass; the other two
        // pager callbacks do nothing.
        onPageChanged();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Sets pull permission from the current scroll position rather than waiting for the next
        // scroll event.
        mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isAtTop(mRecyclerView, layoutManager, true));
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Depends on onActivityCreated having run first, since broadcastHandler is created there.
        super.onStart();

        // Register for notifications.
        broadcastHandler.register();
        mModel.addOnEventListener(this);

        // The handler was put on hold in onStop; if releasing it returns no queued broadcasts and
        // the loader still matches the model, a rebind is enough, otherwise the query reruns.
        if (SDIApplication.getInstance().releaseBroadcasts(broadcastHandler).size() == 0 && !isLoaderStale()) {
            notifyAdapterChanged();
        } else {
            reloadLoader();
        }

        // Show progress UI.
        refreshViews();
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        // The event listener is removed here and re-added in onStart, so model events that occur
        // while stopped are covered by the staleness check.
        super.onStop();

        // Unregister.
        broadcastHandler.unregister();
        mModel.removeOnEventListener(this);
        // Holding the handler lets the application collect broadcasts until onStart or onDestroy
        // releases it.
        SDIApplication.getInstance().holdBroadcasts(broadcastHandler);
    }

    /**
     * One id is used for initLoader, onCreateLoader and onLoadCompleted, so it must be unique
     * within the activity's loader manager.
     */
    protected abstract int getLoaderId();

    /**
     * Called once per onActivityCreated; the result becomes the recycler's adapter.
     */
    protected abstract JSACustomCursorRecyclerAdapter createAdapter();

    /**
     * Invoked from onPageSelected each time this page becomes the selected one.
     */
    protected abstract void onPageChanged();

    protected JSABroadcastHandler getBroadcastHandler() {
        return broadcastHandler;
    }

    /**
     * Read on every updateEmptyState call, so it may vary with the current filters.
     */
    protected abstract String getEmptyMessage();

    /**
     * Notify the adapter that something has changed.
     *
     */
    protected void notifyAdapterChanged() {
        if (cursorAdapter != null) {
            cursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stale means any of sort type, local music or on-device-only differs between the loader and
     * the model, or there is no adapter or cursor yet; for example a loader built for title sort
     * is stale after the user switches to another sort. No loader means not stale.
     */
    protected boolean isLoaderStale() {
        if (cursorLoader != null) {
            // Get the current sort and filter status.
            final SDIPreferencesModel PREFERENCES_MODEL = mModel.getPreferencesModel();
            final SDIYourMusicModel YOUR_MUSIC_MODEL = mModel.getYourMusicModel();
            int sort = YOUR_MUSIC_MODEL.getSortType();
            boolean showLocalMusic = PREFERENCES_MODEL.isShowLocalMusic();
            boolean showOnDeviceOnly = YOUR_MUSIC_MODEL.isShowOnDeviceOnly();

            // Get the adapter.
            JSACustomCursorRecyclerAdapter adapter = getCursorAdapter();

            if (cursorLoader.getSortType() != sort ||
                cursorLoader.isShowLocalMusic() != showLocalMusic ||
                cursorLoader.isShowOnDeviceOnly() != showOnDeviceOnly || adapter == null
                || adapter.getCursor() == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the model's current sort and filters into the existing loader, then onContentChanged
     * makes it load again with them.
     */
    protected void reloadLoader() {
        if (cursorLoader == null) {
            return;
        }

        // Get the current sort and filter status.
        final SDIPreferencesModel PREFERENCES_MODEL = mModel.getPreferencesModel();
        final SDIYourMusicModel YOUR_MUSIC_MODEL = mModel.getYourMusicModel();
        int sort = YOUR_MUSIC_MODEL.getSortType();
        boolean showLocalMusic = PREFERENCES_MODEL.isShowLocalMusic();
        boolean showOnDeviceOnly = YOUR_MUSIC_MODEL.isShowOnDeviceOnly();

        // Set up the loader.
        cursorLoader.setSortType(sort);
        cursorLoader.setShowLocalMusic(showLocalMusic);
        cursorLoader.setShowOnDeviceOnly(showOnDeviceOnly);
        // With a started loader this forces a new background load; the loader object and id stay
        // the same.
        cursorLoader.onContentChanged();

        // Show progress UI.
        refreshViews();
    }

    /**
     * Loads the page's cursor from the database, in the background, for a sort and the two
     * filters; {@link #onContentChanged()} loads it again with the values set since.
     */
    public abstract static class MusicMainCursorLoader extends JSAAbstractCursorLoader {

        /**
         * Held for the loader's life and passed to every query.
         */
        private final SQLiteDatabase db;
        /**
         * Volatile because the setters run on the caller's thread while loadInBackground reads
         * these values on a worker thread.
         */
        private volatile int sortType;
        private volatile boolean showLocalMusic;
        private volatile boolean showOnDeviceOnly;

        public MusicMainCursorLoader(Context context, SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
            super(context);
            this.db = db;
            this.sortType = sortType;
            this.showLocalMusic = showLocalMusic;
            this.showOnDeviceOnly = showOnDeviceOnly;
        }

        /** Runs the page's query. */
        protected abstract Cursor query(SQLiteDatabase db, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly);

        /**
         * Runs the subclass query with the current field values; a null cursor is passed through
         * unchanged.
         */
        @Override
        public Cursor loadInBackground() {
            final Cursor result = query(db, sortType, showLocalMusic, showOnDeviceOnly);
            if (result != null) {
                // fill the window here, off the main thread
                result.getCount();
            }
            return result;
        }

        public int getSortType() {
            return sortType;
        }

        public void setSortType(int sortType) {
            this.sortType = sortType;
        }

        public boolean isShowLocalMusic() {
            return showLocalMusic;
        }

        public void setShowLocalMusic(boolean showLocalMusic) {
            this.showLocalMusic = showLocalMusic;
        }

        public boolean isShowOnDeviceOnly() {
            return showOnDeviceOnly;
        }

        public void setShowOnDeviceOnly(boolean showOnDeviceOnly) {
            this.showOnDeviceOnly = showOnDeviceOnly;
        }
    }
}

/*
 * Shows one artist's releases in a list below a header owned by the host activity, and drives the
 * header's play, more-menu and download actions. onActivityCreated reads the artist id, extra id
 * and name from the activity's intent, starts the SimpleLoader through the support LoaderManager
 * and a LoadArtistAsyncTask for the artist row, then wires up the list and the host's buttons.
 * onLoadFinished stores the loaded cursor in the shared cursor field, which the menu, play, queue,
 * playlist and download helpers all walk. The list's scroll offset is shared with the host through
 * a BehaviorSubject, so onAttach must have cast the host to FragmentListener before
 * onActivityCreated runs. Broadcasts and model property events, registered between onStart and
 * onStop, either rerun the query or rebind the rows.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSAAbstractCursorLoader;
import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.SDIMusicArtistDetailsCursorRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiShareUtil;

/**
 * Release list for one artist, with multi-select action mode from its base class. It is its own
 * loader callback, broadcast receiver, model listener and item-click listener, so each of those
 * registrations passes this.
 */
public class SDIMusicArtistDetailsFragment extends SDIActionModeRecyclerCursorBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>,
        SDIPlaylistHelper.PlaylistDialogListener, SDIResettableListFragment, SDIMusicArtistDetailsCursorRecyclerAdapter.OnItemClickListener {
    /**
     * Subscription to the host's scroll subject, made in setupRecyclerView; onDestroyView
     * unsubscribes it so the subject stops scrolling this fragment's list once its view is gone.
     */
    private Subscription subscription;

    /**
     * Covers the list while the cursor loads; updateLoadingState places it below the list's top
     * with a top margin equal to the list's height.
     */
    @InjectView(R.id.loading_layout) View mLoadingLayout;
    @InjectView(R.id.recycler_view) RecyclerView mRecyclerView;

    @Inject Context mContext;
    @Inject SDIDownloadQueue mDownloadQueue;
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIApplicationModel mModel;
    /**
     * Also read by LoadArtistAsyncTask through its fragment reference, on the task's background
     * thread.
     */
    @Inject SDIDbHelper mDbHelper;

    // constants
    private static final String EXTRA_ARTIST_ID = "sdiartist";
    /**
     * Intent extra keys read in onActivityCreated; a missing long extra falls back to -1, and a
     * missing name gives null.
     */
    private static final String EXTRA_ARTIST_NAME = "name";
    private static final String EXTRA_RELEASE_ID = "sdiid";

    // members
    private JSABroadcastHandler broadcastHandler;

    /**
     * cursorAdapter shows the releases; mergeAdapter puts one spacer view ahead of it, which is
     * why getHeaderCount returns 1 and onItemClick subtracts it.
     */
    private SDIMusicArtistDetailsCursorRecyclerAdapter cursorAdapter;
    private JSAMergeRecyclerAdapter mergeAdapter;
    private FragmentListener listener;
    /**
     * Kept so reloadCursor can push changed query values into the running loader instead of
     * creating a new one.
     */
    private SDIMusicArtistDetailsFragment.SimpleLoader loader;
    private PopupMenu popupMenu;
    /**
     * Cursor as returned by the loader, walked by the action helpers; the adapter gets it wrapped
     * in a BackgroundCursorProxy instead. Null until the first load finishes, which most callers
     * check before use.
     */
    private JSACursorProxy.CloneableCursorProxy cursor;

    /**
     * The host's scroll subject, read in setupRecyclerView; the scroll listener publishes the
     * list's vertical offset on it.
     */
    private BehaviorSubject behaviorSubject;

    /**
     * -1 marks an id the intent did not carry. artistId keys the release query and the
     * download-queue check; extraId is what openArtistScreen opens and what LoadArtistAsyncTask
     * falls back to.
     */
    private long artistId = -1;
    private long extraId = -1;
    /**
     * artistName starts from the intent and is replaced by the loaded artist's name when it has
     * one. artist stays null until LoadArtistAsyncTask finishes, and after that if neither lookup
     * finds a row.
     */
    private String artistName;
    private SDIArtist artist;

    /**
     * loading is set in onCreateLoader and cleared in onLoadFinished. viewReady is set in
     * onCreateView and gates updateLoadingState, which touches the injected views.
     */
    private boolean loading;
    private boolean viewReady;

    /**
     * Created in setupAdapters; the scroll-subject callback uses it to position the list.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Queues each nonzero id. Zero entries are the slots that getAvailableReleaseIds and
     * getSelectedReleaseIds leave for skipped rows, so {12, 0, 30} queues 12 and 30. Queuing
     * happens before, and regardless of, the network and premium checks, which only decide whether
     * a warning is shown; updateActionState then refreshes the header's downloading flag.
     */
    private void downloadReleases(long[] releaseIds) {
        for (long releaseId : releaseIds) {
            if (releaseId != 0) {
                mDownloadQueue.addRelease(releaseId);
            }
        }
        boolean isWifi = SDIApplication.getDeviceState().isWifi();
        boolean isMobile = SDIApplication.getDeviceState().isMobile();
        boolean isPremium = mModel.isPremium();

        // The warning shows when the device's network state disallows downloads, or whenever the
        // user is not premium.
        if(!SDIDownloadUtil.isDownloadAllowed(isWifi, isMobile) || !isPremium) {
            SDIDownloadUtil.showNetworkWarning(mContext);
        }
        updateActionState();
    }

    /**
     * Returns true at the first row that passes isPlayable (release type, whether the release date
     * has passed, and the cache state) and whose available column is not 0. A cursor without that
     * column counts every row as available. The shared cursor is moved and is left on the matching
     * row, or after the last row.
     */
    private static boolean hasPlayableRelease(Context context, Cursor cursor) {
        if(cursor == null) {
            throw new IllegalArgumentException();
        }

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            int releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
            String releaseDate = cursor.getString(cursor.getColumnIndex("releaseddate"));
            SDIRelease.CacheState releaseCacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState.DEFAULT);

            boolean isPlayable = SDIPlayableUtil.isPlayable(context, releaseType, SDIRelease.isReleased(releaseDate), releaseCacheState);
            boolean isAvailable = true;

            // getColumnIndex gives -1 when the query has no such column, so that case is treated
            // as available.
            final int columnIndex = cursor.getColumnIndex("sdirelease_available");
            if(columnIndex != -1 && cursor.getInt(columnIndex) == 0) {
                isAvailable = false;
            }

            if(isPlayable && isAvailable) {
                return true;
            }

            cursor.moveToNext();
        }

        return false;
    }

    // reaches into the support popup's internal list popup to offset it vertically, then shows the menu
    public static boolean setPopupVerticalOffset(@NonNull PopupMenu popupMenu, int yOffsetPx) {
        // Reads PopupMenu's private mPopup field, calls its getPopup() and then setVerticalOffset
        // on that result, all by reflection. Any of the four caught reflection failures is printed
        // and returns false before show() is reached, so in that case the menu does not appear.
        try {
            final Field mPopupField = JSAObjectUtil.getField(PopupMenu.class, "mPopup", true);
            final Object mPopup = mPopupField.get(popupMenu);
            final Method getPopupMethod = JSAObjectUtil.getMethod(mPopup.getClass(), "getPopup");
            final Object popup = getPopupMethod.invoke(mPopup);
            final Method setVerticalOffsetMethod = JSAObjectUtil.getMethod(popup.getClass(), "setVerticalOffset", int.class);
            setVerticalOffsetMethod.invoke(popup, yOffsetPx);
            popupMenu.show();
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an array as long as the cursor and indexed by row position; unavailable rows keep 0.
     * For example, rows (id 5, available), (available 0), (id 9) give {5, 0, 9}. The length is
     * therefore the row count, not the count of available releases. The shared cursor is left
     * after the last row.
     */
    private long[] getAvailableReleaseIds(Cursor cursor) {
        if(cursor == null) {
            throw new IllegalArgumentException();
        }

        long[] releaseIds = new long[cursor.getCount()];

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            boolean isAvailable = true;

            final int columnIndex = cursor.getColumnIndex("sdirelease_available");
            if(columnIndex != -1 && cursor.getInt(columnIndex) == 0) {
                isAvailable = false;
            }

            if(isAvailable) {
                releaseIds[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex("sdirelease_id"));
            }
            cursor.moveToNext();
        }

        return releaseIds;
    }

    private static String getReleaseLabel(int sortType, boolean showLocalMusicOnly, boolean showOnDeviceOnly) {
        return SDIRelease.buildSortedSelect(sortType, showLocalMusicOnly, showOnDeviceOnly);
    }

    /**
     * Puts adapter position 0, the spacer view, yOffset pixels from the top; a negative offset
     * moves it partly above the top edge.
     */
    private void scrollToOffset(int yOffset) {
        if(mRecyclerView != null) {
            layoutManager.scrollToPositionWithOffset(0, yOffset);
        }
    }

    /**
     * Same layout as getAvailableReleaseIds, but only rows whose cursor position is marked in the
     * base class's getSelectedPositions get an id; every other slot stays 0. Never returns null.
     */
    private long[] getSelectedReleaseIds(Cursor cursor) {
        if(cursor == null) {
            throw new IllegalArgumentException();
        }

        long[] releaseIds = new long[cursor.getCount()];

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            if(getSelectedPositions().get(cursor.getPosition())) {
                boolean isAvailable = true;

                final int columnIndex = cursor.getColumnIndex("sdirelease_available");
                if(columnIndex != -1 && cursor.getInt(columnIndex) == 0) {
                    isAvailable = false;
                }

                if(isAvailable) {
                    releaseIds[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex("sdirelease_id"));
                }
            }

            cursor.moveToNext();
        }

        return releaseIds;
    }

    private static String[] getArtistSelectionArgs(long artistId) {
        return SDIRelease.idArgs(artistId);
    }

    /**
     * Builds the adapters first, then links scrolling in both directions. Local scrolls publish
     * the list's vertical offset. Every value on the host's subject scrolls the list to that
     * offset, including the latest value, which a BehaviorSubject replays on subscribe. listener
     * must already be set by onAttach.
     */
    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
        setupAdapters();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                behaviorSubject.onNext(recyclerView.computeVerticalScrollOffset());
            }
        });

        // keep the list scrolled in step with the offset published by the host
        behaviorSubject = listener.getBehaviorSubject();
        subscription = behaviorSubject.subscribe((Action1) new Action1() {
            @Override public void call(Object o) {
                // Values are the Integer offsets published by the list or the host; null values
                // are ignored.
                if(o != null) {
                    if(layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(0, (Integer) o);
                    }
                }
            }
        });

        // Applies the host's last known offset straight away, so a recreated view starts at the
        // same scroll position.
        scrollToOffset(listener.getScrollOffset());
    }

    /**
     * The spacer view goes first and then the cursor adapter, so adapter position p maps to cursor
     * row p - 1. The cursor adapter starts with this.cursor, which is null on a first creation and
     * filled by onLoadFinished.
     */
    private void setupAdapters() {
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        cursorAdapter = new SDIMusicArtistDetailsCursorRecyclerAdapter(getActivity(), this.cursor, this, mModel);
        cursorAdapter.setOnItemClickListener(this);

        mergeAdapter = new JSAMergeRecyclerAdapter(getActivity());
        mergeAdapter.addView(LayoutInflater.from(getActivity()).inflate(R.layout.section_header_subheader_spacer, mRecyclerView, false));
        mergeAdapter.addAdapter(cursorAdapter);

        mRecyclerView.setAdapter(mergeAdapter);
    }

    /**
     * Does nothing until the fragment is added and its view inflated. While loading, the list is
     * hidden but keeps its space, and the loading layout is pushed down by the list's height. It
     * only shows once the list has a nonzero measured height; otherwise it stays gone. Also
     * refreshes the header's action state.
     */
    private void updateLoadingState() {
        if(!(isAdded() && viewReady)) {
            return;
        }

        updateActionState();

        mRecyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.mLoadingLayout.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.topMargin = mRecyclerView.getHeight();
        }

        this.mLoadingLayout.requestLayout();

        mLoadingLayout.setVisibility(loading && mRecyclerView.getHeight() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the more menu again on each click, with only the items that apply: play, view artist
     * and queue when some row is playable; share when the artist has releases and sharing is on;
     * add to playlist when playlists are on. Item ids are the enum ordinals, which the click
     * listener compares against.
     */
    private void showPopupMenu() {
        if(!isAdded()) {
            return;
        }

        final Activity activity = getActivity();
        final boolean isPlaylistEnabled = mRuntimeConfig.isPlaylistEnabled();
        final boolean hasReleases = artist != null && artist.hasReleases();
        final boolean isShareEnabled = hasReleases && mRuntimeConfig.isShareEnabled();
        final List<PopupMenuItems> enabledMenuItems = new ArrayList<PopupMenuItems>();

        if(cursor != null && hasPlayableRelease(activity, cursor)) {
            enabledMenuItems.add(PopupMenuItems.PLAY_ALL);
            enabledMenuItems.add(PopupMenuItems.VIEW_ARTIST);
            enabledMenuItems.add(PopupMenuItems.QUEUE_ALL);
        }
        if(isShareEnabled) {
            enabledMenuItems.add(PopupMenuItems.SHARE);
        }
        if(isPlaylistEnabled) {
            enabledMenuItems.add(PopupMenuItems.ADD_TO_PLAYLIST);
        }

        // Anchored to the host's more button. The offset of minus the button's height moves the
        // menu up by that height, and setPopupVerticalOffset also shows the menu.
        popupMenu = new PopupMenu(getActivity(), listener.getMoreButton());

        // add menu items
        for(PopupMenuItems item : enabledMenuItems) {
            popupMenu.getMenu().add(Menu.NONE, item.ordinal(), Menu.NONE, item.getTitle());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(PopupMenuItems.PLAY_ALL.ordinal() == item.getItemId()) {
                    playAllReleaseSongs();
                } else if(PopupMenuItems.VIEW_ARTIST.ordinal() == item.getItemId()) {
                    openArtistScreen();
                } else if(PopupMenuItems.QUEUE_ALL.ordinal() == item.getItemId()) {
                    queueAllSongs();
                } else if(PopupMenuItems.SHARE.ordinal() == item.getItemId()) {
                    shareArtist();
                }
                else if(PopupMenuItems.ADD_TO_PLAYLIST.ordinal() == item.getItemId()) {
                    addReleasesToPlaylist();
                }
                return false;
            }
        });

        setPopupVerticalOffset(popupMenu, -listener.getMoreButton().getHeight());
    }

    /**
     * Passes every available release to the host's playlist dialog with removable false, with 0 in
     * the slots of unavailable rows. Analytics receive the array length, which is the row count.
     */
    private void addReleasesToPlaylist() {
        if(!isAdded() || cursor == null) {
            return;
        }

        long[] releaseIds = getAvailableReleaseIds(cursor);
        listener.addToPlaylist(releaseIds, false);

        SDIAnalyticsUtil.trackAddReleases(releaseIds.length);
        SDIAnalyticsUtil.trackEvent("Release", "Add to", releaseIds.length);
    }

    /**
     * Only acts when some row is playable. It then clears the play queue, queues the available
     * releases with the shuffle preference, shows progress and the result, and starts playback.
     */
    private void playAllReleaseSongs() {
        if(!isAdded() || !hasPlayableRelease(getActivity(), cursor)) {
            return;
        }

        SDIAnalyticsUtil.trackPlayAll();

        if(cursor != null) {
            final boolean shuffle = mModel.getPreferencesModel().isShuffle();
            SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(getAvailableReleaseIds(cursor), shuffle);
            builder.setClearQueue(true);
            builder.setProgressDialog(true, getActivity());
            builder.setShowResult(true);
            builder.setStartPlayback(true);
            new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
        }
    }

    /**
     * Same as playAllReleaseSongs, but without the playable check and without starting playback;
     * the queue is still cleared first.
     */
    private void queueAllSongs() {
        if(!isAdded() || cursor == null) {
            return;
        }

        final boolean shuffle = mModel.getPreferencesModel().isShuffle();
        SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(getAvailableReleaseIds(cursor), shuffle);
        builder.setClearQueue(true);
        builder.setProgressDialog(true, getActivity());
        builder.setShowResult(true);

        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
    }

    private void shareArtist() {
        if(artist == null) {
            return;
        }

        SDIUiShareUtil.shareArtist(getActivity(), artist);
    }

    /**
     * Uses the loaded artist's name and type when available, otherwise the intent's name and type
     * 1. The screen is opened by extraId, not artistId.
     */
    private void openArtistScreen() {
        final String artistName = artist != null ? artist.getName() : this.artistName;
        final int type = artist != null ? artist.getType() : 1;
        SDIScreenSizeHelper.openArtist(getActivity(), extraId, type, artistName);
    }

    @Override
    public void resetList() {
    }

    // region RecyclerCursorBaseFragment Implementation

    protected JSACustomCursorRecyclerAdapter getCursorAdapter() {
        return cursorAdapter;
    }

    protected int getHeaderCount() {
        // the spacer view added ahead of the releases in the merge adapter
        return 1;
    }

    /**
     * Compares the four values the loader was last given with the current artist id and model
     * settings; any difference means the cursor is stale, for example when the sort type changed
     * while the fragment was stopped. Returns false when no loader exists yet.
     */
    protected boolean hasLoaderParamsChanged() {
        if(loader != null) {
            final SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
            final SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
            final int sortType = yourMusicModel.getSortType();
            final boolean shuffle = preferencesModel.isShuffle();
            final boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

            if(SDIMusicArtistDetailsFragment.SimpleLoader.getArtistId(loader) != artistId
                    || SDIMusicArtistDetailsFragment.SimpleLoader.getSortType(loader) != sortType
                    || SDIMusicArtistDetailsFragment.SimpleLoader.isShuffle(loader) != shuffle
                    || SDIMusicArtistDetailsFragment.SimpleLoader.isShowOnDeviceOnly(loader) != showOnDeviceOnly) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the current values into the loader's volatile fields before reload, so the background
     * query that reload triggers reads them. Does nothing before onActivityCreated has obtained
     * the loader.
     */
    protected void reloadCursor() {
        if(loader == null) {
            return;
        }

        final SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        final SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
        final int sortType = yourMusicModel.getSortType();
        final boolean shuffle = preferencesModel.isShuffle();
        final boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

        SDIMusicArtistDetailsFragment.SimpleLoader.setArtistId(loader, artistId);
        SDIMusicArtistDetailsFragment.SimpleLoader.setSortType(loader, sortType);
        SDIMusicArtistDetailsFragment.SimpleLoader.setShuffle(loader, shuffle);
        SDIMusicArtistDetailsFragment.SimpleLoader.setShowOnDeviceOnly(loader, showOnDeviceOnly);
        loader.reload();
    }

    protected void refreshAdapter() {
        if(cursorAdapter != null) {
            cursorAdapter.notifyDataSetChanged();
        }
    }

    protected int[] getActionModeMenuIds() {
        return new int[] { R.menu.releases_selection };
    }

    /**
     * Unlike the cursor walkers, this treats a missing available column as unavailable. It also
     * moves the adapter's cursor to the given position.
     */
    @Override
    protected boolean isPositionAvailable(int position) {
        final Cursor cursor = getCursorAdapter().getCursor();
        cursor.moveToPosition(position);

        final int columnIndex = cursor.getColumnIndex("sdirelease_available");

        return columnIndex != -1 && cursor.getInt(columnIndex) != 0;
    }

    /**
     * With nothing selected, or when the fragment is detached, the item is unhandled. Otherwise
     * this class's own items are tried first, then the base class's.
     */
    @Override
    public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
        if(getSelectedCount() == 0 || !isAdded()) {
            return false;
        }

        if(!handleActionItem(mode, item) && !super.onActionItemSelected(mode, item)) {
            return false;
        }

        return true;
    }

    /**
     * Builds the selected ids, with 0 for unselected or unavailable rows. An empty cursor gives a
     * zero-length array, which counts as handled with nothing done; so does a missing host. Each
     * recognised item finishes the action mode before doing its work.
     */
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
        long[] releaseIds = getSelectedReleaseIds(cursor);

        if(releaseIds == null || releaseIds.length == 0 || listener == null) {
            return true;
        }

        if(item.getItemId() == R.id.mnuDownload) {
            SDIAnalyticsUtil.trackDownload(releaseIds.length);

            mode.finish();
            listener.download(releaseIds);
            return true;
        }

        else if(item.getItemId() == R.id.mnuAddToPlaylist) {
            SDIAnalyticsUtil.trackAddToPlaylist(releaseIds.length);

            mode.finish();
            listener.addToPlaylist(releaseIds, false);

            SDIAnalyticsUtil.trackEvent("Release", "Add to", releaseIds.length);
            return true;
        }

        else if(item.getItemId() == R.id.mnuQueueAll) {
            mode.finish();

            SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(releaseIds, mModel.getPreferencesModel().isShuffle());
            builder.setClearQueue(true);
            builder.setShowResult(true);
            builder.setProgressDialog(true, getActivity());
            new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mContext, builder).execute();

            SDIAnalyticsUtil.trackQueueAll(releaseIds.length);
            return true;
        }

        else if(item.getItemId() == R.id.mnuInfo) {
            // When the preferences allow downloads, the selected releases are queued directly.
            // Otherwise a dialog is shown, action mode stays open, and execution falls through to
            // return false.
            SDIAnalyticsUtil.trackDownloadRequest(releaseIds.length);

            if(!mModel.getPreferencesModel().canDownload()) {
                SDIDialogUtil.showDialog(getActivity(), mModel);
            } else {
                mode.finish();
                downloadReleases(releaseIds);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActionModeClosed() {
        // do nothing
    }

    // endregion

    public boolean hasDownloadableRelease() {
        // Returns true at the first available row that has type 0, a release date that has passed,
        // and a cache state that is not cached; a missing cache state parses to DEFAULT. Throws
        // when nothing has loaded yet, and moves the shared cursor.
        if(cursor == null) {
            throw new IllegalArgumentException();
        }

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final int releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
            final boolean isDownloadable = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate"))) && releaseType == 0;

            boolean isAvailable = true;

            final int columnIndex = cursor.getColumnIndex("sdirelease_available");
            if(columnIndex != -1 && cursor.getInt(columnIndex) == 0) {
                isAvailable = false;
            }

            if(isDownloadable && isAvailable) {
                final SDIRelease.CacheState cacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState.DEFAULT);

                if(!cacheState.isCached()) {
                    return true;
                }
            }

            cursor.moveToNext();
        }

        return false;
    }

    /**
     * Header actions are enabled only while an open cursor still has a release to download. The
     * downloading flag also requires the download queue to hold this artist. Needs listener, which
     * onAttach sets.
     */
    private void updateActionState() {
        final boolean isEnabled = cursor != null && !cursor.isClosed() && hasDownloadableRelease();
        final boolean isDownloading = isEnabled && mDownloadQueue.isArtistQueued(artistId);
        listener.setActionsEnabled(isEnabled, isDownloading);
    }

    /**
     * Ignores other loaders in the activity's manager. The cast needs the CloneableCursorProxy
     * that SimpleLoader returns. The raw cursor is kept for the action helpers, while the adapter
     * gets it wrapped. loading is cleared before the final updateLoadingState, so the list becomes
     * visible and the loading layout gone.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
            return;
        }

        this.cursor = (JSACursorProxy.CloneableCursorProxy) cursor;
        Cursor adapterCursor = cursor;
        if(cursor != null) {
            adapterCursor = new JSACursorProxy.BackgroundCursorProxy(cursor);
        }
        if(adapterCursor != null) {
            cursorAdapter.changeCursor(adapterCursor);
            cursorAdapter.notifyDataSetChanged();
        }
        if(artist != null) {
            updateLoadingState();
        }
        loading = false;
        updateLoadingState();
    }

    /**
     * Finished or processed locker pages and release cache changes rerun the query; network
     * changes only rebind the rows.
     */
    @Override
    public void onAction(String action, Intent intent) {
        if(action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
            reloadCursor();
        } else if(action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {
            reloadCursor();
        } else if(action.equals("network_state_changed")) {
            refreshAdapter();
        } else if(action.equals("release_cache_state_updated")) {
            reloadCursor();
        }
    }

    /**
     * When the base class leaves the click unhandled, the adapter position minus the spacer view
     * gives the cursor row, so position 3 reads row 2. The release screen opens only once the
     * artist has loaded; before that the click returns false.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if(!super.onItemClick(view, position)) {
            final Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToPosition(position - getHeaderCount());
            final long releaseId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String artistName = artist != null ? artist.getName() : this.artistName;

            if(artist != null && artistName != null) {
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String image = cursor.getString(cursor.getColumnIndex("image"));
                SDIMusicReleaseDetailsActivity.start(getActivity(), releaseId, title, artistId, artistName, SDIRelease.getDetailsFromCursor(cursor), image);
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters here. The ids must be read before the loader is created, because
     * onCreateLoader queries by artistId, and setupRecyclerView needs the listener from onAttach.
     * setRetainInstance keeps fields such as loader and cursor across configuration changes.
     * Missing extras throw IllegalArgumentException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        if(SDIApplication.isDebug()) {
            JSALogUtil.logMethodCall();
        }

        final Bundle extras = getActivity().getIntent().getExtras();
        if(extras == null) {
            throw new IllegalArgumentException();
        }

        artistId = extras.getLong(EXTRA_ARTIST_ID, -1L);
        extraId = extras.getLong(EXTRA_RELEASE_ID, -1L);
        artistName = extras.getString(EXTRA_ARTIST_NAME);

        final Loader existingLoader = getActivity().getSupportLoaderManager().getLoader(JSALoaderUtil.getLoaderId(getClass()));
        if(loader != null && loader.isStarted()) {
            loader = (SDIMusicArtistDetailsFragment.SimpleLoader) existingLoader;
        } else {
            // initLoader returns the manager's existing loader with this id if there is one;
            // otherwise it calls onCreateLoader.
            loader = (SDIMusicArtistDetailsFragment.SimpleLoader) getActivity().getSupportLoaderManager()
                    .initLoader(JSALoaderUtil.getLoaderId(getClass()), null, this);
        }

        // The artist row loads alongside the releases; its result is written to artist and
        // artistName on the main thread.
        new LoadArtistAsyncTask(this, getActivity(), artistId, extraId).execute();

        broadcastHandler = new JSABroadcastHandler(getActivity(), this);
        broadcastHandler.addAction("track_cache_state_updated");
        broadcastHandler.addAction("release_cache_state_updated");
        broadcastHandler.addAction("network_state_changed");
        broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
        broadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");

        setupRecyclerView();

        listener.getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPopupMenu();
            }
        });
        // The header's play button queues downloads of every available release through
        // downloadReleases; it does not start playback.
        listener.getPlayButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(cursor != null) {
                    downloadReleases(getAvailableReleaseIds(cursor));
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FragmentListener.
        listener = (FragmentListener) getActivity();
    }

    /**
     * Returns null for any other id. Sets loading first so the loading layout can show, then
     * copies the current sort, shuffle and on-device settings into the new loader; later changes
     * reach it through reloadCursor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id != JSALoaderUtil.getLoaderId(getClass())) {
            return null;
        }

        loading = true;
        updateLoadingState();

        final int sortType = mModel.getYourMusicModel().getSortType();
        final boolean shuffle = mModel.getPreferencesModel().isShuffle();
        final boolean showOnDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();
        final SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
        return new SDIMusicArtistDetailsFragment.SimpleLoader(getActivity(), readableDatabase, artistId, sortType, shuffle, showOnDeviceOnly);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(2130903157, container, false);
        ButterKnife.inject(this, view);
        // Set only after ButterKnife has filled the injected views, since updateLoadingState uses
        // them.
        viewReady = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the scroll subscription and dismisses any open menu before ButterKnife clears the
        // views.
        if(subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if(popupMenu != null) {
            popupMenu.dismiss();
        }

        ButterKnife.reset(this);
    }

    /**
     * Sort, on-device and local-music changes rerun the query; storage folder changes rebind the
     * rows; download queue changes only refresh the header's enabled and downloading state.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if(event.equals("sort_type")) {
            reloadCursor();
        } else if(event.equals("show_on_device_only")) {
            reloadCursor();
        } else if(event.equals("show_local_music")) {
            reloadCursor();
        } else if(event.equals("storage_folder_state")) {
            refreshAdapter();
        } else if(event.equals("download_queue_tracks")) {
            updateActionState();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
            return;
        }

        // Detaches the adapter from the loader's data when the loader is reset; the cursor field
        // keeps its last value.
        cursorAdapter.changeCursor((Cursor) null);
        cursorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receivers and the model listener are paired with their removal in onStop. A settings
        // change made while stopped reruns the query; otherwise the rows are only rebound.
        broadcastHandler.register();
        mModel.addListener(this);

        if(hasLoaderParamsChanged()) {
            reloadCursor();
        } else {
            refreshAdapter();
        }

        SDIApplication.getTracker().trackScreen("Your music artist albums");
        SDIHelper.updateActivity(getActivity());
        updateLoadingState();
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastHandler.unregister();
        mModel.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The artist screen that holds the release list: its header's buttons and the list's scroll
     * offset, which the screen shares with its header.
     */
    public interface FragmentListener {

        /** @return the subject the list's scroll offset (an Integer) is published on */
        BehaviorSubject<Integer> getBehaviorSubject();

        /** @return the last scroll offset of the list */
        int getScrollOffset();

        /** @return the header's "more" button, the anchor of the artist's menu */
        View getMoreButton();

        /** @return the header's play (download all) button */
        View getPlayButton();

        /** Offers to add the releases to a playlist. */
        void addToPlaylist(long[] releaseIds, boolean removable);

        /** Downloads the releases. */
        void download(long[] releaseIds);

        /** Enables the header's actions; {@code isDownloading}: the artist's releases are being downloaded. */
        void setActionsEnabled(boolean isEnabled, boolean isDownloading);
    }

    /** The items of the artist's "more" menu; an item's id is its ordinal. */
    enum PopupMenuItems {
        /**
         * Declaration order fixes the ordinals used as menu ids; both adding items and handling
         * clicks go through ordinal(), so the two stay in step.
         */
        PLAY_ALL(R.string.music_artist_menu_play_all),
        VIEW_ARTIST(R.string.music_artist_menu_view_artist),
        QUEUE_ALL(R.string.music_artist_menu_queue_all),
        SHARE(R.string.music_artist_menu_share),
        ADD_TO_PLAYLIST(R.string.music_artist_menu_add_to_playlist);

        private final int titleResId;

        PopupMenuItems(int titleResId) {
            this.titleResId = titleResId;
        }

        /** @return the title's string resource */
        public int getTitle() {
            return titleResId;
        }
    }

    /**
     * Loads the artist's releases ({@link SDIRelease#buildSortedSelect}, the artist and its proxy
     * artist) in the background, as a cursor that can run its query again.
     */
    static class SimpleLoader extends JSAAbstractCursorLoader {

        private final SQLiteDatabase db;
        /**
         * Volatile because reloadCursor sets these on the main thread while loadInBackground reads
         * them on the loader's worker thread.
         */
        private volatile long artistId;
        private volatile int sortType;
        private volatile boolean shuffle;
        private volatile boolean showOnDeviceOnly;

        SimpleLoader(Context context, SQLiteDatabase db, long artistId, int sortType, boolean shuffle, boolean showOnDeviceOnly) {
            // Keeps the application context rather than the activity, since the loader manager can
            // keep the loader across activity recreation.
            super(context.getApplicationContext());
            this.db = db;
            this.artistId = artistId;
            this.sortType = sortType;
            this.shuffle = shuffle;
            this.showOnDeviceOnly = showOnDeviceOnly;
        }

        static long getArtistId(SimpleLoader loader) {
            return loader.artistId;
        }

        static void setArtistId(SimpleLoader loader, long artistId) {
            loader.artistId = artistId;
        }

        static int getSortType(SimpleLoader loader) {
            return loader.sortType;
        }

        static void setSortType(SimpleLoader loader, int sortType) {
            loader.sortType = sortType;
        }

        static boolean isShuffle(SimpleLoader loader) {
            return loader.shuffle;
        }

        static void setShuffle(SimpleLoader loader, boolean shuffle) {
            loader.shuffle = shuffle;
        }

        static boolean isShowOnDeviceOnly(SimpleLoader loader) {
            return loader.showOnDeviceOnly;
        }

        static void setShowOnDeviceOnly(SimpleLoader loader, boolean showOnDeviceOnly) {
            loader.showOnDeviceOnly = showOnDeviceOnly;
        }

        /** Loads the releases again, with the values set since. */
        void reload() {
            onContentChanged();
        }

        @Override
        public Cursor loadInBackground() {
            // The local-music flag is always true here, whatever the preferences say. args[0] is
            // bound twice, once for the artist and once for its proxy artist. getCount forces the
            // query to run on the background thread, before the cursor is handed to the main
            // thread.
            final String sql = SDIRelease.buildSortedSelect(sortType, true, showOnDeviceOnly);
            final String[] args = getArtistSelectionArgs(artistId);
            final String[] selectionArgs = new String[]{args[0], args[0]};
            final Cursor result = new JSACursorProxy.CloneableCursorProxy(db.rawQuery(sql, selectionArgs), sql, selectionArgs);
            result.getCount();
            return result;
        }
    }

    /** Loads the artist of the screen (by database id) and shows it when loaded. */
    static class LoadArtistAsyncTask extends AsyncTask<Void, Void, SDIArtist> {

        private final SDIMusicArtistDetailsFragment fragment;
        private final Context context;
        private final long artistId;
        private final long sdiId;

        /**
         * Stores the application context; the fragment itself is referenced until the task
         * completes.
         */
        LoadArtistAsyncTask(SDIMusicArtistDetailsFragment fragment, Context context, long artistId, long sdiId) {
            this.fragment = fragment;
            this.context = context.getApplicationContext();
            this.artistId = artistId;
            this.sdiId = sdiId;
        }

        @Override
        protected SDIArtist doInBackground(Void... params) {
            // Looks up by artistId first. Only when that finds nothing and an extra id was given
            // (not -1) does it search by that id, passing 0 as the third argument. For example,
            // artistId -1 and sdiId 42 run the second lookup if the first returns null.
            final SQLiteDatabase db = fragment.mDbHelper.getReadableDatabase();
            final SDIArtist artist = SDIArtist.findById(db, artistId);
            return artist != null || sdiId == -1 ? artist : SDIArtist.findBySdiId(db, sdiId, 0);
        }

        @Override
        protected void onPostExecute(SDIArtist result) {
            // Runs on the main thread. The intent's name is kept when the artist or its name is
            // null. updateLoadingState also refreshes the header's actions; the artist's
            // hasReleases is read the next time the menu is built.
            fragment.artist = result;
            if (result != null && result.getName() != null) {
                fragment.artistName = result.getName();
            }
            fragment.updateLoadingState();
        }
    }
}

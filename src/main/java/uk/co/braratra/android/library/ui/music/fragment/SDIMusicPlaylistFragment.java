/*
 * Shows one playlist's tracks in a recycler list under a collapsing header of up to four cover
 * images, and lets the user play, shuffle, download, reorder, rename and remove them.
 * onActivityCreated reads the playlist id and name from the host activity's intent, builds the
 * adapter, art listeners and buttons, then calls loadTracks. loadTracks picks a data hub query by
 * id and delivers the result on the main thread to LoadTracksSubscriber, which fills the shared
 * tracks list through setTracks; setTracks refreshes the adapter, the header and the options menu.
 * Removals, deletions and several model property events all end in another loadTracks call, so the
 * screen reloads from the data hub instead of editing the list in place. Model events are received
 * only between onStart and onStop, and the load and remove subscribers still held are unsubscribed
 * in onDestroy.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAKeyboardUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.adapter.SDIPlaylistTrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDITrackUtil.TrackRowClickAction;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.recyclerutil.SimpleItemTouchHelperCallback;

/**
 * Acts as its own listener for app bar offsets, model property events, adapter row callbacks and
 * the rename dialog, so each of those callbacks reaches the methods below directly.
 */
public class SDIMusicPlaylistFragment extends SDIActionModeRecyclerBaseFragment implements AppBarLayout.OnOffsetChangedListener, JSAOnEventListener<JSAPropertyChangeEvent>, SDIPlaylistTrackRecyclerAdapter.PlaylistAdapterListener, SDIRenamePlaylistDialogFragment.RenamePlaylistFragmentListener {

    /**
     * The same list object is handed to the adapter and to the header helpers, and setTracks
     * clears and refills it in place before notifying the adapter.
     */
    private final List<SDIPlayableItem> tracks;
    /**
     * Starts at INITIAL; LoadTracksSubscriber moves it to EMPTY or LOADED and handleLoadError to
     * ERROR, and each change invalidates the options menu.
     */
    SDIMusicPlaylistFragment.PLAYLIST_STATE playlistState;
    /**
     * Cast from the host activity in onActivityCreated, so a host that does not implement
     * FragmentListener fails there with a ClassCastException.
     */
    private SDIMusicPlaylistFragment.FragmentListener fragmentListener;
    @Inject
    SDIDataHub mDataHub;
    @Inject
    SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
    @Inject
    SDIDownloadQueue mDownloadQueue;
    @Inject
    SDIApplicationModel mModel;
    @InjectView(R.id.app_bar_layout)
    AppBarLayout mAppBarLayout;
    @InjectView(R.id.collapsing_toolbar_layout)
    CollapsingToolbarLayout mCollapsingToolbarLayout;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.content_layout)
    ViewGroup mContentLayout;
    @InjectView(R.id.album_art1)
    SDIVolleyNetworkImageView mAlbumArt1;
    @InjectView(R.id.album_art2)
    SDIVolleyNetworkImageView mAlbumArt2;
    @InjectView(R.id.album_art3)
    SDIVolleyNetworkImageView mAlbumArt3;
    @InjectView(R.id.album_art4)
    SDIVolleyNetworkImageView mAlbumArt4;
    @InjectView(R.id.download_all_image_view)
    ImageView mDownloadAllImageView;
    @InjectView(R.id.edit_image_view)
    ImageView mEditImageView;
    @InjectView(R.id.shuffle_fab)
    FloatingActionButton mShuffleFab;
    @InjectView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    /**
     * Set only after ButterKnife has injected the views, so updateHeader can skip work while the
     * view fields are still unset.
     */
    private boolean viewCreated;
    /**
     * Holds -1 until onActivityCreated reads the intent extra; the value -20 switches loading to
     * getLocalTracks, hides the edit button, turns off drag reordering and makes the action-mode
     * item delete tracks instead of removing them from the playlist.
     */
    private long playlistId;
    private String playlistName;
    /**
     * Holds the same icon-tint switch as onOffsetChanged; addAppBarListener also registers the
     * fragment itself, so both run on every offset change.
     */
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener;
    /**
     * Replaced on each loadTracks call, so onDestroy unsubscribes the most recent load.
     */
    private Subscriber<List<? extends SDIPlayableItem>> loadSubscriber;
    private Subscriber<SDIPlaylist> playlistRemoveSubscriber;
    private Subscriber<Boolean> deleteSubscriber;
    private SDIPlaylistTrackRecyclerAdapter adapter;
    /**
     * Created only when initRecyclerView sees an id other than -20; startDrag depends on it.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Each of the four listeners is bound to one header image view by initAlbumArtListeners, and
     * loadAlbumArt fills them in index order.
     */
    private SDIMusicPlaylistFragment.AlbumArtListener albumArtListener1;
    private SDIMusicPlaylistFragment.AlbumArtListener albumArtListener2;
    private SDIMusicPlaylistFragment.AlbumArtListener albumArtListener3;
    private SDIMusicPlaylistFragment.AlbumArtListener albumArtListener4;

    public SDIMusicPlaylistFragment() {
        tracks = new ArrayList();
        playlistState = SDIMusicPlaylistFragment.PLAYLIST_STATE.INITIAL;
        playlistId = -1L;
    }

    /**
     * Counts tracks with a non-empty image URL, stopping at four, and shows the second, third and
     * fourth art views only when at least two, three or four such tracks exist. For example, three
     * tracks with URLs and one without give a count of 3: views two and three become visible and
     * view four is gone. The first view's visibility is never changed here.
     */
    public static void updateAlbumArtVisibility(View albumArt2View, View albumArt3View, View albumArt4View, List<? extends SDIPlayableItem> tracks) {
        int trackArtUrlCount = 0;
        Iterator iterator = tracks.iterator();

        while(iterator.hasNext()) {
            if(!TextUtils.isEmpty(((SDIPlayableItem)iterator.next()).getImageUrl())) {
                ++trackArtUrlCount;
            }

            // Stops early because no more than four art views exist, so further counting cannot
            // change the result.
            if(trackArtUrlCount == 4) {
                break;
            }
        }

        int visibility;
        if(trackArtUrlCount > 1) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        albumArt2View.setVisibility(visibility);
        if(trackArtUrlCount > 2) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        albumArt3View.setVisibility(visibility);
        if(trackArtUrlCount > 3) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        albumArt4View.setVisibility(visibility);
    }

    /**
     * Shared by all four subscribers' onError, not just loads. The message appears only for a
     * playlist database exception, but every error sets the ERROR state, redraws the header and
     * rebuilds the menu.
     */
    private void handleLoadError(Throwable e) {
        if(e instanceof SDIDatabaseHub.PlaylistDatabaseException) {
            SDIUiTrackUtil.showMessage(this.getActivity(), this.mContentLayout, this.getString(2131296687));
        }

        this.playlistState = SDIMusicPlaylistFragment.PLAYLIST_STATE.ERROR;
        this.updateHeader();
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * The adapter must be notified after the list is refilled, and the header and menu are
     * refreshed afterwards so that they read the new contents and state.
     */
    private void setTracks(List<? extends SDIPlayableItem> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        this.adapter.notifyDataSetChanged();
        this.updateHeader();
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * The streaming and download flags come from the static application model, while the injected
     * model is passed to canDownload. A refused track shows the restricted dialog and is not
     * enqueued.
     */
    private void downloadTrack(SDIPlayableItem track) {
        boolean isStreamingAllowed = SDIApplication.getApplicationModel().isStreamingEnabled();
        boolean isDownloadAllowed = SDIApplication.getApplicationModel().isDownloadEnabled();
        if(!track.canDownload(isStreamingAllowed, isDownloadAllowed, this.mModel)) {
            SDIDownloadUtil.showDownloadRestrictedDialog(this.getActivity(), isStreamingAllowed, isDownloadAllowed, this.mModel, 1);
            return;
        }

        this.mDownloadQueue.enqueueTrack(track.getTrackId());
    }

    /**
     * Picks up to four random covers from the tracks and loads each into the matching listener's
     * view at the given size. For example, six tracks of which only two have any URL start two
     * loads, into listeners one and two, and leave views three and four untouched. With no usable
     * URL, the first view gets a placeholder resource. Each call shuffles again, so repeated
     * header updates can show different covers.
     */
    public static void loadAlbumArt(SDIMusicPlaylistFragment.AlbumArtListener listener1, SDIMusicPlaylistFragment.AlbumArtListener listener2, SDIMusicPlaylistFragment.AlbumArtListener listener3, SDIMusicPlaylistFragment.AlbumArtListener listener4, int width, int height, List<? extends SDIPlayableItem> tracks) {
        // Shuffles a copy so the caller's list, which here is the adapter's data, keeps its order.
        ArrayList shuffledTracks = new ArrayList(tracks);
        Collections.shuffle(shuffledTracks);
        ArrayList urls = new ArrayList();
        Iterator iterator = shuffledTracks.iterator();

        // collect up to four artwork urls, preferring the sized image url
        while(iterator.hasNext()) {
            SDIPlayableItem track = (SDIPlayableItem)iterator.next();
            // A track with neither a sized URL nor a plain URL is skipped and does not take a
            // slot.
            if(!TextUtils.isEmpty(track.getSizedImageUrl(width))) {
                urls.add(new JSATuple(Long.valueOf(track.getArtworkId()), track.getSizedImageUrl(width)));
            } else if(!TextUtils.isEmpty(track.getImageUrl())) {
                urls.add(new JSATuple(Long.valueOf(track.getArtworkId()), track.getImageUrl()));
            }

            if(urls.size() == 4) {
                break;
            }
        }

        if(urls.size() == 0) {
            listener1.getImageView().setImageResource(2130838171);
        } else {
            // Runs at most urls.size() times; with two URLs, only indexes 0 and 1 load, and
            // listeners three and four receive nothing.
            for(int index = 0; index < 4; ++index) {
                if(index == urls.size()) {
                    break;
                }

                JSATuple url = (JSATuple)urls.get(index);
                switch(index) {
                    case 0:
                        // Each tuple carries the artwork id first and the URL second, and both are
                        // passed to the shared image-loading helper together with the requested
                        // size.
                        SDIVolleyImageLoaderUtil.loadImage(listener1.getImageLoader(), listener1, (String)url.getSecond(), 0, ((Long)url.getFirst()).longValue(), false, width, height);
                        break;
                    case 1:
                        SDIVolleyImageLoaderUtil.loadImage(listener2.getImageLoader(), listener2, (String)url.getSecond(), 0, ((Long)url.getFirst()).longValue(), false, width, height);
                        break;
                    case 2:
                        SDIVolleyImageLoaderUtil.loadImage(listener3.getImageLoader(), listener3, (String)url.getSecond(), 0, ((Long)url.getFirst()).longValue(), false, width, height);
                        break;
                    case 3:
                        SDIVolleyImageLoaderUtil.loadImage(listener4.getImageLoader(), listener4, (String)url.getSecond(), 0, ((Long)url.getFirst()).longValue(), false, width, height);
                }
            }
        }
    }

    /**
     * Collects the track ids at every selected position of the shared list, deletes them through
     * the data hub on the io scheduler, and hands the result to DeleteTracksSubscriber on the main
     * thread, which reloads the list when the delete completes.
     */
    private void deleteTracks(SparseBooleanArray selectedTracks) {
        long[] trackIds = new long[selectedTracks.size()];
        int count = 0;

        for(int i = 0; i < tracks.size(); ++i) {
            if(selectedTracks.get(i)) {
                trackIds[count] = tracks.get(i).getTrackId();
                ++count;
            }
        }

        Observable deleteObservable = mDataHub.deleteTracks(trackIds);
        new ArrayList<>();
        deleteSubscriber = new SDIMusicPlaylistFragment.DeleteTracksSubscriber(selectedTracks);
        deleteObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(deleteSubscriber);
    }

    /**
     * Each listener is given the activity as its context, so this must run after the fragment is
     * attached and the views are injected.
     */
    private void initAlbumArtListeners() {
        this.mAlbumArt1.setFadeIn(true);
        this.albumArtListener1 = new SDIMusicPlaylistFragment.AlbumArtListener(this.getActivity(), this.mAlbumArt1);
        this.mAlbumArt2.setFadeIn(true);
        this.albumArtListener2 = new SDIMusicPlaylistFragment.AlbumArtListener(this.getActivity(), this.mAlbumArt2);
        this.mAlbumArt3.setFadeIn(true);
        this.albumArtListener3 = new SDIMusicPlaylistFragment.AlbumArtListener(this.getActivity(), this.mAlbumArt3);
        this.mAlbumArt4.setFadeIn(true);
        this.albumArtListener4 = new SDIMusicPlaylistFragment.AlbumArtListener(this.getActivity(), this.mAlbumArt4);
    }

    /**
     * Depends on playlistId already being set; onActivityCreated assigns it before calling this,
     * so the edit button is hidden for the -20 id and the rename dialog cannot be opened there.
     */
    private void initButtons() {
        this.mDownloadAllImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SDIMusicPlaylistFragment.this.downloadAllTracks();
            }
        });
        this.mEditImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SDIMusicPlaylistFragment.this.showRenameDialog();
            }
        });
        if(this.playlistId == -20L) {
            this.mEditImageView.setVisibility(View.GONE);
        }

    }

    private void addAppBarListener() {
        this.mAppBarLayout.addOnOffsetChangedListener(this);
    }

    /**
     * isUserPlaylist is true for every id except -20, including -1 when the intent carries no id.
     * Only then is an ItemTouchHelper attached, which enables drag and swipe through
     * SimpleItemTouchHelperCallback on the adapter.
     */
    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
        this.mRecyclerView.setLayoutManager(linearLayoutManager);
        this.mRecyclerView.requestDisallowInterceptTouchEvent(true);
        boolean isUserPlaylist = this.playlistId != -20L;
        this.adapter = new SDIPlaylistTrackRecyclerAdapter(this.getActivity(), this.tracks, this, isUserPlaylist);
        this.mRecyclerView.setAdapter(this.adapter);
        if(isUserPlaylist) {
            this.itemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this.adapter));
            this.itemTouchHelper.attachToRecyclerView(this.mRecyclerView);
        }

    }

    /**
     * A fresh subscriber is made on each call, because an Rx subscriber that has already finished
     * cannot be subscribed again.
     */
    private void loadTracks() {
        this.loadSubscriber = new SDIMusicPlaylistFragment.LoadTracksSubscriber();
        if(this.playlistId == -20L) {
            this.loadLocalTracks();
        } else {
            this.loadPlaylistTracks();
        }

    }

    /**
     * Passes the on-device-only and local-music settings to the query, converts its rows with the
     * adapter's static toPlayableItems, runs the query on the io scheduler and delivers the result
     * on the main thread.
     */
    private void loadPlaylistTracks() {
        this.mDataHub.getPlaylistTracks(Long.valueOf(this.playlistId), SDIApplication.getApplicationModel().getMusicSettings().isShowOnDeviceOnly(), SDIApplication.getApplicationModel().getMusicSettings().isShowLocalMusic()).map(SDIPlaylistTrackRecyclerAdapter::toPlayableItems).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.loadSubscriber);
    }

    /**
     * Local tracks arrive as playable items already, so no conversion step is applied.
     */
    private void loadLocalTracks() {
        this.mDataHub.getLocalTracks().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.loadSubscriber);
    }

    /**
     * Does nothing when the fragment is detached. Otherwise ends any action mode and queues the
     * whole list with the queue cleared, shuffled, auto-played and with the player shown.
     */
    private void playAllTracks() {
        if(this.isAdded()) {
            SDIAnalyticsUtil.shuffleAllPlaylists();
            this.finishActionMode();
            SDIQueueTracksForPlayAsyncTask.Builder playAllBuilder = new SDIQueueTracksForPlayAsyncTask.Builder(this.tracks);
            playAllBuilder.setClearQueue(true);
            playAllBuilder.setShuffle(true);
            playAllBuilder.setShowPlayer(true, this.getActivity());
            playAllBuilder.setAutoPlay(true);
            (new SDIQueueTracksForPlayAsyncTask(this.getActivity(), playAllBuilder)).execute(new Void[0]);
        }
    }

    /**
     * Negative positions throw. A position past the adapter's count, or a null item, is ignored.
     * Otherwise the item at that index of the shared list is sent to downloadTrack, so adapter
     * positions must match list indexes.
     */
    public void onItemClicked(int position) {
        if(this.isAdded()) {
            if(position < 0) {
                throw new IllegalArgumentException();
            }

            if(this.adapter == null || position >= this.adapter.getItemCount()) {
                return;
            }

            SDIPlayableItem playableItem = this.tracks.get(position);
            if(playableItem == null) {
                return;
            }

            SDIAnalyticsUtil.downloadTrackPressed();
            this.downloadTrack(playableItem);
        }

    }

    /**
     * Stores the move through the job launcher using the adapter's positions; this method does not
     * reorder the tracks list itself.
     */
    @Override
    public void onItemMoved(int position, int destPosition) {
        this.mDatabasePlaylistJobLauncher.moveTrack(this.playlistId, position, destPosition);
        SDIAnalyticsUtil.reorderPlaylistTracks();
    }

    public void handleIntent(Intent intent) {
    }

    /**
     * itemTouchHelper exists only when initRecyclerView saw an id other than -20.
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        this.itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Keeps the new name so a later rename dialog opens with it, updates the toolbar title,
     * redraws adapter item 0 and hides the keyboard left open by the dialog.
     */
    public void onPlaylistRenamed(@NonNull String playlistName) {
        this.playlistName = playlistName;
        this.mCollapsingToolbarLayout.setTitle(playlistName);
        this.adapter.notifyItemChanged(0);
        JSAKeyboardUtil.hideKeyboard(this.getActivity());
    }

    /**
     * Returns false when nothing is selected. For the one handled menu item, the -20 id deletes
     * the selected tracks and any other id removes them from the playlist, and the action mode is
     * then closed. Other items go to the base class.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if(this.getSelectedCount() == 0) {
            return false;
        } else if(menuItem.getItemId() == 2131821115) {
            if(this.playlistId == -20L) {
                this.deleteTracks(this.getSelectedPositions());
            } else {
                this.removeTracksFromPlaylist(this.getSelectedPositions());
            }

            actionMode.finish();
            return true;
        } else {
            return super.onActionItemClicked(actionMode, menuItem);
        }
    }

    /**
     * When the base class handles the click, this returns false without acting. Otherwise the
     * track reports a row action based on the streaming and download flags and the model; each
     * handled action returns true, and an unlisted action throws.
     */
    @Override
    public boolean onRowClicked(View view, int position) {
        if(super.onRowClicked(view, position)) {
            return false;
        }

        FragmentActivity activity = getActivity();
        SDIPlayableItem playableItem = tracks.get(position);
        int trackCount = adapter.getItemCount();
        long trackId = playableItem.getTrackId();
        SDIStreamModel streamModel = mModel.getStreamModel();
        boolean isStreamingAllowed = SDIApplication.getApplicationModel().isStreamingEnabled();
        boolean isDownloadAllowed = SDIApplication.getApplicationModel().isDownloadEnabled();
        boolean isOfflineMode = streamModel.isOfflineMode();
        // Falls back to NOT_CACHED when the track gives no cache state, and that value feeds the
        // cached flag of the playback toast.
        SDITrack.CacheState cacheState = playableItem.getCacheState(SDITrack.CacheState.NOT_CACHED);
        TrackRowClickAction action = playableItem.getRowClickAction(activity, isStreamingAllowed, isDownloadAllowed, mModel);

        SDIQueueTracksForPlayAsyncTask.Builder builder;
        if(action.equals(TrackRowClickAction.NoAction)) {
            SDIUiTrackUtil.showAvailabilityMessage(playableItem.getAvailability(), activity, this.mContentLayout);
            return true;
        }

        if(action.equals(TrackRowClickAction.CannotPlay)) {
            // The toast receives the cache state, network and wifi connectivity, offline mode and
            // the adapter's item count.
            SDITrackUtil.showPlaybackToast(activity, cacheState != null && cacheState.isCached(), SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected(), true, isOfflineMode, trackCount);
            return true;
        }

        // Both download actions take the same path here: enqueue the track id and show the queued
        // message.
        if(action.equals(TrackRowClickAction.DownloadTrack)) {
            mDownloadQueue.enqueueTrack(trackId);
            SDIUiTrackUtil.showQueuedForDownloadMessage(activity, mContentLayout);
            return true;
        }

        if(action.equals(TrackRowClickAction.DownloadFile)) {
            mDownloadQueue.enqueueTrack(trackId);
            SDIUiTrackUtil.showQueuedForDownloadMessage(activity, mContentLayout);
            return true;
        }

        // For the track already playing, the host activity decides what happens.
        if(action.equals(TrackRowClickAction.PlayingMedia)) {
            fragmentListener.onDelegatedTrackAction();
            return true;
        }

        // Queues the whole list with the queue cleared, starting at the tapped item and showing
        // the player; unlike playAllTracks, it sets no shuffle or auto-play.
        if(action.equals(TrackRowClickAction.PlayMedia)) {
            builder = new SDIQueueTracksForPlayAsyncTask.Builder(tracks);
            builder.setClearQueue(true);
            builder.setStartItem(true, playableItem);
            builder.setShowPlayer(true, getActivity());
            new SDIQueueTracksForPlayAsyncTask(getActivity(), builder).execute(new Void[0]);
            return true;
        }

        if(action.equals(TrackRowClickAction.OpenFile)) {
            SDITrackHelper.TrackFile trackFile = new SDITrackHelper.TrackFile(playableItem.getReleaseId(), trackId, playableItem.getFileFormat(), playableItem.getFilePath(), playableItem.getTrackTitle());
            SDITrackUtil.openTrackFile(getActivity(), trackFile);

            return true;
        }

        throw new IllegalArgumentException("unhandled track row click action: " + action);
    }

    /**
     * Removes by the row's playlist-track id, not its track id, so the item must be a
     * PlaylistTrackItem, which is what loadPlaylistTracks produces through toPlayableItems.
     */
    @Override
    public void onItemRemoved(int position) {
        Observable removeTrackObservable = this.mDataHub.removeTrackFromPlaylist(Long.valueOf(this.playlistId), Long.valueOf(((SDIPlaylistTrackRecyclerAdapter.PlaylistTrackItem) this.tracks.get(position)).getPlaylistTrackId()));
        this.playlistRemoveSubscriber = new SDIMusicPlaylistFragment.RemoveTrackFromPlaylistSubscriber();
        removeTrackObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.playlistRemoveSubscriber);
    }

    @Override
    public boolean onItemLongClicked(View view, int position) {
        return super.onItemLongClicked(view, position);
    }

    protected boolean isItemSelectable(int position) {
        return false;
    }

    protected int[] getMenuResIds() {
        return new int[]{2131886095};
    }

    protected RecyclerView.Adapter getAdapter() {
        return this.adapter;
    }

    protected CharSequence getSelectedCountText() {
        return String.valueOf(this.getSelectedCount());
    }

    /**
     * The analytics call receives selectedTracks.size(). Builds one removal observable per
     * selected index, which relies on the items being PlaylistTrackItem rows; onActionItemClicked
     * sends only ids other than -20 here.
     */
    private void removeTracksFromPlaylist(SparseBooleanArray selectedTracks) {
        SDIAnalyticsUtil.removeTrackFromPlaylist(selectedTracks.size());
        ArrayList observables = new ArrayList();

        for(int i = 0; i < this.tracks.size(); ++i) {
            if(selectedTracks.get(i)) {
                Observable observable = this.mDataHub.removeTrackFromPlaylist(Long.valueOf(this.playlistId), Long.valueOf(((SDIPlaylistTrackRecyclerAdapter.PlaylistTrackItem) this.tracks.get(i)).getPlaylistTrackId()));
                observables.add(observable);
            }
        }

        // Each selected row becomes its own removal observable, and these are combined into one
        // stream, which completes once.
        Observable removeObservable = Observable.merge(observables).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        this.playlistRemoveSubscriber = new SDIMusicPlaylistFragment.RemoveTracksFromPlaylistSubscriber(selectedTracks);
        removeObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.playlistRemoveSubscriber);
    }

    /**
     * Runs only while attached and after the view exists. Visibility is set immediately, but the
     * cover load is posted to the first art view's message queue, so it runs after the current
     * layout pass, using a requested size of 380 by 380 for every cover.
     */
    public void updateHeader() {
        if(this.isAdded() && this.viewCreated) {
            updateAlbumArtVisibility(this.mAlbumArt2, this.mAlbumArt3, this.mAlbumArt4, this.tracks);
            this.mAlbumArt1.post(new Runnable() {
                public void run() {
                    SDIMusicPlaylistFragment.loadAlbumArt(SDIMusicPlaylistFragment.this.albumArtListener1, SDIMusicPlaylistFragment.this.albumArtListener2, SDIMusicPlaylistFragment.this.albumArtListener3, SDIMusicPlaylistFragment.this.albumArtListener4, 380, 380, SDIMusicPlaylistFragment.this.tracks);
                }
            });
            if(this.mShuffleFab != null) {
                if(!JSAArrayUtil.isNullOrEmpty(this.tracks)) {
                    this.mShuffleFab.setVisibility(View.VISIBLE);
                } else {
                    this.mShuffleFab.setVisibility(View.GONE);
                }
            }

            // allTracksDownloaded is true for an empty list, so the download-all button is hidden
            // when there are no tracks.
            this.mDownloadAllImageView.setVisibility(this.allTracksDownloaded() ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Passes this fragment as the rename listener, so onPlaylistRenamed receives the new name.
     */
    public void showRenameDialog() {
        SDIRenamePlaylistDialogFragment renamePlaylistDialogFragment = SDIRenamePlaylistDialogFragment.newInstance(this.playlistName, this.playlistId, this);
        renamePlaylistDialogFragment.show(this.getFragmentManager().beginTransaction(), "RENAME_PLAYLIST_DIALOG");
    }

    /**
     * Returns false at the first track that is not downloaded and true when the iterator runs out,
     * including for an empty list.
     */
    public boolean allTracksDownloaded() {
        Iterator iterator = this.tracks.iterator();

        SDIPlayableItem playableItem;
        do {
            if(!iterator.hasNext()) {
                return true;
            }

            playableItem = (SDIPlayableItem)iterator.next();
        } while(playableItem.isDownloaded());

        return false;
    }

    /**
     * Each track that is not downloaded passes through downloadTrack, so a restricted dialog can
     * appear once for every refused track.
     */
    public void downloadAllTracks() {
        if(this.isAdded()) {
            SDIAnalyticsUtil.downloadAllPressed();
            Iterator iterator = this.tracks.iterator();

            while(iterator.hasNext()) {
                SDIPlayableItem playableItem = (SDIPlayableItem)iterator.next();
                if(!playableItem.isDownloaded()) {
                    this.downloadTrack(playableItem);
                }
            }
        }

    }

    /**
     * Runs the whole setup, and the order matters: the playlist id must be set before
     * initRecyclerView and initButtons read it, and the adapter and art listeners must exist
     * before loadTracks can deliver data to setTracks and updateHeader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.fragmentListener = (SDIMusicPlaylistFragment.FragmentListener)this.getActivity();
        ((SDIBaseActivity)this.getActivity()).setSupportActionBar(this.mToolbar);
        ((SDIBaseActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With the instance retained, fields such as tracks survive a configuration change, while
        // the views are rebuilt and this method runs again.
        super.setRetainInstance(true);
        super.setHasOptionsMenu(true);
        boolean isHasIntent = this.getActivity().getIntent() != null;
        // Without an intent, the id falls back to -1 and the name to an empty string; an intent
        // lacking the name extra gives a null name.
        long playlistId = isHasIntent?this.getActivity().getIntent().getLongExtra("EXTRA_PLAYLIST_ID", -1L):-1L;
        String title = isHasIntent?this.getActivity().getIntent().getStringExtra("EXTRA_PLAYLIST_NAME"):"";
        this.playlistId = playlistId;
        this.playlistName = title;
        this.mCollapsingToolbarLayout.setTitle(this.playlistName);
        this.appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and becomes more negative as
                // it collapses, so offsets from 0 to -4 select the first colour resource and, for
                // example, -40 selects the second.
                if(verticalOffset > -5) {
                    ((SDIBaseActivity)SDIMusicPlaylistFragment.this.getActivity()).getTintHelper().setIconColor(SDIMusicPlaylistFragment.this.getResources().getColor(2131755251));
                } else {
                    ((SDIBaseActivity)SDIMusicPlaylistFragment.this.getActivity()).getTintHelper().setIconColor(SDIMusicPlaylistFragment.this.getResources().getColor(2131755249));
                }

            }
        };
        this.mAppBarLayout.addOnOffsetChangedListener(this.appBarOffsetListener);
        this.initRecyclerView();
        this.initAlbumArtListeners();
        this.initButtons();
        this.mShuffleFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SDIMusicPlaylistFragment.this.playAllTracks();
            }
        });
        // Loading starts only after the adapter, listeners and buttons are ready, since its
        // results drive all of them.
        this.loadTracks();
        this.addAppBarListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are injected before viewCreated is set, so updateHeader never sees the flag true
        // while the view fields are still empty.
        View rootView = inflater.inflate(2130903171, container, false);
        ButterKnife.inject(this, rootView);
        this.viewCreated = true;
        return rootView;
    }

    /**
     * Unsubscribes whichever remove and load subscribers are set, so their callbacks do not run on
     * the destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.playlistRemoveSubscriber != null) {
            this.playlistRemoveSubscriber.unsubscribe();
        }

        if(this.loadSubscriber != null) {
            this.loadSubscriber.unsubscribe();
        }

    }

    /**
     * The download-queue, download-complete, on-device-only and local-music events reload the
     * list. A playlist-sync event reloads only while a sync is running, but redraws the header
     * either way. Current-track and player-state events only redraw the rows.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if(event.equals("download_queue_tracks")) {
                this.loadTracks();
        } else if(event.equals("track_download_complete")) {
                this.loadTracks();
        } else if(event.equals("show_on_device_only")) {
            this.loadTracks();
        } else if(event.equals("show_local_music")) {
            this.loadTracks();
        } else if(event.equals("sync_playlists_running")) {
            if(this.mModel.isPlaylistSyncRunning()) {
                this.loadTracks();
            }

            this.updateHeader();
        } else if(event.equals("current_track_item")) {
            this.adapter.notifyDataSetChanged();
        } else if(event.equals("player_state")) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the same threshold as appBarOffsetListener: offsets above -5 tint the icons with the
     * first colour and all others with the second.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if(verticalOffset > -5) {
            ((SDIBaseActivity)this.getActivity()).getTintHelper().setIconColor(this.getResources().getColor(2131755251));
        } else {
            ((SDIBaseActivity)this.getActivity()).getTintHelper().setIconColor(this.getResources().getColor(2131755249));
        }

    }

    @Override
    public void onStart() {
        // Registers before calling super and unregisters in onStop, so model events are handled
        // only while the fragment is started.
        this.mModel.addOnEventListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        this.mModel.removeOnEventListener(this);
        super.onStop();
    }

    /** How far the playlist's tracks have loaded. */
    public enum PLAYLIST_STATE {
        INITIAL,
        EMPTY,
        LOADED,
        ERROR
    }

    /** The activity that hosts the screen. */
    public interface FragmentListener {
        /** A tap on the track that is playing already: the activity shows the player. */
        void onDelegatedTrackAction();
    }

    /** Puts a loaded cover into one of the header's art views. */
    public static class AlbumArtListener implements ImageLoader.ImageListener {
        private final Context context;
        private final SDIVolleyNetworkImageView imageView;

        public AlbumArtListener(Context context, SDIVolleyNetworkImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        public SDIVolleyNetworkImageView getImageView() {
            return this.imageView;
        }

        /**
         * Every listener uses the application-wide image loader.
         */
        public ImageLoader getImageLoader() {
            return SDIApplication.getImageLoader();
        }

        /**
         * A response can carry a null bitmap, as Volley's immediate call does on a cache miss; in
         * that case the view keeps its current image until a later response with a bitmap arrives.
         */
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (response.getBitmap() != null) {
                this.imageView.setImageBitmap(response.getBitmap());
            }
        }

        public void onErrorResponse(VolleyError error) {
            // A failed load shows the same placeholder resource that loadAlbumArt uses when no URL
            // is found.
            this.imageView.setImageResource(2130838171);
        }
    }

    /**
     * Handles a single removal from onItemRemoved: each emitted playlist is ignored, and
     * completion reloads the list from the data hub.
     */
    private class RemoveTrackFromPlaylistSubscriber extends Subscriber<SDIPlaylist> {
        private RemoveTrackFromPlaylistSubscriber() {
        }

        public void onCompleted() {
            SDIMusicPlaylistFragment.this.loadTracks();
        }

        public void onError(Throwable e) {
            SDIMusicPlaylistFragment.this.handleLoadError(e);
        }

        public void onNext(SDIPlaylist sdiPlaylist) {
        }
    }

    private class RemoveTracksFromPlaylistSubscriber extends Subscriber<SDIPlaylist> {
        private int remainingTracksToDelete;

        private RemoveTracksFromPlaylistSubscriber(SparseBooleanArray selectedTracks) {
            // The merged stream sends a single completion signal, so the count starts at one to
            // match the number of completion signals expected.
            this.remainingTracksToDelete = 0;
            this.remainingTracksToDelete = 1;
        }

        public void onCompleted() {
            // Reloads the list only when the counter reaches zero. The merged stream completes
            // once, whatever the number of selected rows, and that onCompleted triggers the reload.
            if(--this.remainingTracksToDelete == 0) {
                SDIMusicPlaylistFragment.this.loadTracks();
            }

        }

        public void onError(Throwable e) {
            SDIMusicPlaylistFragment.this.handleLoadError(e);
        }

        public void onNext(SDIPlaylist sdiPlaylist) {
        }
    }

    /**
     * Handles the delete from deleteTracks. The counter starts at one, so the single completion of
     * the delete observable reaches zero and reloads the list.
     */
    private class DeleteTracksSubscriber extends Subscriber<Boolean> {
        private int remainingTracksToDelete;

        private DeleteTracksSubscriber(SparseBooleanArray selectedTracks) {
            this.remainingTracksToDelete = 0;
            this.remainingTracksToDelete = 1;
        }

        public void onCompleted() {
            if(--this.remainingTracksToDelete == 0) {
                SDIMusicPlaylistFragment.this.loadTracks();
            }

        }

        public void onError(Throwable e) {
            SDIMusicPlaylistFragment.this.handleLoadError(e);
        }

        public void onNext(Boolean aBoolean) {
        }
    }

    /**
     * Receives each query result; completion needs no work because every onNext already applies
     * its list.
     */
    private class LoadTracksSubscriber extends Subscriber<List<? extends SDIPlayableItem>> {
        private LoadTracksSubscriber() {
        }

        public void onCompleted() {
        }

        public void onError(Throwable e) {
            SDIMusicPlaylistFragment.this.handleLoadError(e);
        }

        public void onNext(List<? extends SDIPlayableItem> tracks) {
            SDIMusicPlaylistFragment.PLAYLIST_STATE state;
            // A null or empty result gives EMPTY and anything else gives LOADED; the menu is
            // invalidated only when the state actually changes, and setTracks then applies the
            // list.
            if(JSAArrayUtil.isNullOrEmpty(tracks)) {
                state = SDIMusicPlaylistFragment.PLAYLIST_STATE.EMPTY;
            } else {
                state = SDIMusicPlaylistFragment.PLAYLIST_STATE.LOADED;
            }

            if(state != SDIMusicPlaylistFragment.this.playlistState) {
                SDIMusicPlaylistFragment.this.playlistState = state;
                SDIMusicPlaylistFragment.this.getActivity().invalidateOptionsMenu();
            }

            SDIMusicPlaylistFragment.this.setTracks(tracks);
        }
    }
}

/*
 * Shows the player's play queue as a drag-sortable list in which rows can be reordered, removed
 * through action mode, tapped to play, or queued for download. A local playableItems list mirrors
 * the model's queue and is the list the adapter displays; reloadItems rebuilds it on start, on the
 * "play_queue_item_renovated" broadcast and on play-queue-changed events. User edits are sent to
 * the player service launcher: a drop reorders the local list and the service together, while
 * removal asks only the service. onActivityCreated must run before onStart, as it creates the
 * broadcast handler and adapter that onStart registers and refreshes. The options menu offers
 * adding the whole queue to a playlist only when the shop is enabled and some item is downloaded.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;

public class SDIMusicPlayQueueFragment extends SDIActionModeBaseListFragment
    implements JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>,
    SDIPlaylistHelper.PlaylistDialogListener, SDISnackable {

    /** The host screen, told when the item that plays already is tapped. */
    public interface FragmentListener {
        void onCurrentItemClicked();
    }

    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;

    @Inject
    SDIDownloadQueue mDownloadQueue;

    private FragmentListener listener;
    /**
     * The same list instance is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private final List<SDIPlayableItem> playableItems = new ArrayList<>();
    private JSABroadcastHandler broadcastHandler;
    private SDIPlayQueueAdapter playQueueAdapter;

    /**
     * Example: from 4 to 1 takes the item at 4, inserts it at 1 and shifts the former positions 1
     * to 3 down to 2 to 4, then sends moveTrack(4, 1) to the service. A target past the last index
     * throws; dropping a row on itself does nothing.
     */
    private TouchListView.DropListener dropListener = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (to > playableItems.size() - 1) {
                throw new IllegalArgumentException();
            }

            if (from == to) {
                return;
            }

            SDIPlayableItem item = playableItems.get(from);
            playableItems.remove(from);
            playableItems.add(to, item);
            mPlayerServiceLauncher.moveTrack(from, to);

            // Update the adapter.
            playQueueAdapter.notifyDataSetChanged();

            // Keep the current playing item position in step with the new order.
            int currentPlayingItemIndex = -1;
            // After the move the current item may sit at a new index, so its position is looked up
            // again by identity and sent to the service; nothing is sent if there is no current
            // item or it is not found.
            SDIPlayableItem currentPlayableItem = mModel.getPlayQueueModel().getCurrentItem();

            if (currentPlayableItem != null) {
                currentPlayingItemIndex = indexOfItem(playableItems, currentPlayableItem);
            }

            if (currentPlayingItemIndex != -1) {
                mPlayerServiceLauncher.setCurrentPosition(currentPlayingItemIndex);
            }
        }
    };

    /**
     * Linear scan returning the first index whose item isSameItem as the argument, or -1 when none
     * matches.
     */
    private static int indexOfItem(List<SDIPlayableItem> playableItems, @NonNull SDIPlayableItem playableItem) {
        for (int i = 0; i < playableItems.size(); i++) {
            if (playableItems.get(i).isSameItem(playableItem)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The sparse array can hold positions that were unchecked again with a false value, so only
     * true entries are kept: {2: true, 5: false, 7: true} yields [2, 7]. Only the service is asked
     * to remove them; playableItems itself is not edited here.
     */
    private void deleteCheckedItems(SparseBooleanArray checkedPositions) {
        List<Integer> indexesToBeRemoved = new ArrayList<Integer>();

        for (int i = 0; i < checkedPositions.size(); i++) {
            int checkedPosition = checkedPositions.keyAt(i);

            if (checkedPositions.get(checkedPosition)) {
                indexesToBeRemoved.add(checkedPosition);
            }
        }

        // Abort removal if no positions found.
        if (indexesToBeRemoved.isEmpty()) {
            return;
        }

        // Remove playable items from list.
        mPlayerServiceLauncher.removeItems(JSAArrayUtil.toIntArray(indexesToBeRemoved));
    }

    /**
     * Downloads item at position.
     */
    private void downloadItemAt(@NonNull SDIDownloadButton downloadButton, @NonNull SDIPlayQueueAdapter adapter,
                                int position) {
        // A negative position is a caller error and throws; a position at or past the adapter's
        // count is ignored.
        if (position < 0) {
            throw new IllegalArgumentException();
        } else if (position >= adapter.getCount()) {
            return;
        }

        SDIPlayableItem playableItem = (SDIPlayableItem) adapter.getItem(position);
        SDIAnalyticsUtil.downloadTrackPressed();
        boolean isWifiEnabled = SDIApplication.getDeviceState().isWifiEnabled(),
            isMobileEnabled = SDIApplication.getDeviceState().isMobileEnabled();

        // Prompt for preferred downloading using Wifi/mobile.
        if (!playableItem.isDownloadAllowed(isWifiEnabled, isMobileEnabled, mModel)) {
            // The settings dialog is shown when the current network settings do not allow
            // downloading, but the track is still queued below either way.
            SDIDownloadUtil.showDownloadSettingsDialog(getActivity(), isWifiEnabled, isMobileEnabled, mModel, 1);
        }

        // The button shows queued before the track is handed to the download queue.
        downloadButton.setState(SDIDownloadButton.State.QUEUED);
        mDownloadQueue.enqueueTrack(playableItem.getTrackId());
    }

    /**
     * True as soon as one downloaded item is found; used only for the add-to-playlist menu
     * visibility.
     */
    private static boolean hasDownloadedItem(List<SDIPlayableItem> playableItems) {
        for (SDIPlayableItem playableItem : playableItems) {
            if (playableItem.isDownloaded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the list to the model's current item; if there is none or it is not in the local list
     * the selection is left unchanged.
     */
    private void selectCurrentItem() {
        int indexOfItem = -1;
        SDIPlayableItem item = mModel.getPlayQueueModel().getCurrentItem();

        if (item != null) {
            indexOfItem = indexOfItem(playableItems, item);
        }

        if (indexOfItem != -1) {
            getListView().setSelection(indexOfItem);
        }
    }

    private void notifyListenerUpdated() {
        listener.onCurrentItemClicked();
    }

    /**
     * Refills the shared list in place so the adapter sees the new contents, then invalidates the
     * menu because add-to-playlist visibility depends on downloaded items.
     */
    private void reloadItems() {
        playableItems.clear();
        playableItems.addAll(mModel.getPlayQueueModel().getPlayQueue());
        notifyAdapterChanged();
        invalidateOptionsMenu();
    }

    private void notifyAdapterChanged() {
        // Null before onActivityCreated creates the adapter, so the first reloadItems call there
        // only fills the list.
        if (playQueueAdapter != null) {
            playQueueAdapter.notifyDataSetChanged();
        }
    }

    private void invalidateOptionsMenu() {
        // Skipped when the fragment is not attached, since there is no activity to invalidate.
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAction(String action, Intent intent) {
        // A queue change from the service rebuilds the list; a network change only redraws rows.
        if (action.equals("play_queue_item_renovated")) {
            reloadItems();
        } else if (action.equals("network_state_changed")) {
            notifyAdapterChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // With nothing selected the action is not handled here.
        if (getSelectedCount() == 0) {
            return false;
        }

        // Removal is requested, then the action mode ends, clearing the selection.
        if (item.getItemId() == R.id.menu_remove) {
            deleteCheckedItems(getListView().getCheckedItemPositions());
            mode.finish();
            return true;
        }

        return super.onActionItemClicked(mode, item);
    }

    @Override
    protected boolean handleListItemClick(ListView l, View v, int position, long id) {
        // When the base class consumes the click this returns false and no playback starts.
        if (super.handleListItemClick(l, v, position, id)) {
            return false;
        }

        // Request the player to start the track at position.
        mPlayerServiceLauncher.play(position, true, false);

        // If current item and the one clicked on are the same, notify listener.
        SDIPlayableItem currentItem = SDIApplication.getApplicationModel().getPlayQueueModel().getCurrentItem();
        SDIPlayableItem selectedItem = (SDIPlayableItem) getListView().getItemAtPosition(position);

        // Tapping the row that is already current also notifies the host through the listener.
        if (currentItem != null && selectedItem.isSameItem(currentItem)) {
            notifyListenerUpdated();
        }

        return true;
    }

    @Override
    public void onPlaylistDialogConfirmed() {
        // Either playlist dialog outcome closes the action mode.
        dismissActionMode();
    }

    @Override
    public void onPlaylistDialogCancelled() {
        dismissActionMode();
    }

    /**
     * Menu resource inflated for the multi-select action mode.
     */
    protected int[] getActionModeMenuIds() {
        return new int[]{R.menu.menu_play_queue_child_action_mode};
    }

    @Override
    public View getSnackbarView() {
        // Snackbars attach to the activity's content view rather than to this fragment's layout.
        return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    protected BaseAdapter getPlayQueueAdapter() {
        return playQueueAdapter;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view exists by now, so it can be cast to TouchListView and configured.
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isAppReady()) {
            JSALogUtil.logMethodCall();
        }

        // Get listener.
        listener = (FragmentListener) getActivity();

        // Configure fragment.
        setRetainInstance(true);
        // Enables onPrepareOptionsMenu and onOptionsItemSelected for the add-to-playlist action.
        setHasOptionsMenu(true);

        // Setup normal list + touch listview.
        TouchListView listView = (TouchListView) getListView();
        listView.setDropListener(dropListener);
        // Rows can be dragged only by the view with the drag handle id.
        listView.setGrabbers(new int[]{R.id.text_drag_handle});

        float normalHeight;

        // Tablets use a fixed 84 dp row height; phones use the standard list item height, both
        // converted to pixels for the drag logic.
        if (JSADeviceUtil.isTablet(getActivity())) {
            normalHeight = 84.0f;
        } else {
            normalHeight = JSADimensionUtil.getListItemHeight(getActivity());
        }

        listView.setNormalHeight(JSADimensionUtil.dpToPx(normalHeight, getActivity()));
        // Fills playableItems before the adapter is created so it starts with the current queue.
        reloadItems();

        // Set up adapter and download button listener.
        playQueueAdapter = new SDIPlayQueueAdapter(getActivity(), mModel, playableItems);
        playQueueAdapter.setEditable(true);
        listView.setAdapter(playQueueAdapter);
        playQueueAdapter.setOnDownloadButtonClickListener(
            new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDIPlayQueueAdapter>() {
                @Override
                public void onClick(SDIPlayQueueAdapter adapter, int position, SDIDownloadButton button) {
                    // Passes the fragment's own adapter, not the callback's adapter argument, to
                    // the download helper.
                    downloadItemAt(button, playQueueAdapter, position);
                }
            });

        // Register for notifications.
        broadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // Only two actions are listened for; registration happens in onStart.
        broadcastHandler.addAction("play_queue_item_renovated");
        broadcastHandler.addAction("network_state_changed");

        listView.setFastScrollEnabled(true);
        // The adapter is also the list's recycler listener, so it is told when row views are
        // recycled.
        listView.setRecyclerListener(playQueueAdapter);
        mRuntimeConfig.setTimestamp(-10L);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_play_queue, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // A queue change rebuilds the list; player state, current item, queue position, storage
        // and download queue changes only redraw rows, and a rebuild already includes the redraw.
        boolean refresh = false,
            refreshUiOnly = false;

        if (event.equals(SDIPlayerModel.PROPERTY_PLAY_QUEUE_CHANGED)) {
            refresh = true;
        } else if (event.equals("player_state") ||
            event.equals(SDIPlayerModel.PROPERTY_CURRENT_ITEM) ||
            event.equals(SDIPlayerModel.PROPERTY_QUEUE_POSITION) ||
            event.equals("storage_folder_state") ||
            event.equals("download_queue_tracks")) {
            refreshUiOnly = true;
        }

        if (refresh) {
            reloadItems();
        }

        if (refreshUiOnly && !refresh) {
            notifyAdapterChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_to_playlist) {
            SDIAnalyticsUtil.menuAddTo();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The dialog receives the model's whole queue, not the checked rows, plus this
            // fragment's tag.
            SDIMusicAddToDialogFragment f = SDIMusicAddToDialogFragment.newTrackInstance(
                new SDIMusicAddToDialogFragment.TrackConfig(mModel.getPlayQueueModel().getPlayQueue()),
                getTag());
            f.show(fm, SDIMusicAddToDialogFragment.TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Show action for adding current play queue to a playlist.
        MenuItem addToMenuItem = menu.findItem(R.id.menu_add_to_playlist);
        // Hidden unless the shop is enabled and at least one queued item is downloaded; the null
        // check covers menus without this item.
        boolean visible = SDIShopHelper.isShopEnabled() && hasDownloadedItem(playableItems);

        if (addToMenuItem != null) {
            addToMenuItem.setVisible(visible);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Runs after onStart has reloaded the items, so the lookup uses the current queue.
        selectCurrentItem();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();

        // Register for notifications + events.
        broadcastHandler.register();
        mModel.addOnEventListener(this);

        // Reload items in UI.
        reloadItems();

        // Track the screen.
        SDIApplication.getAnalyticsTracker().trackScreen("Play queue");
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();

        // Unregister for notifications + events.
        broadcastHandler.unregister();
        // Pairs with onStart; no queue events reach this fragment while stopped.
        mModel.removeOnEventListener(this);
    }
}

/*
 * Shows an "Add to" dialog for a set of tracks, releases or artists carried in a serialized
 * Config. The dialog offers queue next (left out when opened from the player), a playlist menu,
 * and then one row per existing playlist. onCreateDialog checks the host activity, reads the
 * arguments, builds the fixed rows and starts GetPlaylistsAsyncTask, which appends playlist names
 * once loaded. A row tap goes through onItemClick into onClick, which picks the action by row and
 * by Config subtype; artist and release ids are turned into track ids on background tasks, while
 * track ids are used directly. The fields set in onCreateDialog (activity, callerTag, fromPlayer,
 * layoutView, items, adapter) are shared by onClick and the nested tasks.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Also acts as an SDISnackable by handing out the snackbar view it took from the host activity.
 */
public class SDIMusicAddToDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, SDISnackable {

    // == Constants ====================================================================================================

    public static final String TAG = SDIMusicAddToDialogFragment.class.getName();

    // ########## PRIVATE ##########

    private static final String EXTRA_CONFIG = "extra_config";
    /**
     * Tag of the fragment that opened the dialog; it decides fromPlayer and is looked up after
     * queue next to end that fragment's action mode.
     */
    private static final String EXTRA_CALLER_TAG = "extra_caller_tag";
    /**
     * Only the TrackConfig queue-next branch reads this flag; the artist and release tasks always
     * show their snackbar.
     */
    private static final String EXTRA_SHOW_TOAST = "extra_show_toast";

    // == Variables ====================================================================================================

    @SuppressWarnings("WeakerAccess")
    @Inject
    SDIApplicationModel mModel;
    /**
     * Both injected fields are filled in onAttach; mModel supplies the sandbox setting and the
     * launcher queues single tracks next.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;

    private FragmentManager fragmentManager;
    private String callerTag;
    private AddToDialogAdapter adapter;
    /**
     * Row labels backing the adapter: the fixed rows from populateItems, then playlist names added
     * by GetPlaylistsAsyncTask.
     */
    private List<String> items = new ArrayList<>();
    /**
     * True when the caller tag is the player fragment's class name; it drops the queue-next row
     * and shifts row indices in onClick.
     */
    private boolean fromPlayer;
    private FragmentActivity activity;

    /**
     * The host activity's snackbar view, passed to the queue and append tasks for their
     * confirmations.
     */
    private View layoutView;

    // ########## CONSTRUCTOR ##########

    public static SDIMusicAddToDialogFragment newArtistInstance(
            ArtistConfig config,
            String callerTag) {
        // Defaults showToast to true.
        return newArtistInstance(config, callerTag, true);
    }

    /**
     * Each factory stores the config, caller tag and toast flag as fragment arguments, which
     * onCreateDialog and onClick read back instead of keeping constructor state.
     */
    public static SDIMusicAddToDialogFragment newArtistInstance(
            ArtistConfig config,
            String callerTag,
            boolean showToast) {
        SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CONFIG, config);
        bundle.putString(EXTRA_CALLER_TAG, callerTag);
        bundle.putBoolean(EXTRA_SHOW_TOAST, showToast);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SDIMusicAddToDialogFragment newReleaseInstance(
            ReleaseConfig config,
            String callerTag) {
        return newReleaseInstance(config, callerTag, true);
    }

    public static SDIMusicAddToDialogFragment newReleaseInstance(
            ReleaseConfig config,
            String callerTag,
            boolean showToast) {
        SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CONFIG, config);
        bundle.putString(EXTRA_CALLER_TAG, callerTag);
        bundle.putBoolean(EXTRA_SHOW_TOAST, showToast);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SDIMusicAddToDialogFragment newTrackInstance(
            TrackConfig config,
            String callerTag) {
        return newTrackInstance(config, callerTag, true);
    }

    public static SDIMusicAddToDialogFragment newTrackInstance(
            TrackConfig config,
            String callerTag,
            boolean showToast) {
        SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CONFIG, config);
        bundle.putString(EXTRA_CALLER_TAG, callerTag);
        bundle.putBoolean(EXTRA_SHOW_TOAST, showToast);
        fragment.setArguments(bundle);
        return fragment;
    }

    // == Methods ======================================================================================================

    @SuppressWarnings("ConstantConditions")
    private void populateItems() {

        // Starts from an empty list so that only the fixed rows are present before playlist names
        // are added.
        items.clear();

        // Queue next is not offered when called from the player

        if (!fromPlayer) {
            items.add(SDIApplication.getInstance().getApplicationContext().getString(R.string.common_music_queue__next));
        }

        items.add(SDIApplication.getInstance().getApplicationContext().getString(R.string.action_playlist_menu));
    }

    /**
     * Number of fixed rows ahead of the playlists: 2 (queue next, playlist menu) normally, 1 from
     * the player. It must match what populateItems adds, because onClick subtracts it and
     * GetPlaylistsAsyncTask trims back to it.
     */
    private int getItemOffset() {
        return !fromPlayer ? 2 : 1;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {

        // Needed right away for the checks below, so it is not left to onActivityCreated.
        this.activity = getActivity();

        // Ensure Activity implements Snackable
        if (this.activity instanceof SDISnackable == false) {
            // A host without SDISnackable fails at once, since every confirmation snackbar is
            // shown on the view it supplies.
            throw new IllegalStateException("Activity " + this.activity.getClass().getName() + " not Snackable");
        }

        // Cache layout View
        this.layoutView = ((SDISnackable)this.activity).getSnackbarView();
        // A host that returns no view is rejected for the same reason.
        if (this.layoutView == null) {
            throw new IllegalStateException("Activity " + this.activity.getClass().getName() + " did not provide layout");
        }

        this.fragmentManager = this.activity.getSupportFragmentManager();
        this.callerTag = getArguments().getString(EXTRA_CALLER_TAG);
        // Callers from the player must pass the player fragment's class name as their tag; any
        // other tag, null included, gives the full set of rows.
        this.fromPlayer = JSAObjectUtil.equals(this.callerTag, SDIMusicPlayerFragment.class.getName());

        // The fixed rows must be in items before the adapter wraps the list and before the
        // playlist task trims it back to getItemOffset rows.
        populateItems();

        // The adapter wraps this same list object, so later changes to items appear after
        // notifyDataSetChanged.
        this.adapter = new AddToDialogAdapter(this.activity, this.items);

        // Get the playlists on start
        new GetPlaylistsAsyncTask(this).execute();

        // The row list is inflated with no parent because the AlertDialog provides the container
        // through setView.
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View addToView = inflater.inflate(R.layout.sdi_dialog_playlists, null, false);
        ListView dialogListView = (ListView)addToView.findViewById(android.R.id.list);

        dialogListView.setAdapter(this.adapter);
        // Row taps go to onItemClick, which forwards the row position to onClick as which; the
        // AlertDialog itself has no item list.
        dialogListView.setOnItemClickListener(this);

        // Only a Cancel button is added; with a null listener it simply closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        return builder
                .setTitle(R.string.common_add_to)
                .setView(addToView)
                .setNegativeButton(R.string.common_cancel, null)
                .create()
        ;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills mModel and mPlayerServiceLauncher through the host activity; onClick depends on
        // both.
        JDHInjectUtil.inject(activity, this);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.activity = getActivity();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        boolean sandbox = mModel.getSettings().isSandbox();
        // The playlist index comes from the raw row, before the player shift below. Not from the
        // player, row 3 gives 3 - 2 = 1, the second playlist; from the player, row 1 gives 1 - 1 =
        // 0, the first playlist.
        int playlistOffset = which - getItemOffset();
        boolean showToast = getArguments().getBoolean(EXTRA_SHOW_TOAST);
        // Each branch below chooses its action by instanceof on the three Config subclasses; a
        // Config of any other subclass matches none of them.
        Config config  = (Config)getArguments().getSerializable(EXTRA_CONFIG);

        // Bump selection up by one if from player
        if (this.fromPlayer) which++;

        // After the shift, 0 is queue next, 1 is the playlist menu, and 2 and up are playlist
        // rows. From the player, row 0 therefore becomes the playlist menu.
        switch (which) {

            // Queue next
            case 0:

                // The caller fragment is looked up so that its action mode can be ended once
                // queuing has started.
                Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag(this.callerTag);

                if (config instanceof SDIMusicAddToDialogFragment.ArtistConfig) {

                    final SDIMusicAddToDialogFragment.ArtistConfig artistConfig = (SDIMusicAddToDialogFragment.ArtistConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackArtistQueueNext(artistConfig.getAnalyticsName());
                    // Queues all the artists' songs on a background task, unshuffled. It passes
                    // the config's play flag and the sandbox setting, and shows progress and a
                    // snackbar on the host's views.
                    SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder artistBuilder = new SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder(
                            artistConfig.getIds(),
                            sandbox
                    );
                    artistBuilder.setShuffle(false);
                    artistBuilder.setPlay(artistConfig.mPlay);
                    artistBuilder.setShowProgress(true, this.activity);
                    artistBuilder.setShowSnackbar(true, this.layoutView, this.activity);
                    new SDIQueueAllSongsForPlayFromArtistAsyncTask(getActivity(), artistBuilder).execute();

                } else if (config instanceof SDIMusicAddToDialogFragment.ReleaseConfig) {

                    SDIMusicAddToDialogFragment.ReleaseConfig releaseConfig = (SDIMusicAddToDialogFragment.ReleaseConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackReleaseQueueNext(releaseConfig.getAnalyticsName());
                    // Same as the artist branch, but resolving release ids.
                    SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder releaseBuilder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(releaseConfig.getIds(),
                            sandbox
                    );
                    releaseBuilder.setShuffle(false);
                    releaseBuilder.setPlay(releaseConfig.mPlay);
                    releaseBuilder.setShowProgress(true, getActivity());
                    releaseBuilder.setShowSnackbar(true, this.layoutView, this.activity);
                    new SDIQueueAllSongsForPlayFromReleaseAsyncTask(
                            getActivity(),
                            releaseBuilder).execute();

                } else if (config instanceof SDIMusicAddToDialogFragment.TrackConfig) {

                    SDIMusicAddToDialogFragment.TrackConfig trackConfig = (SDIMusicAddToDialogFragment.TrackConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackTrackQueueNext(trackConfig.getAnalyticsName());

                    // Play queue
                    if (trackConfig.getIds() != null) this.mPlayerServiceLauncher.queueNext(trackConfig.getIds());

                    // With null ids nothing is queued and the count is 0. For example, three ids
                    // give a count of 3, used both as the plural quantity and as the first format
                    // argument, with the queue-next label as the second.
                    final int trackCount = trackConfig.getIds() != null ? trackConfig.getIds().length : 0;
                    String queueDisplayString = SDIApplication.getInstance().getApplicationContext().getString(R.string.common_music_queue__next);

                    if (showToast) {
                        SDIUiTrackUtil.showSnackbar(getActivity(), this.layoutView, SDIApplication.getInstance().getResources().getQuantityString(R.plurals.common_music_queue_confirmation_title, trackCount, trackCount, queueDisplayString));
                    }
                }

                // Runs after every queue-next branch; a caller that is not found, or is not an
                // SDIActionModeBaseListFragment, is left alone.
                if (fragment instanceof SDIActionModeBaseListFragment) {
                    ((SDIActionModeBaseListFragment)fragment).finishActionMode();
                }

                break;

            // Playlist menu
            case 1:

                if (config instanceof SDIMusicAddToDialogFragment.ArtistConfig) {

                    long[] artistIds = ((SDIMusicAddToDialogFragment.ArtistConfig)config).getIds();

                    // Analytics
                    SDIAnalyticsUtil.trackArtistPlaylistMenu(config.getAnalyticsName());

                    // Artist ids must first become track ids, so a task reads them off the main
                    // thread and then opens the playlist menu; the offset, playlist and view
                    // arguments play no part in that.
                    new GetArtistTracksToAppendToPlaylistAsyncTask(
                            this,
                            this.activity,
                            playlistOffset,
                            null,
                            artistIds,
                            this.layoutView)
                            .execute();

                } else if (config instanceof SDIMusicAddToDialogFragment.ReleaseConfig) {

                    long[] releaseIds = ((SDIMusicAddToDialogFragment.ReleaseConfig)config).getIds();

                    // Analytics
                    SDIAnalyticsUtil.trackReleasePlaylistMenu(config.getAnalyticsName());

                    new GetReleaseTracksToAppendToPlaylistAsyncTask(
                            this,
                            this.activity,
                            playlistOffset,
                            null,
                            releaseIds,
                            sandbox,
                            this.layoutView)
                            .execute();

                } else if (config instanceof SDIMusicAddToDialogFragment.TrackConfig) {

                    long[] trackIds = ((SDIMusicAddToDialogFragment.TrackConfig)config).getIds();

                    // Analytics
                    SDIAnalyticsUtil.trackTrackPlaylistMenu(config.getAnalyticsName());

                    // Track ids are already known, so the menu opens at once with the caller tag.
                    SDIPlaylistHelper.showPlaylistMenu(this.activity, this.callerTag, trackIds);
                }

                break;

            // Playlists
            default:

                // Appends to the playlist at playlistOffset. The task reloads the playlists
                // through loadPlaylists, as GetPlaylistsAsyncTask did, so the index matches the
                // rows only if the playlists have not changed in between.
                if (config instanceof SDIMusicAddToDialogFragment.ArtistConfig) {

                    final SDIMusicAddToDialogFragment.ArtistConfig artistConfig = (SDIMusicAddToDialogFragment.ArtistConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackArtistAddToPlaylist(artistConfig.getAnalyticsName());

                    // Null ids skip the task. An empty array still runs it; the task then finds no
                    // tracks and shows nothing.
                    if (artistConfig.getIds() != null) {
                        new GetArtistTracksAndAppendToPlaylistAsyncTask(
                                this,
                                this.activity,
                                playlistOffset,
                                null,
                                artistConfig.getIds(),
                                this.layoutView)
                                .execute();
                    }

                } else if (config instanceof SDIMusicAddToDialogFragment.ReleaseConfig) {

                    final SDIMusicAddToDialogFragment.ReleaseConfig releaseConfig = (SDIMusicAddToDialogFragment.ReleaseConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackReleaseAddToPlaylist(releaseConfig.getAnalyticsName());

                    if (releaseConfig.getIds() != null) {
                        new GetReleaseTracksAndAppendToPlaylistAsyncTask(
                                this,
                                this.activity,
                                playlistOffset,
                                null,
                                releaseConfig.getIds(),
                                sandbox,
                                this.layoutView)
                                .execute();
                    }

                } else if (config instanceof SDIMusicAddToDialogFragment.TrackConfig) {

                    final SDIMusicAddToDialogFragment.TrackConfig trackConfig = (SDIMusicAddToDialogFragment.TrackConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackTrackAddToPlaylist(trackConfig.getAnalyticsName());

                    // Add single tracks
                    if (trackConfig.getIds() != null) {
                        // Track ids are passed as they are, so the base task appends them without
                        // a database read.
                        new SDIMusicAddToDialogFragment.AppendToPlaylistAsyncTask(
                                this,
                                playlistOffset,
                                this.activity,
                                null,
                                trackConfig.getIds(),
                                this.layoutView)
                                .execute();
                    }
                }

                break;
        }

        // Dismissed after every branch; the tasks started above hold their own activity and view
        // references, so dismissing does not stop them.
        dialogInterface.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List taps reuse the dialog-button path, with the row position as which.
        onClick(getDialog(), position);
    }

    @Override
    public View getSnackbarView() {
        // Returns the host's view cached in onCreateDialog; it is null before that runs.
        return this.layoutView;
    }

    // == Nested ======================================================================================================

    /**
     * What the dialog adds: ids of tracks, releases or artists (local ids), whether queuing them
     * also plays, and the name analytics files the action under.
     */
    public abstract static class Config implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long[] ids;
        /**
         * Package-visible so that onClick reads it directly for queue next; the playlist paths
         * ignore it.
         */
        final boolean mPlay;

        protected Config(long[] ids, boolean play) {
            // The array is stored as given, not copied, so later changes by the caller show
            // through getIds.
            this.ids = ids;
            this.mPlay = play;
        }

        public long[] getIds() {
            return ids;
        }

        public abstract String getAnalyticsName();
    }

    /** Tracks, by their local ids. */
    public static class TrackConfig extends Config {

        private static final long serialVersionUID = 1L;

        public TrackConfig(long[] ids, boolean play) {
            super(ids, play);
        }

        /** The one item (none when null). */
        public TrackConfig(SDIPlayableItem item) {
            // Both cases go through trackIdsOf, so an item whose track id is -1 also yields an
            // empty array.
            this(item != null ? Collections.singletonList(item) : Collections.<SDIPlayableItem>emptyList());
        }

        /** The items that are tracks of the device, in order. */
        public TrackConfig(List<? extends SDIPlayableItem> items) {
            // Configs built from items never set play.
            super(trackIdsOf(items), false);
        }

        private static long[] trackIdsOf(List<? extends SDIPlayableItem> items) {
            final List<Long> ids = new ArrayList<>();
            for (SDIPlayableItem item : items) {
                // Null items and items with track id -1 are skipped, and duplicates are kept; for
                // example, ids 5, -1, 7 give [5, 7].
                if (item != null && item.getTrackId() != -1) {
                    ids.add(item.getTrackId());
                }
            }
            return JSAArrayUtil.toLongPrimitiveArray(ids);
        }

        @Override
        public String getAnalyticsName() {
            return "Track";
        }
    }

    /** Releases, by their local ids. */
    public static class ReleaseConfig extends Config {

        private static final long serialVersionUID = 1L;

        public ReleaseConfig(long[] ids, boolean play) {
            super(ids, play);
        }

        @Override
        public String getAnalyticsName() {
            return "Release";
        }
    }

    /** Artists, by their local ids. */
    public static class ArtistConfig extends Config {

        private static final long serialVersionUID = 1L;

        public ArtistConfig(long[] ids, boolean play) {
            super(ids, play);
        }

        @Override
        public String getAnalyticsName() {
            return "Artist";
        }
    }

    /** The dialog's rows: the fixed actions, then one row per playlist name. */
    static class AddToDialogAdapter extends ArrayAdapter<String> {

        AddToDialogAdapter(Context context, List<String> items) {
            // Uses the platform's one-line row layout and binds each string to its text1 view.
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        }
    }

    /**
     * The playlists a track can be added to, in the order the dialog lists them (by name; the ones
     * marked deleted and waiting for the sync are left out).
     */
    static List<SDIDataPlaylist> loadPlaylists(Context context) {
        final List<SDIDataPlaylist> playlists = new ArrayList<>();
        // Keeps the order returned by the portal, and also drops the download-queue playlist by
        // name. The row list and the append task both rely on this same order.
        for (SDIDataPlaylist playlist : new SDIDatabasePlaylistPortal(context.getApplicationContext()).getPlaylists()) {
            if (!playlist.isDeleted() && !SDIPlaylist.DOWNLOAD_QUEUE_PLAYLIST_NAME.equals(playlist.getName())) {
                playlists.add(playlist);
            }
        }
        return playlists;
    }

    /** The local ids of an artist's tracks on the device. */
    static long[] queryArtistTrackIds(long[] artistIds) {
        // Runs one query per artist on the readable database; it is only called from background
        // tasks here.
        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        final List<Long> trackIds = new ArrayList<>();
        for (long artistId : artistIds) {
            final Cursor cursor = SDITrack.getTracksByArtist(db, artistId);
            try {
                // Column 0 of each cursor row is taken as the track id.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Duplicates across artists are kept once, at their first position; for
                    // example, two artists sharing track 9 yield it once.
                    if (!trackIds.contains(cursor.getLong(0))) {
                        trackIds.add(cursor.getLong(0));
                    }
                }
            } finally {
                // Closed in finally so that a failed read still releases the cursor.
                cursor.close();
            }
        }
        return JSAArrayUtil.toLongPrimitiveArray(trackIds);
    }

    /** The local ids of the releases' tracks on the device, release by release. */
    static long[] queryReleaseTrackIds(long[] releaseIds) {
        // One call covers all releases; order and duplicates are as SDITrack returns them.
        return SDITrack.getTrackIdsForReleases(SDIApplication.getDbHelper().getReadableDatabase(), releaseIds);
    }

    /** Loads the playlists and lists their names after the fixed rows. */
    static class GetPlaylistsAsyncTask extends AsyncTask<Void, Void, List<SDIDataPlaylist>> {

        private final SDIMusicAddToDialogFragment fragment;
        private final Context context;

        GetPlaylistsAsyncTask(SDIMusicAddToDialogFragment fragment) {
            this.fragment = fragment;
            // Takes the application context up front so the background read does not touch the
            // activity.
            this.context = fragment.activity.getApplicationContext();
        }

        @Override
        protected List<SDIDataPlaylist> doInBackground(Void... params) {
            return loadPlaylists(context);
        }

        @Override
        protected void onPostExecute(List<SDIDataPlaylist> playlists) {
            // the rows after the fixed ones are the playlists
            while (fragment.items.size() > fragment.getItemOffset()) {
                // Trims back to the fixed rows before adding names, so a second run does not
                // repeat playlists. For example, from the player with 4 rows, 3 are removed.
                fragment.items.remove(fragment.items.size() - 1);
            }
            for (SDIDataPlaylist playlist : playlists) {
                fragment.items.add(playlist.getName());
            }
            // Runs on the main thread, as onPostExecute does, which the adapter's list requires.
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds tracks to the playlist at an index of the dialog's playlist rows (or to the playlist
     * given), through the playlist job launcher, which then syncs the change to the store; the
     * snackbar tells how many were added.
     */
    static class AppendToPlaylistAsyncTask extends AsyncTask<Void, Void, SDIDataPlaylist> {

        private final Context context;
        private final FragmentActivity activity;
        private final int playlistOffset;
        private final View layoutView;
        private SDIDataPlaylist playlist;
        /**
         * Replaced by getTrackIds in doInBackground, so onPostExecute counts the ids that were
         * actually appended.
         */
        protected long[] trackIds;

        AppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, int playlistOffset, FragmentActivity activity,
                                  SDIDataPlaylist playlist, long[] trackIds, View layoutView) {
            this.context = activity.getApplicationContext();
            this.activity = activity;
            this.playlistOffset = playlistOffset;
            this.playlist = playlist;
            this.trackIds = trackIds;
            this.layoutView = layoutView;
        }

        /** The ids of the tracks to add, read in the background; the given ones by default. */
        protected long[] getTrackIds() {
            return trackIds;
        }

        @Override
        protected SDIDataPlaylist doInBackground(Void... params) {
            // A given playlist skips the lookup; every call site in this class passes null, so the
            // index is always used.
            if (playlist == null) {
                final List<SDIDataPlaylist> playlists = loadPlaylists(context);
                // An index outside the freshly loaded list, for example when a playlist was
                // removed after the rows were filled, ends the task with nothing added.
                if (playlistOffset < 0 || playlistOffset >= playlists.size()) {
                    return null;
                }
                playlist = playlists.get(playlistOffset);
            }
            trackIds = getTrackIds();
            // No ids means nothing to add and no snackbar.
            if (trackIds == null || trackIds.length == 0) {
                return null;
            }
            try {
                // get() blocks this background thread until the launcher's append finishes, so the
                // snackbar only follows a completed append; an interrupt or failure is logged and
                // treated as nothing added.
                SDIApplication.getPlaylistJobLauncher().appendTracks(playlist.getId(), trackIds).get();
            } catch (InterruptedException | ExecutionException e) {
                JSALogUtil.logError("error adding tracks to playlist", e, AppendToPlaylistAsyncTask.class);
                return null;
            }
            return playlist;
        }

        @Override
        protected void onPostExecute(SDIDataPlaylist result) {
            if (result == null) {
                return;
            }
            // For example, 12 appended ids give quantity 12 and format arguments 12 and the
            // playlist's name.
            final int count = trackIds.length;
            SDIUiTrackUtil.showSnackbar(activity, layoutView, context.getResources().getQuantityString(
                    R.plurals.common_music_queue_confirmation_title, count, count, result.getName()));
        }
    }

    /** Adds every track of artists on the device to a playlist. */
    static class GetArtistTracksAndAppendToPlaylistAsyncTask extends AppendToPlaylistAsyncTask {

        private final long[] artistIds;

        GetArtistTracksAndAppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, FragmentActivity activity, int playlistOffset,
                                                    SDIDataPlaylist playlist, long[] artistIds, View layoutView) {
            // Track ids start as null and are read later in doInBackground through getTrackIds.
            super(fragment, playlistOffset, activity, playlist, null, layoutView);
            this.artistIds = artistIds;
        }

        @Override
        protected long[] getTrackIds() {
            // Runs on the background thread, called from the base class's doInBackground.
            return queryArtistTrackIds(artistIds);
        }
    }

    /** Adds every track of releases on the device to a playlist. */
    static class GetReleaseTracksAndAppendToPlaylistAsyncTask extends AppendToPlaylistAsyncTask {

        private final long[] releaseIds;

        /** sandbox: whether the store runs in its test mode; the tracks come from the device either way. */
        GetReleaseTracksAndAppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, FragmentActivity activity, int playlistOffset,
                                                     SDIDataPlaylist playlist, long[] releaseIds, boolean sandbox, View layoutView) {
            // Same as the artist task, with release ids; the sandbox argument is not stored.
            super(fragment, playlistOffset, activity, playlist, null, layoutView);
            this.releaseIds = releaseIds;
        }

        @Override
        protected long[] getTrackIds() {
            return queryReleaseTrackIds(releaseIds);
        }
    }

    /**
     * Reads the tracks of artists or releases and opens the playlist menu with them (where a new
     * playlist is made or one chosen).
     */
    abstract static class GetTracksToAppendToPlaylistAsyncTask extends AsyncTask<Void, Void, long[]> {

        private final FragmentActivity activity;
        private final String callerTag;

        GetTracksToAppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, FragmentActivity activity) {
            this.activity = activity;
            // The caller tag is copied at construction, so the menu still gets it after the dialog
            // is gone.
            this.callerTag = fragment.callerTag;
        }

        @Override
        protected void onPostExecute(long[] trackIds) {
            // Nothing opens when there are no tracks or when the activity is finishing.
            if (trackIds == null || trackIds.length == 0 || activity.isFinishing()) {
                return;
            }
            SDIPlaylistHelper.showPlaylistMenu(activity, callerTag, trackIds);
        }
    }

    static class GetArtistTracksToAppendToPlaylistAsyncTask extends GetTracksToAppendToPlaylistAsyncTask {

        private final long[] artistIds;

        GetArtistTracksToAppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, FragmentActivity activity, int playlistOffset,
                                                   SDIDataPlaylist playlist, long[] artistIds, View layoutView) {
            super(fragment, activity);
            this.artistIds = artistIds;
        }

        @Override
        protected long[] doInBackground(Void... params) {
            // Reads the track ids in the background; the base onPostExecute then opens the menu.
            return queryArtistTrackIds(artistIds);
        }
    }

    static class GetReleaseTracksToAppendToPlaylistAsyncTask extends GetTracksToAppendToPlaylistAsyncTask {

        private final long[] releaseIds;

        GetReleaseTracksToAppendToPlaylistAsyncTask(SDIMusicAddToDialogFragment fragment, FragmentActivity activity, int playlistOffset,
                                                    SDIDataPlaylist playlist, long[] releaseIds, boolean sandbox, View layoutView) {
            super(fragment, activity);
            this.releaseIds = releaseIds;
        }

        @Override
        protected long[] doInBackground(Void... params) {
            // Reads the releases' track ids in the background for the menu.
            return queryReleaseTrackIds(releaseIds);
        }
    }
}

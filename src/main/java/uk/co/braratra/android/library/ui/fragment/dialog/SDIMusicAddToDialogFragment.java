package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Dialog listing "Queue next" (hidden when opened from the player), a playlist-menu entry, then
 * one row per playlist. The host activity must implement SDISnackable, or onCreateDialog throws.
 */
public class SDIMusicAddToDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, SDISnackable {

    // == Constants ====================================================================================================

    public static final String TAG = SDIMusicAddToDialogFragment.class.getName();

    // ########## PRIVATE ##########

    private static final String EXTRA_CONFIG = "extra_config";
    private static final String EXTRA_CALLER_TAG = "extra_caller_tag";
    private static final String EXTRA_SHOW_TOAST = "extra_show_toast";

    // == Variables ====================================================================================================

    @SuppressWarnings("WeakerAccess")
    @Inject
    SDIApplicationModel mModel;
    @SuppressWarnings("WeakerAccess")
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;

    private FragmentManager fragmentManager;
    private String callerTag;
    private AddToDialogAdapter adapter;
    private List<String> items = new ArrayList<>();
    private boolean fromPlayer;
    private FragmentActivity activity;

    private View layoutView;

    // ########## CONSTRUCTOR ##########

    public static SDIMusicAddToDialogFragment newArtistInstance(
            ArtistConfig config,
            String callerTag) {
        // Defaults showToast to true. The release and track factories do the same.
        return newArtistInstance(config, callerTag, true);
    }

    /**
     * Stores the config as a Serializable argument so it survives fragment re-creation. The caller
     * tag is later used both to find the calling fragment and to detect the player.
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

        // Cleared first because onCreateDialog can run again on re-creation, and the fixed rows
        // would otherwise be added twice.
        items.clear();

        // Queue next is not offered when called from the player

        if (!fromPlayer) {
            items.add(SDIApplication.getInstance().getApplicationContext().getString(R.string.common_music_queue__next));
        }

        items.add(SDIApplication.getInstance().getApplicationContext().getString(R.string.action_playlist_menu));
    }

    private int getItemOffset() {
        // Rows before the first playlist: 2 normally (queue next, playlist menu), 1 from the
        // player. For example, tapped row 3 outside the player gives playlist index 1.
        return !fromPlayer ? 2 : 1;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {

        this.activity = getActivity();

        // Ensure Activity implements Snackable
        if (this.activity instanceof SDISnackable == false) {
            // Checked before anything else so a host without Snackable fails at once, not later
            // when a snackbar is shown.
            throw new IllegalStateException("Activity " + this.activity.getClass().getName() + " not Snackable");
        }

        // Cache layout View
        this.layoutView = ((SDISnackable)this.activity).getSnackbarView();
        // Every queue and append task shows its snackbar on this view, so a null view is rejected
        // up front.
        if (this.layoutView == null) {
            throw new IllegalStateException("Activity " + this.activity.getClass().getName() + " did not provide layout");
        }

        this.fragmentManager = this.activity.getSupportFragmentManager();
        this.callerTag = getArguments().getString(EXTRA_CALLER_TAG);
        // The player is detected only by an exact match of the caller tag with the player
        // fragment's class name.
        this.fromPlayer = JSAObjectUtil.equals(this.callerTag, SDIMusicPlayerFragment.class.getName());

        populateItems();

        // The adapter shares the items list, so playlists fetched later by GetPlaylistsAsyncTask
        // appear after the fixed rows.
        this.adapter = new AddToDialogAdapter(this.activity, this.items);

        // Get the playlists on start
        new GetPlaylistsAsyncTask(this).execute();

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View addToView = inflater.inflate(R.layout.sdi_dialog_playlists, null, false);
        ListView dialogListView = (ListView)addToView.findViewById(android.R.id.list);

        dialogListView.setAdapter(this.adapter);
        dialogListView.setOnItemClickListener(this);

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
        // Injection happens here, so mModel and mPlayerServiceLauncher are unset before attach.
        JDHInjectUtil.inject(activity, this);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Re-read because onClick uses this field, and onCreateDialog may not have set it yet.
        this.activity = getActivity();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        boolean sandbox = mModel.getSettings().isSandbox();
        // Computed from the unadjusted position, before the player bump below. In the default
        // branch it is the zero-based playlist index.
        int playlistOffset = which - getItemOffset();
        boolean showToast = getArguments().getBoolean(EXTRA_SHOW_TOAST);
        Config config  = (Config)getArguments().getSerializable(EXTRA_CONFIG);

        // Bump selection up by one if from player
        if (this.fromPlayer) which++;

        // After the bump, 0 is always queue next and 1 is always the playlist menu, whichever
        // caller opened the dialog.
        switch (which) {

            // Queue next
            case 0:

                // Looked up before queuing so the caller's action mode can be finished afterwards.
                // The result may be null.
                Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag(this.callerTag);

                if (config instanceof SDIMusicAddToDialogFragment.ArtistConfig) {

                    final SDIMusicAddToDialogFragment.ArtistConfig artistConfig = (SDIMusicAddToDialogFragment.ArtistConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackArtistQueueNext(artistConfig.getAnalyticsName());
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

                    // A null id array counts as 0 tracks, so the plural string still formats.
                    final int trackCount = trackConfig.getIds() != null ? trackConfig.getIds().length : 0;
                    String queueDisplayString = SDIApplication.getInstance().getApplicationContext().getString(R.string.common_music_queue__next);

                    // Only the single-track path reads showToast. The artist and release tasks
                    // always show their snackbar.
                    if (showToast) {
                        SDIUiTrackUtil.showSnackbar(getActivity(), this.layoutView, SDIApplication.getInstance().getResources().getQuantityString(R.plurals.common_music_queue_confirmation_title, trackCount, trackCount, queueDisplayString));
                    }
                }

                // Ends multi-select on the calling list once its selection has been queued.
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

                    SDIPlaylistHelper.showPlaylistMenu(this.activity, this.callerTag, trackIds);
                }

                break;

            // Playlists
            default:

                if (config instanceof SDIMusicAddToDialogFragment.ArtistConfig) {

                    final SDIMusicAddToDialogFragment.ArtistConfig artistConfig = (SDIMusicAddToDialogFragment.ArtistConfig)config;

                    // Analytics
                    SDIAnalyticsUtil.trackArtistAddToPlaylist(artistConfig.getAnalyticsName());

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

        // Dismissed on every branch, including ones whose config matched no type.
        dialogInterface.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps reach the shared onClick through the list rather than the dialog buttons. Position
        // uses the same indexing as "which".
        onClick(getDialog(), position);
    }

    @Override
    public View getSnackbarView() {
        return this.layoutView;
    }

}

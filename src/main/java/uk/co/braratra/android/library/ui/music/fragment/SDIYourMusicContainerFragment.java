/*
 * Shows the user's music as a four-page ViewPager of artist, release, track and playlist list
 * fragments, and implements the callback interfaces of those four list fragments. Delete requests
 * open a confirmation dialog with a kind code and the ids, and "add to" requests open an add-to
 * dialog tagged with the current page's fragment. The view is inflated and bound in onCreateView,
 * and the pager and adapter are built in onActivityCreated, so every callback that touches the
 * adapter assumes it runs after that. The selected page is restored from saved state or
 * preferences and written back to preferences in onDestroy, and model property events are received
 * only between onStart and onStop.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

/**
 * The host activity must implement FragmentListener, because onActivityCreated casts it without a
 * check.
 */
public class SDIYourMusicContainerFragment extends SDIBaseDaggerFragment
implements ViewPager.OnPageChangeListener, JSAOnEventListener<JSAPropertyChangeEvent>, SDIViewPagerActivity, SDIMusicMainArtistListFragment.FragmentListener, SDIMusicMainReleaseListFragment.FragmentListener, SDIMusicMainTrackListFragment.FragmentListener, SDIMusicPlaylistListFragment.FragmentListener {

    /**
     * Becomes true only at the end of onActivityCreated; refreshState returns early until then.
     */
    private boolean activityCreated;

    private BroadcastReceiver receiver = null;

    @Inject SDIApplicationModel mModel;
    @Inject SDIDbHelper mDbHelper;

    /**
     * Null until onActivityCreated, so onPlaylistChanged and getCurrentFragment would throw a
     * NullPointerException if called earlier.
     */
    private SDISimpleFragmentPagerAdapter pagerAdapter;
    /**
     * The host activity, cast in onActivityCreated; finishEditing forwards to it.
     */
    private FragmentListener listener;

    @InjectView(R.id.view_pager) protected ViewPager mViewPager;
    @InjectView(R.id.indicator) protected PagerSlidingTabStrip mIndicator;

    public static SDIYourMusicContainerFragment newInstance() {

        SDIYourMusicContainerFragment fragment = new SDIYourMusicContainerFragment();

        return fragment;
    }

    private void refreshState() {

        if(!this.activityCreated) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes, but onCreateView
        // and onActivityCreated still run again, so the views are rebound and the adapter is
        // rebuilt each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_your_music_container, container, false);
        // Binds mViewPager and mIndicator from the inflated layout; onActivityCreated relies on
        // both being set.
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void finishEditing() {

        listener.onFinishEditing();
    }

    @Override
    public void onPlaylistChanged(long playlistId) {

        // Index 3 is the playlist page because of the order in which onActivityCreated adds the
        // page classes; a null page is skipped, so the change is dropped.
        SDIMusicPlaylistListFragment playlistFragment = (SDIMusicPlaylistListFragment) pagerAdapter.getFragment(3);
        if(playlistFragment == null) {
            return;
        }

        playlistFragment.onPlaylistChanged(playlistId);
    }

    @Override
    public void confirmDeletePlaylist(long playlistId, String playlistTitle) {

        // Each delete callback passes its own kind code: 0 for tracks, 1 for artists, 2 for
        // releases and 3 for this single playlist, which alone also passes a title.
        SDIDeleteMusicDialogFragment deleteMusicDialogFragment = SDIDeleteMusicDialogFragment.newInstance(3, new long[] { playlistId }, playlistTitle);
        deleteMusicDialogFragment.setCancelable(true);
        deleteMusicDialogFragment.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void confirmDeleteReleases(long[] ids) {

        SDIDeleteMusicDialogFragment deleteMusicDialogFragment = SDIDeleteMusicDialogFragment.newInstance(2, ids, null);
        deleteMusicDialogFragment.setCancelable(true);
        deleteMusicDialogFragment.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void addReleasesTo(long[] ids, boolean removable) {

        // The dialog gets the tag of the fragment on the current page; if there is no fragment at
        // that position, nothing is shown.
        Fragment fragment = this.getCurrentFragment();
        if(fragment == null) {
            return;
        }

        SDIMusicAddToDialogFragment.newReleaseInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(ids, removable), fragment.getTag())
                .show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void confirmDeleteTracks(long[] ids) {

        SDIDeleteMusicDialogFragment deleteMusicDialogFragment = SDIDeleteMusicDialogFragment.newInstance(0, ids, null);
        deleteMusicDialogFragment.setCancelable(true);
        deleteMusicDialogFragment.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void addTracksTo(long[] ids, boolean removable) {

        Fragment fragment = this.getCurrentFragment();
        if(fragment == null) {
            return;
        }

        SDIMusicAddToDialogFragment.newTrackInstance(new SDIMusicAddToDialogFragment.TrackConfig(ids, removable), fragment.getTag())
                .show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void confirmDeleteArtists(long[] ids) {

        SDIDeleteMusicDialogFragment deleteMusicDialogFragment = SDIDeleteMusicDialogFragment.newInstance(1, ids, null);
        deleteMusicDialogFragment.setCancelable(true);
        deleteMusicDialogFragment.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void addArtistsTo(long[] ids, boolean removable) {

        Fragment fragment = this.getCurrentFragment();
        if(fragment == null) {
            return;
        }

        SDIMusicAddToDialogFragment.newArtistInstance(new SDIMusicAddToDialogFragment.ArtistConfig(ids, removable), fragment.getTag())
                .show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void onViewPlaylist(long playlistId, String playlistName) {

        // The playlist page asks its container to open a playlist it shows.
        final SDIDataPlaylistCursor cursor = SDIPlaylist.queryPlaylist(mDbHelper.getReadableDatabase(), playlistId);
        // The cursor is closed in finally even if starting the activity throws; when no row
        // matches playlistId, nothing opens.
        try {
            if (cursor.moveToFirst()) {
                SDIMusicPlaylistViewActivity.start(getActivity(), cursor.getPlaylist(), "Your music playlist details");
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public Fragment getCurrentFragment() {

        // The pager's current position is used directly as the adapter index, so the two must list
        // pages in the same order.
        return pagerAdapter.getFragment(mViewPager.getCurrentItem());
    }

    @Override
    public void disableAutoSync() {

        SDIApplication.getDataHub().setAutoSyncEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException if the activity does not implement FragmentListener.
        listener =  (SDIYourMusicContainerFragment.FragmentListener) getActivity();

        // setup adapter
        List<String> list = new ArrayList<String>();
        // This order fixes the page indexes: 0 artists, 1 releases, 2 tracks, 3 playlists.
        list.add(SDIMusicMainArtistListFragment.class.getName());
        list.add(SDIMusicMainReleaseListFragment.class.getName());
        list.add(SDIMusicMainTrackListFragment.class.getName());
        list.add(SDIMusicPlaylistListFragment.class.getName());
        pagerAdapter = new SDISimpleFragmentPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager(), list);

        mViewPager.setAdapter(pagerAdapter);
        mIndicator.setViewPager(mViewPager);
        SDIUiUtil.styleTabStrip(getActivity(), mIndicator);
        // The tab strip relays page changes to the adapter; this fragment's own
        // OnPageChangeListener methods are not registered here.
        mIndicator.setOnPageChangeListener(pagerAdapter);
        // Runs after the adapter is attached, so setCurrentItem has pages to select.
        restorePage(savedInstanceState);

        this.activityCreated = true;
    }

    private void restorePage(Bundle savedInstanceState) {

        restorePage(savedInstanceState, false);
    }

    private void restorePage(Bundle savedInstanceState, boolean ignoreCurrentPage) {

        SDIPreferencesModel preferences = mModel.getPreferencesModel();
        // Page 1, the release list, is the fallback when no preference is stored, and it is used
        // outright when ignoreCurrentPage is true.
        int page = ignoreCurrentPage ? 1 :
                preferences.getCurrentHomePage(1);

        if (savedInstanceState != null) {

            // A saved "index" wins over the preference; for example, a stored preference of 0 and
            // a saved index of 2 give page 2.
            page = savedInstanceState.getInt("index", page);
        }

        // When the pager is already on the target page, setCurrentItem would not fire a selection.
        // In that case the page, if already created, is notified directly, and it must implement
        // OnPageChangeListener.
        if(mViewPager.getCurrentItem() != page) {
            mViewPager.setCurrentItem(page);
        } else if(pagerAdapter.getFragment(page) != null) {

            ((ViewPager.OnPageChangeListener) pagerAdapter.getFragment(page)).onPageSelected(page);
        }
        // Makes the tab strip redraw its tabs and selection after the page change.
        mIndicator.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Read back under the same "index" key by restorePage when the view is recreated.
        bundle.putInt("index", mViewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with removal in onStop, so events only arrive while the fragment is started.
        mModel.addEventListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        mModel.removeEventListener(this);
    }

    @Override
    public void onDestroy() {

        SDIPreferencesModel preferences = mModel.getPreferencesModel();
        // Persisted so that a later creation without saved state reopens the same page through
        // restorePage.
        preferences.setCurrentHomePage(this.mViewPager.getCurrentItem());

        if(receiver != null) {
            receiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Only the three property names below are handled; any other name falls through and is
        // ignored.
        switch (event.getPropertyName()) {

            case "show_on_device_only": {

                // Rebuilds the options menu so it matches the new show_on_device_only value.
                getActivity().supportInvalidateOptionsMenu();
                return;
            }
            case "updating": {

                refreshState();
                return;
            }
            case "sync_playlists_running": {
                refreshState();
                return;
            }
            default: { break; }
        }
    }

    /**
     * Implemented by the host activity, which receives the finish-editing request.
     */
    public interface FragmentListener {

        /**
         * Requests to finish the edit task.
         */
        public void onFinishEditing();
    }
}

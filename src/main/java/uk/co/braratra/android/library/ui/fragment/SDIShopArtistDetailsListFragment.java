/*
 * Shows a store page for one artist as a single grid list: a spacer, then top tracks, albums and
 * singles, each under a header with a more button, all fed through one merge adapter.
 * onActivityCreated reads the artist id and name from the arguments, builds the grid and adapters,
 * then calls loadData. loadData starts an AsyncTask for the artist's details and genres, and a
 * zipped set of three background jobs for the sections. Each part keeps its own load state, and
 * updateViewStates turns the four states into progress, error or list visibility. The host
 * activity must implement Listener; it shares a scroll offset between pages and receives the
 * artist details, while picking a track leads through package selection to a one-item basket and
 * the purchase screen.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSAArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.config.SDIRuntimeConfig.SpanConfig;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistGenresJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTopTracksRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.widget.SectionHeaderViewHolder;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIShopArtistUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * The instance is retained across configuration changes (see onCreate), so the lists, load states
 * and selection below outlive each set of views, while views and adapters are rebuilt.
 */
public class SDIShopArtistDetailsListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, SDIUiHelper.ArtistDetailsFragment, SDIShopPackageSelectionDialogFragment.FragmentListener, SDIChartTopTracksRecyclerAdapter.AdapterListener, SDISimpleFragmentPagerAdapter.FragmentTitle {

    /**
     * Argument keys written by createArguments and read back in onActivityCreated, so both sides
     * must use these same constants.
     */
    private final static String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
    private final static String EXTRA_ARTIST_NAME = "extra_artist_name";

    /**
     * Injected; getPackages uses it to work out which packages the selected track can be bought
     * in.
     */
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    /**
     * Injected; its genre model decides whether genres must be fetched and whether the header part
     * still counts as loading.
     */
    @Inject
    SDIApplicationModel mModel;
    @InjectView(R.id.error_text_view)
    protected TextView mErrorTextView;
    @InjectView(R.id.progress_bar)
    protected ProgressBar mProgressBar;
    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;
    /**
     * -1 means no artist yet; createArguments refuses it, and onActivityCreated replaces it with
     * the id from the arguments.
     */
    private long artistId = -1;
    private String artistName;
    private SDIArtist artist;
    /**
     * These three lists are handed to the adapters in setupAdapters and are then cleared and
     * refilled in place by the on...Loaded methods, so the adapters show new contents after
     * notifyDataSetChanged without being rebuilt.
     */
    private List<SDIChartTrack> topTracks = new ArrayList<>();
    private List<SDINewRelease> albums = new ArrayList<>();
    private List<SDINewRelease> singles = new ArrayList<>();
    private JSAMergeRecyclerAdapter mergeAdapter;
    private SDIChartTopTracksRecyclerAdapter topTracksAdapter;
    private SDIShopReleaseCardAdapter<SDINewRelease> albumsAdapter;
    private SDIShopReleaseCardAdapter<SDINewRelease> singlesAdapter;
    /**
     * One state per part of the page; loadData starts the artist task only for IDLE, and
     * updateViewStates combines all four states.
     */
    private FragmentListState artistState = FragmentListState.IDLE;
    private FragmentListState topTracksState = FragmentListState.IDLE;
    private FragmentListState albumsState = FragmentListState.IDLE;
    private FragmentListState singlesState = FragmentListState.IDLE;
    /**
     * Set in onActivityCreated once the arguments are read; every helper that touches views,
     * headers or adapters returns early while it is false.
     */
    private boolean initialised;
    /**
     * When true, scrollToOffset ignores offsets from the host, so this page's list stays where it
     * is.
     */
    private boolean suppressScroll;
    private BehaviorSubject<Integer> scrollSubject;
    /**
     * Subscription to the host's scroll subject, ended in onDestroyView.
     */
    private Subscription scrollSubscription;
    private GridLayoutManager gridLayoutManager;
    /**
     * Gives album and single cards a third of the row and every other row the full width; built in
     * onActivityCreated.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private int spanCount;
    private Listener listener;
    /**
     * Header rows built in setupAdapters and added to the merge adapter as plain views; each more
     * button opens the full list for its section.
     */
    private SectionHeaderViewHolder topTracksHeader;
    private SectionHeaderViewHolder albumsHeader;
    private SectionHeaderViewHolder singlesHeader;
    /**
     * Track the user chose to buy; getPackages and addToBasket read it, and the top tracks adapter
     * highlights it by id.
     */
    private SDIChartTrack selectedTrack;
    /**
     * The zipped section load, ended in onDestroyView so a late result does not touch views that
     * are gone.
     */
    private Subscription loadSubscription;

    /**
     * Create a bundle providing arguments for this fragment.
     *
     * @param artistId   The sdi artist id.
     * @param artistName The artist name.
     * @return The bundle.
     */
    public static Bundle createArguments(long artistId, String artistName) {
        // -1 is the unset value of artistId, so it is refused here rather than producing a page
        // with no artist. The name is stored as given.
        if (artistId == -1) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_ARTIST_SDI_ID, artistId);
        bundle.putString(EXTRA_ARTIST_NAME, artistName);
        return bundle;
    }

    /**
     * Starts the artist task only while its state is IDLE, so a page whose artist already loaded
     * does not fetch it again; the sections are handled separately below.
     */
    private void loadData() {

        // get artist & genres.
        if (artistState == FragmentListState.IDLE) {
            new RetrieveArtistAndGenresAsyncTask(this, getActivity(), artistId).execute();
        }

        if (topTracksState != FragmentListState.IDLE && albumsState == FragmentListState.IDLE && singlesState == FragmentListState.IDLE) {
            updateViewStates();
        }

        else {

            // load data.
            updateViewStates();
            // LOADING keeps the progress bar up in updateViewStates until the results arrive.
            topTracksState = albumsState = singlesState = FragmentListState.LOADING;
            // The three jobs are combined so that one callback receives all three results
            // together. The three sections are therefore filled in a single pass on the main
            // thread, in the fixed order top tracks, albums, singles.
            // (each result comes to the main thread, where the zip then fills the sections)
            loadSubscription = Observable.zip(createTopTracksObservable(artistId).observeOn(AndroidSchedulers.mainThread()),
                    createAlbumsObservable(artistId).observeOn(AndroidSchedulers.mainThread()),
                    createSinglesObservable(artistId).observeOn(AndroidSchedulers.mainThread()), new Func3<SDIGetArtistTopTracksJob.Result, SDIGetArtistReleasesJob.Result, SDIGetArtistReleasesJob.Result, Void>() {
                @Override
                public Void call(SDIGetArtistTopTracksJob.Result tracks, SDIGetArtistReleasesJob.Result albums, SDIGetArtistReleasesJob.Result singles) {
                    // The three calls run in this order, and each calls updateViewStates; after
                    // the first one, albums and singles are still LOADING, so the progress bar
                    // stays until onSinglesLoaded settles the last state.
                    onTopTracksLoaded(tracks);
                    onAlbumsLoaded(albums);
                    onSinglesLoaded(singles);
                    return null;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    // The zip fails as a whole, so an error in any one job lands here: all three
                    // sections are marked ERROR and emptied, even one whose job succeeded, and
                    // each empty section is then removed from the list.
                    onTopTracksLoaded(null);
                    onAlbumsLoaded(null);
                    onSinglesLoaded(null);
                }

                @Override
                public void onNext(Void aVoid) {

                }
            });
        }
    }

    /**
     * Puts item 0 at the given pixel offset, which is how the pages share one scroll position.
     * Offsets that arrive before the layout manager exists, or while scrolling is suppressed, are
     * dropped.
     */
    private void scrollToOffset(int offset) {
        if (suppressScroll || mRecyclerView == null || gridLayoutManager == null) {
            return;

        }
        gridLayoutManager.scrollToPositionWithOffset(0, offset);
    }

    /**
     * Maps the section's adapter to the list type the full-list screen opens with; an adapter
     * other than these three leaves the type null.
     */
    private void openReleaseTrackList(JSACustomArrayRecyclerAdapter adapter) {
        SDIShopArtistReleaseTrackListsActivity.Type type = null;
        if (adapter == topTracksAdapter) {
            type = SDIShopArtistReleaseTrackListsActivity.Type.TOP_TRACKS;
        }
        else if (adapter == albumsAdapter) {
            type = SDIShopArtistReleaseTrackListsActivity.Type.ALBUMS;
        }
        else if (adapter == singlesAdapter) {
            type = SDIShopArtistReleaseTrackListsActivity.Type.SINGLES;
        }
        SDIShopArtistReleaseTrackListsActivity.start(getActivity(), artistId, artistName, "up_home_finish", type);
    }

    /**
     * The adapter's identity decides the cast: the top tracks adapter holds SDIChartTrack items,
     * the albums and singles adapters hold SDINewRelease items.
     */
    private void onItemClick(JSACustomArrayRecyclerAdapter adapter, Object object) {
        if (adapter == topTracksAdapter) {
            SDIChartTrack track = (SDIChartTrack) object;
            SDIShopArtistUtil.openTrack(getActivity(), track);
        } else if (adapter == albumsAdapter || adapter == singlesAdapter) {
            SDINewRelease release = (SDINewRelease) object;
            SDIShopArtistUtil.openRelease(getActivity(), release);
        }
    }

    private void onSinglesLoaded(SDIGetArtistReleasesJob.Result singleResult) {
        // A null result, or a result whose list is null, counts as ERROR and leaves the section
        // empty, which updateSectionVisibility then removes.
        singlesState = singleResult == null || singleResult.result == null ? FragmentListState.ERROR : FragmentListState.LOADED;
        updateViewStates();
        singles.clear();
        if (singleResult != null && singleResult.result != null) {
            // Keeps at most three singles: with the 20 requested in createSinglesObservable, a
            // full result of 20 leaves the first 3, and 2 are kept whole. addAll copies the
            // elements, so the job's list is not kept.
            singles.addAll(singleResult.result.size() > 3 ? singleResult.result.subList(0, 3) : singleResult.result);
        }
        singlesAdapter.notifyDataSetChanged();
        refreshSection(2);
        updateSectionVisibility(2);
    }

    /**
     * Top tracks are kept whole; createTopTracksObservable asks the job for five.
     */
    private void onTopTracksLoaded(SDIGetArtistTopTracksJob.Result topTracksResult) {
        topTracksState = topTracksResult == null || topTracksResult.result == null ? FragmentListState.ERROR : FragmentListState.LOADED;
        updateViewStates();
        topTracks.clear();
        if (topTracksResult != null && topTracksResult.result != null) {
            topTracks.addAll(topTracksResult.result);
        }
        topTracksAdapter.notifyDataSetChanged();
        refreshSection(0);
        updateSectionVisibility(0);
    }

    /**
     * Shows the more button when the list holds at least minSize items. For example, 5 top tracks
     * with minSize 5 show it, and 4 leave it INVISIBLE, which keeps the header's layout unchanged.
     * The early return covers calls before the headers exist.
     */
    private void setMoreButtonVisibility(SectionHeaderViewHolder holder, List<?> list, int minSize) {
        if (isAdded() == false || initialised == false) {
            return;
        }
        boolean showMoreButton = !list.isEmpty() && list.size() >= minSize;
        holder.getMoreButton().setVisibility(showMoreButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the three adapters over the kept lists, the three headers and the merge adapter, then
     * attaches it to the list. It needs the injected views and initialised; on a retained instance
     * it runs again for each new view.
     */
    private void setupAdapters() {

        //
        // setup adapters
        //
        if (!isAdded() || !initialised) {
            return;
        }

        // albums row listener.
        SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease> albumsRowListener = new SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease>() {

            // Returning false leaves an album long click unconsumed, unlike singles below.
            @Override
            public boolean onRowLongClick(SDINewRelease item) {
                return false;
            }

            @Override
            public void onRowClick(SDINewRelease item, RecyclerView.ViewHolder holder) {
                onItemClick(albumsAdapter, item);
            }
        };

        // singles row listener.
        SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease> singlesRowListener = new SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease>() {
            @Override
            public boolean onRowLongClick(SDINewRelease item) {
                return true;
            }

            @Override
            public void onRowClick(SDINewRelease item, RecyclerView.ViewHolder holder) {
                onItemClick(singlesAdapter, item);
            }
        };

        // adapter creation.
        topTracksAdapter = new SDIChartTopTracksRecyclerAdapter(this, topTracks, "Artist details", this, true);
        // Re-applies a kept selection to the new top tracks adapter; the adapter must exist first,
        // or setSelectedTrack only stores the track.
        setSelectedTrack(selectedTrack);
        topTracksAdapter.setOnListItemClickListener(new JSAArrayRecyclerAdapter.OnListItemClickListener<SDIChartTopTracksRecyclerAdapter, SDIChartTrack>() {
            @Override
            public void onItemClick(SDIChartTopTracksRecyclerAdapter adapter, int position) {
                // Qualified with the fragment, because the listener's own onItemClick would
                // otherwise be called.
                SDIShopArtistDetailsListFragment.this.onItemClick(adapter, adapter.getItem(position));
            }

            @Override
            public boolean onItemTouch(MotionEvent motionEvent, int postion) {

                return false;
            }
        });
        // The width of each card in the grid is set separately, by the span lookup in
        // onActivityCreated.
        albumsAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), albums, albumsRowListener, SDIRuntimeConfig.SpanConfig.STANDARD, true);
        albumsAdapter.setOnListItemClickListener(new JSAArrayRecyclerAdapter.OnListItemClickListener<SDIShopReleaseCardAdapter<SDINewRelease>, SDINewRelease>() {
            @Override
            public void onItemClick(SDIShopReleaseCardAdapter<SDINewRelease> adapter, int position) {
                SDIShopArtistDetailsListFragment.this.onItemClick(adapter, adapter.getItem(position));
            }

            @Override
            public boolean onItemTouch(MotionEvent motionEvent, int postion) {

                return false;
            }
        });
        singlesAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), singles, singlesRowListener, SDIRuntimeConfig.SpanConfig.STANDARD, true);
        singlesAdapter.setOnListItemClickListener(new JSAArrayRecyclerAdapter.OnListItemClickListener<SDIShopReleaseCardAdapter<SDINewRelease>, SDINewRelease>() {
            @Override
            public void onItemClick(SDIShopReleaseCardAdapter<SDINewRelease> adapter, int position) {
                SDIShopArtistDetailsListFragment.this.onItemClick(adapter, adapter.getItem(position));
            }

            @Override
            public boolean onItemTouch(MotionEvent motionEvent, int postion) {

                return false;
            }
        });

        // merge adapter.
        mergeAdapter = new JSAMergeRecyclerAdapter(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // header for top tracks.
        topTracksHeader = new SectionHeaderViewHolder(inflater.inflate(R.layout.shop_artist_details_list_section_header_layout, mRecyclerView, false));
        topTracksHeader.getTitleView().setText(R.string.shop_artist_top_tracks_title);
        // Opens the full top tracks list; the album and single headers below do the same for their
        // sections.
        topTracksHeader.getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReleaseTrackList(topTracksAdapter);
            }
        });

        // header for albums.
        albumsHeader = new SectionHeaderViewHolder(inflater.inflate(R.layout.shop_artist_details_list_section_header_layout, mRecyclerView, false));
        albumsHeader.getTitleView().setText(R.string.shop_artist_albums_title);
        albumsHeader.getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReleaseTrackList(albumsAdapter);
            }
        });

        // header for singles.
        singlesHeader = new SectionHeaderViewHolder(inflater.inflate(R.layout.shop_artist_details_list_section_header_layout, mRecyclerView, false));
        singlesHeader.getTitleView().setText(R.string.shop_artist_singles_title);
        singlesHeader.getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReleaseTrackList(singlesAdapter);
            }
        });

        // The rows go in before setAdapter, so the list starts with its whole structure.
        addAdaptersToMerge();
        mRecyclerView.setAdapter(mergeAdapter);

        // Applies visibility, more buttons and the host's current offset now that views and
        // adapters exist; on a retained instance, sections that already loaded show at once.
        refreshAll();
    }

    /**
     * Section ids 0, 1 and 2 are top tracks, albums and singles, the same ids
     * updateSectionVisibility uses; any other id does nothing. The thresholds of 5 and 3 match the
     * five tracks requested and the three releases kept, so the button shows when a section is
     * full.
     */
    private void refreshSection(int sectionId) {
        if (isAdded() == false || initialised == false) {
            return;

        }

        // refresh section.
        switch (sectionId) {
            // refresh top tracks section.
            case 0:
                setMoreButtonVisibility(topTracksHeader, topTracks, 5);
                break;
            // refresh albums section.
            case 1:
                setMoreButtonVisibility(albumsHeader, albums, 3);
                break;
            // refresh singles section.
            case 2:
                setMoreButtonVisibility(singlesHeader, singles, 3);
                break;
        }
    }

    /**
     * Stores the selection even when the adapter does not exist yet; null reaches the adapter as
     * id -1, and the adapter is redrawn to move the highlight.
     */
    private void setSelectedTrack(SDIChartTrack selectedTrack) {
        this.selectedTrack = selectedTrack;
        if (topTracksAdapter != null) {
            topTracksAdapter.setSelectedTrackId(this.selectedTrack != null ? this.selectedTrack.getTrackId() : -1);
            topTracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors onSinglesLoaded for albums: ERROR on a missing result, at most three kept, and the
     * section removed when empty.
     */
    private void onAlbumsLoaded(SDIGetArtistReleasesJob.Result albumsResult) {
        albumsState = albumsResult == null || albumsResult.result == null ? FragmentListState.ERROR : FragmentListState.LOADED;
        updateViewStates();
        albums.clear();
        if (albumsResult != null && albumsResult.result != null) {
            // Take first 3 albums.
            albums.addAll(albumsResult.result.size() > 3 ? albumsResult.result.subList(0, 3) : albumsResult.result);
        }
        albumsAdapter.notifyDataSetChanged();
        refreshSection(1);
        updateSectionVisibility(1);
    }

    /**
     * Details only when the genre model already holds a non-empty genre list for this artist, else
     * details then genres. Index 0 is the details job in both cases, which onPostExecute relies
     * on.
     */
    private JSABackgroundJob<?>[] createArtistJobs(long id) {
        List<?> genres = mModel.getGenreModel().getArtistGenres(id);
        if (genres != null && !genres.isEmpty()) {
            // if genres are already saved/downloaded, no need to get them again.
            return new JSABackgroundJob[]{new SDIGetArtistDetailsJob()};
        } else {
            // always get artist info
            return new JSABackgroundJob[]{new SDIGetArtistDetailsJob(), new SDIGetArtistGenresJob()};
        }
    }

    /**
     * Row order is fixed: spacer, then a header followed by its adapter for each section. This
     * order sets the positions the span lookup and inset decoration see.
     */
    private void addAdaptersToMerge() {
        // spacer on top of list.
        mergeAdapter.addView(LayoutInflater.from(getActivity()).inflate(R.layout.row_spacer_large, mRecyclerView, false));

        // top tracks.
        mergeAdapter.addView(topTracksHeader.getRootView());
        mergeAdapter.addAdapter(topTracksAdapter);

        // albums.
        mergeAdapter.addView(albumsHeader.getRootView());
        mergeAdapter.addAdapter(albumsAdapter);

        // singles.
        mergeAdapter.addView(singlesHeader.getRootView());
        mergeAdapter.addAdapter(singlesAdapter);
    }

    /**
     * Drops an empty section, header and rows together, from the merge adapter and redraws. A
     * section with items is left as it is.
     */
    private void updateSectionVisibility(int sectionIndex) {
        if (isAdded() == false || initialised == false) {
            return;
        }

        switch (sectionIndex) {

            // top tracks
            case 0:
                if (JSAArrayUtil.isNullOrEmpty(topTracks)) {
                    mergeAdapter.removeAdapter(topTracksAdapter);
                    mergeAdapter.removeView(topTracksHeader.getRootView());
                    mergeAdapter.notifyDataSetChanged();
                }
                break;

            // albums
            case 1:
                if (JSAArrayUtil.isNullOrEmpty(albums)) {
                    mergeAdapter.removeAdapter(albumsAdapter);
                    mergeAdapter.removeView(albumsHeader.getRootView());
                    mergeAdapter.notifyDataSetChanged();
                }
                break;

            // singles.
            case 2:
                if (JSAArrayUtil.isNullOrEmpty(singles)) {
                    mergeAdapter.removeAdapter(singlesAdapter);
                    mergeAdapter.removeView(singlesHeader.getRootView());
                    mergeAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Uses the same genre test and order as createArtistJobs, because the task pairs jobs[i] with
     * bundles[i].
     */
    private Bundle[] createArtistJobBundles(long id) {
        List<?> genres = mModel.getGenreModel().getArtistGenres(id);
        if (genres != null && !genres.isEmpty()) {
            // if genres are already saved/downloaded, no need to get them again.
            return new Bundle[]{SDIGetArtistDetailsJob.createBundle(id)};
        } else {
            // always get artist info
            return new Bundle[]{SDIGetArtistDetailsJob.createBundle(id), SDIGetArtistGenresJob.createBundle(id)};
        }
    }

    private JRXBackgroundJobObservable<SDIGetArtistTopTracksJob, SDIGetArtistTopTracksJob.Result> createTopTracksObservable(long artistId) {
        // Asks for five tracks, matching the more-button threshold in refreshSection.
        Bundle bundle = SDIGetArtistTopTracksJob.createBundle(artistId, 5);
        return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistTopTracksJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
    }

    /**
     * Redraws visibility and more buttons, then moves the list to the host's current offset.
     */
    private void refreshAll() {
        if (!isAdded() || !initialised) {
            return;

        }
        updateViewStates();
        refreshAllSections();
        scrollToOffset(listener.getScrollOffset());
    }

    private JRXBackgroundJobObservable<SDIGetArtistReleasesJob, SDIGetArtistReleasesJob.Result> createSinglesObservable(long artistId) {
        // Asks for up to 20 singles, of which onSinglesLoaded keeps 3.
        Bundle bundle = SDIGetArtistReleasesJob.createBundle(artistId, "single", 20);
        return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistReleasesJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
    }

    /**
     * A section counts as loading when LOADING, or IDLE with nothing to show; the header counts as
     * loading when LOADING, or IDLE with no stored genres. Any loading part shows the progress bar
     * and hides the list, and the error text needs all four parts in ERROR. For example, albums
     * ERROR with the rest LOADED shows the list and no error.
     */
    private void updateViewStates() {
        if (!isAdded() || !initialised) {
            return;

        }
        List<?> genres = mModel.getGenreModel().getArtistGenres(artistId);
        boolean topTracksLoading = topTracksState == FragmentListState.LOADING || (topTracksState == FragmentListState.IDLE && topTracks.isEmpty());
        boolean albumsLoading = albumsState == FragmentListState.LOADING || (albumsState == FragmentListState.IDLE && albums.isEmpty());
        boolean singleLoading = singlesState == FragmentListState.LOADING || (singlesState == FragmentListState.IDLE && singles.isEmpty());
        boolean headerLoading = artistState == FragmentListState.LOADING || (artistState == FragmentListState.IDLE && genres == null);
        boolean topTracksError = topTracksState == FragmentListState.ERROR;
        boolean albumsError = albumsState == FragmentListState.ERROR;
        boolean singlesError = singlesState == FragmentListState.ERROR;
        boolean headerError = artistState == FragmentListState.ERROR;
        boolean shouldLoad = topTracksLoading || albumsLoading || singleLoading || headerLoading;
        boolean shouldError = topTracksError && albumsError && singlesError && headerError;
        // INVISIBLE rather than GONE keeps the list laid out while hidden.
        mRecyclerView.setVisibility(shouldLoad || shouldError ? View.INVISIBLE : View.VISIBLE);
        mErrorTextView.setVisibility(shouldError ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(shouldLoad ? View.VISIBLE : View.GONE);
    }

    private JRXBackgroundJobObservable<SDIGetArtistReleasesJob, SDIGetArtistReleasesJob.Result> createAlbumsObservable(long artistId) {
        // Asks for up to 20 albums, of which onAlbumsLoaded keeps 3.
        Bundle bundle = SDIGetArtistReleasesJob.createBundle(artistId, "album", 20);
        return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistReleasesJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
    }

    private void refreshAllSections() {
        refreshSection(0);
        refreshSection(1);
        refreshSection(2);
    }

    /**
     * Called from onPageSelected, so the screen is tracked each time the page comes into view.
     */
    private void trackScreen() {
        SDIApplication.getAnalyticsTracker().trackScreen("Store artist details");
    }

    @Override
    public void clearSelectedTrack() {
        // Also removes the highlight, through setSelectedTrack.
        setSelectedTrack(null);
    }

    @Override
    public String getTitle(Context context) {

        return context.getString(R.string.shop_artist_info_tab_title);
    }

    /**
     * Empties the basket first, so it holds just the selected track in the chosen package, then
     * opens the purchase screen. selectedTrack is set by showPackageSelection beforehand.
     */
    public void addToBasket(long packageId) {
        SDIBasketModel basket = SDIUiApplication.getInstance().getBasketModel();
        basket.clear();
        basket.addItem(selectedTrack, packageId);
        SDIUiShopHelper.startPurchaseActivity(this);
    }

    /**
     * Exactly one available package skips the dialog; none or several open it with this fragment
     * as listener, which answers through onPackageSelected or onPackageSelectionDismissed.
     */
    public void showPackageSelection(SDIChartTrack chartTrack) {
        setSelectedTrack(chartTrack);
        if (getPackages().size() == 1) {
            addToBasket(getPackages().get(0).getPackageId());
        }
        else {
            // show packages and let user select one.
            SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
            fragment.setListener(this);
            fragment.show(getFragmentManager(), "package_selection_dialog_tag");
        }
    }

    /**
     * Replaces the value read from the host in onActivityCreated; it applies to the next offset
     * that arrives.
     */
    public void setSuppressScroll(boolean suppressScroll) {
        this.suppressScroll = suppressScroll;
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        // Packages depend on the current selectedTrack, so showPackageSelection sets it before
        // asking.
        return SDIPackageUtil.getAvailablePackages(selectedTrack, mRuntimeConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isAppReady()) {
            JSALogUtil.logCurrentMethod();
        }

        // Read before subscribing to scroll offsets, so the first offset already respects it.
        suppressScroll = listener.shouldSuppressScroll(this);

        //
        // setup recycler view
        //
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reports each scroll to the host, which owns the shared offset.
                listener.onListScrolled();
            }
        });

        // scroll sub-subject
        scrollSubject = listener.getScrollSubject();
        // A BehaviorSubject replays its latest value on subscribe. If that happens before the
        // layout manager below is set, scrollToOffset drops it, and refreshAll applies
        // listener.getScrollOffset() later instead.
        scrollSubscription = scrollSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer offset) {
                scrollToOffset(offset);
            }
        });

        //
        // start loading
        //
        if (getArguments() == null || getArguments().isEmpty()) {

            // The page cannot run without an artist, so missing arguments fail here.
            throw new IllegalArgumentException();
        }

        artistId = getArguments().getLong(EXTRA_ARTIST_SDI_ID);
        artistName = getArguments().getString(EXTRA_ARTIST_NAME);
        // Set before setupAdapters and loadData, whose helpers return early while it is false.
        initialised = true;
        mRecyclerView.setHasFixedSize(true);
        // Six spans let a card take 2, so three cards share a row, while every other row takes all
        // 6.
        spanCount = 6;
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For example, an album card gets 6 / 3 = 2 spans, and a header, spacer or track
                // row gets 6.
                int type = mergeAdapter.getItemViewType(position);
                boolean isCardItem = type == albumsAdapter.getItemViewType() || type == singlesAdapter.getItemViewType();
                return isCardItem ? spanCount / 3 : spanCount;
            }
        };
        // Caches span indexes, which the grid otherwise recomputes from the lookup.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.JSAInsetDecorationListener() {
            @Override
            public Rect getInsetForPosition(Rect reusableRect, int childAdapterPosition) {

                // Album and single cards get a left and top inset of the grid spacing and none on
                // the right or bottom; other rows keep the rectangle as passed.
                int itemType = mergeAdapter.getItemViewType(childAdapterPosition);
                if (itemType == albumsAdapter.getItemViewType() || itemType == singlesAdapter.getItemViewType()) {
                    int side = mRecyclerView.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
                    reusableRect.set(side, side, 0, 0);
                }
                return reusableRect;
            }
        }));
        // Adapters must exist before loadData, because the on...Loaded methods call
        // notifyDataSetChanged on them.
        setupAdapters();
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the helper handles a purchase result, the selection and its highlight are cleared.
        if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this)) {
            setSelectedTrack(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this cast throws ClassCastException.
        listener = (Listener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; onCreateView and onActivityCreated run
        // again for each new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shop_artist_details_list_fragment_layout, container, false);
        // Binds the @InjectView fields, which onActivityCreated uses right after.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both subscriptions end with the view, so neither scroll offsets nor section results
        // reach views that are gone.
        if (scrollSubscription != null && !scrollSubscription.isUnsubscribed()) {
            scrollSubscription.unsubscribe();
        }
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        trackScreen();
    }

    @Override
    public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
        // The dialog is closed before the purchase screen opens.
        fragment.dismiss();
        addToBasket(item.getPackageId());
    }

    @Override
    public void onPackageSelectionDismissed() {
        // A dismissal without a choice drops the selection.
        clearSelectedTrack();
    }

    /**
     * The load state of one part of the page (the artist with genres, top tracks, albums,
     * singles).
     */
    enum FragmentListState {
        IDLE,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * What the page needs of the activity that hosts it: the scroll offset the pages share, and
     * where the artist's details go.
     */
    public interface Listener {

        /** Whether this page leaves its list where it is instead of following the shared offset. */
        boolean shouldSuppressScroll(Fragment fragment);

        /** The page's list scrolled. */
        void onListScrolled();

        /** The offsets the pages are scrolled to. */
        BehaviorSubject<Integer> getScrollSubject();

        /** The offset the pages are scrolled to now. */
        int getScrollOffset();

        /** The store's details of the artist came (null when they could not be had), with the artist's genres. */
        void onArtistLoaded(SDIArtist artist, List<?> genres);
    }

    /**
     * Gets the artist's details and, unless they are stored already, genres (storing them), then
     * hands them to the host. The fragment is held weakly, so a page that has gone is left alone.
     */
    private static class RetrieveArtistAndGenresAsyncTask extends AsyncTask<Void, Void, Object[]> {

        /**
         * A weak reference lets a page that has gone be collected; both onPreExecute and
         * onPostExecute check it.
         */
        private final WeakReference<SDIShopArtistDetailsListFragment> fragmentReference;
        /**
         * The application context is used for the jobs, so the task holds no activity.
         */
        private final Context context;
        private final long artistId;
        /**
         * Filled in onPreExecute; jobs[i] runs with bundles[i].
         */
        private JSABackgroundJob<?>[] jobs;
        private Bundle[] bundles;

        RetrieveArtistAndGenresAsyncTask(SDIShopArtistDetailsListFragment fragment, Context context, long artistId) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.context = context.getApplicationContext();
            this.artistId = artistId;
        }

        @Override
        protected void onPreExecute() {
            // With the page gone the task is cancelled.
            final SDIShopArtistDetailsListFragment fragment = fragmentReference.get();
            if (fragment == null) {
                cancel(false);
                return;
            }
            // the jobs and their bundles are chosen together, by the same genre check
            jobs = fragment.createArtistJobs(artistId);
            bundles = fragment.createArtistJobBundles(artistId);
            // LOADING keeps the progress bar up until onPostExecute sets the result.
            fragment.artistState = FragmentListState.LOADING;
            fragment.updateViewStates();
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            // One slot per job; slots stay null when cancellation stops the loop early.
            final Object[] results = new Object[jobs.length];
            // isCancelled is checked before each job, so a cancel stops the next job from
            // starting.
            for (int i = 0; i < jobs.length && !isCancelled(); i++) {
                results[i] = JSABackgroundJob.Helper.runJob(jobs[i], context, bundles[i], null, null);
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            final SDIShopArtistDetailsListFragment fragment = fragmentReference.get();
            if (fragment == null) {
                return;
            }
            // Slot 0 holds the details job result; a null here marks the artist part ERROR.
            final SDIArtist artist = (SDIArtist) results[0];
            // the genres just fetched, else those stored before
            final List<?> genres = results.length > 1 && results[1] != null
                    ? (List<?>) results[1] : fragment.mModel.getGenreModel().getArtistGenres(artistId);
            fragment.artist = artist;
            fragment.artistState = artist == null ? FragmentListState.ERROR : FragmentListState.LOADED;
            fragment.updateViewStates();
            // The host hears of the artist, null included, only while the page is attached.
            if (fragment.isAdded() && fragment.listener != null) {
                fragment.listener.onArtistLoaded(artist, genres);
            }
        }
    }

}

/*
 * Shows the artists similar to one artist as a grid page inside a pager, fetched once from the
 * server's similar-artist endpoint. onCreateView reads the artist id and name from the arguments,
 * onActivityCreated sizes the grid and builds the adapters and scroll hooks, and onResume starts
 * the fetch. The fetch task moves the shared state from IDLE through LOADING to LOADED or ERROR
 * and then redraws the spinner and error text. On phones the grid's scroll position follows an
 * offset owned by the host activity, which is read on demand and also pushed through a subject; on
 * tablets the grid scrolls on its own.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.tuple.JSATuple;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIArtistCardRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * Acts as the pager's page listener for screen tracking, as the card click listener and as the
 * page's title source.
 */
public class SDIShopArtistSimilarArtistListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIUiHelper.ArtistDetailsFragment, SDISimpleFragmentPagerAdapter.FragmentTitle {
    /**
     * Holds the footer view first and the card adapter after it, so merge positions must be mapped
     * back to card indexes through getLocalAdapter.
     */
    private JSAMergeRecyclerAdapter mergeAdapter;
    private Listener listener;
    /**
     * Only IDLE lets fetchRelatedArtists start a task, and nothing in this class sets it back to
     * IDLE, so a retained instance fetches once.
     */
    private FragmentState state = FragmentState.IDLE;
    /**
     * The card adapter and the fetch task share this one list, so the task refills it in place
     * instead of replacing it.
     */
    private List<SDIShopItem> items = new ArrayList<SDIShopItem>();
    /**
     * isInitialized keeps updateVisibility from touching views and adapters before
     * onActivityCreated has finished building them.
     */
    private boolean isTablet, isInitialized;
    private BehaviorSubject<Integer> pageSubject;
    /**
     * Disposed in onDestroyView so offset pushes stop once the view is gone.
     */
    private Subscription subscription;
    private SDIArtistCardRecyclerAdapter<SDIShopItem> cardAdapter;
    /**
     * -1 means no artist; createArguments refuses it.
     */
    private long artistId = -1L;
    private String artistName = "";
    /**
     * The card width that splits the screen evenly into whole columns, set in onActivityCreated.
     */
    private int itemWidth;
    private GridLayoutManager gridLayoutManager;

    @InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
    @InjectView(R.id.loading_relative_layout) View mLoadingRelativeLayout;
    @InjectView(R.id.error_layout) TextView mErrorLayout;

    @Inject SDIApplicationModel mModel;

    /**
     * Throws IllegalArgumentException for an id of -1; the name is not checked and may be null.
     * onCreateView reads both keys back.
     */
    public static Bundle createArguments(long artistSdiId, String artistName) {
        if (artistSdiId == -1L) {
            throw new IllegalArgumentException();
        }
        Bundle args = new Bundle();
        args.putLong("extra_artist_sdi_id", artistSdiId);
        args.putString("extra_artist_name", artistName);
        return args;
    }

    /**
     * Builds the artist card adapter and combines it with the footer view in a merge adapter
     * that backs the recycler view.
     */
    private void initAdapters() {
        cardAdapter = new SDIArtistCardRecyclerAdapter<SDIShopItem>(getActivity(), items, itemWidth);
        cardAdapter.setOnListItemClickListener(this);
        mergeAdapter = new JSAMergeRecyclerAdapter<>(getActivity());
        // The recycler view is passed only for layout parameters; with false the footer is not
        // attached to it.
        mergeAdapter.addView(LayoutInflater.from(getActivity()).inflate(R.layout.sdi_recycler_view_footer_release, mRecyclerView, false));
        // The view is added before the adapter, so it takes position 0, which the span lookup
        // stretches over the whole row.
        mergeAdapter.addAdapter(cardAdapter);
        mRecyclerView.setAdapter(mergeAdapter);
    }

    /**
     * On phones, pins the first grid row to the shared offset, always as a non-positive value: an
     * offset of 120 becomes -120, putting the top of position 0 120 pixels above the top of the
     * list. Tablets ignore the offset.
     */
    private void scrollGridBy(int pos) {
        if (!isTablet) {
            // Negative values and 0 pass through unchanged.
            if (pos > 0) pos *= -1;
            if (mRecyclerView != null) {
                gridLayoutManager.scrollToPositionWithOffset(0, pos);
            }
        }
    }

    /**
     * Reapplies the shared offset after every scroll, so a phone user's drag cannot move the grid
     * away from the host's position.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollGridBy(listener.getScrollOffset());
        }
    };

    /**
     * This updates the Android view elements: toggles visibility for loading spinner v error layout
     */
    private void updateVisibility() {
        // Before the fragment is added or initialized the views and adapters may not exist, so
        // nothing is redrawn.
        if (isAdded() && isInitialized) {
            boolean isLoading = state == FragmentState.LOADING;
            // An empty successful fetch counts as an error for display: LOADED with 0 items shows
            // the error layout with the no-results text.
            boolean isError = (state == FragmentState.LOADED && items.size() == 0) || state == FragmentState.ERROR;
            // toggles loading spinner
            mLoadingRelativeLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // toggles error layout
            mErrorLayout.setVisibility(isError ? View.VISIBLE : View.GONE);
            // Chosen even while the layout is hidden: ERROR gives the something-went-wrong text,
            // any other state the no-results text.
            mErrorLayout.setText(state == FragmentState.ERROR ? R.string.sdi_error_something_went_wrong : R.string.sdi_error_there_are_no_results);
            // Reapplies the offset because showing or hiding the spinner and error layout can
            // change the layout.
            scrollGridBy(this.listener.getScrollOffset());
        }
    }

    // Track pageviews within the ViewPager
    private void trackPageView() {
        SDIApplication.getAnalyticsTracker().trackScreen("Shop artist similar");
    }

    // starts fetching the related artists unless a fetch has already been started
    private void fetchRelatedArtists() {
        if (!isAdded()) return;
        // Any state other than IDLE means a fetch was already started, whether it is still running
        // or has finished.
        if (state != FragmentState.IDLE) return;
        // The task gets the application context and its own copies of id and name, and holds the
        // fragment only weakly.
        fetchTask = new InternalFetchRelatedArtistsAsyncTask(this, SDIApplication.getInstance().getApplicationContext(), mModel, artistId, artistName);
        // execute runs onPreExecute on this thread before returning, so state is already LOADING
        // and a second onResume starts no second task.
        fetchTask.execute();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sdi_shop_artist_related_artists);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The click position is in merge-adapter space; localPosition is the matching index in
        // items.
        JSAMergeRecyclerAdapter.LocalAdapter adapter = mergeAdapter.getLocalAdapter(position);
        SDIShopItem item = items.get(adapter.localPosition);
        if (item == null) return;
        SDIAnalyticsUtil.similarArtistSelected(artistName, item.getName());
        SDIUiShopUtil.openArtist(getActivity(), item.getId(), item.getName(), item.getImageUrl(), true);
    }

    /**
     * onActivityCreated replaces this value with the listener's answer, so a value set earlier
     * does not last.
     */
    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isAppReady()) JSALogUtil.logCall();
        // Retaining the instance keeps items, state and the task across activity recreation, so
        // the fetch is not repeated.
        setRetainInstance(true);
        // Needs listener, which onAttach set from the host activity.
        isTablet = listener.isTablet(this);
        // Fits as many whole cards as the screen allows, then widens them to fill the row: a
        // desired width of 300 on a 1080-pixel screen gives 3 columns and an item width of 360.
        int itemWidthDesired = (int)(getResources().getDimension(R.dimen.sdi_recycler_card));
        int screenWidth = JSADimensionUtil.getScreenWidth(getActivity().getApplicationContext());
        int columns = screenWidth / itemWidthDesired;
        itemWidth = screenWidth / columns;
        gridLayoutManager = new GridLayoutManager(getActivity(), columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Position 0 is the header view and spans the full row; every card from position 1
                // on takes one span.
                return pos == 0? columns: 1;
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The 2dp inset is converted to pixels for the current screen density.
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(JSADimensionUtil.dpToPx(2.0F, getActivity())));
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(scrollListener);
        }
        // A BehaviorSubject replays its latest value on subscribe, so the grid takes the current
        // offset at once and then each new one.
        pageSubject = listener.getScrollOffsetSubject();
        subscription = pageSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                scrollGridBy(integer);
            }
        });
        // Built after the layout manager is set, and isInitialized is set last, so
        // updateVisibility only runs once everything exists.
        initAdapters();
        isInitialized = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this cast throws ClassCastException.
        listener = (Listener)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing id reads as -1.
        artistId = getArguments().getLong("extra_artist_sdi_id", -1L);
        artistName = getArguments().getString("extra_artist_name");
        View view = inflater.inflate(R.layout.sdi_fragment_shop_artist_similar_artists, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a page selection is tracked; the other pager callbacks do nothing.
        trackPageView();
    }

    @Override public void onPause() {
        super.onPause();
        JSALogUtil.logLifecycle(SDIShopArtistSimilarArtistListFragment.class);
    }

    @Override public void onResume() {
        // Guarded by fetchRelatedArtists, so resuming again after the first fetch does nothing.
        fetchRelatedArtists();
        super.onResume();
        JSALogUtil.logLifecycle(SDIShopArtistSimilarArtistListFragment.class);
        View v = getView();
        if (v != null) {
            // Posted so the offset is applied after the view has been laid out.
            v.post(new Runnable() {
                @Override
                public void run() {
                    scrollGridBy(listener.getScrollOffset());
                }
            });
        }
    }

    private InternalFetchRelatedArtistsAsyncTask fetchTask;

    /**
     * The state of the page's list.
     */
    enum FragmentState {
        IDLE,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * What the page needs of the activity that hosts it.
     */
    public interface Listener {

        /** Whether the page scrolls on its own (a tablet's layout) instead of following the shared offset. */
        boolean isTablet(Fragment fragment);

        /** The offset the pages are scrolled to now. */
        int getScrollOffset();

        /** The offsets the pages are scrolled to. */
        BehaviorSubject<Integer> getScrollOffsetSubject();
    }

    /**
     * Gets the artists the store finds similar to the artist into the page's list. The fragment is
     * held weakly, so a page that has gone is left alone.
     */
    private static class InternalFetchRelatedArtistsAsyncTask extends AsyncTask<Void, Void, List<SDIShopItem>> {

        private final WeakReference<SDIShopArtistSimilarArtistListFragment> fragmentReference;
        private final Context context;
        private final SDIApplicationModel model;
        private final long artistId;
        private final String artistName;

        InternalFetchRelatedArtistsAsyncTask(SDIShopArtistSimilarArtistListFragment fragment, Context context, SDIApplicationModel model, long artistId, String artistName) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.context = context;
            this.model = model;
            this.artistId = artistId;
            this.artistName = artistName;
        }

        @Override
        protected void onPreExecute() {
            final SDIShopArtistSimilarArtistListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // The fragment may already be gone, in which case nothing is shown.
                fragment.state = FragmentState.LOADING;
                fragment.updateVisibility();
            }
        }

        /** The similar artists, null when the store can't answer. */
        @Override
        protected List<SDIShopItem> doInBackground(Void... params) {
            try {
                final List<JSATuple<String, String>> query = new ArrayList<>();
                // The server takes the artist id as its query parameter.
                query.add(new JSATuple<>("artistid", Long.toString(artistId)));
                final String xml = SDIServerJobUtil.getSignedXml(context, "/1.2/artist/similar", query);
                final SDIGetArtistDetailsJob.XmlArtistsResponse response = SDIApplication.getSerializer().read(SDIGetArtistDetailsJob.XmlArtistsResponse.class, xml, false);
                // A response that is not ok gives null, which onPostExecute turns into ERROR.
                if (!response.isOk()) {
                    return null;
                }
                final List<SDIShopItem> artists = new ArrayList<>();
                // Each XML artist becomes a shop item with its id, its name as the title, and its
                // image URL.
                for (final SDIGetArtistDetailsJob.XmlArtist xmlArtist : response.getArtists()) {
                    final SDIArtistShopItem artist = new SDIArtistShopItem();
                    artist.setId(xmlArtist.getId());
                    artist.setTitle(xmlArtist.getName());
                    artist.setImageUrl(xmlArtist.getImageUrl());
                    artists.add(artist);
                }
                return artists;
            } catch (Exception e) {
                JSALogUtil.logException("similar artists of " + artistName + " not fetched", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SDIShopItem> artists) {
            final SDIShopArtistSimilarArtistListFragment fragment = fragmentReference.get();
            if (fragment == null) {
                return;
            }
            // Cleared first so that a failed fetch leaves an empty list; the list is changed in
            // place because the card adapter shares it.
            fragment.items.clear();
            if (artists != null) {
                fragment.items.addAll(artists);
            }
            // null gives ERROR, while an empty list gives LOADED, which updateVisibility shows as
            // no results.
            fragment.state = artists != null ? FragmentState.LOADED : FragmentState.ERROR;
            // The adapter does not exist until onActivityCreated has run.
            if (fragment.mergeAdapter != null) {
                fragment.mergeAdapter.notifyDataSetChanged();
            }
            fragment.updateVisibility();
        }
    }

}

/*
 * Shows the shop's genres in a fast-scrolling RecyclerView and opens a genre's release and artist
 * lists when a row is tapped. Once the view exists, onActivityCreated sets up the action bar,
 * builds the adapter over the fragment's own genres list and starts loadGenres, which fetches on
 * an IO thread and delivers on the main thread. The genres list and the loading and loaded flags
 * are shared with updateViewState, which switches between the list, the loading layout and the
 * error layout with its retry button. The instance is retained, and its data subscription is
 * released only in onDestroy.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.helper.SDIGenreListAdapter;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SDIShopGenreListFragment extends SDIBaseDaggerFragment implements JSACustomArrayRecyclerAdapter.OnListItemClickListener {

    /**
     * Keeps the first 23 characters of the 24-character class name, the longest tag older Android
     * versions accept for logging; the call needs a name at least 23 characters long.
     */
    private static final String TAG = SDIShopGenreListFragment.class.getSimpleName().substring(0, 23);

    /**
     * Owned by this fragment and passed to the adapter when it is built; onNext replaces its
     * contents in place and onItemClick indexes it by row position.
     */
    private final List<SDIGenre>    genres              = new ArrayList<>();

    private SDIGenreListAdapter     adapter;

    /**
     * loading is true from the start of loadGenres until the observer completes or fails; loaded
     * turns true only once onActivityCreated has finished wiring the views, and until then
     * updateViewState does nothing.
     */
    private boolean                 loading;
    private boolean                 loaded;

    /**
     * Holds the genre subscription so onDestroy can cancel it.
     */
    @NonNull
    private final JRXSubscriptionPool subscriptionPool = new JRXSubscriptionPool();

    @InjectView(R.id.error_layout)
    protected View mErrorLayout;

    @InjectView(R.id.loading_layout)
    protected View mLoadingLayout;

    @InjectView(R.id.fast_scroller)
    protected VerticalRecyclerViewFastScroller mFastScroller;

    @InjectView(R.id.section_title_indicator)
    protected SDISimpleSectionTitleIndicator mSectionTitleIndicator;

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    @Inject
    SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIDataHub mDataHub;

    @Inject
    JSALogger mLogger;

    public static SDIShopGenreListFragment newInstance() {
        return new SDIShopGenreListFragment();
    }

    private void updateViewState() {

        // Keeps views from being touched before setup or after the fragment is detached; the call
        // made inside loadGenres from onActivityCreated returns here because loaded is still
        // false.
        if (!isAdded() || !loaded) {
            return;
        }

        final boolean hasGenres = !JSAArrayUtil.isNullOrEmpty(genres);

        // With genres present, both overlays are hidden; with none, a running load shows the
        // loading layout and a finished load shows the error layout. For example, an empty result
        // followed by onCompleted leaves loading false and no genres, so the error layout appears.
        mLoadingLayout.setVisibility(hasGenres ? View.GONE : loading ? View.VISIBLE : View.GONE);
        mErrorLayout.setVisibility(hasGenres ? View.GONE : loading ? View.GONE : View.VISIBLE);

        // Sets up the error text and retry button again each time the error layout becomes
        // visible.
        if (mErrorLayout.getVisibility() == View.VISIBLE) {
            showError();
        }
    }

    private void showError() {

        final TextView textView = ((TextView) mErrorLayout.findViewById(R.id.errorTextView));
        textView.setText(R.string.browse_albums_genre_list_loading_error);
        textView.setVisibility(View.VISIBLE);

        final Button errorButton = (Button) mErrorLayout.findViewById(R.id.errorButton);
        errorButton.setVisibility(View.VISIBLE);
        // The retry runs loadGenres again, which turns the state back to loading.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGenres();
            }
        });
    }

    private void loadGenres() {

        loading = true;
        updateViewState();

        // Work runs on the IO scheduler and results arrive on the main thread, so the observer can
        // touch the views and the adapter directly.
        final Observable observable = mDataHub.getShopGenres()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .asObservable();

        subscriptionPool.subscribe(observable, new Observer<List<SDIGenre>>() {
            @Override
            public void onCompleted() {

                loading = false;

                updateViewState();
            }

            @Override
            public void onError(Throwable e) {

                // A failure ends like an empty load: with no genres the error layout and its retry
                // button appear.
                loading = false;
                Log.e(TAG, "failed to load genres", e);

                updateViewState();
            }

            @Override
            public void onNext(List<SDIGenre> retrievedGenres) {

                // Replaces rather than appends, so a retry never duplicates genres; a null list
                // leaves the genres empty.
                genres.clear();
                if (retrievedGenres != null) {
                    genres.addAll(retrievedGenres);
                }
                // onNext only refreshes the rows; the loading and error layouts change when
                // onCompleted or onError runs.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {

        // The position is the adapter row and indexes the genres list directly; the genre's tag
        // code and name are passed to the next screen.
        final SDIGenre genre = genres.get(position);
        if (genre != null) {
            SDIShopGenreReleaseArtistListsActivity.start(getActivity(), genre.getTagCode(), genre.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance survives configuration changes, so genres and the flags are kept while this
        // method runs again for the new view and starts a fresh load.
        setRetainInstance(true);

        // The host activity must implement DrawerFragmentListener, or this cast throws
        // ClassCastException.
        final SDIBaseNavigationDrawerFragment.DrawerFragmentListener listener = ((SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity());

        if (getView() != null) {

            final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // Without a support action bar the method stops here, so no adapter is built, no load
            // starts and loaded stays false.
            if (ab == null) {
                return;
            }

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.navigation_title_shop);

            listener.onDrawerFragmentCreated();

            adapter = new SDIGenreListAdapter(getActivity(), R.layout.row_shop_alphasearch_genre, genres);
            adapter.setOnListItemClickListener(this);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setAdapter(adapter);

            // The fast scroller is tied to the RecyclerView both ways: it moves the list and
            // follows its scroll events, and it shows section titles through the indicator.
            mFastScroller.setRecyclerView(mRecyclerView);
            mRecyclerView.addOnScrollListener(mFastScroller.getOnScrollListener());
            mFastScroller.setSectionIndicator(mSectionTitleIndicator);

            // Prepares the error text and retry button in advance; whether the error layout is
            // shown depends on updateViewState.
            showError();
            loadGenres();

            // Set last, so the updateViewState call inside loadGenres above is skipped; the
            // observer's later callbacks find it true.
            loaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.layout_shop_genre_list, container, false);
        // Binds the @InjectView fields, which onActivityCreated relies on.
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the fetch only when the fragment is really destroyed; because the instance is
        // retained, a configuration change does not reach here.
        subscriptionPool.unsubscribeAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAnalyticsTracker.trackScreen("Shop genres");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the overlay state whenever the fragment starts again, for example after
        // returning from a genre screen.
        updateViewState();
    }
}

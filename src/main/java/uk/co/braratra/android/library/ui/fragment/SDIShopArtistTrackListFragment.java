/*
 * Lists an artist's top tracks, up to 100, as a pager page, with a buy action on each row and a
 * retry path when loading fails. onActivityCreated builds a merge adapter of a footer view and
 * then the track adapter; onResume starts a fetch whose task fills the shared tracks list in place
 * and moves the state from IDLE through LOADING to LOADED or ERROR. updateViews redraws the
 * spinner, error label and retry button from that state. Buying goes through selectedTrack:
 * onBuyClicked sets it, then either adds the track's one package to the basket directly or opens a
 * package dialog whose callbacks add the chosen package or clear the selection. reload resets the
 * state to IDLE and rebuilds the adapters so the fetch runs again.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTrackRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * Acts as the pager's page listener for screen tracking, the row click and buy listener, the
 * package dialog's listener and the page's title source.
 */
public class SDIShopArtistTrackListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener, SDIChartTrackRecyclerAdapter.AdapterListener, SDISimpleFragmentPagerAdapter.FragmentTitle {
    private long artistId = -1L;
    /**
     * The row whose buy button was pressed. getPackages and addToBasket read it, and it is cleared
     * when the package dialog is dismissed.
     */
    private SDIChartTrack selectedTrack;
    private boolean isInitialized;
    /**
     * Zero or less means the default no-tracks text; the fetch task sets 0 on failure.
     */
    private int errorMessageRes;
    private FragmentState state = FragmentState.IDLE;
    /**
     * Shared by reference with the track adapter, so it is only ever cleared and refilled in
     * place.
     */
    private ArrayList<SDIChartTrack> tracks = new ArrayList<SDIChartTrack>();
    private JSAMergeRecyclerAdapter mergeAdapter;
    private SDIChartTrackRecyclerAdapter trackAdapter;
    private SDIFetchArtistTopTracksAsyncTask fetchTask;
    /**
     * Inflated once in onCreateView and reused each time the adapters are rebuilt.
     */
    private View footerView;

    @InjectView(R.id.loading_relative_layout)
    protected View mLoadingRelativeLayout;
    @InjectView(R.id.error_layout)
    protected LinearLayout mErrorLayout;
    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    public SDIShopArtistTrackListFragment() {
    }

    public static SDIShopArtistTrackListFragment newInstance(long artistSDIId, String artistName) {
        SDIShopArtistTrackListFragment fragment = new SDIShopArtistTrackListFragment();
        Bundle args = createArguments(artistSDIId, artistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the id is read; the name passed to createArguments is not used by this class.
     */
    private void readArguments(Bundle args) {
        this.artistId = args.getLong("extra_artist_sdi_id", -1L);
    }

    /**
     * Requires a real id and a non-empty name: an id of 5 with the name "" throws
     * IllegalArgumentException.
     */
    public static Bundle createArguments(long artistId, String artistName) {
        if (artistId != -1L && !TextUtils.isEmpty(artistName)) {
            Bundle args = new Bundle();
            args.putLong("extra_artist_sdi_id", artistId);
            args.putString("extra_artist_name", artistName);
            return args;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void fetchTopTracks() {
        if (this.isAdded()) {
            // The id is taken from the activity's intent, not from the arguments, and a missing
            // extra gives -1.
            this.artistId = this.getActivity().getIntent().getLongExtra("artist_sdiid", -1L);
            if (this.state == FragmentState.IDLE) {
                this.fetchTask = new SDIFetchArtistTopTracksAsyncTask(this, SDIApplication.getInstance().getApplicationContext(), this.artistId);
                // The empty Bundle array is ignored, because doInBackground does not read its
                // params.
                this.fetchTask.execute(new Bundle[0]);
            }
        }
    }

    private void updateSelectedTrack(SDIChartTrack track) {
        this.selectedTrack = track;
        if (this.trackAdapter != null) {
            // -1 clears the row highlight; the adapter is redrawn either way.
            this.trackAdapter.setSelectedTrackId(this.selectedTrack != null ? track.getTrackId() : -1L);
            this.trackAdapter.notifyDataSetChanged();
        }
    }

    private void updateViews() {
        boolean displayErrorLayout;
        // Before the fragment is added and initialized the injected views and adapters may not
        // exist.
        if (this.isAdded() && this.isInitialized) {
            boolean displayLoading = this.state == FragmentState.LOADING;
            // A successful fetch with zero tracks is shown the same way as an error, with the
            // error layout visible.
            displayErrorLayout = this.state == FragmentState.LOADED && this.tracks.size() == 0;
            boolean updateErrorText = this.state == FragmentState.ERROR;
            this.mLoadingRelativeLayout.setVisibility(displayLoading ? View.VISIBLE : View.GONE);
            this.mErrorLayout.setVisibility(!displayErrorLayout && !updateErrorText ? View.GONE : View.VISIBLE);
            TextView label = (TextView)this.mErrorLayout.findViewById(R.id.tv_error_label);
            label.setVisibility(!displayErrorLayout && !updateErrorText ? View.GONE : View.VISIBLE);
            // A failure uses errorMessageRes only when it is positive, otherwise the no-tracks
            // text: after a failed fetch, errorMessageRes is 0, so the default text shows.
            int messageRes = updateErrorText && this.errorMessageRes > 0 ? this.errorMessageRes : R.string.sdi_error_there_are_no_tracks;
            label.setText(messageRes);
            boolean errorHasDefaultText = messageRes == R.string.sdi_error_there_are_no_tracks;
            Button retryButton = (Button)this.mErrorLayout.findViewById(R.id.bn_error_retry);
            // && binds tighter than ||: the button shows for an empty result, or for an error that
            // shows the default text.
            retryButton.setVisibility(displayErrorLayout || updateErrorText && errorHasDefaultText ? View.VISIBLE : View.GONE);
            // Replaced on every call. A click hides the label and the button, then reload starts a
            // new fetch.
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    label.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                    reload();
                }
            });
        }
    }

    private void trackPageView() {
        SDIApplication.getAnalyticsTracker().trackScreen("Store artist biography - view all");
    }

    @Override
    public void onPackageSelectionDismissed() {
        this.updateSelectedTrack((SDIChartTrack)null);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sdi_track_list);
    }

    /**
     * Clears the list and the merge adapter and returns to IDLE so fetchTopTracks will start
     * again. A cancelled AsyncTask never reaches onPostExecute, so a stale result cannot overwrite
     * the new one.
     */
    public void reload() {
        this.tracks.clear();
        this.mergeAdapter.clear();
        this.state = FragmentState.IDLE;
        if (this.fetchTask != null) {
            this.fetchTask.cancel(true);
        }

        // If the fragment is not added, it stays reset in IDLE, and the next onResume fetches.
        if (!this.isAdded()) {
            return;
        }

        if (this.getArguments() != null) {
            this.readArguments(this.getArguments());
        }

        this.trackAdapter = new SDIChartTrackRecyclerAdapter(this, this.tracks, true, true, "Artist tracks", this);
        this.trackAdapter.setOnListItemClickListener(this);
        this.trackAdapter.setItemClickEnabled(true);
        // The footer goes in before the tracks, in the same order as in onActivityCreated.
        this.mergeAdapter.addView(this.footerView);
        this.mergeAdapter.addAdapter(this.trackAdapter);
        this.mRecyclerView.setAdapter(this.mergeAdapter);
        this.fetchTopTracks();
    }

    /**
     * Clears the basket first, so it holds only the selected track with this package before the
     * purchase screen opens. Requires selectedTrack to be set.
     */
    public void addToBasket(long packageId) {
        SDIBasketModel mBasketModel = SDIUiApplication.getUiApplication().getBasketModel();
        mBasketModel.clear();
        mBasketModel.addItem(this.selectedTrack, Long.valueOf(packageId));
        SDIUiShopHelper.startPurchaseActivity(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
        JSAMergeRecyclerAdapter.LocalAdapter localAdapter = this.mergeAdapter.getLocalAdapter(position);
        // The click position is in merge-adapter space; localPosition is the matching index in
        // tracks.
        SDIChartTrack track = this.tracks.get(localAdapter.localPosition);
        activityExtras.releaseId = track.getReleaseId();
        activityExtras.releaseTitle = track.getReleaseTitle();
        activityExtras.artistName = track.getArtistName();
        activityExtras.artistId = track.getArtistId();
        activityExtras.imageUrl = track.getImageUrl();
        activityExtras.releaseType = track.getReleaseType();
        activityExtras.trackId = track.getTrackId();
        // Opens the release screen on the track's release, passing the track id and this literal
        // as given.
        SDIShopReleaseActivity.start(this.getActivity(), activityExtras, "up_home_finish");
    }

    public void onBuyClicked(SDIChartTrack track) {
        this.updateSelectedTrack(track);
        // Exactly one package skips the dialog: for a track with one package, its id goes straight
        // to the basket; with none or several, the dialog opens.
        if (this.getPackages().size() == 1) {
            long packageId = ((SDIPackage)track.getPackages().get(0)).getId();
            this.addToBasket(packageId);
        } else {
            SDIShopPackageSelectionDialogFragment customFragment = SDIShopPackageSelectionDialogFragment.newInstance();
            customFragment.setListener(this);
            // The dialog reports back through onPackageSelected or onPackageSelectionDismissed.
            customFragment.show(this.getFragmentManager(), "package_selection_dialog_tag");
        }
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        // Built from the selected track and the runtime config, so it reflects whichever row was
        // last selected.
        return SDIPackageUtil.getPackages(this.selectedTrack, this.mRuntimeConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isAppReady()) {
            JSALogUtil.logCall();
        }

        // Retaining the instance keeps tracks, state, the task and the selection across activity
        // recreation.
        this.setRetainInstance(true);
        if (this.getArguments() != null) {
            this.readArguments(this.getArguments());
        }

        this.trackAdapter = new SDIChartTrackRecyclerAdapter(this, this.tracks, true, true, "Artist tracks", this);
        // Reapplies a selection kept by the retained instance to the newly built adapter.
        this.updateSelectedTrack(this.selectedTrack);
        this.trackAdapter.setItemClickEnabled(true);
        this.trackAdapter.setOnListItemClickListener(this);
        this.mergeAdapter = new JSAMergeRecyclerAdapter(this.getActivity());
        this.mergeAdapter.addView(this.footerView);
        this.mergeAdapter.addAdapter(this.trackAdapter);
        this.mRecyclerView.setAdapter(this.mergeAdapter);
        // Set last, so updateViews only draws once adapters and views exist.
        this.isInitialized = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdi_fragment_shop_artist_tracks, container, false);
        ButterKnife.inject(this, view);
        // The layout manager and divider are set here because the views exist as soon as
        // ButterKnife has injected them.
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.mRecyclerView.addItemDecoration(new JSADividerDecoration(this.getActivity(), 1, new JSADividerDecoration.DividerPredicate() {
            public boolean shouldDrawDivider(int position) {
                // Skips the divider for position tracks.size() - 1.
                return position != tracks.size() - 1;
            }
        }));
        // The recycler view is passed only for layout parameters; the footer is not attached here
        // but is added through the merge adapter.
        this.footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.sdi_list_item_release_footer, this.mRecyclerView, false);
        ((TextView)this.footerView.findViewById(R.id.tv_list_item_release_footer_title)).setText(R.string.sdi_hint_non_release_track_release_details);
        // The footer keeps only its hint text; its go button is hidden.
        this.footerView.findViewById(R.id.bn_list_item_release_footer_go).setVisibility(View.GONE);
        return view;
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
        this.trackPageView();
    }

    @Override
    public void onResume() {
        // The fetch is guarded by state; updateViews then shows whatever state the page is in on
        // return.
        this.fetchTopTracks();
        super.onResume();
        this.updateViews();
    }

    @Override
    public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
        // The dialog is dismissed before the basket is filled and the purchase screen starts.
        fragment.dismiss();
        this.addToBasket(item.getPackageId());
    }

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
     * Gets the artist's tracks, most popular first, from the store into the page's list. The
     * fragment is held weakly, so a page that has gone is left alone.
     */
    private static class SDIFetchArtistTopTracksAsyncTask extends AsyncTask<Bundle, Void, SDIGetArtistTopTracksJob.Result> {

        /** The most tracks the page lists. */
        private static final int PAGE_SIZE = 100;

        private final WeakReference<SDIShopArtistTrackListFragment> fragmentReference;
        private final Context context;
        private final long artistId;

        SDIFetchArtistTopTracksAsyncTask(SDIShopArtistTrackListFragment fragment, Context context, long artistId) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.context = context;
            this.artistId = artistId;
        }

        @Override
        protected void onPreExecute() {
            final SDIShopArtistTrackListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                fragment.state = FragmentState.LOADING;
                fragment.updateViews();
            }
        }

        @Override
        protected SDIGetArtistTopTracksJob.Result doInBackground(Bundle... params) {
            // Runs the job on this background thread for the artist, asking for at most PAGE_SIZE
            // tracks.
            return JSABackgroundJob.Helper.runJob(new SDIGetArtistTopTracksJob(), context,
                    SDIGetArtistTopTracksJob.createBundle(artistId, PAGE_SIZE), null, null);
        }

        @Override
        protected void onPostExecute(SDIGetArtistTopTracksJob.Result result) {
            final SDIShopArtistTrackListFragment fragment = fragmentReference.get();
            // The fragment may have gone while the job ran; then the result is dropped.
            if (fragment == null) {
                return;
            }
            fragment.tracks.clear();
            // A missing result or a missing track list is treated as a failure.
            if (result != null && result.result != null) {
                fragment.tracks.addAll(result.result);
                fragment.state = FragmentState.LOADED;
            } else {
                // the default text (with its retry button)
                fragment.errorMessageRes = 0;
                fragment.state = FragmentState.ERROR;
            }
            // The adapter does not exist until onActivityCreated has run.
            if (fragment.mergeAdapter != null) {
                fragment.mergeAdapter.notifyDataSetChanged();
            }
            fragment.updateViews();
        }
    }
}

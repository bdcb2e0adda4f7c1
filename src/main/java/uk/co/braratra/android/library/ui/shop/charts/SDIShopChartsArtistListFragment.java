/*
 * Shows the artist chart as a list that loads page by page, and opens an artist's details when a
 * row is tapped. The fragment and its inner endless adapter share the artists list: the endless
 * adapter fills it page by page, and the row adapter and item clicks read from it. Page results
 * move a two-value state, and each state change or resume decides again whether the empty layout
 * and its retry button are shown. On start, when the cached chart date lookup gives -1L, the list
 * is emptied and loading starts over. Purchase results that the shop helper handles also trigger a
 * reload.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartArtistRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIShopChartsArtistListFragment
  extends SDIBaseDaggerFragment
  implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDISimpleFragmentPagerAdapter.FragmentTitle {

  @InjectView(R.id.recycler_view) protected RecyclerView mRecyclerView;

  @Inject SCMServerUtil.OauthConsumer mConsumer;
  @Inject SDIDbHelper   mDbHelper;
  @Inject Serializer    mSerializer;
  @Inject         SDIApplicationModel mModel;
  @Inject         RequestQueue        mQueue;

  /**
   * Changed only through setState, which ignores unchanged values, so the empty-state refresh runs
   * only on real transitions.
   */
  private FragmentState                          state        = FragmentState.INITIAL;
  /**
   * Passed to both the row adapter and the endless adapter; onItemClick reads it by adapter
   * position.
   */
  private List<SDIChartArtist>                    artists      = new ArrayList<>();
  private SDIShopChartsArtistListFragment.ChartArtistEndlessAdapter endlessAdapter;
  private SDIChartArtistRecyclerAdapter       adapter;
  private View                                   emptyLayout;
  /**
   * Set only at the end of onActivityCreated, after emptyLayout and endlessAdapter exist; the
   * empty-state methods check it so they never use those fields before then.
   */
  private boolean                                viewCreated;

  private void refreshEmptyState() {

    // Before the fragment is attached or its views are set up there is nothing to show or hide.
    if (isAdded() == false || viewCreated == false) return;

    setEmptyVisible(state.equals(FragmentState.ERROR));
  }

  private void setState(FragmentState state) {
    // Null is rejected outright; an equal state returns early, so repeated page loads in INITIAL
    // do no work.
    if (state == null) throw new IllegalArgumentException();
    if (state.equals(this.state)) return;

    this.state = state;
    loadArtists();
  }

  private void setEmptyVisible(boolean visible) {

    if (isAdded() == false || viewCreated == false) return;

    // update empty layout
    emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    final TextView emptyText = (TextView)emptyLayout.findViewById(R.id.message);
    emptyText.setText(R.string.sdi_top_artist_list_error_no_relevant_content);
    emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
    final Button button = (Button)emptyLayout.findViewById(R.id.button);
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    // The retry button reloads the endless adapter; each call sets a new listener in place of the
    // earlier one.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        endlessAdapter.reload();
      }
    });
  }

  private void loadArtists() {
    // The refresh is handed to JSAThreadUtil.runOnUiThread, since setState is also reached from
    // the endless adapter's page callbacks and the refresh touches views.
    JSAThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshEmptyState();
      }
    });
  }

  @Override public String getTitle(Context context) {
    return context.getString(R.string.sdi_shop_charts_tab_artists);
  }

  @Override public void onItemClick(View view, int position) {
    // position is used as an index into artists, so it must be a row position of that list.
    final SDIChartArtist artist = artists.get(position);
    SDIShopArtistDetailsActivity.start(getActivity(), artist.getArtistId(), artist.getArtistName(), artist.getArtistImageUrl(), null);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (SDIApplication.isLoggingEnabled()) JSALogUtil.logMethodCall();

    // The empty layout is looked up in the inflated view; the recycler view itself was bound in
    // onCreateView.
    emptyLayout = getView().findViewById(R.id.empty_layout);
    adapter = new SDIChartArtistRecyclerAdapter(this, artists);
    adapter.setOnListItemClickListener(this);
    // The endless adapter wraps the row adapter and gets the injected helpers it needs to run the
    // chart-artist job for each page.
    endlessAdapter = new ChartArtistEndlessAdapter(
      getActivity(),
      adapter,
      mDbHelper,
      mModel,
      mConsumer,
      mSerializer,
      mQueue
    );
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
    // The recycler view shows the endless adapter, not the row adapter directly.
    mRecyclerView.setAdapter(endlessAdapter);

    viewCreated = true;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results the shop helper reports as handled lead to a reload; any other result stops
    // here.
    if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this) == false) return;

    // reload the endless adapter
    endlessAdapter.reload();
  }

  @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

    // initialise
    final View view = layoutInflater.inflate(R.layout.sdi_scmapi_view_recycler_with_toolbar, container, false);
    ButterKnife.inject(this, view);

    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  @Override public void onPageScrollStateChanged(int state) {
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override public void onPageSelected(int position) {
    // Reached through the container's pager adapter when this tab is selected; records a screen
    // view.
    SDIApplication.getTracker().trackScreen("Shop top artists");
  }

  @Override public void onResume() {
    super.onResume();

    // refresh
    refreshEmptyState();
  }

  @Override public void onStart() {
    super.onStart();

    // if the chart artists are considered out of date then reload
    final long expiry = mModel.getPreferencesModel().getCacheDate("cache_chart_artists_date", 1, -1L);
    // When the lookup gives -1L the list is rebuilt from scratch: state back to INITIAL, artists
    // emptied, both adapters notified, loading restarted.
    if (expiry == -1L) {
      setState(FragmentState.INITIAL);
      artists.clear();
      adapter.notifyDataSetChanged();
      endlessAdapter.notifyDataSetChanged();
      endlessAdapter.restartLoading();
      // This explicit refresh is needed because setState does nothing when the state was already
      // INITIAL.
      refreshEmptyState();
    }
  }

  /**
   * The artist chart, page by page: the chart-artist job brings a page from the store into the
   * chart artist table, and the page's rows are read from there.
   */
  private class ChartArtistEndlessAdapter extends SDIChartEndlessAdapter<SDIChartArtist> {

    private final Context context;
    private final SDIDbHelper dbHelper;
    private final SDIApplicationModel model;
    private final SCMServerUtil.OauthConsumer consumer;
    private final Serializer serializer;
    private final RequestQueue queue;

    ChartArtistEndlessAdapter(Context context, SDIChartArtistRecyclerAdapter adapter, SDIDbHelper dbHelper, SDIApplicationModel model,
                              SCMServerUtil.OauthConsumer consumer, Serializer serializer, RequestQueue queue) {
      super(context, adapter, artists);
      // The application context is kept, so the adapter holds no reference to the activity across
      // page loads.
      this.context = context.getApplicationContext();
      this.dbHelper = dbHelper;
      this.model = model;
      this.consumer = consumer;
      this.serializer = serializer;
      this.queue = queue;
    }

    @Override protected List<SDIChartArtist> loadPage(int page) throws Exception {
      // Runs the chart-artist job for the requested page first, then reads that page's rows back
      // from the database.
      final SDIUpdateChartArtistsJob.Result result = SDIUpdateChartArtistsJob.updateChartArtists(context, model, dbHelper, serializer, consumer, queue, page);
      // the earlier pages are missing: the chart ends here
      if (result.getCode() == 202) return new ArrayList<>();
      // Pages count from 1: with a page size of 20, page 1 reads rows from offset 0 and page 3
      // reads 20 rows starting at offset 40.
      return SDIChartArtist.findAll(dbHelper.getReadableDatabase(), (page - 1) * SDIChartsUtil.PAGE_SIZE, SDIChartsUtil.PAGE_SIZE);
    }

    @Override protected void onPageLoaded(int page) {
      // A page that arrives returns the screen to INITIAL, hiding the empty layout after an
      // earlier failure.
      setState(FragmentState.INITIAL);
    }

    @Override protected void onPageFailed(int page, Exception e) {
      // A failure shows the error only when nothing is listed yet; a failure after earlier pages
      // keeps those rows on screen.
      if (artists.isEmpty()) setState(FragmentState.ERROR);
    }
  }

  /**
   * Whether the chart's list could not be had: only ERROR shows the empty layout.
   */
  private enum FragmentState {
    INITIAL,
    ERROR
  }
}

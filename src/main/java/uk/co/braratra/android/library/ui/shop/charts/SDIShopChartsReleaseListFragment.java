/*
 * Shows the album release chart as a list that loads page by page, opens a release's page when a
 * row is tapped, and sells a release straight from its row. The fragment and its inner endless
 * adapter share the releases list and a two-value state that decides whether the empty layout and
 * its retry button are visible. Buying sets a selected release, drawn as a selected row, then
 * either adds its only package to the basket or opens a dialog to pick one; the basket is cleared
 * first and the purchase screen opened. Handled purchase results clear the selection and reload
 * the chart, and on start a -1L cached chart date restarts loading from an empty list.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopChartsReleaseListFragment
  extends SDIBaseDaggerFragment
  implements
  ViewPager.OnPageChangeListener,
  JSACustomArrayRecyclerAdapter.OnListItemClickListener,
  SDIShopPackageSelectionDialogFragment.FragmentListener,
  SDIChartReleaseRecyclerAdapter.AdapterListener,
  SDISimpleFragmentPagerAdapter.FragmentTitle {

  @InjectView(R.id.recycler_view) protected RecyclerView mRecyclerView;

  @Inject SDIApplicationModel mModel;
  @Inject SDIRuntimeConfig mRuntimeConfig;

  /**
   * Changed only through setState, which ignores unchanged values.
   */
  private FragmentState                          state = FragmentState.INITIAL;
  /**
   * Passed to both the row adapter and the endless adapter; onItemClick reads it by adapter
   * position.
   */
  private List<SDIChartRelease> releases = new ArrayList<>();
  private SDIShopChartsReleaseListFragment.ChartReleaseEndlessAdapter endlessAdapter;
  private SDIChartReleaseRecyclerAdapter         adapter;
  /**
   * The release being bought, or null when no purchase is under way; getPackages reads it, so it
   * must be set before packages are asked for.
   */
  private SDIChartRelease selectedRelease;
  private View emptyLayout;
  /**
   * Set at the end of onActivityCreated once emptyLayout and endlessAdapter exist; the empty-state
   * methods check it before using them.
   */
  private boolean viewCreated;

  private void refreshEmptyState() {

    if (isAdded() == false || viewCreated == false) return;

    setEmptyVisible(state.equals(FragmentState.ERROR));
  }

  private void setState(FragmentState state) {
    // Null is rejected; an unchanged state returns early, so the empty-state refresh runs only on
    // real transitions.
    if (state == null) throw new IllegalArgumentException();
    if (state.equals(this.state)) return;

    this.state = state;
    loadReleases();
  }

  private void setEmptyVisible(boolean visible) {

    if (isAdded() == false || viewCreated == false) return;

    // update empty layout
    emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    final TextView emptyText = (TextView) emptyLayout.findViewById(R.id.message);
    emptyText.setText(R.string.sdi_top_artist_list_error_no_relevant_content);
    emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
    final Button button = (Button) emptyLayout.findViewById(R.id.button);
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    // Retry reloads the endless adapter; each call sets a new listener in place of the old one.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        endlessAdapter.reload();
      }
    });
  }

  private void loadReleases() {
    // The refresh goes through JSAThreadUtil.runOnUiThread, since setState is also reached from
    // the endless adapter's page callbacks.
    JSAThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshEmptyState();
      }
    });
  }

  @Override public void onPackageSelectionDismissed() {
    // When the package dialog reports it was dismissed, the selection and its row highlight are
    // dropped.
    setSelectedRelease(null);
  }

  @Override public String getTitle(Context context) {
    return context.getString(R.string.sdi_shop_charts_tab_albums);
  }

  public void addToBasket(long packageId) {
    final SDIBasketModel basket = SDIUiApplication.getInstance().getBasketModel();
    // The basket is emptied first, so it holds only this release and package when the purchase
    // activity starts.
    basket.clear();
    basket.addItem(selectedRelease, packageId);
    SDIUiShopHelper.startPurchaseActivity(this);
  }

  @Override public void onItemClick(View view, int position) {
    final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras(releases.get(position));
    SDIShopReleaseActivity.start(getActivity(), extras, "up_home_finish");
  }


  public void chooseRelease(SDIChartRelease release) {
    // setSelectedRelease must run first because getPackages reads selectedRelease. A single
    // package goes straight to the basket; zero or several open the selection dialog with this
    // fragment as its listener.
    setSelectedRelease(release);
    if (getPackages().size() == 1)
      addToBasket(getPackages().get(0).getPackageId());
    else {
      final SDIShopPackageSelectionDialogFragment selectionDialog = SDIShopPackageSelectionDialogFragment.newInstance();
      selectionDialog.setListener(this);
      selectionDialog.show(getFragmentManager(), "package_selection_dialog_tag");
    }
  }

  @Override public void onBuyButtonClick(SDIChartRelease release) {
    chooseRelease(release);
  }

  @Override public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
    // The dialog is closed before addToBasket starts the purchase activity.
    fragment.dismiss();
    addToBasket(item.getPackageId());
  }

  @Override public List<? extends SDIPackage> getPackages() {
    return SDIPackageUtil.getAvailablePackages(selectedRelease, mRuntimeConfig);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (SDIApplication.isLoggingEnabled()) JSALogUtil.logMethodCall();

    emptyLayout = getView().findViewById(R.id.empty_layout);
    // The release adapter gets this fragment as its adapter listener, so a row's buy button
    // reaches onBuyButtonClick.
    adapter = new SDIChartReleaseRecyclerAdapter(getActivity(), releases, this);
    adapter.setOnListItemClickListener(this);
    endlessAdapter = new ChartReleaseEndlessAdapter(
      getActivity(),
      adapter
    );
    // Reapplies a selection kept from before onto the new adapter, since setSelectedRelease
    // skipped the adapter while it was null.
    setSelectedRelease(selectedRelease);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
    mRecyclerView.setAdapter(endlessAdapter);

    viewCreated = true;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this) == false) return;

    // After a handled purchase the selection is cleared and the chart reloaded; other results
    // return above.
    setSelectedRelease(null);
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
    SDIApplication.getTracker().trackScreen("Shop top albums");
  }

  @Override public void onResume() {
    super.onResume();

    // refresh
    refreshEmptyState();
  }

  @Override public void onStart() {
    super.onStart();

    // if the chart releases are considered out of date then reload
    final long expiry = mModel.getStorage().getLong("cache_chart_releases_date", 1, -1L);
    // When the stored chart date lookup gives -1L the list is rebuilt: state to INITIAL, releases
    // emptied, both adapters notified, loading restarted.
    if (expiry == -1L) {
      setState(FragmentState.INITIAL);
      releases.clear();
      adapter.notifyDataSetChanged();
      endlessAdapter.notifyDataSetChanged();
      endlessAdapter.restartLoading();
      // Needed because setState skips the refresh when the state was already INITIAL.
      refreshEmptyState();
    }
  }

  private void setSelectedRelease(SDIChartRelease release) {
    selectedRelease = release;
    // -1L marks that no row is selected. Both adapters can still be null before onActivityCreated,
    // hence the checks; the endless adapter is notified so the highlight is redrawn.
    if (adapter != null)
      adapter.setSelectedId(selectedRelease != null ? release.getId() : -1L);
    if (endlessAdapter != null)
      endlessAdapter.notifyDataSetChanged();
  }

  /**
   * The release chart, page by page from the store; a first page that can't be had puts the screen
   * in ERROR, a page had puts it back.
   */
  private class ChartReleaseEndlessAdapter extends SDIChartEndlessAdapter<SDIChartRelease> {

    private final Context context;

    ChartReleaseEndlessAdapter(Context context, SDIChartReleaseRecyclerAdapter adapter) {
      super(context, adapter, releases);
      // The application context is kept for page loads instead of the activity.
      this.context = context.getApplicationContext();
    }

    @Override protected List<SDIChartRelease> loadPage(int page) throws Exception {
      final SDIChartsUtil.ChartReleaseResponse response = SDIChartsUtil.getChartReleases(context, page);
      // An error message id other than -1 becomes an exception, so the page load ends by throwing
      // rather than returning rows.
      if (response.mErrorMessageResId != -1) throw new IOException("release chart not given");
      return response.mChartReleases;
    }

    @Override protected void onPageLoaded(int page) {
      // A page that arrives puts the state back to INITIAL, hiding the error layout.
      setState(FragmentState.INITIAL);
    }

    @Override protected void onPageFailed(int page, Exception e) {
      // The error shows only when no release is listed; a later page failing leaves the loaded
      // rows visible.
      if (releases.isEmpty()) setState(FragmentState.ERROR);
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

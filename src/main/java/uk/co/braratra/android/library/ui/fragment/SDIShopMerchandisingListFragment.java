package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * Displays a list of releases. Releases are passed to this fragment in a merchandising list.
 */
public class SDIShopMerchandisingListFragment
    extends SDIBaseFragment
    implements ViewPager.OnPageChangeListener,
               AdapterView.OnItemClickListener,
               SDIResettableListFragment,
               SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>,
               SDISimpleFragmentPagerAdapter.FragmentTitle {

  /**
   * How the releases are laid out: a list, a grid, or a list whose first row of releases sits in a
   * grid in its header.
   */
  public static enum LayoutMode { LIST, GRID, LIST_WITH_GRID_HEADER }

  ///////////////////////////////////////////////
  // Instance fields
  /////////////////////////////////////////////

  private SDIJsonMerchandisingList merchandisingList;

  /**
   * Releases shown in the main list view.
   */
  private List<SDIShopRelease> primaryReleases = new ArrayList<SDIShopRelease>();

  /**
   * If the grid header is enabled, the top releases are added here.
   */
  private List<SDIShopRelease> secondaryReleases = new ArrayList<SDIShopRelease>();

  /**
   * Used to provide the main list view with releases
   */
  private SDIShopReleaseListAdapter<SDIShopRelease> primaryAdapter;

  /**
   * Used to provide an optional grid view with releases. The top releases are shown here.
   */
  private SDIShopReleaseListAdapter<SDIShopRelease> secondaryAdapter;

  /**
   * The main list view - contains most items as a list, and a secondary grid view, if enabled.
   */
  private AbsListView listView;

  /**
   * The grid view in the list header, if enabled.
   */
  private AbsListView gridView;

  /**
   * How many items in a row, for grid views
   */
  private int columnCount;

  /**
   * the row that will be highlighted *
   */
  private long focusedId;
  private LayoutMode layoutMode = LayoutMode.LIST_WITH_GRID_HEADER;

  private View loadingView;
  private View emptyView;
  private boolean viewReady;

  private JRXSubscriptionPool subscriptions = new JRXSubscriptionPool();
  @Inject
  SDIDataHub mDataHub;
  private final List<SDIShopRelease> allReleases = new ArrayList<SDIShopRelease>();
  private String title;
  private FragmentState state = FragmentState.LOADING;


  //////////////////////////////////////////////
  // Lifecycle methods
  ////////////////////////////////////////////

  /**
   * Called when the view is ready to be restored. Can be subclassed.
   *
   * @param savedInstanceState
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (SDIApplication.isAppReady()) {
      JSALogUtil.logMethodCall();
    }

    setRetainInstance(true);
    JDHInjectUtil.inject(getActivity(), this);
    final GridView gridViewFound;
    AbsListView builtInListView;

    builtInListView = (ListView) getView().findViewById(android.R.id.list);

    // determine how many columns we are showing. 0 for not applicable, 1+ for grid view.
    gridViewFound = (GridView) getView().findViewById(R.id.grid_view);
    // Without a grid_view in the layout the column count is 0, which later keeps the item height
    // at 0.
    columnCount = gridViewFound != null ? computeColumnCount(gridViewFound) : 0;

    // create the list adapter for the layout mode
    final SDIShopReleaseListAdapter.LayoutMode targetAdapterLayout =
        layoutMode == LayoutMode.GRID ? SDIShopReleaseListAdapter.LayoutMode.GRID :
            SDIShopReleaseListAdapter.LayoutMode.LIST;

    // in grid mode the grid view is the main view, otherwise the built in list view
    if (layoutMode == LayoutMode.GRID) {
      // In GRID mode gridViewFound becomes the main view, so the layout must contain grid_view or
      // listView will be null.
      builtInListView = gridViewFound;
    }
    listView = builtInListView;

    // calculate item height
    final int sectionWidth = JSADimensionUtil.getScreenWidth(SDIApplication.getInstance().getApplicationContext());
    // With columnCount 0 the height stays 0 rather than dividing by zero; with a 1080 px screen
    // and 3 columns each item is 360 px tall.
    final int itemHeight = columnCount != 0 ? sectionWidth / columnCount : 0;

    // bind the primary adapter to the view, with nothing filled in.
    primaryAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(
        getActivity(),
        primaryReleases,
        this,
        targetAdapterLayout, itemHeight);
    // Reapplies a highlight kept across re-creation, since the instance is retained.
    primaryAdapter.setHighlightedId(focusedId);

    if (layoutMode != LayoutMode.GRID) {
      primaryAdapter.setListLayout(true);
    }
    listView.setRecyclerListener(primaryAdapter);
    listView.setOnItemClickListener(this);

    // setupGridHeader adds a header view, which is why it runs before the adapter is set on the
    // list.
    if (layoutMode == LayoutMode.LIST_WITH_GRID_HEADER) {
      setupGridHeader(targetAdapterLayout);
    }

    JSAListUtil.setAdapter(listView, primaryAdapter);
    loadingView = getView().findViewById(R.id.view_loading);

    // create an empty view for each list view and set it as empty.
    listView.setEmptyView(getView().findViewById(R.id.listview_empty));
    // The empty view is hidden at first; showEmptyState only fills in its text and the retry
    // action, and updateViewVisibility decides when it appears.
    emptyView = listView.getEmptyView();
    emptyView.setVisibility(View.GONE);
    showEmptyState();

    // indicate that this view has finished loading
    viewReady = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // clear the highlighted row if the result was handled
    if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this)) {
      // -1 matches no release id, so the highlight is cleared.
      setFocusedId(-1L);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutId;
    // The list has to be restored from the arguments before the view is chosen.
    restoreMerchandisingList(getArguments());

    // figure out which view to present
    if (layoutMode == LayoutMode.GRID) {
      // In GRID mode the standard layout is inflated, and every other mode uses the grid layout;
      // onActivityCreated then finds the grid_view inside it.
      layoutId = R.layout.fragment_shop_list_standard;
    } else {
      layoutId = R.layout.fragment_shop_list_grid;
    }
    return inflater.inflate(layoutId, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    subscriptions.unsubscribeAll();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    openRelease((SDIShopRelease) parent.getItemAtPosition(position), view);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    // don't reset anything here yet
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // don't reset anything here yet
  }

  @Override
  public void onPageSelected(int position) {
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // bind if needed
    if (merchandisingList != null) {
      // Rebinds on every resume so that releases bound while the view was absent are shown once it
      // exists.
      bindMerchandisingList(merchandisingList);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    super.onSaveInstanceState(instanceState);

    // restore state from arguments if needed
    if (merchandisingList == null) {
      restoreMerchandisingList(getArguments());
    }

    // only save state if the list is loaded
    if (merchandisingList == null || layoutMode == null) {
      return;
    }
    instanceState.putSerializable("merchandising_list", merchandisingList);
  }

  //////////////////////////////////////////////////
  // Util methods
  ////////////////////////////////////////////////

  @Override
  public String getTitle(Context context) {
    if (title == null) {
      return "";
    }

    // remove html from the title
    return Html.fromHtml(title).toString();
  }

  @Override
  public void onRowClick(SDIShopRelease refinedData) {
    // merchandisingList is dereferenced here, so a row click must only happen once a list has been
    // restored.
    SDIShopReleaseUtil.handleRowClick(this, refinedData, merchandisingList.getTitle());
    setFocusedId(refinedData.getId());
    primaryAdapter.notifyDataSetChanged();

    if (secondaryAdapter != null) {
      secondaryAdapter.notifyDataSetChanged();
    }
  }

  private void recordRelease(SDIShopRelease release) {
  }

  private void setFocusedId(long focusedId) {
    this.focusedId = focusedId;
    primaryAdapter.setHighlightedId(focusedId);
    primaryAdapter.notifyDataSetChanged();

    // The grid adapter exists only in LIST_WITH_GRID_HEADER mode.
    if (secondaryAdapter != null) {
      secondaryAdapter.setHighlightedId(focusedId);
    }

    if (secondaryAdapter != null) {
      secondaryAdapter.notifyDataSetChanged();
    }
  }

  private void showEmptyState() {
    ((TextView) emptyView.findViewById(R.id.title)).setVisibility(View.VISIBLE);
    ((TextView) emptyView.findViewById(R.id.title)).setText(R.string.error_generic);

    emptyView.findViewById(R.id.to).setVisibility(View.VISIBLE);
    emptyView.findViewById(R.id.to).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        loadMerchandising();
      }
    });
  }

  private void loadMerchandising() {
    // Without a list id there is nothing to fetch; note that this leaves the error view showing.
    if (merchandisingList == null) {
      return;
    }
    state = FragmentState.LOADING;
    updateViewVisibility();

    // create the subscription to get the merchandising data from the hub
    subscriptions.subscribe(mDataHub.getMerchandisingList(merchandisingList.getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()),
                            new Action1<SDIJsonMerchandisingList>() {
                              public void call(SDIJsonMerchandisingList merchandisingList) {
                                // A null result is treated the same as a failure, so the retry
                                // view is shown.
                                if (merchandisingList == null) {
                                  state = FragmentState.ERROR;
                                } else {
                                  state = FragmentState.LOADED;

                                  // bind the new merchandising list
                                  bindMerchandisingList(merchandisingList);
                                }
                                updateViewVisibility();
                              }
                            }, new Action1<Throwable>() {
                              public void call(Throwable throwable) {
                                state = FragmentState.ERROR;
                                updateViewVisibility();
                              }
                            });
  }

  /**
   * Binds a merchandising list to this fragment's grid and list view, if possible. Releases will be placed in the
   * overall list, and if grids are enabled - in the grid view. If the fragment / views are not yet loaded, references
   * are stored so the next time the view is created / resumed the contents are shown in the UI.
   */
  public void bindMerchandisingList(SDIJsonMerchandisingList merchandisingList) {
    this.merchandisingList = merchandisingList;
    this.title = merchandisingList.getTitle();
    // Clearing first means a rebind replaces the releases rather than appending duplicates.
    allReleases.clear();
    allReleases.addAll(merchandisingList.getReleases());
    state = FragmentState.LOADED;
    updateReleaseLists();
    updateViewVisibility();
  }

  private void updateViewVisibility() {
    // The views are assigned in onActivityCreated, so before viewReady they are null. While no
    // merchandising list is set, the views stay as they are.
    if (!isAdded() || !viewReady || merchandisingList == null) {
      return;
    }
    // Exactly one of list, loading and empty view is visible for each state, and the activity's
    // progress indicator is on only while loading.
    listView.setVisibility(state == FragmentState.LOADED ? View.VISIBLE : View.GONE);
    loadingView.setVisibility((state == FragmentState.LOADING) ? View.VISIBLE : View.GONE);
    emptyView.setVisibility((state == FragmentState.ERROR) ? View.VISIBLE : View.GONE);
    ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility((state == FragmentState.LOADING));
  }

  /**
   * Distributes the releases between list and grid view adapters, depending on the type of layout
   * being used. If either view is not yet initialised, this call is ignored.
   */
  private void updateReleaseLists() {
    // Bails out until the list has been restored and the fragment is attached. primaryAdapter is
    // only created in onActivityCreated, so it must exist before this point is passed.
    if (merchandisingList == null || layoutMode == null || !isAdded()) {
      return;
    }

    // without the grid header, the list shows all releases. with the grid header, the first
    // row of releases goes into the grid and the list shows the rest, if there are any.
    List<SDIShopRelease> secondaryReleaseSubsetTemp = null;
    if (layoutMode != LayoutMode.LIST_WITH_GRID_HEADER) {
      // In LIST and GRID modes there is no header, so the primary adapter receives every release.
      secondaryReleaseSubsetTemp = allReleases;
    } else if (allReleases.size() > columnCount) {
      // Skips the first columnCount releases, because those fill the grid header; with 3 columns
      // and 10 releases the list shows items 3 to 9. If there are no more releases than columns,
      // the list stays empty.
      secondaryReleaseSubsetTemp = allReleases.subList(columnCount, allReleases.size());
    }

    // the grid header takes the first row of releases, if visible.
    List<SDIShopRelease> toAddToGrid = null;
    if (layoutMode == LayoutMode.LIST_WITH_GRID_HEADER) {
      // Math.min keeps the bound in range when there are fewer releases than columns; with 3
      // columns and 2 releases, both go into the grid.
      toAddToGrid = allReleases.subList(0, Math.min(columnCount, allReleases.size()));
    }

    // update the list view
    primaryReleases.clear();
    if (secondaryReleaseSubsetTemp != null) {
      primaryReleases.addAll(secondaryReleaseSubsetTemp);
    }
    primaryAdapter.notifyDataSetChanged();

    // update the grid view
    if (secondaryAdapter != null) {
      secondaryReleases.clear();
      if (toAddToGrid != null) {
        secondaryReleases.addAll(toAddToGrid);
      }
      secondaryAdapter.notifyDataSetChanged();
    }
  }

  protected int computeColumnCount(AbsListView gridView) {
    if (gridView == null) {
      return 0;
    }
    int columnCount;

    // figure out how many columns will fill the width of the screen.
    columnCount = (int) getResources().getDimension(R.dimen.shop_tile_minimum_width);
    // Whole tiles only; for example a 1080 px screen with a 320 px minimum tile width gives 3
    // columns. A minimum width of 0 would divide by zero.
    columnCount = JSADimensionUtil.getScreenWidth(SDIApplication.getInstance().getApplicationContext()) / columnCount;

    // if we're using a grid view, make it fill the space.
    if (gridView instanceof GridView) {
      ((GridView) gridView).setNumColumns(columnCount);
    }
    return columnCount;
  }

  protected View createHeaderView(ViewGroup listView) {
    return getActivity().getLayoutInflater().inflate(R.layout.view_shop_list_header_row_wrapper, listView, false);
  }

  public void openRelease(SDIShopRelease release, View view) {
    recordRelease(release);
    SDIShopReleaseActivity.start(
        getActivity(),
        new SDIShopReleaseActivity.ActivityExtras(release),
        "up_home_finish");
  }

  protected void setupGridHeader(SDIShopReleaseListAdapter.LayoutMode targetAdapterLayout) {
    View headerContainer;
    int itemHeight;
    int sectionWidth;

    // add a header panel to the list view
    headerContainer = createHeaderView((ViewGroup) listView);

    // add the grid to the list, remember the top items are pushed into it.
    gridView = (AbsListView) headerContainer.findViewById(R.id.grid_view);
    ((ListView) listView).addHeaderView(headerContainer, null, false);
    // This overrides the count computed in onActivityCreated with the header grid's own count;
    // updateReleaseLists splits the releases by this value.
    columnCount = computeColumnCount(gridView);

    // calculate item height
    sectionWidth = JSADimensionUtil.getScreenWidth(SDIApplication.getInstance().getApplicationContext());
    itemHeight = columnCount != 0 ? sectionWidth / columnCount : 0;

    // bind a secondary adapter
    secondaryAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(
        getActivity(),
        secondaryReleases,
        this,
        SDIShopReleaseListAdapter.LayoutMode.GRID, itemHeight);
    JSAListUtil.setAdapter(gridView, secondaryAdapter);

    // when using a grid, top row is not part of the focus trail.
    gridView.setFocusable(false);
    gridView.setFocusableInTouchMode(false);
    gridView.setRecyclerListener(secondaryAdapter);
    gridView.setOnItemClickListener(this);
    secondaryAdapter.setHighlightedId(focusedId);
  }

  protected boolean restoreMerchandisingList(Bundle bundle) {
    if (bundle == null || !bundle.containsKey("merchandising_list")) {
      return false;
    }
    merchandisingList = (SDIJsonMerchandisingList) bundle.getSerializable("merchandising_list");
    return true;
  }

  /**
   * The list's loading: the list shows once LOADED, the loading view while LOADING, the empty view on ERROR.
   */
  private enum FragmentState {
    LOADING,
    LOADED,
    ERROR
  }
}

/*
 * Shows the shop releases stored under a set of editorial keys as a plain list, a grid, or a list
 * whose first columnCount releases sit in a grid header. Its settings come from
 * setEditorialArguments or, through readArguments, from the fragment arguments or saved state, and
 * onCreateView reads them before choosing a layout. onActivityCreated builds the adapters over the
 * fragment-owned releases and otherReleases lists, and onResume registers with the application
 * model, starts one update service per key, then refreshes the lists and the loading and empty
 * views. Model property events repeat that refresh until onPause unregisters.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopEditorialListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, JSAOnEventListener<JSAPropertyChangeEvent>, SDIResettableListFragment, SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle
{
	/**
	 * In LIST_WITH_GRID_HEADER the first columnCount releases go to the header grid and the rest
	 * to the list below it.
	 */
	public static enum LayoutMode { LIST, GRID, LIST_WITH_GRID_HEADER }

	/**
	 * Backs releaseAdapter; it is cleared and refilled in place so the adapter keeps the same list
	 * instance.
	 */
	private List<SDIShopRelease> releases = new ArrayList<SDIShopRelease>();
	/**
	 * Backs gridAdapter and is only filled in LIST_WITH_GRID_HEADER mode.
	 */
	private List<SDIShopRelease> otherReleases = new ArrayList<SDIShopRelease>();
	private SDIShopReleaseListAdapter< SDIShopRelease > releaseAdapter;
	private SDIShopReleaseListAdapter< SDIShopRelease > gridAdapter;
	private AbsListView listView;
	private AbsListView gridView;
	/**
	 * Screen width divided by the large thumbnail size, or 0 when the layout has no grid view.
	 */
	private int columnCount;
	/**
	 * Passed to both adapters so they can mark the chosen release; set to -1 once a purchase
	 * result is handled.
	 */
	private long selectedId;

	/**
	 * Groups of keys that are always flattened into one key list before use; while null, the
	 * refresh, visibility and update methods do nothing.
	 */
	private List<List<String>> editorialKeys;
	private int titleId;
	private LayoutMode layoutMode;
	private String pageView;
	private String titleAnalytics;

	@Inject
	SDIApplicationModel mModel;

	/**
	 * Layout elements
	 */
	private View contentView;
	private View emptyView;
	/**
	 * Set only at the end of onActivityCreated, because updateVisibility touches views that are
	 * null before then.
	 */
	private boolean isViewReady;

	/**
	 * Needs releaseAdapter, so it must not run before onActivityCreated has built it.
	 */
	private void setSelectedId(final long pId)
	{
		selectedId = pId;
		releaseAdapter.setSelectedId(selectedId);
		releaseAdapter.notifyDataSetChanged();

		if (gridAdapter != null)
		{
			gridAdapter.setSelectedId(selectedId);
		}

		if (gridAdapter != null)
		{
			gridAdapter.notifyDataSetChanged();
		}
	}

	private void handleRelease(final SDIShopRelease pRelease)
	{
	}

	private void updateVisibility()
	{
		// Events or resumes can arrive before the views exist or before the keys are known, so
		// those cases are skipped.
		if(!isAdded() || !isViewReady || editorialKeys == null) return;

		boolean hasReleases = false;
		boolean isEditorialDownloaded = true;
		boolean isDownloading = false;

		final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();

		// True if any of the flattened keys has at least one release in the shop home model.
		hasReleases = shopHomeModel.getEditorialReleases(JSAArrayUtil.toTypedArray(JSAArrayUtil.flattenAs(editorialKeys, String.class), String.class)).size() != 0;

		//Need to check if all the editorial names have been downloaded
		for(final String k : JSAArrayUtil.flattenAs(editorialKeys, String.class))
			isEditorialDownloaded = isEditorialDownloaded && shopHomeModel.isEditorialListRetrieved(k);

		//See if any of them are being downloaded
		for(final String k : JSAArrayUtil.flattenAs(editorialKeys, String.class))
			isDownloading = isDownloading || shopHomeModel.isRetrievingEditorialList(k);

		//set data visiblity

		listView.setVisibility(hasReleases ? View.VISIBLE : View.GONE);

		//Show the content view while we have no releases and the ones for this tab are still being retrieved
		contentView.setVisibility((hasReleases || (!isDownloading && isEditorialDownloaded)) ? View.GONE : View.VISIBLE);

		//Lastly we need to show the empty container if we are done loading but don't have any releases
		emptyView.setVisibility((hasReleases || isDownloading || !isEditorialDownloaded) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills the empty layout with the empty text and a browse button whose click starts the update
	 * service again for every key.
	 */
	private void showEmptyState()
	{
		//We need to show the text
		final TextView emptyTextView = (TextView)emptyView.findViewById(R.id.emptyText);
		emptyTextView.setVisibility(View.VISIBLE);
		emptyTextView.setText(R.string.empty);

		//Set up the button to be clickable
		Button browseButton = (Button)emptyView.findViewById(R.id.browseButton);
		browseButton.setVisibility(View.VISIBLE);
		browseButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateEditorialLists();
			}
		});

	}

	/**
	 * Starts one update service per flattened key, so a key listed in two groups is requested
	 * twice.
	 */
	private void updateEditorialLists()
	{
		if(editorialKeys != null)
		{
			for(final String k : JSAArrayUtil.flattenAs(editorialKeys, String.class))
				SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), k);
		}
	}

	private void refreshReleases()
	{
		// Without keys or a layout mode there is nothing to load, as when setEditorialArguments
		// was given a null mode.
		if(editorialKeys == null || layoutMode == null) return;

		final List<SDIShopRelease> allReleases = mModel.getShopHomeModel().getEditorialReleases(JSAArrayUtil.toTypedArray(JSAArrayUtil.flattenAs(editorialKeys, String.class), String.class));

		if (!isAdded()) return;

		//Check if we are using a grid for this list
		List<SDIShopRelease> nExtremeReleases = (layoutMode != LayoutMode.LIST_WITH_GRID_HEADER) ? allReleases : (allReleases.size() > columnCount) ? allReleases.subList(columnCount, allReleases.size()) : null;

		// Example with columnCount 3: five releases put indices 0 to 2 in the grid and 3 to 4 in
		// the list, while two releases put both in the grid and leave the list empty because its
		// sublist is null.
		List<SDIShopRelease> releases2 = (layoutMode == LayoutMode.LIST_WITH_GRID_HEADER) ? allReleases.subList(0, Math.min(columnCount, allReleases.size())) : null;

		releases.clear();

		if (nExtremeReleases != null)
			releases.addAll(nExtremeReleases);

		// The adapter holds releases itself, so it only has to be told that the data changed.
		releaseAdapter.notifyDataSetChanged();

		//Handle the second column if we are a grid
		if (gridAdapter != null)
		{
			otherReleases.clear();

			if(releases2 != null)
				otherReleases.addAll(releases2);

			gridAdapter.notifyDataSetChanged();
		}
	}

	/*
	Code for setting up the grid when the layout is required
	 */
	protected int calculateColumnCount(AbsListView pListView)
	{
		// A missing view gives 0 columns, which the callers treat as no item width.
		if (null == pListView) return 0;

		int tileSize = (int)getResources().getDimension(R.dimen.SdiThumbnailLarge);
		int screenWidth = JSADimensionUtil.getScreenWidth(getActivity().getApplicationContext());

		// Integer division, for example a 1080 pixel screen and 240 pixel tiles give 4 columns; a
		// tile wider than the screen gives 0.
		int columns = screenWidth / tileSize;

		if (pListView instanceof GridView)
			((GridView)pListView).setNumColumns(columns); //if our listview is a grid we must set the number of columns otherwise we just get a single column

		return columns;
	}

	/**
	 * Inflated without attaching, so the caller can add it as a list header.
	 */
	protected View inflateGridHeader(ViewGroup pParent) { return getActivity().getLayoutInflater().inflate(R.layout.shop_list_header_grid, pParent, false); }

	@Override
	public String getTitle(final Context pContext)
	{
		// A titleId of 0 means the arguments have not been read yet, so they are read on demand
		// here; if it is still 0 an empty title is returned.
		if(titleId == 0)
			readArguments(getArguments());

		return (titleId != 0) ? pContext.getString(titleId) : "";
	}

	public void trackPageView()
	{
		// Fragments set up without a page view name are not tracked.
		if(pageView == null) return;

		SDIApplication.getAnalyticsTracker().trackScreen(pageView);
	}

	/**
	 * Sets up the arguments of this fragment directly
	 */
	public void setEditorialArguments(final List<List<String>> pEditorialKeys, final int pTitleId, final LayoutMode pLayoutMode, final String pPageView, final String pTitleAnalytics)
	{
		// Only the keys are checked; a null layout mode is accepted and later keeps
		// refreshReleases from loading anything.
		if(pEditorialKeys == null)
			throw new IllegalArgumentException();

		//Set all our parameters
		editorialKeys = pEditorialKeys;
		titleId = pTitleId;
		layoutMode = pLayoutMode;

		pageView = pPageView;
		titleAnalytics = pTitleAnalytics;
	}

	@Override
	public void onRowClick(SDIShopRelease pRelease) {
		// Hands the click to the shared row-click handling with this tab's analytics title before
		// marking the row as selected.
		SDIShopReleaseUtil.handleRowClick(this, pRelease, titleAnalytics);

		setSelectedId(pRelease.getReleaseId());
		//Redraw
		releaseAdapter.notifyDataSetChanged();

		if (gridAdapter != null)
			gridAdapter.notifyDataSetChanged();
	}

	public void onReleaseItemClick(final SDIShopRelease pRelease, final View pView)
	{
		handleRelease(pRelease);
		// Opens the release screen for the clicked release.
		SDIShopReleaseActivity.start(getActivity(), new SDIShopReleaseActivity.ActivityExtras(pRelease), "up_home_finish");
	}

	protected void setupGridMode(final SDIShopReleaseListAdapter.LayoutMode pReleaseLayout)
	{
		// Requires listView to be a ListView, which holds in this mode because onActivityCreated
		// picks the list view for every mode but GRID.
		View gridContainer = inflateGridHeader((ViewGroup)listView);
		gridView = (AbsListView)gridContainer.findViewById(R.id.grid);

		((ListView)listView).addHeaderView(gridContainer, null, false);

		// Overwrites the column count from onActivityCreated with the one measured for the header
		// grid.
		columnCount = calculateColumnCount(gridView);

		int screenWidth = JSADimensionUtil.getScreenWidth(getActivity().getApplicationContext());
		// Despite its name this is the width per column, for example 1080 / 4 = 270, or 0 when
		// there are no columns.
		int itemsPerRow = columnCount != 0 ? screenWidth / columnCount : 0;

		// Grid clicks reach the same row click and item click handlers as the main list.
		gridAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(), otherReleases, (SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>)this, SDIShopReleaseListAdapter.LayoutMode.GRID, itemsPerRow);

		JSAListUtil.setAdapter(gridView, gridAdapter);
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		gridView.setRecyclerListener(gridAdapter);
		gridView.setOnItemClickListener(this);
		gridAdapter.setSelectedId(selectedId);
	}

	/**
	 * Gets the argument from the bundle
	 */
	protected boolean readArguments(final Bundle pArguments)
	{
		// All four keys must be present or nothing is read; page_view is optional and becomes null
		// when absent.
		if(pArguments == null ||
			!pArguments.containsKey("editorial_keys") ||
			!pArguments.containsKey("title_analytics") ||
			!pArguments.containsKey("layout_mode") ||
			!pArguments.containsKey("title_id")) return false;

		editorialKeys = (List<List<String>>)pArguments.getSerializable("editorial_keys");
		titleId = pArguments.getInt("title_id");
		// valueOf throws if the stored name is not one of the LayoutMode constants.
		layoutMode = LayoutMode.valueOf(pArguments.getString("layout_mode"));
		pageView = pArguments.getString("page_view");
		titleAnalytics = pArguments.getString("title_analytics");

		return true;
	}

	/**
	 * Gets the editorial keys, reading them from the arguments if needed
	 */
	public List<List<String>> getEditorialKeys()
	{
		// Reads the arguments lazily and returns null when they are incomplete.
		if(editorialKeys == null)
			if(!readArguments(getArguments())) return null;

		return (editorialKeys != null) ? editorialKeys : null;
	}

	@Override
	public void onActivityCreated(Bundle pSavedInstanceState)
	{
		super.onActivityCreated(pSavedInstanceState);

		if (SDIApplication.isLoggingEnabled()) JSALogUtil.logMethod();

		ListView nListView = (ListView)getView().findViewById(android.R.id.list);
		GridView nGridView = (GridView)getView().findViewById(R.id.grid);
		// Only layouts that contain a grid view get a non-zero column count.
		columnCount = (null != nGridView) ? calculateColumnCount(nGridView) : 0;

		// The adapter uses grid cells only in GRID mode; LIST and LIST_WITH_GRID_HEADER both use
		// list rows.
		SDIShopReleaseListAdapter.LayoutMode nySetting = (layoutMode == LayoutMode.GRID) ? SDIShopReleaseListAdapter.LayoutMode.GRID : SDIShopReleaseListAdapter.LayoutMode.LIST;

		//determine which view is going to be our list view
		listView = (layoutMode == LayoutMode.GRID) ? nGridView : nListView;

		//work out the width of each column
		int screenWidth = JSADimensionUtil.getScreenWidth(getActivity().getApplicationContext());
		// Same per-column width as in setupGridMode, for example 1080 / 4 = 270.
		int itemsPerRow = (columnCount != 0) ? (screenWidth / columnCount) : 0;

		releaseAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(), releases, (SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>) this, nySetting, itemsPerRow);
		releaseAdapter.setSelectedId(selectedId);

		// The adapter is switched to list mode for both list-based modes.
		if(layoutMode != LayoutMode.GRID)
			releaseAdapter.setListMode(true);

		listView.setRecyclerListener(releaseAdapter);
		listView.setOnItemClickListener(this);

		//we might need to use a different layout mode for this time
		if (layoutMode == LayoutMode.LIST_WITH_GRID_HEADER)
			setupGridMode(nySetting);

		// The adapter is set after any grid header has been added, as older ListView versions
		// require headers to be added before setAdapter.
		JSAListUtil.setAdapter(listView, releaseAdapter);

		contentView = getView().findViewById(R.id.content);
		listView.setEmptyView(getView().findViewById(R.id.emptyLayout));
		emptyView = listView.getEmptyView();
		// Kept hidden until updateVisibility decides whether loading has finished with no
		// releases.
		emptyView.setVisibility(View.GONE);

		showEmptyState();

		isViewReady = true;
	}

	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		super.onActivityResult(pRequestCode, pResultCode, pData);

		// Clears the selection whenever the shop helper reports that it handled the purchase
		// result.
		if (SDIUiShopHelper.handlePurchaseResult(pRequestCode, pResultCode, pData, this))
			setSelectedId(-1);
	}

	@Override
	public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState)
	{
		// Arguments win over saved state; the saved bundle is used only when the arguments are
		// incomplete.
		if(!readArguments(getArguments()))
			readArguments(pSavedInstanceState);

		return (layoutMode == LayoutMode.GRID) ?
			pLayoutInflater.inflate(R.layout.shop_list_base_lite, pViewGroup, false) :
			pLayoutInflater.inflate(R.layout.shop_list_base, pViewGroup, false);

	}

	public void onEvent(JSAPropertyChangeEvent pEvent)
	{
		// Retrieval state changes only affect which of the loading, empty and list views is shown.
		if(pEvent.equals("is_retrieving_editorial_release_key"))
			updateVisibility();

		if(pEvent.equals("editorial_releases"))
		{
			if(editorialKeys != null)
			{
				// Release changes trigger a refresh only when the event's value is one of this
				// fragment's keys.
				if(JSAArrayUtil.flattenAs(editorialKeys, String.class).contains(pEvent.getValue()))
				{
					refreshReleases();
					updateVisibility();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId)
	{
		// Serves both the main list and the header grid, since each adapter returns the release at
		// the clicked position.
		onReleaseItemClick((SDIShopRelease)pAdapterView.getItemAtPosition(pPosition), pView);
	}


	public void onPageScrollStateChanged(int pState) { }
	public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) { }

	@Override
	public void onPageSelected(int pPageIndex)
	{
		// Each time the pager shows this page the screen view is tracked again.
		trackPageView();
	}

	@Override
	public void onPause() { super.onPause(); mModel.removeListener(this); }

	@Override
	public void onResume()
	{
		super.onResume();

		//Register and run through our updates
		mModel.addListener(this);

		// Every resume asks for fresh lists for all keys, then shows whatever the model already
		// holds.
		updateEditorialLists();

		refreshReleases();
		updateVisibility();
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState)
	{
		super.onSaveInstanceState(pOutState);

		if(editorialKeys == null)
			if(!readArguments(getArguments())) return;

		// Saves nothing when the fragment was never configured, so a later restore falls back to
		// its arguments.
		if(editorialKeys == null || layoutMode == null) return;

		// The keys list is cast to Serializable, so it must be a serializable list implementation.
		pOutState.putSerializable("editorial_keys", (Serializable)editorialKeys);
		pOutState.putInt("title_id", titleId);
		pOutState.putString("layout_mode", layoutMode.toString());
		pOutState.putString("page_view", pageView);
		pOutState.putString("title_analytics", titleAnalytics);
	}
}

/*
 * Shows a two-column grid of shop release cards gathered from a nested list of editorial keys,
 * which always gets flattened into one key list before use. The keys and titles come from
 * setEditorialData, the fragment arguments or the saved state. onActivityCreated builds the
 * adapter over the shared releases list. onResume registers for model events, starts an update
 * service for each key, reloads releases from the shop home model and picks which of the grid,
 * loading and error views to show. Matching property-change events repeat the reload and
 * visibility steps until onPause unregisters the listener.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopEditorialGridFragment
		extends SDIBaseDaggerFragment
		implements ViewPager.OnPageChangeListener, JSAOnEventListener<JSAPropertyChangeEvent>, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIResettableListFragment, SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle {

	/**
	 * Null means no configuration has been read yet; each helper that needs keys returns early in
	 * that case.
	 */
	private List<List<String>> editorialKeys;
	private String title;
	private String pageView;
	private String titleAnalytics;
	/**
	 * The adapter is built over this list, so reloadReleases clears and refills it in place and
	 * then notifies the adapter, rather than assigning a new list.
	 */
	private List<SDIShopRelease> releases = new ArrayList<SDIShopRelease>();
	/**
	 * This is set only at the very end of onActivityCreated, so updateViewVisibility leaves the
	 * views alone until the injected views and the adapter exist.
	 */
	private boolean adapterReady;
	/**
	 * This is handed to the adapter when the adapter is created; a handled purchase result sets it
	 * to -1.
	 */
	private long selectedReleaseId;
	private SDIShopReleaseCardAdapter<SDIShopRelease> adapter;

	@InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
	@InjectView(R.id.loading_layout) View mLoadingLayout;
	@InjectView(R.id.error_layout) View mErrorLayout;
	@Inject SDIApplicationModel mModel;

	/**
	 * The grid layout and the inset decoration both read this value, so the spacing matches the
	 * number of columns.
	 */
	private int columnCount = 2;

	@Override
	public String getTitle(Context context) {
		// A pager can ask for the title before onCreateView has read the arguments, so they are
		// read here on demand; with no title, the result is an empty string.
		if (title == null) {
			readArguments(getArguments());
		}
		if (title != null) {
			return title;
		}
		return "";
	}

	public void trackPageView() {
		if (pageView == null) {
			return;
		}
		SDIApplication.getAnalyticsTracker().trackScreen(this.pageView);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageSelected(int position) {
		trackPageView();
	}
	@Override
	public void onItemClick(View view, int position) {
		// get release from card adapter
		SDIShopRelease release = adapter.getItem(position);
		// get view holder from recycler view
		RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
		onRowClick(release, holder);
	}

	public SDIShopEditorialGridFragment() {}


	/**
	 * Only null keys are rejected; the other values may be null. These values are not put into the
	 * arguments, so they outlive the fragment only through onSaveInstanceState.
	 */
	public void setEditorialData(List<List<String>> editorialKeys, String title, String pageView, String titleAnalytics) {
		if (editorialKeys == null) {
			throw new IllegalArgumentException();
		}
		this.editorialKeys = editorialKeys;
		this.title = title;
		this.pageView = pageView;
		this.titleAnalytics = titleAnalytics;
	}

	public void onRowClick(SDIShopRelease release, RecyclerView.ViewHolder holder) {
		onReleaseOpened(release);
		// Only a card holder on a device that reports transition support reaches the view lookups;
		// the release activity starts either way.
		if (JSADeviceUtil.supportsTransitions() && holder instanceof SDIShopReleaseCardAdapter.ViewHolder) {
			SDIShopReleaseCardAdapter.ViewHolder cardViewHolder = (SDIShopReleaseCardAdapter.ViewHolder) holder;
			cardViewHolder.getImageView();
			cardViewHolder.getBuyButton();
			cardViewHolder.getTitleTextView();
			cardViewHolder.getArtistTextView();
		}
		SDIShopReleaseActivity.start(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}

	/**
	 * All three keys editorial_keys, title_analytics and title must be present, but page_view is
	 * optional and may read as null. On false, every field keeps its old value.
	 */
	protected boolean readArguments(Bundle arguments) {
		if (arguments == null || !arguments.containsKey("editorial_keys") || !arguments.containsKey("title_analytics") || !arguments.containsKey("title")) {
			return false;
		} else {
			editorialKeys = (List<List<String>>) arguments.getSerializable("editorial_keys");
			title = arguments.getString("title");
			pageView = arguments.getString("page_view");
			titleAnalytics = arguments.getString("title_analytics");
			return true;
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (SDIApplication.isAppReady()) {
			JSALogUtil.logMethodCall();
		}
		getActivity().setTitle(title);
		// Retaining the instance keeps the keys and the releases list across configuration
		// changes.
		setRetainInstance(true);
		adapter = new SDIShopReleaseCardAdapter<SDIShopRelease>(getActivity(), releases, this, SDIRuntimeConfig.SpanConfig.SHOP_GRID);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
		// The decoration asks for the span count and item count through these callbacks, so it
		// follows the adapter's current size.
		mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetConfig() {
			@Override
			public int getSpanCount() {
				return columnCount;
			}
			@Override
			public int getItemCount() {
				return adapter.getItemCount();
			}
		}));
		mRecyclerView.setAdapter(adapter);
		adapter.setSelectedId(this.selectedReleaseId);
		adapter.setOnListItemClickListener(this);
		mErrorLayout.setVisibility(View.GONE);
		setupErrorLayout();
		adapterReady = true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A purchase result handled by the shop helper clears the selection to -1.
		if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this)) {
			setSelectedReleaseId(-1L);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments are preferred; the saved-state bundle uses the same keys that
		// onSaveInstanceState writes and serves as the fallback.
		if (!readArguments(getArguments())) {
			readArguments(savedInstanceState);
		}
		View view = inflater.inflate(2130903281, container, false);
		ButterKnife.inject(this, view);
		return view;
	}
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// A change in the retrieving flag only refreshes visibility. A release change triggers a
		// reload only when its value is one of this fragment's keys. For example, keys
		// [["a","b"],["c"]] flatten to [a,b,c], so value "c" reloads and value "d" is ignored.
		if (event.equals("is_retrieving_editorial_release_key")) {
			updateViewVisibility();
		}
		if (event.equals("editorial_releases") && editorialKeys != null && JSAArrayUtil.flattenAs(editorialKeys, String.class).contains(event.getValue())) {
			reloadReleases();
			updateViewVisibility();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// This pairs with addEventListener in onResume, so model events reach the fragment only
		// while it is resumed.
		mModel.removeEventListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		mModel.addEventListener(this);
		// Refreshes are requested first. The cached releases are then shown at once, and later
		// property-change events bring in the fresh data.
		refreshEditorialKeys();
		reloadReleases();
		updateViewVisibility();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This falls back to the arguments; when there are still no keys nothing is saved, and
		// onCreateView then finds nothing to restore.
		if (editorialKeys == null) {
			readArguments(getArguments());
		}
		if (editorialKeys == null) {
			return;
		}
		outState.putSerializable("editorial_keys", (Serializable) editorialKeys);
		outState.putString("title", title);
		outState.putString("page_view", pageView);
		outState.putString("title_analytics", titleAnalytics);
	}

	private void setSelectedReleaseId(long selectedReleaseId) {
		this.selectedReleaseId = selectedReleaseId;
	}
	private void onReleaseOpened(SDIShopRelease release) {
	}
	/**
	 * The grid shows when any release exists. Loading shows when there are none and any key is
	 * retrieving or not idle. Error shows when there are none, no key is retrieving and every key
	 * is idle. For example, with no releases, key a idle and key b retrieving, loading is visible
	 * and error is hidden.
	 */
	private void updateViewVisibility() {
		if (!isAdded() || !adapterReady || editorialKeys == null) {
			return;
		}
		int visibility = View.GONE;
		boolean hasReleases = false;
		boolean isIdle = true;
		boolean isRetrieving = false;
		SDIShopHomeModel model = mModel.getShopHomeModel();
		if (model.getReleases(JSAArrayUtil.toTypedArray(JSAArrayUtil.flattenAs(editorialKeys, String.class), String.class)).size() != 0) {
			hasReleases = true;
		}
		// The idle flag is ANDed and the retrieving flag is ORed across keys; an empty key list
		// leaves idle true and retrieving false, which shows the error view.
		for (String editorialKey : JSAArrayUtil.flattenAs(editorialKeys, String.class)) {
			isIdle = isIdle && model.isIdle(editorialKey);
		}
		for (String editorialKey : JSAArrayUtil.flattenAs(editorialKeys, String.class)) {
			isRetrieving = isRetrieving || model.isRetrieving(editorialKey);
		}
		// release recycler view
		visibility = hasReleases ? View.VISIBLE : View.GONE;
		mRecyclerView.setVisibility(visibility);
		// loading indicator
		visibility = (!hasReleases && (isRetrieving || !isIdle)) ? View.VISIBLE : View.GONE;
		mLoadingLayout.setVisibility(visibility);
		// error layout
		visibility = hasReleases ? View.GONE : ((!isRetrieving && isIdle) ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(visibility);
	}
	private void setupErrorLayout() {
		TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.no_internet);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(2131296521);
		Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry);
		retryButton.setVisibility(View.VISIBLE);
		// Retry only starts the update services; the views change later through the model events.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshEditorialKeys();
			}
		});
	}
	private void refreshEditorialKeys() {
		if (editorialKeys == null) {
			return;
		}
		for (String editorialKey : JSAArrayUtil.flattenAs(editorialKeys, String.class)) {
			// The application context is passed so the service start does not hold on to the
			// activity.
			SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), editorialKey);
		}
	}
	private void reloadReleases() {
		if (editorialKeys == null) {
			return;
		}
		SDIShopHomeModel model = mModel.getShopHomeModel();
		// The releases are read before the isAdded check; when detached, the shared list and the
		// adapter are left untouched.
		List<SDIShopRelease> editorial = model.getReleases(JSAArrayUtil.toTypedArray(JSAArrayUtil.flattenAs(editorialKeys, String.class), String.class));
		if (!isAdded()) {
			return;
		}
		releases.clear();
		// A null result leaves the list empty, so the grid hides on the next visibility pass.
		if (editorial != null) {
			releases.addAll(editorial);
		}
		adapter.notifyDataSetChanged();
	}
}

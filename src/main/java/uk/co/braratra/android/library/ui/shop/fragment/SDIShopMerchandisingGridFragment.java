/*
 * Shows a two-column grid of shop release cards fetched from a merchandising URL through the data
 * hub as an RxJava observable that subscribes on the io scheduler and delivers on the main thread.
 * The URL and title come from configure or the fragment arguments and are not written to saved
 * state. onResume fetches only when the shared releases list is empty and otherwise just notifies
 * the adapter. An integer loadState, set by the fetch callbacks, decides which of the grid,
 * loading and error views shows. Subscriptions are collected in a pool that onDestroy
 * unsubscribes.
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

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopMerchandisingGridFragment
		extends SDIBaseDaggerFragment
		implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIResettableListFragment, SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle {

	private String merchandisingUrl;
	private String title;
	private List<SDIShopRelease> releases = new ArrayList<SDIShopRelease>();
	private boolean adapterReady;
	private SDIShopReleaseCardAdapter<SDIShopRelease> adapter;
	/**
	 * Each load's subscription goes into this pool, and onDestroy calls unsubscribeAll on it.
	 */
	private JRXSubscriptionPool subscriptions = new JRXSubscriptionPool();

	@InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
	@InjectView(R.id.loading_layout) View mLoadingLayout;
	@InjectView(R.id.error_layout) View mErrorLayout;
	@Inject SDIDataHub mDataHub;

	@Override
	public String getTitle(Context context) {
		if (title == null) {
			readArguments(getArguments());
		}
		if (title != null) {
			return title;
		}
		return "";
	}

	public void trackPageView() {
		// nothing to track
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

	public SDIShopMerchandisingGridFragment() {}


	/**
	 * The values are packed into a Bundle only so that readArguments parses them. The Bundle is
	 * not set as the fragment's arguments, so the values live only in the fields. Both keys are
	 * always present, so this always succeeds, even with null values.
	 */
	public void configure(String merchandisingUrl, String title) {
		Bundle arguments = new Bundle();
		arguments.putString("merchandising_url", merchandisingUrl);
		arguments.putString("title", title);
		readArguments(arguments);
	}

	public void onRowClick(SDIShopRelease release, RecyclerView.ViewHolder holder) {
		onReleaseOpened(release);
		SDIShopReleaseActivity.start(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}

	/**
	 * Both merchandising_url and title must be present; on false, the fields keep their previous
	 * values.
	 */
	protected boolean readArguments(Bundle arguments) {
		if (arguments == null || !arguments.containsKey("merchandising_url") || !arguments.containsKey("title")) {
			return false;
		} else {
			merchandisingUrl = arguments.getString("merchandising_url");
			title = arguments.getString("title");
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
		setRetainInstance(true);
		adapter = new SDIShopReleaseCardAdapter<SDIShopRelease>(getActivity(), releases, this, SDIRuntimeConfig.SpanConfig.SHOP_GRID);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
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
		adapter.setOnListItemClickListener(this);
		mErrorLayout.setVisibility(View.GONE);
		setupErrorLayout();
		adapterReady = true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The result is ignored: without arguments, values set earlier by configure stay in place.
		readArguments(getArguments());
		View view = inflater.inflate(2130903281, container, false);
		ButterKnife.inject(this, view);
		return view;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		subscriptions.unsubscribeAll();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// With the instance retained, a non-empty list survives recreation, so only the adapter is
		// told to redraw; only an empty list triggers a network load.
		if (releases.isEmpty()) {
			loadMerchandising();
		} else {
			refreshReleases();
		}
		updateViewVisibility();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	private void loadMerchandising() {
		if (merchandisingUrl == null) {
			return;
		}
		// Resetting to idle before subscribing makes updateViewVisibility show the loading view
		// while the request runs, as long as the list is empty.
		loadState = stateIdle;
		updateViewVisibility();
		subscriptions.subscribe(mDataHub.getMerchandisingReleases(merchandisingUrl)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
				, new Action1<List<SDIShopRelease>>() {
			@Override
			public void call(List<SDIShopRelease> result) {
				// A null result marks an error. A non-null result replaces the list in place and
				// sets stateLoading, which the visibility logic treats as finished. A non-empty
				// result shows the grid; an empty one has hasReleases false and isRetrieving true,
				// so the error layout shows.
				if (result == null) {
					loadState = stateError;
				} else {
					releases.clear();
					releases.addAll(result);
					loadState = stateLoading;
					adapter.notifyDataSetChanged();
				}
				updateViewVisibility();
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				// Any failure from the observable ends in the error state, which with an empty
				// list shows the error layout and hides the loading view.
				loadState = stateError;
				updateViewVisibility();
			}
		});
	}

	private void onReleaseOpened(SDIShopRelease release) {
	}
	/**
	 * The states are plain ints compared by value, and loadState starts as idle.
	 */
	private int stateIdle = 0;
	private int stateLoading = 1;
	private int stateError = 2;
	private int loadState = stateIdle;
	private int columnCount = 2;
	/**
	 * The grid shows when the list is non-empty. Loading shows only when the list is empty and the
	 * state is idle. For an empty list, error shows in the error state or in stateLoading and
	 * stays hidden while idle. For example, empty plus error state gives error visible and loading
	 * hidden.
	 */
	private void updateViewVisibility() {
		if (!isAdded() || !adapterReady || merchandisingUrl == null) {
			return;
		}
		int visibility = View.GONE;
		boolean hasReleases = !JSAArrayUtil.isNullOrEmpty(releases);
		boolean isIdle = loadState == stateIdle;
		boolean isRetrieving = loadState == stateLoading;
		boolean isError = loadState == stateError;
		// release recycler view
		visibility = hasReleases ? View.VISIBLE : View.GONE;
		mRecyclerView.setVisibility(visibility);
		// loading indicator
		visibility = (!hasReleases && isIdle) ? View.VISIBLE : View.GONE;
		mLoadingLayout.setVisibility(visibility);
		// error layout
		visibility = hasReleases ? View.GONE : ((isIdle || !isRetrieving) ? (isError ? View.VISIBLE : View.GONE) : View.VISIBLE);
		mErrorLayout.setVisibility(visibility);
	}
	private void setupErrorLayout() {
		TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.no_internet);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(2131296521);
		Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry);
		retryButton.setVisibility(View.VISIBLE);
		// Retry goes through loadMerchandising, which resets the state to idle and so brings back
		// the loading view.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMerchandising();
			}
		});
	}
	/**
	 * No data is fetched here; the adapter just redraws the releases already held.
	 */
	private void refreshReleases() {
		if (!isAdded()) {
			return;
		}
		adapter.notifyDataSetChanged();
	}
}

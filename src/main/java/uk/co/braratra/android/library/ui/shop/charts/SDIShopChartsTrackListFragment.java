/*
 * Shows the store's track chart as an endlessly paging list and lets the user open a track's
 * release or buy it. The fragment and its inner endless adapter share the `tracks` list: the
 * adapter fills it page by page, and the fragment reads it for clicks and empty checks. A
 * two-value state decides whether the empty layout with its retry button shows. Every state change
 * posts a list rebind and a refresh. Buying stores the chosen track in `selectedTrack`, resolves
 * its packages, and then either goes straight to purchase or asks through a package dialog.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTrackRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopChartsTrackListFragment extends SDIBaseDaggerFragment
		implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener,
		SDIShopPackageSelectionDialogFragment.FragmentListener, SDIChartTrackRecyclerAdapter.AdapterListener, SDISimpleFragmentPagerAdapter.FragmentTitle {

	/**
	 * Filled by the endless adapter and handed to the row adapter as well, so positions in
	 * `onItemClick` index straight into it.
	 */
	private List<SDIChartTrack> tracks = new ArrayList<>();

	private SDIChartTrackRecyclerAdapter trackAdapter;
	private SDIShopChartsTrackListFragment.ChartTrackEndlessAdapter endlessAdapter;

	/**
	 * The track being bought. It feeds `getPackages` and `addToBasket`, so it must be set before
	 * either runs. It is null when nothing is being bought.
	 */
	private SDIChartTrack selectedTrack;

	private View emptyView;
	/**
	 * Becomes true only at the end of `onActivityCreated`. Until then `refresh` and
	 * `showEmptyState` do nothing, because `emptyView` is not yet found.
	 */
	private boolean viewCreated = false;

	private SDIShopChartsTrackListFragment.FragmentState state = SDIShopChartsTrackListFragment.FragmentState.INITIAL;

	/*
		Views
	 */
	@InjectView(R.id.recycler_view)
	protected RecyclerView mRecyclerView;

	@Inject
	SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
	@Inject
	SDIApplicationModel mModel;
	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	/*
		Private methods
	 */
	private void refresh() {
		// Only ERROR shows the empty layout; INITIAL hides it.
		if (isAdded() && viewCreated) {
			showEmptyState(state.equals(SDIShopChartsTrackListFragment.FragmentState.ERROR));
		}
	}

	private void setState(SDIShopChartsTrackListFragment.FragmentState state) {
		if (state == null) {
			throw new IllegalArgumentException();
		}
		// Setting the current state again does nothing. For example, `onPageLoaded` setting
		// INITIAL while already INITIAL causes no extra rebind.
		if (state.equals(this.state)) {
			return;
		}
		this.state = state;
		loadChartTracks();
	}

	/**
	 * The text, retry button and container are shown or hidden together. The retry listener is set
	 * again on every call, which is harmless since it just replaces the old one.
	 */
	private void showEmptyState(boolean show) {
		if (isAdded() && viewCreated) {
			emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
			final TextView textView = (TextView)emptyView.findViewById(R.id.txt_empty);
			textView.setText(R.string.error_no_charts);
			textView.setVisibility(show ? View.VISIBLE : View.GONE);
			final Button button = (Button)emptyView.findViewById(R.id.btn_retry);
			button.setVisibility(show ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Going from ERROR back to INITIAL triggers `loadChartTracks`, which rebinds
					// the list so the endless adapter can ask for the page again.
					setState(SDIShopChartsTrackListFragment.FragmentState.INITIAL);
				}
			});
		}
	}

	private void loadChartTracks() {
		// The rebind and refresh are posted through `JSAThreadUtil` rather than run inline. The
		// null check covers a state change made before `onActivityCreated` built the adapter.
		JSAThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				if (endlessAdapter != null) {
					endlessAdapter.notifyDataSetChanged();
				}
				refresh();
			}
		});
	}

	private void setSelectedTrack(SDIChartTrack track) {
		this.selectedTrack = track;
		// -1 tells the row adapter that no row is selected.
		long trackId = -1;
		if (selectedTrack != null) {
			trackId = selectedTrack.getTrackId();
		}
		if (trackAdapter != null) {
			trackAdapter.setSelectedTrackId(trackId);
		}
		if (endlessAdapter != null) {
			// The row adapter sits inside the endless adapter, which is what the RecyclerView
			// observes, so the endless adapter is the one notified.
			endlessAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPackageSelectionDismissed() {
		setSelectedTrack(null);
	}

	/*
		Overrides
	 */
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.chart_tracks);
	}

	/**
	 * The basket is cleared first, so it holds only this one track with the chosen package before
	 * the purchase screen opens.
	 */
	public void addToBasket(long packageId) {
		SDIBasketModel basketModel = SDIUiApplication.getUiApplication().getBasketModel();
		basketModel.clear();
		basketModel.addItem(selectedTrack, packageId);

		SDIUiShopHelper.startPurchaseActivity(this);
	}

	@Override
	public void onItemClick(View view, int position) {
		SDIChartTrack track = tracks.get(position);
		SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseId = track.getReleaseId();
		extras.releaseTitle = track.getReleaseTitle();
		extras.releaseVersion = track.getReleaseVersion();
		extras.imageUrl = track.getImageUrl();
		extras.artistName = track.getArtistName();
		extras.artistId = track.getArtistId();
		extras.trackId = track.getTrackId();
		SDIShopReleaseActivity.start(getActivity(), extras,"up_home_finish");
	}

	public void onBuyClick(SDIChartTrack track) {
		setSelectedTrack(track);
		List<? extends SDIPackage> packages = getPackages();
		// If theres only 1 package, no need to show dialog
		if (packages.size() == 1) {
			addToBasket(packages.get(0).getPackageId());
		} else {
			SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), "package_selection_dialog_tag");
		}
	}

	@Override
	public void onBuyClicked(SDIChartTrack track) {
		onBuyClick(track);
	}

	@Override
	public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
		fragment.dismiss();
		addToBasket(item.getPackageId());
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		// The result depends on `selectedTrack`, which `onBuyClick` sets before calling this.
		return SDIPackageUtil.getAvailablePackages(selectedTrack, mRuntimeConfig);
	}

	/*
	 * Lifecycle methods
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (SDIApplication.isLoggingEnabled()) {
			JSALogUtil.log();
		}


		emptyView = this.getView().findViewById(R.id.rl_empty);
		trackAdapter = new SDIChartTrackRecyclerAdapter(this, tracks, "Top tracks", this);
		trackAdapter.setOnListItemClickListener(this);
		endlessAdapter = new SDIShopChartsTrackListFragment.ChartTrackEndlessAdapter(this, getActivity(), trackAdapter, mDbHelper);
		// Passes any selection kept on the fragment to the newly built row adapter.
		setSelectedTrack(selectedTrack);
		trackAdapter.setHasStableIds(true);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
		// The RecyclerView gets the endless wrapper, not the row adapter, so paging rows sit
		// around the tracks.
		mRecyclerView.setAdapter(endlessAdapter);

		// Mark as viewCreated -- controls any refreshes
		viewCreated = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a handled purchase result goes on to clear the selection and reload the chart from
		// its start.
		if (!SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, intent, this)) {
			return;
		}
		setSelectedTrack(null);
		endlessAdapter.reload();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tracks, container, false);
		ButterKnife.inject(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Uses the static tracker from `SDIApplication`, not the injected `mAnalyticsTracker`.
		SDIApplication.getAnalyticsTracker().trackScreen("Shop top tracks");
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Check if we need to re-fetch the charts
		long fetchResult = mModel.getSettings().getIndexedLong("cache_chart_tracks_date_indexed", 1, -1L);
		if (fetchResult == -1) {
			// Reset to the initial state
			setState(SDIShopChartsTrackListFragment.FragmentState.INITIAL);
			// The shared list is emptied before both adapters are notified and the endless adapter
			// is reset, so the next page load starts from an empty list.
			tracks.clear();
			trackAdapter.notifyDataSetChanged();
			endlessAdapter.notifyDataSetChanged();
			endlessAdapter.reset();
			refresh();
		}
	}

	/**
	 * The track chart, page by page from the store, each page kept in the chart track table in
	 * place of the one held before; a first page that can't be had puts the screen in ERROR (its
	 * retry sets INITIAL again, and the list then loads the page again).
	 */
	private class ChartTrackEndlessAdapter extends SDIChartEndlessAdapter<SDIChartTrack> {

		private final Context context;
		private final SDIDbHelper dbHelper;

		ChartTrackEndlessAdapter(SDIShopChartsTrackListFragment fragment, Context context, SDIChartTrackRecyclerAdapter adapter, SDIDbHelper dbHelper) {
			super(context, adapter, fragment.tracks);
			// Keeps the application context so the adapter does not hold on to the activity.
			this.context = context.getApplicationContext();
			this.dbHelper = dbHelper;
		}

		@Override
		protected List<SDIChartTrack> loadPage(int page) throws Exception {
			final SDIChartsUtil.ChartTrackResponse response = SDIChartsUtil.getChartTracks(context, page);
			// Any error resource id other than -1 turns into an exception. That exception reaches
			// `onPageFailed`, and nothing is written to the database.
			if (response.mErrorMessageResId != -1) {
				throw new IOException("track chart not given");
			}
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Rows from the page's first offset onward are deleted before the new rows are
				// saved. For example, page 1 deletes from offset 0, and page 3 deletes from 2 ×
				// `PAGE_SIZE`. Earlier pages stay.
				SDIChartTrack.deleteChartTracksAbove(db, (page - 1) * SDIChartsUtil.PAGE_SIZE);
				for (final SDIChartTrack track : response.mChartTracks) {
					track.save(db);
				}
				db.setTransactionSuccessful();
			} finally {
				// Without `setTransactionSuccessful`, ending the transaction rolls back both the
				// deletes and the saves, so a failed save leaves the old rows in place.
				db.endTransaction();
			}
			return response.mChartTracks;
		}

		@Override
		protected boolean isErrorShown() {
			// a first page that failed shows its error (and retry) in the empty layout while in ERROR
			return super.isErrorShown() && (!tracks.isEmpty() || state.equals(FragmentState.ERROR));
		}

		@Override
		protected void onPageLoaded(int page) {
			// A successful page takes the screen out of ERROR. When the state is already INITIAL,
			// `setState` does nothing.
			setState(FragmentState.INITIAL);
		}

		@Override
		protected void onPageFailed(int page, Exception e) {
			// A failure on a later page leaves the shown tracks and the state unchanged. Only a
			// failure with nothing shown switches to ERROR.
			if (tracks.isEmpty()) {
				setState(FragmentState.ERROR);
			}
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

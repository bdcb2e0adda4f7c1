/*
 * Lists one artist's releases of one type under a header titled by that type, and lets the user
 * open a release or buy it. On resume the fragment reads the artist id and type. If nothing has
 * been loaded, it starts an async task that runs the artist-releases job off the main thread and
 * refills the shared release list. The task moves the state through LOADING to LOADED or ERROR,
 * and updateViewState turns that state into the loading, empty or error layout. Buying goes to the
 * basket, through the package dialog when there is not exactly one package.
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
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseListRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;

public class SDIShopArtistReleaseListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener, SDIShopReleaseListRecyclerAdapter.RowClickListener<SDINewRelease> {

	@Inject SDIRuntimeConfig mRuntimeConfig;

	/**
	 * Backing list shared with the release adapter; the task clears and refills it in place.
	 */
	private List<SDINewRelease> releases = new ArrayList<>();
	private SDIShopReleaseListRecyclerAdapter<SDINewRelease> adapter;
	/**
	 * Holds the header view followed by the release adapter, so click positions count the header
	 * and must be mapped back.
	 */
	private JSAMergeRecyclerAdapter mergeAdapter;
	private View headerView;

	/**
	 * -1 means not yet read; getTitle reads the arguments when it sees this.
	 */
	private long artistId = -1;
	private String releaseType;
	/**
	 * Only NOT_LOADED lets fetchReleases start a task; the retry button sets it back.
	 */
	private FragmentState state = FragmentState.NOT_LOADED;
	/**
	 * Set at the end of onActivityCreated; updateViewState does nothing before it.
	 */
	private boolean viewReady;
	/**
	 * Used only in the ERROR state and only when above zero; otherwise the generic artist error
	 * text is shown.
	 */
	private int errorMessageId;
	private SDINewRelease selectedRelease;
	private SDIFetchArtistReleasesAsyncTask fetchTask;

	@InjectView(R.id.error_layout) protected LinearLayout mErrorLayout;
	@InjectView(R.id.loading_relative_layout) protected View mLoadingRelativeLayout;
	@InjectView(R.id.recycler_view) protected RecyclerView mRecyclerView;

	public static SDIShopArtistReleaseListFragment newInstance(long artistId, String artistName, String releaseType) {
		SDIShopArtistReleaseListFragment f = new SDIShopArtistReleaseListFragment();
		Bundle args = createArguments(artistId, artistName, releaseType);
		f.setArguments(args);
		return f;
	}

	public static Bundle createArguments(long artistId, String artistName, String releaseType) {

		// An artist id of -1 or an empty name is rejected; the release type is stored only when
		// non-null, so a missing one reads back as null and gives the album title.
		if (artistId == -1 || TextUtils.isEmpty(artistName)) {
			throw new IllegalArgumentException();
		}

		Bundle args = new Bundle();
		args.putLong("extra_artist_sdi_id", artistId);
		args.putString("extra_artist_name", artistName);
		if (releaseType != null) {
			args.putString("extra_release_type", releaseType);
		}
		return args;
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_artist_release_list, container, false);
		ButterKnife.inject(this, view);
		this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		JSADividerDecoration dividerDecoration = new JSADividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, new JSADividerDecoration.OverrideDividerSettings() {
			@Override
			public boolean shouldHideDivider(int position, RecyclerView parent) {
				return false;
			}
		});
		this.mRecyclerView.addItemDecoration(dividerDecoration);

		// Inflated with the recycler view as parent for layout params but not attached; the merge
		// adapter adds it as the first row.
		this.headerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_artist_header, this.mRecyclerView, false);
		View artistText = this.headerView.findViewById(R.id.txt_artist_name);
		artistText.setVisibility(View.GONE);

		return view;
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// print debugging info.

		if (SDIApplication.isDebug()) {
			JSALogUtil.logMethodEntry();
		}

		setRetainInstance(true);

		// read arguments.

		if (getArguments() != null) {
			readArguments(getArguments());
		}

		// set the header title.

		TextView textView = (TextView) headerView.findViewById(R.id.txt_album_title);
		textView.setText(getTitle(getActivity()));

		// setup the adapter and view..

		adapter = new SDIShopReleaseListRecyclerAdapter(getActivity(), releases, this, true);
		adapter.setOnListItemClickListener(this);
		// Set directly first, then replaced below by the merge adapter that contains it.
		mRecyclerView.setAdapter(adapter);

		// set the selected state.

		setSelectedRelease(this.selectedRelease);

		// add the header as a merge adapter.

		mergeAdapter = new JSAMergeRecyclerAdapter(this.getActivity());
		mergeAdapter.addView(headerView);
		mergeAdapter.addAdapter(adapter);
		// The header comes first, then the releases.
		mRecyclerView.setAdapter(mergeAdapter);

		// notify that we have added the view.

		viewReady = true;
	}

	private void fetchReleases() {

		// make sure we are added.

		if (!isAdded()) {
			return;
		}

		// read the artist id and release type.

		artistId = getActivity().getIntent().getLongExtra("artist_sdiid", -1);
		// The intent's artist_sdiid extra is the fallback id; arguments, when present, overwrite
		// both the id and the type.
		releaseType = null;
		if (getArguments() != null) {
			readArguments(getArguments());
		}

		// Arguments are re-read every time, but a task starts only from NOT_LOADED.
		if (state != FragmentState.NOT_LOADED) {
			return;
		}

		// execute the fetch in an async task.

		fetchTask = new SDIFetchArtistReleasesAsyncTask(this, SDIApplication.getInstance().getApplicationContext(), artistId, releaseType);
		// The task holds the application context and only a weak reference to this fragment.
		fetchTask.execute();

	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onResume() {

		// fetch the releases if we haven't already.

		fetchReleases();

		// update the view state.

		super.onResume();
		updateViewState();
	}

	@Override
	public void onItemClick(View view, int position) {
		// Example: with the header at position 0, a tap on position 3 maps to release index 2.
		position = mergeAdapter.getPositionInfo(position).localPosition;
		SDINewRelease release = adapter.getItem(position);
		openReleaseDetail(release, view);
	}

	/**
	 * Opens the specified release detail.
	 */

	public void openReleaseDetail(SDINewRelease release, View transitionView) {
		SDIShopReleaseActivity.startWithExtras(this.getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onRowClick(SDINewRelease release) {
		// The release must be stored before getPackages, which filters its packages by the runtime
		// config.
		setSelectedRelease(release);
		// The size is checked on the filtered packages, and the id comes from the same filtered
		// list.
		if (getPackages().size() == 1) {
			addToBasket(getPackages().get(0).getPackageId());
		} else {
			SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), "package_selection_dialog_tag");
		}
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public List<? extends SDIPackage> getPackages() {
		return SDIPackageUtil.getAvailablePackages(selectedRelease, this.mRuntimeConfig);
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onPackageSelectionDismissed() {
		setSelectedRelease(null);
	}

	/**
	 * Adds the selected package to the basket.
	 */

	public void addToBasket(long packageId) {
		SDIBasketModel basketModel = SDIUiApplication.getUiInstance().getBasketModel();
		// The basket is emptied so it holds only this release with the chosen package.
		basketModel.clear();
		basketModel.addItem(selectedRelease, packageId);
		SDIUiShopHelper.startPurchaseActivity(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Each page selection in the pager records a screen view.
		trackArtistView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void trackArtistView() {
		SDIApplication.getTracker().trackScreen("Store artist details");
	}

	/**
	 * Returns the title for the release type.
	 */

	public String getTitle(Context context) {

		// retrieve the arguments.

		if (artistId == -1) {
			// The arguments are read only while the id is still -1. Example: type "single" gives
			// the single title; null or any other type gives the album title.
			readArguments(getArguments());
		}

		// return the title based on the release type.

		return context.getString("single".equals(this.releaseType) ? R.string.fragment_artist_title_single : R.string.fragment_artist_title_album);
	}

	/**
	 * Reads a new set of arguments.
	 *
	 * @param arguments Arguments.
	 */

	private void readArguments(Bundle arguments) {
		artistId = arguments.getLong("extra_artist_sdi_id", -1);
		// A missing type key becomes null rather than keeping an earlier value.
		releaseType = arguments.containsKey("extra_release_type") ? arguments.getString("extra_release_type") : null;
	}

	private void setSelectedRelease(SDINewRelease selectedRelease) {
		this.selectedRelease = selectedRelease;
		if (adapter != null) {
			// The release SDI id identifies the highlighted row; -1 is passed when nothing is
			// selected.
			long selectedProductId = this.selectedRelease != null ? this.selectedRelease.getReleaseSdiId() : -1;
			adapter.setSelectedReleaseId(selectedProductId);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Update the state of the view.
	 */

	private void updateViewState() {

		// make sure we are added.

		if (!isAdded() || !viewReady) {
			return;
		}

		// work out if we are loading or in error.

		boolean isLoading = state == FragmentState.LOADING;
		// Empty counts only once loaded; NOT_LOADED shows neither the loading nor the error
		// layout.
		boolean isEmpty = state == FragmentState.LOADED && releases.size() == 0;
		boolean isError = state == FragmentState.ERROR;

		// change the visibility of the loading view.

		mLoadingRelativeLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(isEmpty || isError ? View.VISIBLE : View.GONE);

		TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.txt_text);
		errorTextView.setVisibility(isEmpty || isError ? View.VISIBLE : View.GONE);

		// setup the error message.

		int messageId = state == FragmentState.ERROR && errorMessageId > 0 ? errorMessageId : R.string.fragment_artist_error_text;
		errorTextView.setText(messageId);

		// check if we should show the retry button.

		boolean showRetry = messageId == R.string.fragment_artist_error_text;
		Button button = (Button) mErrorLayout.findViewById(R.id.btn_retry);
		button.setVisibility(isEmpty || (isError && showRetry) ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to NOT_LOADED is what lets fetchReleases start a new task.
				state = FragmentState.NOT_LOADED;
				fetchReleases();
			}
		});

	}

	@Override
	public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
		fragment.dismiss();
		addToBasket(item.getPackageId());
	}

	/**
	 * The state of the page's list.
	 */
	enum FragmentState {
		NOT_LOADED,
		LOADING,
		LOADED,
		ERROR
	}

	/**
	 * Gets the artist's releases of the page's type from the store into the page's list. The
	 * fragment is held weakly, so a page that has gone is left alone.
	 */
	private static class SDIFetchArtistReleasesAsyncTask extends AsyncTask<Void, Void, SDIGetArtistReleasesJob.Result> {

		/** The most releases the page lists. */
		private static final int PAGE_SIZE = 100;

		private final WeakReference<SDIShopArtistReleaseListFragment> fragmentReference;
		private final Context context;
		private final long artistId;
		private final String releaseType;

		SDIFetchArtistReleasesAsyncTask(SDIShopArtistReleaseListFragment fragment, Context context, long artistId, String releaseType) {
			this.fragmentReference = new WeakReference<>(fragment);
			this.context = context;
			this.artistId = artistId;
			this.releaseType = releaseType;
		}

		@Override
		protected void onPreExecute() {
			final SDIShopArtistReleaseListFragment fragment = fragmentReference.get();
			if (fragment != null) {
				// Runs on the main thread before the job, so the loading layout shows at once.
				fragment.state = FragmentState.LOADING;
				fragment.updateViewState();
			}
		}

		@Override
		protected SDIGetArtistReleasesJob.Result doInBackground(Void... params) {
			// Runs the job synchronously on the worker thread, asking for at most PAGE_SIZE
			// releases of this artist and type.
			return JSABackgroundJob.Helper.runJob(new SDIGetArtistReleasesJob(), context,
					SDIGetArtistReleasesJob.createBundle(artistId, releaseType, PAGE_SIZE), null, null);
		}

		@Override
		protected void onPostExecute(SDIGetArtistReleasesJob.Result result) {
			final SDIShopArtistReleaseListFragment fragment = fragmentReference.get();
			if (fragment == null) {
				return;
			}
			fragment.releases.clear();
			// A null result or a null release list counts as an error; either way the old list has
			// already been cleared.
			if (result != null && result.result != null) {
				fragment.releases.addAll(result.result);
				fragment.state = FragmentState.LOADED;
			} else {
				// the generic message (with its retry button)
				fragment.errorMessageId = 0;
				fragment.state = FragmentState.ERROR;
			}
			// The merge adapter is null before onActivityCreated; updateViewState also returns
			// early then, since viewReady is false.
			if (fragment.mergeAdapter != null) {
				fragment.mergeAdapter.notifyDataSetChanged();
			}
			fragment.updateViewState();
		}
	}

}

/*
 * Provides the shared behaviour of store search screens; each subclass supplies the search
 * `Observable` and the way artist, release and track results are shown. `search` clears old
 * results, shows the progress bar, fetches on the IO scheduler, and hands results back on the main
 * thread, choosing between the no-results view and the three result groups. Buying follows the
 * same flow as elsewhere in the shop: `searchResult` is stored, its packages are resolved, and the
 * purchase starts directly or after a package dialog. The fragment is retained across
 * configuration changes. It listens on the event bus only between `onStart` and `onStop`, and the
 * running search is cancelled when its view is destroyed.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter.DecoratorCallback;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public abstract class SDIBaseStoreSearchFragment extends SDIBaseDaggerFragment
		implements JSAOnEventListener<JSAPropertyChangeEvent>, SDIShopPackageSelectionDialogFragment.FragmentListener,
		SDIStoreSearchResultRecyclerAdapter.OnBuyClickListener {

	/*
		Member variables
	 */
	private SDIPurchasableSearchResult searchResult;

	protected String query;
	/**
	 * Held so `onDestroyView` can cancel a search still in flight.
	 */
	protected Subscription searchSubscription;

	/*
		Views
	 */
	@InjectView(R.id.empty)
	View mEmpty;
	@InjectView(R.id.progress_bar)
	ProgressBar mProgressBar;
	@InjectView(R.id.recycler_view)
	RecyclerView mRecyclerView;
	@InjectView(R.id.toolbar)
	Toolbar mToolbar;

	@Inject
	EventBus mEventBus;
	@Inject
	SDIApplicationModel mModel;
	@Inject
	SDIRuntimeConfig mRuntimeConfig;
	@Inject
	SDIAnalyticsUtil.AnalyticsTracker mTracker;

	/*
		Abstract method
	 */
	protected abstract void showNoResults();

	protected abstract void clearResults();

	protected abstract Observable<SDISearchShopJob.Result> fetchSearchResults(String query);

	protected abstract void showArtistResults(int total, List<SDIArtistSearchResult> results);

	protected abstract void showReleaseResults(int total, List<SDIReleaseSearchResult> results);

	protected abstract void showTrackResults(int total, List<SDITrackSearchResult> results);

	/*
		Public methods
	 */
	public void addToBasket(long packageId) {
		// The basket is cleared first, so it holds only the chosen result with its package.
		SDIBasketModel basketModel = SDIUiApplication.getUiApplication().getBasketModel();
		basketModel.clear();
		basketModel.addItem(searchResult, packageId);

		SDIUiShopHelper.startPurchaseActivity(this);
	}

	/*
		Protected methods
	 */
	protected void openArtist(final SDIArtistSearchResult artist) {
		SDIUiShopUtil.openArtist(getActivity(), artist.getId(), artist.getName(), artist.getImageUrl(), true);
	}

	protected void openRelease(final SDIReleaseSearchResult releaseResult) {
		// Release results open the release screen without a track id.
		SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseTitle = releaseResult.getName();
		extras.releaseVersion = releaseResult.getVersion();
		extras.artistId = releaseResult.getItem().getArtist().getId();
		extras.artistName = releaseResult.getItem().getArtist().getName();
		extras.imageUrl = releaseResult.getImageUrl();
		extras.releaseId = releaseResult.getId();
		SDIShopReleaseActivity.start(getActivity(), extras,"up_home_finish");
	}

	protected void openTrack(final SDITrackSearchResult trackResult) {
		final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.releaseId = trackResult.getItem().getRelease().getId();
		extras.releaseTitle = trackResult.getItem().getRelease().getTitle();
		extras.releaseVersion = trackResult.getItem().getRelease().getVersion();
		extras.imageUrl = trackResult.getItem().getRelease().getImageUrl();
		extras.artistName = trackResult.getItem().getArtist().getName();
		extras.artistId = trackResult.getItem().getArtist().getId();
		extras.trackId = trackResult.getId();
		SDIShopReleaseActivity.start(getActivity(), extras, "up_home_finish");
	}

	public void handleBuyClick(SDIPurchasableSearchResult result) {
		searchResult = result;

		// Only release and track buys are reported to analytics; other types fall through.
		switch (searchResult.getType()) {
			case RELEASE:
				SDIAnalyticsUtil.buyAlbumPressedWithDetail("Album search results");
				break;
			case TRACK:
				SDIAnalyticsUtil.buyTrackPressedWithDetail("Track search results");
				break;
			default:
				break;
		}

		// Add the item to basket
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

	protected void showLoading(final boolean show) {

		// Show/hide views
		mRecyclerView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		// The empty view is hidden only when loading starts. Ending the load leaves it as
		// `showNoResults` set it.
		if (show) {
			mEmpty.setVisibility(View.GONE);
		}
	}

	protected void search(final String query) {
		this.query = query;
		showLoading(true);
		// Old results are cleared before the new request is sent.
		clearResults();
		SDIAnalyticsUtil.search(this.query);

		// The fetch runs on the IO scheduler, and every callback runs on the main thread, where
		// the views may be touched.
		searchSubscription = fetchSearchResults(this.query)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<SDISearchShopJob.Result>() {
					@Override
					public void onCompleted() {
						showLoading(false);
					}

					@Override
					public void onError(Throwable e) {
						showLoading(false);
						// Uses the application's context for the toast rather than the fragment's
						// activity.
						Toast.makeText(SDIApplication.getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNext(SDISearchShopJob.Result result) {
						// A result is treated as empty only when all three counts are zero. A
						// single matching track is enough to show results.
						if (result.getReleaseCount() == 0 && result.getArtistCount() == 0 && result.getTrackCount() == 0) {
							showNoResults();
							// Loading is ended here as well; showLoading(false) leaves mEmpty
							// visible, so onCompleted does not hide it again.
							showLoading(false);
							return;
						}
						// Each group is passed its total count together with its result list, so a
						// subclass can show the total even when the list is shorter.
						showReleaseResults(result.getReleaseCount(), result.releaseResults);
						showArtistResults(result.getArtistCount(), result.artistResults);
						showTrackResults(result.getTrackCount(), result.trackResults);
					}
				});
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		return SDIPackageUtil.getAvailablePackages(searchResult, mRuntimeConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and so `query` and `searchResult`, survives a configuration change while
		// its views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the search so its callbacks stop touching `mRecyclerView` and `mProgressBar`
		// from the destroyed view.
		if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
			searchSubscription.unsubscribe();
		}
	}

	@JSAKeep
	public void onEventMainThread(SDIConstants.ItemsPurchasedBusEvent event) {
		SDIDialogUtil.showInfoDialog(getActivity());
	}

	/**
	 * Nothing to undo here, since `searchResult` is simply replaced on the next buy.
	 */
	@Override
	public void onPackageSelectionDismissed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		mEventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mEventBus.unregister(this);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the host activity to be an `AppCompatActivity`. Setting the toolbar
		// first ensures `getSupportActionBar` returns it for the up arrow.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		activity.setSupportActionBar(mToolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/*
		Nested classes
	 */
	@JSAKeep
	public static class SearchDividerDecorator extends RecyclerView.ItemDecoration {

		/**
		 * Only the platform `listDivider` attribute is read, at index 0.
		 */
		private static final int[] ATTRS = new int[]{
				android.R.attr.listDivider
		};
		private Drawable mDivider;

		private DecoratorCallback mDecoratorCallback;

		public SearchDividerDecorator(Context context, DecoratorCallback decoratorCallback) {
			final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
			mDivider = styledAttributes.getDrawable(0);
			styledAttributes.recycle();

			mDecoratorCallback = decoratorCallback;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			// Every row gets room below it for one divider, whether or not a divider is drawn
			// there.
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(c, parent, state);
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				// The callback decides by adapter position, so rows it rejects get the offset but
				// no line.
				if (!mDecoratorCallback.shouldDrawDivider(parent.getChildAdapterPosition(child))) {
					continue;
				}
				if (child == null) {
					break;
				}
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
				// The divider starts below the child's bottom margin. For example, a bottom of 100
				// with a margin of 0 and a divider height of 1 gives bounds from 100 to 101.
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + mDivider.getIntrinsicHeight();

				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}
		}

	}

}

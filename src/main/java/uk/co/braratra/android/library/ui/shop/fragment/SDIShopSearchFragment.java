/*
 * Runs store searches for the search screen and fills a sectioned results adapter.
 * fetchSearchResults wraps SDISearchShopJob in an observable. Results come back through
 * clearResults, showNoResults and the per-type show methods, which fill the adapter. The adapter
 * and the noResults flag are fields, so a rebuilt view reattaches the same adapter and restores
 * the empty text. The action bar title follows the query field.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import rx.Observable;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * The store search screen's content: the releases, artists and tracks the store finds for the
 * query, in sections. A result opens its artist's or release's screen; a price buys it through the
 * package sheet. The fragment is retained, so its results outlive a recreation of the screen; a
 * screen recreated without them searches its query again.
 */
public class SDIShopSearchFragment extends SDIBaseStoreSearchFragment implements SDIStoreSearchResultRecyclerAdapter.OnResultClickListener {

	/** The screen that shows the fragment. */
	public interface FragmentListener {
		/** The query the screen searches. */
		String ensureTintHelper();
	}

	/**
	 * Set only when the host activity implements FragmentListener; otherwise null, and the
	 * fragment uses its own query field.
	 */
	private FragmentListener listener;
	private SDIStoreSearchResultRecyclerAdapter adapter;
	/**
	 * Remembers that the last search found nothing, so a rebuilt view shows the empty text and
	 * does not search again.
	 */
	private boolean noResults;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = context instanceof FragmentListener ? (FragmentListener) context : null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_shop_search, container, false);
		ButterKnife.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is built once and reused when the view is rebuilt, so results already shown
		// are kept.
		if (adapter == null) {
			adapter = new SDIStoreSearchResultRecyclerAdapter(getActivity(), this, this);
		}
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Divider placement comes from the adapter's own callback, so dividers follow its
		// sections.
		mRecyclerView.addItemDecoration(new SearchDividerDecorator(getActivity(), adapter.getDecoratorCallback()));
		mRecyclerView.setAdapter(adapter);
		mProgressBar.setVisibility(View.GONE);
		// Restores the empty text from the flag instead of from the adapter's contents.
		mEmpty.setVisibility(noResults ? View.VISIBLE : View.GONE);
		updateTitle();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// a recreated screen whose search was cut short (or never ran) searches its query again
		final String query = listener != null ? listener.ensureTintHelper() : this.query;
		// A live subscription means a search is still running, and starting another would
		// duplicate it.
		final boolean searching = searchSubscription != null && !searchSubscription.isUnsubscribed();
		// For example, with the query "jazz", an empty adapter and no recorded empty result, the
		// search runs. If noResults is set, the screen stays on the empty text.
		if (!searching && adapter.isEmpty() && !noResults && !TextUtils.isEmpty(query)) {
			search(query);
		}
	}

	/** Searches the store for the query and shows what it finds. */
	@Override
	public void search(String query) {
		super.search(query);
		// updateTitle runs after the base search, reading the query field as it then stands.
		updateTitle();
	}

	private void updateTitle() {
		// getActivity is null once the fragment is detached, and then the title is left alone. The
		// cast expects an AppCompatActivity host.
		final ActionBar actionBar = getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
		// An empty query leaves the previous title in place.
		if (actionBar != null && !TextUtils.isEmpty(query)) {
			actionBar.setTitle(query);
		}
	}

	// region SDIBaseStoreSearchFragment

	@Override
	protected Observable<SDISearchShopJob.Result> fetchSearchResults(String query) {
		final Bundle args = SDISearchShopJob.createArgs(query);
		// The job gets the application context, so it holds no reference to the activity.
		return JRXBackgroundJobObservable.create(getActivity().getApplicationContext(), new SDISearchShopJob(), new JRXBackgroundJobObservable.OnExecute() {
			@Override
			public <R> R execute(Context context, JSABackgroundJob<R> job, JSAStoppableProcess stoppable) throws Exception {
				// a failed search reaches the subscriber's onError
				return job.executeStoppable(context, args, null, stoppable);
			}
		});
	}

	@Override
	protected void showLoading(boolean show) {
		super.showLoading(show);
		// When loading ends, the empty text is shown again if the search found nothing. The null
		// check covers the case where no view exists.
		if (!show && noResults && mEmpty != null) {
			mEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void showNoResults() {
		// The flag is set before analytics and the view change, so the empty state is remembered
		// for a later view too.
		noResults = true;
		SDIAnalyticsUtil.searchNoResults(query);
		mEmpty.setVisibility(View.VISIBLE);
	}

	@Override
	protected void clearResults() {
		// Resetting the flag lets a new search start from a blank state.
		noResults = false;
		adapter.clear();
	}

	@Override
	protected void showArtistResults(int total, List<SDIArtistSearchResult> results) {
		adapter.setArtists(total, results);
	}

	@Override
	protected void showReleaseResults(int total, List<SDIReleaseSearchResult> results) {
		adapter.setReleases(total, results);
	}

	@Override
	protected void showTrackResults(int total, List<SDITrackSearchResult> results) {
		adapter.setTracks(total, results);
	}

	// endregion

	// region SDIStoreSearchResultRecyclerAdapter.OnResultClickListener

	@Override
	public void onArtistClick(SDIArtistSearchResult artist) {
		openArtist(artist);
	}

	@Override
	public void onReleaseClick(SDIReleaseSearchResult release) {
		openRelease(release);
	}

	@Override
	public void onTrackClick(SDITrackSearchResult track) {
		openTrack(track);
	}

	// endregion

	// region SDIShopPackageSelectionDialogFragment.FragmentListener

	@Override
	public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
		// The sheet is dismissed before the chosen package goes to the basket.
		fragment.dismiss();
		addToBasket(item.getPackageId());
	}

	// endregion

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
	}
}

/*
 * Lists the artists of one genre, whose tag code comes from the hosting activity's intent extra
 * EXTRA_GENRE_TAG_CODE. onActivityCreated binds the views, creates the adapter and starts a
 * background task when no artists are loaded yet. The task reads the model off the main thread and
 * hands the result back through a weak reference. The artists list and the isRetrieving flag
 * decide whether updateViews shows the loading view, the empty or retry view, or the list, and
 * isLoaded keeps it idle until the views are bound.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.SDIItem;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.helper.SDIArtistListAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public final class SDIShopGenreArtistListFragment extends SDIBaseDaggerListFragment implements ViewPager.OnPageChangeListener, SDISimpleFragmentPagerAdapter.FragmentTitle
{

	/**
	 * Models
	 */
	@Inject SDIApplicationModel mModel;
	@Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

	/**
	 * Data
	 */
	private List<SDIArtistShopItem> artists;
	/**
	 * Replaced in onActivityCreated by the intent extra; a missing extra throws.
	 */
	private String genreTagCode = "";

	private SDIArtistListAdapter<SDIArtistShopItem> adapter;

	/**
	 * Layout control
	 */
	private View contentView;
	private LinearLayout emptyContainer;

	/**
	 * Loading flags
	 */
	private boolean isRetrieving;
	/**
	 * Set only after onActivityCreated has bound the views, since updateViews uses them.
	 */
	private boolean isLoaded;

	/**
	 * Simple task for retrieving the list of artist
	 */
	private final static class RetrieveArtistGenreList extends AsyncTask<Void, Object, Object>
	{
		/**
		 * Lets the fragment be collected while the task is still running.
		 */
		private WeakReference<SDIShopGenreArtistListFragment> weakFragment;

		private RetrieveArtistGenreList(@NonNull final SDIShopGenreArtistListFragment pFragment)
		{
			weakFragment = new WeakReference<SDIShopGenreArtistListFragment>(pFragment);
		}

		@Override
		protected Object doInBackground(Void... pParameters)
		{
			//Check that the weak reference to the fragment is valid
			final SDIShopGenreArtistListFragment fragment = weakFragment.get();
			// A collected fragment gives a null result, which onPostExecute does not treat as a
			// list.
			if(fragment == null) return null;

			//Retrieve the artists for this genre
			return fragment.mModel.getGenreArtists(fragment.genreTagCode);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			//Check for the checker value and update the weak reference
			SDIShopGenreArtistListFragment fragment = weakFragment.get();
			if(fragment == null)
			{
				// A cancelled task does not deliver its result to onPostExecute.
				cancel(true);
			}

			else
			{
				fragment.isRetrieving = true;
				fragment.updateViews();
			}
		}

		@Override
		protected void onPostExecute(Object pResult)
		{
			super.onPostExecute(pResult);

			final SDIShopGenreArtistListFragment fragment = weakFragment.get();

			//Check for the checker value
			if(fragment != null)
			{
				fragment.isRetrieving = false;

				// A null or non-list result leaves artists null, so the retry view is shown.
				if(pResult instanceof List)
				{
					fragment.artists = (List<SDIArtistShopItem>) pResult;
					fragment.adapter.setItems((List<SDIArtistShopItem>) pResult);
				}

				fragment.updateViews();
			}

			//Release the weak reference
			weakFragment.clear();
		}
	}

	/**
	 * Basic view organization and configurations
	 */
	private void retrieveGenreArtists() { new RetrieveArtistGenreList(this).execute(); }

	private void updateViews()
	{
		if(!isAdded() || !isLoaded) return;

		// Artists are still null while the task runs, which shows the loading view, and after it
		// failed, which shows the retry.
		final boolean nIsLoading = artists == null && isRetrieving;
		final boolean nIsRetrieving = artists == null && ! isRetrieving;
		final boolean nIsEmpty = artists != null && artists.size() == 0;

		contentView.setVisibility(nIsLoading ? View.VISIBLE : View.GONE);
		emptyContainer.setVisibility((nIsRetrieving || nIsEmpty) ? View.VISIBLE : View.GONE);
		// The list is visible only when artists are loaded and non-empty.
		getListView().setVisibility(nIsLoading || nIsRetrieving || nIsEmpty ? View.GONE : View.VISIBLE);

		updateEmptyState();
	}

	private void updateEmptyState()
	{
		// This local value hides the field. It is true only when no retrieval is running and there
		// are still no artists.
		final boolean isRetrieving = artists == null && ! this.isRetrieving;

		final TextView emptyText = (TextView)emptyContainer.findViewById(R.id.emptyText);
		emptyText.setText(isRetrieving ? R.string.shop_artist_genre_screen_genre_not_downloaded : R.string.shop_artist_genre_screen_genre_result_empty);
		emptyText.setVisibility(View.VISIBLE);

		Button button = (Button)emptyContainer.findViewById(R.id.browseButton);
		// The retry button is shown only when no retrieval is running and no artists have been
		// loaded.
		button.setVisibility(isRetrieving ? View.VISIBLE : View.GONE);

		// The listener is set again on each update; a click starts a new retrieval task.
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				//call the method to retrieve all the artists for this genre
				retrieveGenreArtists();
			}
		});
	}

	/**
	 * Analytics tracking
	 */
	private void trackScreen() { mAnalyticsTracker.trackScreen("Shop genre artists"); }

	//Interface implementation

	@Override
	public String getTitle(final Context pContext) { return pContext.getString(R.string.artists); }

	@Override
	public void onActivityCreated(Bundle pSavedInstanceState)
	{
		super.onActivityCreated(pSavedInstanceState);

		if (SDIApplication.isLoggingEnabled()) JSALogUtil.logMethod();


		if(getView() != null)
		{
			contentView = getView().findViewById(R.id.content);
			getListView().setEmptyView(getView().findViewById(R.id.emptyContainer));
			emptyContainer = (LinearLayout) getListView().getEmptyView();
		}

		// The genre must come from the activity intent, so without an intent the fragment cannot
		// work.
		if(getActivity().getIntent() == null) throw new IllegalArgumentException("genre tag code must be supplied");

		//Retrieve the genre tag code from the intent
		genreTagCode = getActivity().getIntent().getStringExtra("EXTRA_GENRE_TAG_CODE");

		//Check if we even have a genre tag code this is very bad otherwise.
		if(genreTagCode == null) throw new IllegalArgumentException("genre tag code must be supplied");

		// The adapter starts with a new empty list; artists left on this fragment instance from
		// before are put back straight away.
		adapter = new SDIArtistListAdapter<SDIArtistShopItem>(getActivity(), R.layout.shop_artist_list_row, new ArrayList<SDIArtistShopItem>());

		if(artists != null)
			adapter.setItems(artists);

		getListView().setAdapter(adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setRecyclerListener(adapter);
		adapter.setListMode(true);

		// Fetches only when nothing is loaded, so a fragment that already holds artists does not
		// start another task.
		if(artists == null)
			retrieveGenreArtists();

		isLoaded = true;
		updateViews();
	}

	@Override
	public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState)
	{
		return pLayoutInflater.inflate(R.layout.shop_genre_artist_list, pViewGroup, false);
	}

	@Override
	public void onListItemClick(ListView pListView, View pView, int pPosition, long pId) {
		// The click position is used as a direct index into artists, so the list must have no
		// header rows and match the adapter's order.
		SDIItem nArtist = (SDIItem)artists.get(pPosition);
		SDIUiShopUtil.startArtistActivity(getActivity(), nArtist.getArtistSdiId(), nArtist.getArtistName(), nArtist.getArtistImageUrl(), true);
	}

	@Override
	public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) { }

	@Override
	public void onPageSelected(int pPageIndex)
	{
		// Tracks the screen each time the pager selects this page.
		trackScreen();
	}

	@Override
	public void onPageScrollStateChanged(int pState) { }
}

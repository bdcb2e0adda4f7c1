/*
 * Shows the shop home page as one grid of sections. Editorial lists are read from the shop home
 * model, fetched by an intent service and announced through property-change events. Merchandising
 * lists are fetched one after another from the data hub. Each section is a holder that pairs a
 * header adapter with a release-card adapter, and the holders are merged into a single adapter in
 * config order. The holder maps and the LOADING/READY/FAILED state are shared by the load paths
 * and by updateVisibility, which switches between the loading, error and list views. onCreateView
 * must read the arguments and config before onActivityCreated builds the holders, and onResume
 * then registers for model events and starts loading.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jsarx.android.pool.JRXSubscriptionPool;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIHomeSectionAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiEditorialUtil;

/**
 * The hosting activity must also implement FragmentListener and the drawer listener, because
 * onActivityCreated casts it to both.
 */
public class SDIShopHomeSectionedListFragment extends SDIBaseDaggerFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIResettableListFragment, SDIHomeSectionAdapter.OnViewAllClickListener, SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>
{
	/**
	 * Source of merchandising lists, fetched per container key in loadMerchandising.
	 */
	@Inject SDIDataHub       mDataHub;
	/**
	 * Holds the shop home model that editorial releases are read from, and sends the
	 * property-change events handled in onEvent.
	 */
	@Inject SDIApplicationModel   mModel;
	@Inject SDIRuntimeConfig      mRuntimeConfig;
	@Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

	@InjectView(R.id.recycler_view) protected RecyclerView mRecyclerView;
	@InjectView(R.id.error_layout) protected View         mErrorLayout;
	@InjectView(R.id.progress) protected View         mLoadingLayout;

	/**
	 * Screen name sent by trackPageView; read from the arguments by readArguments.
	 */
	private String pageView;
	private String titleAnalytics;
	/**
	 * Set in onCreateView; until then updateVisibility does nothing, since the injected views do
	 * not exist yet.
	 */
	private boolean viewCreated;
	private long refreshTime;

	/**
	 * Editorial sections from the runtime config, in display order. It stays null until
	 * readArguments succeeds, and several methods return early while it is null.
	 */
	private List<SDIRuntimeConfig.DynamicEditorialInfo>               editorialInfos;
	/**
	 * Keyed by editorial key. LinkedHashMap keeps config order, which is the order updateAdapter
	 * adds the sections in.
	 */
	private Map<String, EditorialHolder>                              editorialHolders     = new LinkedHashMap<>();
	private List<SDIRuntimeConfig.DynamicMerchandisingFragmentContainer> merchandisingContainers;
	/**
	 * One entry per merchandising container whose load has finished, whether it succeeded or
	 * failed. Its size is compared with the container count to decide that all merchandising is
	 * loaded.
	 */
	private Map<String, MerchandisingHolder>                             merchandisingHolders = new LinkedHashMap<>();
	/**
	 * Merges the header and card adapters of every shown section into one list. Each section adds
	 * two adapters, which updateAdapter relies on.
	 */
	private JSAMergeRecyclerAdapter adapter;

	private SDIShopHomeSectionedListFragment.FragmentListener listener;
	/**
	 * Holds the merchandising subscriptions so onDestroy can cancel any fetch still in flight.
	 */
	private JRXSubscriptionPool  subscriptions  = new JRXSubscriptionPool();

	/**
	 * Page states read by updateVisibility: LOADING shows the progress view, READY lets an empty
	 * list show, FAILED shows the error layout.
	 */
	private int STATE_LOADING = 0;
	private int STATE_READY   = 1;
	private int STATE_FAILED  = 2;

	private int state = STATE_LOADING;

	/**
	 * Builds the fragment with its page view and analytics title stored in the arguments;
	 * readArguments reads them back in onCreateView.
	 */
	public static SDIShopHomeSectionedListFragment newInstance(@NonNull final String pageView, @NonNull final String titleAnalytics)
	{
		final SDIShopHomeSectionedListFragment fragment = new SDIShopHomeSectionedListFragment();
		fragment.setArguments(createArguments(pageView, titleAnalytics));
		return fragment;
	}

	/**
	 * Callbacks into the activity for opening a release and for opening the full view of a
	 * section.
	 */
	public static interface FragmentListener
	{
		public void openRelease(SDIShopReleaseActivity.ActivityExtras activityExtras, String upMode);
		public void     showMerchandisingSection(String sectionKey, String title);
		public void     showEditorialSection(String sectionKey, String title, String link);
	}

	/**
	 * Wires the activity listeners, sets up the action bar, the grid and the merge adapter. It
	 * needs editorialInfos to have been set by readArguments in onCreateView, because
	 * createEditorialHolders loops over it.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (SDIApplication.isAppReady())
		{
			JSALogUtil.logMethod();
		}

		// Get the listeners from the activity.
		final SDIBaseNavigationDrawerFragment.DrawerFragmentListener drawerFragmentListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity();
		// Both casts throw ClassCastException if the activity does not implement these interfaces.
		listener = (SDIShopHomeSectionedListFragment.FragmentListener) getActivity();

		// With no view, the injected views are absent, so the setup below is skipped.
		if (getView() == null)
		{
			return;
		}

		// Init action bar.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.sdi_app_name_short);
		}

		// Init navigation.
		drawerFragmentListener.updateDrawerState();

		// Init views.
		mRecyclerView.setHasFixedSize(true);
		// Item animations are turned off.
		mRecyclerView.setItemAnimator(null);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.sdi_grid_span_count));
		// The lookup reads the adapter field, which is assigned further down. The layout only asks
		// for span sizes once the adapter is attached, so the field is set by then.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(final int position)
			{
				final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = adapter.getLocalAdapter(position);

				// Release cards fill a single cell, everything else the whole row.
				if (localAdapter.adapter instanceof SDIShopReleaseCardAdapter)
				{
					return 1;
				}
				else
				{
					// A span count of 3, for example, puts three release cards on a row, while a
					// header takes the whole row.
					return getResources().getInteger(R.integer.sdi_grid_span_count);
				}
			}
		});
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.DecoratorDelegate()
		{
			@Override
			public boolean shouldInset(final int position)
			{
				// Only release cards are inset.
				return adapter.getLocalAdapter(position).adapter instanceof SDIShopReleaseCardAdapter;
			}
		}));

		// Builds the editorial holders before the merge adapter exists; they are only added to the
		// adapter later by updateAdapter.
		createEditorialHolders();

		// Setup adapter.
		adapter = new MergeAdapter(getActivity().getApplicationContext());

		// Merchandising holders are created as each list loads, so any left over are dropped here.
		merchandisingHolders.clear();

		// Attach adapter.
		mRecyclerView.setAdapter(adapter);
		// Re-reads the progress view from the inflated layout.
		mLoadingLayout = getView().findViewById(R.id.progress);

		setupErrorView();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Arguments and runtime config are read here, before onActivityCreated builds holders from
	 * editorialInfos.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		readArguments(getArguments());
		final View view = inflater.inflate(R.layout.sdi_fragment_list_recycler_view_releases, container, false);
		ButterKnife.inject(this, view);

		viewCreated = true;

		return view;
	}

	/**
	 * Removes the model listener here rather than in onPause, so model events are still handled
	 * while the fragment is stopped.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		subscriptions.unsubscribeAll();

		mModel.removeListener(this);
	}

	/**
	 * Reacts to model property changes: a cache clear rebuilds everything, a retrieval-flag change
	 * refreshes visibility, and an editorial list change updates that list's section.
	 */
	@Override
	public void onEvent(final JSAPropertyChangeEvent event)
	{
		if (event.equals("shop_cache_cleared"))
		{
			// After the cache is cleared, every section and holder is rebuilt from scratch and the
			// merchandising and editorial lists are fetched again.
			adapter.removeAllAdapters();
			adapter.notifyDataSetChanged();

			merchandisingHolders.clear();
			editorialHolders.clear();

			state = STATE_LOADING;
			createEditorialHolders();
			loadAllMerchandising();
			refreshEditorialLists();
		}

		// Only visibility depends on the retrieval flag, through MergeAdapter.isEmpty and the
		// loading view.
		if (event.equals("is_retrieving_editorial_release_key"))
		{
			updateVisibility();
		}

		// The event value is the editorial list key. Keys that are not configured for this page
		// are ignored.
		if (event.equals("editorial_releases") && editorialInfos != null)
		{
			final String editorialListKey = (String) event.getValue();
			if (getEditorialKeys().contains(editorialListKey))
			{
				updateAdapter(editorialListKey);
				updateVisibility();

				final boolean isLoaded = mModel.getShopHomeModel().isLoaded(editorialListKey);
				final boolean isLoading = mModel.getShopHomeModel().isLoading(editorialListKey);

				// Starts a fetch only when the list is neither loaded nor already loading, so a
				// repeated event does not queue a duplicate fetch.
				if (!isLoaded && !isLoading)
				{
					SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), editorialListKey);
				}
			}
		}
	}

	/**
	 * Registers for model events and reloads merchandising each time the fragment resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mModel.addListener(this);
		// loadAllMerchandising clears every section from the merge adapter, including editorial
		// ones, so they are re-added below by either branch.
		loadAllMerchandising();

		// If the new albums list is yet to load, refresh the editorial lists.
		if (mModel.getShopHomeModel().getReleases(new String[] { "new-albums" }).isEmpty())
		{
			refreshEditorialLists();
		}
		else
		{
			// The new albums list already has releases, so each editorial section is rebuilt from
			// the model without a fetch.
			for (final Map.Entry<String, EditorialHolder> editorialHolder : editorialHolders.entrySet())
			{
				final String editorialKey = editorialHolder.getValue().getEditorialInfo().getKey();
				updateAdapter(editorialKey);
			}
		}

		updateVisibility();

		trackPageView();
	}

	/**
	 * Makes sure the arguments have been read before the page view and analytics title are saved.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (editorialInfos == null)
		{
			readArguments(getArguments());
		}

		outState.putString("page_view", pageView);
		outState.putString("title_analytics", titleAnalytics);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Clicks come only from release-card adapters, because only they get this listener, so the
	 * cast to a card adapter holds for positions they report.
	 */
	@Override
	public void onItemClick(final View view, final int position)
	{
		// Turns the merged position into the card adapter that owns it and the position inside
		// that adapter.
		final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = adapter.getLocalAdapter(position);
		final SDIShopReleaseCardAdapter<SDIShopRelease> rxxShopReleasePagerAdapter = (SDIShopReleaseCardAdapter<SDIShopRelease>) localAdapter.adapter;
		final SDIShopRelease shopRelease = rxxShopReleasePagerAdapter.getItem(localAdapter.localPosition);

		onRowClick(shopRelease, mRecyclerView.findViewHolderForAdapterPosition(position));

		// Finds the editorial section by adapter identity to pick the analytics event.
		// Merchandising sections and keys not listed match no case, so they send no section event.
		for (Map.Entry<String, EditorialHolder> adapterEntry : editorialHolders.entrySet())
		{
			final SDIShopReleaseCardAdapter adapterEntryAdapter = adapterEntry.getValue().getReleaseAdapter();
			final String adapterKey = adapterEntry.getKey();

			if (adapterEntryAdapter == localAdapter.adapter)
			{
				switch (adapterKey)
				{
					case "new-albums":
						SDIAnalyticsUtil.newReleasesSelected(shopRelease.getTitle(), shopRelease.getArtistName());
						break;
					case "new-tracks":
						SDIAnalyticsUtil.featuredSinglesSelected(shopRelease.getTitle(), shopRelease.getArtistName());
						break;
					case "featured-products-last-week":
						SDIAnalyticsUtil.featuredSelected(shopRelease.getTitle(), shopRelease.getArtistName());
						break;
					case "new-preorders":
						SDIAnalyticsUtil.futureReleasesSelected(shopRelease.getTitle(), shopRelease.getArtistName());
						break;
					case "new-hd":
						SDIAnalyticsUtil.hdFeaturedSelected(shopRelease.getTitle(), shopRelease.getArtistName());
						break;
				}
			}
		}
	}

	/**
	 * Header adapters are built with action type 0 for merchandising sections and 1 for editorial
	 * sections. That type picks which listener call opens the full section.
	 */
	@Override
	public void onSectionAction(final View row, final int viewId, final String sectionType, final int actionType, final String title, final String id)
	{
		switch (actionType)
		{
			case 0:
				listener.showMerchandisingSection(sectionType, title);
				break;
			case 1:
				listener.showEditorialSection(sectionType, title, id);
				break;
		}
	}

	/**
	 * Opens the release with the "up_home_finish" up mode.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onRowClick(final SDIShopRelease shopRelease, final RecyclerView.ViewHolder viewHolder)
	{
		handleRelease(shopRelease);

		listener.openRelease(new SDIShopReleaseActivity.ActivityExtras(shopRelease), "up_home_finish");
	}

	/**
	 * Stores the result of one merchandising fetch as a holder and shows it. A null list stands
	 * for a failed fetch.
	 */
	public void onMerchandisingLoaded(@Nullable SDIJsonMerchandisingList merchandisingList, final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container)
	{
		// Only the first result for a container key is used; later results for the same key return
		// here.
		final boolean shouldRefresh = merchandisingHolders.get(container.key) == null;

		if (!shouldRefresh)
		{
			return;
		}

		SDIHomeSectionAdapter adapter = null;
		SDIShopReleaseCardAdapter releaseCardPagerAdapter = null;

		final List<SDIShopRelease> shopReleases = new ArrayList<>();

		// On failure the holder gets null adapters and an empty list. It still counts toward
		// allMerchandisingLoaded, but updateAdapter never adds it, because its items are empty.
		if (merchandisingList != null)
		{
			shopReleases.addAll(merchandisingList.getReleases());

			adapter = new SDIHomeSectionAdapter(getActivity(), Html.fromHtml(merchandisingList.getTitle()).toString(), container.key, 0, null, this);
			releaseCardPagerAdapter = new SDIShopReleaseCardAdapter(getActivity(), shopReleases, R.layout.sdi_row_release_stack_card_rx, this, container.spanConfig);
			releaseCardPagerAdapter.setOnListItemClickListener(this);
		}

		merchandisingHolders.put(container.key, new MerchandisingHolder(container, adapter, releaseCardPagerAdapter, shopReleases));

		// Add the section to the adapter.
		updateAdapter(container.key);

		// Show the error once all merchandising is loaded and no section has been shown.
		if (state != STATE_READY && allMerchandisingLoaded())
		{
			state = STATE_FAILED;
		}

		updateVisibility();
	}

	/**
	 * Returns false and changes nothing when the bundle is null or lacks the analytics title. On
	 * success editorialInfos is never null, since a missing config list becomes an empty one.
	 */
	protected boolean readArguments(Bundle bundle)
	{
		if (bundle == null || !bundle.containsKey("title_analytics"))
		{
			return false;
		}

		// Page view info.
		pageView = bundle.getString("page_view");
		titleAnalytics = bundle.getString("title_analytics");

		// App config.
		editorialInfos = mRuntimeConfig.getEditorialInfos() == null ? new ArrayList<SDIRuntimeConfig.DynamicEditorialInfo>() : mRuntimeConfig.getEditorialInfos();
		// Unlike editorialInfos, this may stay null; the merchandising code checks for that.
		merchandisingContainers = mRuntimeConfig.getMerchandisingContainers();

		return true;
	}

	/**
	 * Uses the same two keys that readArguments and onSaveInstanceState use.
	 */
	protected static Bundle createArguments(@NonNull final String pageView, @NonNull final String titleAnalytics)
	{
		Bundle bundle = new Bundle();
		bundle.putString("page_view", pageView);
		bundle.putString("title_analytics", titleAnalytics);

		return bundle;
	}

	/**
	 * For each configured editorial list, either requests a fetch when the model has no releases
	 * for it or shows the releases it already has.
	 */
	public void refreshEditorialLists()
	{
		if (editorialInfos == null)
		{
			return;
		}

		final List<String> editorialKeys = getEditorialKeys();

		for (String editorialKey : editorialKeys)
		{
			// Do we have any releases for this list?
			if (mModel.getShopHomeModel().getReleases(new String[] { editorialKey }).isEmpty())
			{
				SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), editorialKey);
			}
			else
			{
				updateAdapter(editorialKey);
			}
		}
	}

	private void handleRelease(final SDIShopRelease shopRelease)
	{
	}

	public void trackPageView()
	{
		if (pageView != null)
		{
			mAnalyticsTracker.trackScreen(pageView);
		}
	}

	/**
	 * Returns the editorial keys in config order, as a new list on each call; an empty list when
	 * there is no config.
	 */
	@NonNull
	public List<String> getEditorialKeys()
	{
		if (JSAArrayUtil.isNullOrEmpty(editorialInfos))
		{
			return new ArrayList<>();
		}

		return JSAArrayUtil.mapCollection(editorialInfos, new JSAArrayUtil.MapFunction<SDIRuntimeConfig.DynamicEditorialInfo, String>()
		{
			@Override
			public String apply(final SDIRuntimeConfig.DynamicEditorialInfo object)
			{
				return object.getKey();
			}
		});

	}

	/**
	 * Resets the merchandising sections and starts a chain that fetches the containers one at a
	 * time, in config order.
	 */
	private void loadAllMerchandising()
	{
		// With no containers there is nothing to wait for, so the page is READY at once.
		if (JSAArrayUtil.isNullOrEmpty(merchandisingContainers))
		{
			state = STATE_READY;
			return;
		}

		merchandisingHolders.clear();
		// Removes every section, editorial ones too; callers re-add editorial sections through
		// updateAdapter.
		adapter.removeAllAdapters();

		state = STATE_LOADING;

		updateVisibility();

		final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container = merchandisingContainers.get(0);
		if (container == null)
		{
			return;
		}

		// Only container 0 is requested here. Its callbacks then call loadMerchandising for index
		// 1, and so on, so fetches run one after another.
		for (int i = 0; i < 1; i++)
		{
			final int position = i;
			final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container2 = merchandisingContainers.get(i);
			final Observable<SDIJsonMerchandisingList> observeable = mDataHub.getMerchandisingList(container2.key)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread());
			subscriptions.subscribe(observeable,
					new Action1<SDIJsonMerchandisingList>()
					{
						@Override
						public void call(SDIJsonMerchandisingList merchandisingList)
						{
							onMerchandisingLoaded(merchandisingList, container2);
							// The chain moves on after both a success and an error, so one failed
							// container does not stop the later ones.
							if (position + 1 < merchandisingContainers.size())
							{
								loadMerchandising(position + 1);
							}
						}
					},
					new Action1<Throwable>()
					{
						@Override
						public void call(Throwable throwable)
						{
							onMerchandisingLoaded(null, container2);
							if (position + 1 < merchandisingContainers.size())
							{
								loadMerchandising(position + 1);
							}
						}
					});
		}
	}

	/**
	 * Fetches the container at this index on an IO thread and handles the result on the main
	 * thread, then continues the chain with the next index until the last container.
	 */
	private void loadMerchandising(final int position)
	{
		final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container = merchandisingContainers.get(position);

		final Observable<SDIJsonMerchandisingList> observeable = mDataHub.getMerchandisingList(container.key)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		subscriptions.subscribe(observeable,
				new Action1<SDIJsonMerchandisingList>()
				{
					@Override
					public void call(SDIJsonMerchandisingList merchandisingList)
					{
						onMerchandisingLoaded(merchandisingList, container);
						if (position + 1 < merchandisingContainers.size())
						{
							loadMerchandising(position + 1);
						}
					}
				},
				new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						onMerchandisingLoaded(null, container);
						if (position + 1 < merchandisingContainers.size())
						{
							loadMerchandising(position + 1);
						}
					}
				});
	}

	/**
	 * True when there are no containers, or when every container has a holder. For example, 3
	 * containers and 2 holders gives false.
	 */
	private boolean allMerchandisingLoaded()
	{
		return !(merchandisingContainers != null && merchandisingHolders.size() != merchandisingContainers.size());
	}

	/**
	 * Shows the error title and a retry button inside the error layout.
	 */
	private void setupErrorView()
	{
		TextView title = (TextView) mErrorLayout.findViewById(R.id.sdi_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.sdi_loading_error);
		Button button = (Button) mErrorLayout.findViewById(R.id.sdi_button_retry);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry reloads the merchandising sections and fetches the editorial lists that
				// hold no releases: a failed one is marked retrieved and fetched by nothing else,
				// and no section shows before the first editorial one (updateAdapter).
				refreshEditorialLists();
				loadAllMerchandising();
			}
		});
	}

	/**
	 * Sets the error, loading and list views from the state and from the editorial lists in the
	 * model. Only editorial keys count toward content, so merchandising alone does not hide the
	 * loading view.
	 */
	public void updateVisibility()
	{
		if (!isAdded() || !viewCreated || editorialInfos == null)
		{
			return;
		}

		SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();

		// No release to display.
		boolean isContentEmpty = shopHomeModel.getReleases(getEditorialKeys().toArray(new String[getEditorialKeys().size()])).size() == 0;

		// Determine if all lists have their images loaded
		boolean allImagesLoaded = true;
		for (String key : getEditorialKeys())
		{
			allImagesLoaded = allImagesLoaded && shopHomeModel.areImagesLoaded(key);
		}

		// Determine if any list is loaded
		boolean anyLoaded = false;
		for (String key : getEditorialKeys())
		{
			anyLoaded = anyLoaded || shopHomeModel.isLoaded(key);
		}

		boolean showError = state == STATE_FAILED;
		// The loading indicator state follows the page state. It is still
		// hidden whenever content exists, as the next lines show.
		boolean showLoading = state == STATE_LOADING;

		mErrorLayout.setVisibility(showError ? View.VISIBLE : View.GONE);
		// Traced: with content present the progress view is gone. With no content it stays visible
		// while LOADING, or while any editorial list's images are not loaded.
		mLoadingLayout.setVisibility(!isContentEmpty || (!showLoading && allImagesLoaded) ? View.GONE : View.VISIBLE);
		// With no editorial content the list shows only in READY. For example, LOADING with
		// nothing loaded hides the list, and FAILED shows only the error.
		mRecyclerView.setVisibility(isContentEmpty ? (state == STATE_READY ? View.VISIBLE : View.GONE) : View.VISIBLE);
	}

	/**
	 * Refreshes the items of the given section, then adds every section that has items but is
	 * missing from the merge adapter, and marks the page READY.
	 */
	private void updateAdapter(String editorialKey)
	{
		if (editorialInfos == null && merchandisingContainers == null)
		{
			return;
		}

		if (!isAdded())
		{
			return;
		}

		loadSectionItems(editorialKey);

		if (SDIApplication.isAppReady())
		{
			JSALogUtil.logInfo("Updating adapter: " + editorialKey);
		}

		// Counts sections with items. Each shown section adds two adapters, so totalSize / 2 is
		// the number already shown.
		int listsLoadedCount = 0;
		final int totalSize = adapter.getAdapterCount();

		for (EditorialHolder editorialHolder : editorialHolders.values())
		{
			if (!JSAArrayUtil.isNullOrEmpty(editorialHolder.getItems()))
			{
				listsLoadedCount++;
			}
		}

		for (MerchandisingHolder merchandisingHolder : merchandisingHolders.values())
		{
			if (!JSAArrayUtil.isNullOrEmpty(merchandisingHolder.getItems()))
			{
				listsLoadedCount++;
			}
		}

		// The adapters are touched only when the counts differ. For example, 3 filled sections
		// against 4 adapters (2 shown) differ, so the missing one is added; 2 against 4 leave it
		// unchanged.
		if (listsLoadedCount != totalSize / 2)
		{
			// Update
			adapter.getAdapters();

			for (EditorialHolder editorialHolder : editorialHolders.values())
			{
				// Sections are only added once the first editorial section is shown.
				if (!adapter.getAdapters().contains(editorialHolders.get(editorialInfos.get(0).getKey()).getHeaderAdapter()) && !editorialKey.equals(editorialInfos.get(0).getKey()))
				{
					// This leaves the whole update, so later sections stay hidden and the state
					// does not become READY.
					return;
				}

				// An empty section gets no header, so sections that failed or have no releases
				// stay hidden.
				if (!JSAArrayUtil.isNullOrEmpty(editorialHolder.getItems()))
				{
					if (!adapter.getAdapters().contains(editorialHolder.getHeaderAdapter()))
					{
						adapter.addAdapter(editorialHolder.getHeaderAdapter());
					}

					if (!adapter.getAdapters().contains(editorialHolder.getReleaseAdapter()))
					{
						adapter.addAdapter(editorialHolder.getReleaseAdapter());
					}
				}
			}

			for (MerchandisingHolder merchandisingHolder : merchandisingHolders.values())
			{
				if (!JSAArrayUtil.isNullOrEmpty(merchandisingHolder.getItems()))
				{
					if (!adapter.getAdapters().contains(merchandisingHolder.getHeaderAdapter()))
					{
						adapter.addAdapter(merchandisingHolder.getHeaderAdapter());
					}

					if (!adapter.getAdapters().contains(merchandisingHolder.getReleaseAdapter()))
					{
						adapter.addAdapter(merchandisingHolder.getReleaseAdapter());
					}
				}
			}

			// Reached only when the first editorial section is shown or is the one being updated.
			state = STATE_READY;
			updateVisibility();
		}
	}

	/**
	 * Copies the section's releases into its holder list, trimmed to the count for its span
	 * config, and tells the card adapter. A key with no holder is ignored.
	 */
	private void loadSectionItems(String editorialKey)
	{
		if (editorialHolders.containsKey(editorialKey) || merchandisingHolders.containsKey(editorialKey))
		{
			// Calculate the number of items to display based on the span config
			final Holder holder = editorialHolders.get(editorialKey) == null ? merchandisingHolders.get(editorialKey) : editorialHolders.get(editorialKey);
			if (holder != null)
			{
				// The copy keeps items separate from the holder list that is cleared below. For
				// editorial holders the model's list replaces it.
				List<SDIShopRelease> items = new ArrayList<>(holder.getItems());
				if (holder instanceof EditorialHolder)
				{
					items = mModel.getShopHomeModel().getReleases(new String[] { editorialKey });
				}

				if (JSAArrayUtil.isNullOrEmpty(items))
				{
					// No items to display.
					if (holder.getItems() != null)
					{
						// An empty or missing source empties the section, which updateAdapter then
						// leaves out.
						holder.getItems().clear();
					}
				}
				else
				{
					final SDIRuntimeConfig.SpanConfig spanConfig = holder.getSpanConfig();
					int numItems = 0;
					// Each span config maps to an integer resource that caps the item count. A
					// config with no case leaves the cap at 0.
					switch (spanConfig)
					{
						case S1:
							numItems = getResources().getInteger(R.integer.sdi_span_s1);
							break;
						case S2:
							numItems = getResources().getInteger(R.integer.sdi_span_s2);
							break;
						case S3:
							numItems = getResources().getInteger(R.integer.sdi_span_s3);
							break;
						case S4:
							numItems = getResources().getInteger(R.integer.sdi_span_s4);
							break;
					}

					// For example, 10 releases with a span resource of 4 keep the first 4.
					if (items.size() > numItems)
					{
						items = items.subList(0, numItems);
					}

					if (SDIApplication.isAppReady())
					{
						JSALogUtil.logDebug(editorialKey + " " + numItems);
					}

					// The holder list is rewritten only when its contents differ. It is the same
					// list instance that was given to the card adapter when the holder was
					// created.
					if (!JSAObjectUtil.areEqual(items, holder.getItems()))
					{
						if (holder.getItems() != null)
						{
							holder.getItems().clear();
						}

						if (holder.getItems() != null)
						{
							holder.getItems().addAll(items);
						}

						if (SDIApplication.isAppReady())
						{
							JSALogUtil.logDebug(editorialKey + " " + items.size());
						}
					}
				}

				if (holder.getReleaseAdapter() != null)
				{
					holder.getReleaseAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Rebuilds one editorial holder per configured section, keyed by its key. Each holder's list
	 * starts empty, and its header adapter uses action type 1 with the section link.
	 */
	private void createEditorialHolders()
	{
		editorialHolders.clear();

		for (SDIRuntimeConfig.DynamicEditorialInfo editorialInfo : editorialInfos)
		{
			// Add holders
			final List<SDIShopRelease> shopReleases = new ArrayList<>();
			final boolean isFullSectionLink = false;
			final String linkKeySectionHeader = SDIUiEditorialUtil.getSectionTitle(editorialInfo.getKey(), isFullSectionLink, getActivity());

			final SDIHomeSectionAdapter adapterEntry = new SDIHomeSectionAdapter(getActivity(), linkKeySectionHeader, editorialInfo.getKey(), 1, editorialInfo.getLink(), this);
			final SDIShopReleaseCardAdapter releasePagerAdapter = new SDIShopReleaseCardAdapter(getActivity(), shopReleases, R.layout.sdi_row_release_stack_card_rx, this, editorialInfo.getSpanConfig());
			releasePagerAdapter.setRefreshTime(refreshTime);
			releasePagerAdapter.setOnListItemClickListener(this);
			editorialHolders.put(editorialInfo.getKey(), new EditorialHolder(editorialInfo, adapterEntry, releasePagerAdapter, shopReleases));
		}
	}

	/**
	 * Lets loadSectionItems treat editorial and merchandising sections alike: the card adapter,
	 * the shared item list and the span config that caps the item count.
	 */
	public interface Holder
	{
		public SDIShopReleaseCardAdapter getReleaseAdapter();
		public List<SDIShopRelease> getItems();

		public SDIRuntimeConfig.SpanConfig getSpanConfig();
	}

	/**
	 * Reports the list as not empty while merchandising is still loading or the model is still
	 * retrieving editorial releases. Only after both finish does it use the merged content.
	 */
	private class MergeAdapter extends JSAMergeRecyclerAdapter
	{
		private MergeAdapter(final Context context)
		{
			super(context);
		}

		@Override
		public boolean isEmpty()
		{
			final boolean allMerchandisingLoaded = allMerchandisingLoaded();
			final boolean isRetrievingEditorialRelease = mModel.getShopHomeModel().isRetrievingEditorialReleases();

			if (allMerchandisingLoaded && !isRetrievingEditorialRelease)
			{
				return super.isEmpty();
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * An editorial section: its config entry, header and card adapters, and the item list shared
	 * with the card adapter.
	 */
	private class EditorialHolder implements Holder
	{
		private SDIRuntimeConfig.DynamicEditorialInfo editorialInfo;
		private SDIHomeSectionAdapter                 headerAdapter;
		private SDIShopReleaseCardAdapter releaseCardAdapter;
		private List<SDIShopRelease>                  items;

		private EditorialHolder(SDIRuntimeConfig.DynamicEditorialInfo editorialInfo, SDIHomeSectionAdapter headerAdapter, SDIShopReleaseCardAdapter releaseCardAdapter, List<SDIShopRelease> items)
		{
			this.editorialInfo = editorialInfo;
			this.headerAdapter = headerAdapter;
			this.releaseCardAdapter = releaseCardAdapter;
			this.items = items;
		}

		public SDIRuntimeConfig.DynamicEditorialInfo getEditorialInfo()
		{
			return editorialInfo;
		}

		public SDIShopReleaseCardAdapter getReleaseAdapter()
		{
			return releaseCardAdapter;
		}

		public SDIHomeSectionAdapter getHeaderAdapter()
		{
			return headerAdapter;
		}

		public List<SDIShopRelease> getItems()
		{
			return items;
		}

		/**
		 * Comes from the editorial config entry, so every editorial section follows its own
		 * config.
		 */
		public SDIRuntimeConfig.SpanConfig getSpanConfig()
		{
			return editorialInfo.getSpanConfig();
		}
	}

	/**
	 * A merchandising section. After a failed fetch both adapters are null and the item list is
	 * empty.
	 */
	private class MerchandisingHolder implements Holder
	{
		private SDIRuntimeConfig.DynamicMerchandisingFragmentContainer fragmentContainer;
		private SDIHomeSectionAdapter                                  headerAdapter;
		private SDIShopReleaseCardAdapter releaseCardAdapter;
		private List<SDIShopRelease>                                   items;

		private MerchandisingHolder(final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container, final SDIHomeSectionAdapter adapter, SDIShopReleaseCardAdapter releaseCardAdapter, final List<SDIShopRelease> objects)
		{
			this.fragmentContainer = container;
			this.headerAdapter = adapter;
			this.releaseCardAdapter = releaseCardAdapter;
			this.items = objects;
		}

		public SDIShopReleaseCardAdapter getReleaseAdapter()
		{
			return releaseCardAdapter;
		}

		public SDIHomeSectionAdapter getHeaderAdapter()
		{
			return headerAdapter;
		}

		public List<SDIShopRelease> getItems()
		{
			return items;
		}

		/**
		 * Comes from the merchandising container config.
		 */
		public SDIRuntimeConfig.SpanConfig getSpanConfig()
		{
			return fragmentContainer.spanConfig;
		}

	}

}

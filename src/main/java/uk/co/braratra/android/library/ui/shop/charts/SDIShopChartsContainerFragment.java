/*
 * Hosts the release, track and artist chart lists as tabs in a view pager with a tab strip below
 * the app bar. Pages are built only once a country code is known: either straight away in
 * onActivityCreated, or when the model later fires the country-code property change, which the
 * fragment listens for between onStart and onStop. Building fills the shared fragments list,
 * reusing child fragments found under the same tag, then restores the saved tab index and lets an
 * intent extra pick a starting tab. The inner pager adapter reads that list for pages and titles
 * and forwards page selection to the page shown.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.JSAViewPager;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

public class SDIShopChartsContainerFragment
  extends SDIBaseDaggerFragment
  implements ViewPager.OnPageChangeListener, JSAOnEventListener<JSAPropertyChangeEvent>, SDIViewPagerActivity {

  @InjectView(R.id.progress_bar) protected ProgressBar mProgressBar;
  @InjectView(R.id.page_indicator) protected PagerSlidingTabStrip mPageIndicator;
  @InjectView(R.id.view_pager) protected JSAViewPager mViewPager;

  @Inject protected SDIApplicationModel mModel;
  @Inject protected SDIRuntimeConfig     mRuntimeConfig;

  private SDIShopChartsContainerFragment.PagerAdapter pagerAdapter;
  /**
   * Pages in tab order; the pager adapter, the tab lookup and restorePage all index into this
   * list.
   */
  private final ArrayList<Fragment> fragments = new ArrayList<>();
  /**
   * Last country code seen; set when pages are first built in onActivityCreated and updated on
   * later country-code changes.
   */
  private String countryCode;
  /**
   * Set once initWithState has run; later country-code events then no longer build the pages.
   */
  private boolean initialised = false;
  /**
   * True after the intent asked for a tab that was not found, false again once a tab is selected
   * from the intent.
   */
  private boolean initialPageMissing;
  private SDIBaseNavigationDrawerFragment.DrawerFragmentListener drawerListener;

  /**
   * Maps an intent tag to a page index by page type, not by position: "top_albums" finds the
   * release list and "top_tracks" the track list. With the pages in the order populatePages adds
   * them, "top_tracks" gives 1; any other tag gives -1.
   */
  private int indexOfPageTag(String initialPage) {

    if (initialPage.equals("top_albums")) return JSAArrayUtil.indexOfMatch(fragments, new JSAArrayUtil.MatchCompare<Fragment>() {
      @Override public boolean isMatch(Fragment object) {
        return object instanceof SDIShopChartsReleaseListFragment;
      }
    });
    if (initialPage.equals("top_tracks")) return JSAArrayUtil.indexOfMatch(fragments, new JSAArrayUtil.MatchCompare<Fragment>() {
      @Override public boolean isMatch(Fragment object) {
        return object instanceof SDIShopChartsTrackListFragment;
      }
    });

    return -1;
  }

  /**
   * Returns the fragment the child fragment manager already holds under this fragment's tag, or
   * the given new fragment when there is none.
   */
  private static Fragment findExistingFragment(FragmentManager fragmentManager, Fragment fragment) {
    Fragment existing = fragmentManager.findFragmentByTag(fragmentTag(fragment));
    if (existing == null) existing = fragment;
    return existing;
  }

  /**
   * Editorial lists are told apart by their keys, so two such lists with different keys get
   * different tags.
   */
  private static String editorialFragmentTag(SDIShopEditorialListFragment editorialFragment) {
    return "adapter_fragment_" + editorialFragment.getEditorialKeys();
  }

  /**
   * Keeps the input order, so the tab order follows the order of the given list.
   */
  private static List<Fragment> findExistingFragments(FragmentManager fragmentManager, List<? extends Fragment> fragments) {
    List<Fragment> merged = new ArrayList<>();
    for (Fragment fragment : fragments) {
      merged.add(findExistingFragment(fragmentManager, fragment));
    }
    return merged;
  }

  public static SDIShopChartsContainerFragment newInstance() {
    return new SDIShopChartsContainerFragment();
  }

  private boolean selectInitialPage(Intent intent) {

    // Needs the pager and an intent with extras; without them nothing is selected and false is
    // returned.
    if (mViewPager == null || intent == null || intent.getExtras() == null) return false;

    String initialPage = intent.getExtras().getString("extra_initial_page");
    if (initialPage != null) {
      int pageIndex = indexOfPageTag(initialPage);
      // An unknown tag only sets initialPageMissing; a known one moves the pager to that page and
      // clears the flag.
      if (pageIndex == -1) initialPageMissing = true;
      if (pageIndex != -1) {
        mViewPager.setCurrentItem(pageIndex);
        initialPageMissing = false;
        return true;
      }
    }

    return false;
  }

  /**
   * Finds a page by the tag fragmentTag gives it; two null tags also count as a match.
   */
  private static int indexOfFragment(final String fragmentTag, List<? extends Fragment> adapterFragments) {
    return JSAArrayUtil.indexOfMatch(
      adapterFragments,
      new JSAArrayUtil.MatchCompare<Fragment>() {
        @Override public boolean isMatch(Fragment fragment) {
          final String tag = fragmentTag(fragment);
          return tag.equals(fragmentTag) || (tag == null && fragmentTag == null);
        }
      }
    );
  }

  private static String fragmentTag(Fragment fragment) {
    if (fragment instanceof SDIShopEditorialListFragment)
      return SDIShopChartsContainerFragment.editorialFragmentTag((SDIShopEditorialListFragment)fragment);
    // Other pages are tagged by class, as "adapter_fragment_" followed by the class's string form,
    // giving one tag per page type.
    return "adapter_fragment_" + fragment.getClass();
  }

  private void initPages() {
    initWithState(null);
  }

  /**
   * Order matters: pages must exist before restorePage indexes into them, and the intent's page is
   * chosen after the saved one, so it wins when both are present.
   */
  private void initWithState(Bundle savedInstanceState) {
    mProgressBar.setVisibility(View.GONE);
    populatePages(savedInstanceState);
    restorePage(savedInstanceState);
    selectInitialPage(getActivity().getIntent());
    initialised = true;
  }

  /**
   * The first country-code change builds the pages; after that only the stored country code is
   * updated.
   */
  private void onCountryCodeChanged() {
    final String countryCode = mModel.getStorage().getCountryCode();
    if (initialised == false)
      initPages();
    else
      this.countryCode = countryCode;
  }

  private void restorePage(Bundle savedInstanceState) {

    // restore page
    final int pageIndex = savedInstanceState != null ? savedInstanceState.getInt("index", 0) : 0;
    // The index is the saved one, or 0 without saved state. Moving the pager lets the page-change
    // listeners report the new page; when the pager is already on that index no change is
    // reported, so the page's onPageSelected is called directly. The cast expects the page at that
    // index to implement OnPageChangeListener.
    if (mViewPager.getCurrentItem() != pageIndex) {
      mViewPager.setCurrentItem(pageIndex);
    } else {
      final ViewPager.OnPageChangeListener pageListener = (ViewPager.OnPageChangeListener)fragments.get(pageIndex);
      pageListener.onPageSelected(pageIndex);
    }
  }

  /**
   * The null checks let this run before the views are bound or the adapter is made, since
   * populatePages is public.
   */
  private void refreshPages() {
    if (mPageIndicator != null)
      mPageIndicator.notifyDataSetChanged();
    if (pagerAdapter != null)
      pagerAdapter.notifyDataSetChanged();
  }

  /**
   * Rebuilds the page list from new release, track and artist fragments, in that order, swaps in
   * any already held by the child fragment manager under the same tag, then notifies the tab strip
   * and adapter.
   */
  public void populatePages(Bundle savedInstanceState) {
    fragments.clear();

    // merge any existing fragments into the page inflater items
    final List<Fragment> builtInFragments = new ArrayList<>();

    // build fragment list
    builtInFragments.add(new SDIShopChartsReleaseListFragment());
    builtInFragments.add(new SDIShopChartsTrackListFragment());
    builtInFragments.add(new SDIShopChartsArtistListFragment());
    final List<Fragment> merged =  findExistingFragments(getChildFragmentManager(), builtInFragments);

    // update pages and notify change
    fragments.addAll(merged);
    refreshPages();
  }

  /**
   * Only the country-code property change is acted on; the result is always false.
   */
  protected boolean handlePropertyChange(JSAPropertyChangeEvent event) {
    if (event.equals("on_determining_country_code_change"))
      onCountryCodeChanged();
    return false;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // get drawer listener
    if (getActivity() instanceof SDIBaseNavigationDrawerFragment.DrawerFragmentListener)
      drawerListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener)getActivity();

    final ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
      ab.setTitle(R.string.sdi_shop_top_title);
    } else {
      // Without a support action bar the method stops here, so the pager adapter, tab strip and
      // pages are not set up.
      return;
    }

    if (drawerListener != null)
      drawerListener.enableDrawer();

    // The adapter uses the child fragment manager, the same one populatePages searches for
    // existing pages.
    pagerAdapter = new SDIShopChartsContainerFragment.PagerAdapter(
      getActivity(),
      getChildFragmentManager()
    );
    mViewPager.setAdapter(pagerAdapter);
    mPageIndicator.setViewPager(mViewPager);
    SDIUiUtil.styleTabStrip(getActivity(), mPageIndicator);
    // Page changes from the tab strip go through a proxy built from this fragment and the pager
    // adapter; the adapter's onPageSelected passes the selection on to the page shown.
    mPageIndicator.setOnPageChangeListener(new JSAViewPager.OnPageChangeListenerProxy(this, pagerAdapter));

    // build pages and restore page if country code available
    fragments.clear();
    // Pages are built now when a country code is stored or none is being determined; otherwise the
    // country-code event builds them later through initPages, without saved state.
    if (mModel.getStorage().hasCountryCode() || mModel.isDeterminingCountryCode() == false) {
      countryCode = mModel.getStorage().getCountryCode();
      initWithState(savedInstanceState);
    }
  }

  @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

    // initialise
    final View view = layoutInflater.inflate(R.layout.sdi_scmapi_view_pager_with_toolbar, container, false);
    ButterKnife.inject(this, view);

    return view;
  }

  @Override public void onEvent(JSAPropertyChangeEvent event) {
    handlePropertyChange(event);
  }

  @Override public void onPageScrollStateChanged(int state) {
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override public void onPageSelected(int position) {
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under "index", which restorePage reads back when pages are built.
    outState.putInt("index", mViewPager.getCurrentItem());
  }

  @Override public void onStart() {
    super.onStart();
    // Events are received only while the fragment is started; onStop removes the listener again.
    mModel.addOnEventListener(this);
  }

  @Override public void onStop() {
    super.onStop();
    mModel.removeEventListener(this);
  }

  /**
   * The chart pages, in the order of the container's page list; each page's title is its own and
   * page changes go to the page shown.
   */
  private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;

    PagerAdapter(Context context, FragmentManager fragmentManager) {
      super(fragmentManager);
      this.context = context;
    }

    @Override public Fragment getItem(int position) {
      // position indexes straight into the container's fragments list.
      return fragments.get(position);
    }

    @Override public int getCount() {
      return fragments.size();
    }

    @Override public CharSequence getPageTitle(int position) {
      final Fragment fragment = fragments.get(position);
      // Pages that implement FragmentTitle name their own tab; others get no title.
      return fragment instanceof SDISimpleFragmentPagerAdapter.FragmentTitle ? ((SDISimpleFragmentPagerAdapter.FragmentTitle)fragment).getTitle(context) : null;
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override public void onPageSelected(int position) {
      // position is checked against the list size, and only pages that implement
      // OnPageChangeListener are told.
      if (position < fragments.size() && fragments.get(position) instanceof ViewPager.OnPageChangeListener)
        ((ViewPager.OnPageChangeListener)fragments.get(position)).onPageSelected(position);
    }

    @Override public void onPageScrollStateChanged(int state) {
    }
  }
}

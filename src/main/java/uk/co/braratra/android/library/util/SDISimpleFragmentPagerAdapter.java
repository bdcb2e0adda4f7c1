/*
 * Serves pager pages whose fragments are built by class name with Fragment.instantiate, in the
 * order of a list copied at construction. It keeps a SparseArray of the fragments currently
 * attached, which instantiateItem fills and destroyItem empties. That array serves both for titles
 * and for forwarding the pager's scroll and selection events to fragments that implement
 * OnPageChangeListener. The adapter must itself be added to the ViewPager as a page change
 * listener for any forwarding to happen.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments named by their class names, in order. Each page's title is the one its
 * fragment gives ({@link FragmentTitle}); page changes of the pager are passed on to the page's
 * fragment where it listens for them.
 */
public class SDISimpleFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * Supplies a pager page title resolved with the given context.
	 */
	public interface FragmentTitle {
		/**
		 * May be called on a fragment fresh from getItem that was never attached, so it should
		 * rely only on the context passed in, not on the fragment's own state or views.
		 */
		String getTitle(Context context);
	}

	private final Context context;
	/**
	 * Copied, so later changes to the caller's list cannot change the page count or order behind
	 * the adapter.
	 */
	private final List<String> fragmentClassNames;
	/**
	 * Maps a position to the fragment attached for that page; the entry is missing before the page
	 * is made and after it is destroyed.
	 */
	private final SparseArray<Fragment> fragments = new SparseArray<>();

	public SDISimpleFragmentPagerAdapter(Context context, FragmentManager fragmentManager, List<String> fragmentClassNames) {
		super(fragmentManager);
		this.context = context;
		this.fragmentClassNames = new ArrayList<>(fragmentClassNames);
	}

	@Override
	public Fragment getItem(int position) {
		// Always returns a new instance; FragmentPagerAdapter calls this only when the fragment
		// manager holds no fragment for the position.
		return Fragment.instantiate(context, fragmentClassNames.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// the fragment manager may give back a page it kept, so the one in use is recorded here
		final Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Forgetting the page here stops events and titles from reaching a fragment that is being
		// detached.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return fragmentClassNames.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// the tab strip asks for every page's title before the pager has made the pages
		final Fragment fragment = getFragment(position) != null ? getFragment(position) : getItem(position);
		// A fragment that does not implement FragmentTitle gives a null title.
		return fragment instanceof FragmentTitle ? ((FragmentTitle) fragment).getTitle(context) : null;
	}

	/**
	 * @return the fragment of the page, or null while the page has none
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only the fragment at the position the pager reports gets the scroll event.
		final Fragment fragment = getFragment(position);
		if (fragment instanceof ViewPager.OnPageChangeListener) {
			((ViewPager.OnPageChangeListener) fragment).onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		final Fragment fragment = getFragment(position);
		if (fragment instanceof ViewPager.OnPageChangeListener) {
			((ViewPager.OnPageChangeListener) fragment).onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Scroll state changes for the whole pager, so every attached fragment hears it, not only
		// the selected one.
		for (int i = 0; i < fragments.size(); i++) {
			final Fragment fragment = fragments.valueAt(i);
			if (fragment instanceof ViewPager.OnPageChangeListener) {
				((ViewPager.OnPageChangeListener) fragment).onPageScrollStateChanged(state);
			}
		}
	}
}

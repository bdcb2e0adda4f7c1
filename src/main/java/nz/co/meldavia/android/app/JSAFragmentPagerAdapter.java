/*
 * Supplies fragments as pager pages. instantiateItem reuses a fragment found by a tag built from
 * behavior and position, or creates one through getItem and adds it; destroyItem detaches the
 * fragment rather than removing it. Both calls batch their changes into one shared transaction,
 * which finishUpdate commits with state loss allowed and then executes at once. setPrimaryItem
 * moves the menu visibility and the user-visible hint to the current page, and saveState returns
 * null.
 */
package nz.co.meldavia.android.app;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import nz.co.meldavia.android.widget.adapter.JSAPagerAdapter;

/**
 * Pager adapter whose pages are fragments, attached and detached by tag.
 */
public abstract class JSAFragmentPagerAdapter extends JSAPagerAdapter {

	protected final int behavior;
	protected final FragmentManager mFragmentManager;
	protected FragmentTransaction currentTransaction = null;
	protected Fragment currentPrimaryFragment = null;

	public JSAFragmentPagerAdapter(FragmentManager fragmentManager) {
		this(fragmentManager, 0);
	}

	public JSAFragmentPagerAdapter(FragmentManager fragmentManager, int behavior) {
		super();
		this.mFragmentManager = fragmentManager;
		this.behavior = behavior;
	}

	public abstract Fragment getItem(int position);

	/**
	 * The same position gives different tags under different behavior values; position 3 with
	 * behavior 0 gives "JSAFragmentPagerAdapter:0:3".
	 */
	protected String makeTag(int position) {
		return "JSAFragmentPagerAdapter:" + this.behavior + ":" + position;
	}

	public Fragment findFragment(int position) {
		return mFragmentManager.findFragmentByTag(makeTag(position));
	}

	/** {@inheritDoc} */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (currentTransaction == null) {
			currentTransaction = mFragmentManager.beginTransaction();
		}
		// Detaching keeps the fragment in the manager under its tag, so a later instantiateItem
		// for that position finds it and reattaches it.
		currentTransaction.detach((Fragment)object);
	}

	/** {@inheritDoc} */
	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction == null) {
			return;
		}
		currentTransaction.commitAllowingStateLoss();
		currentTransaction = null;
		// Runs the just-committed transaction immediately instead of leaving it pending.
		mFragmentManager.executePendingTransactions();
	}

	/** {@inheritDoc} */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (currentTransaction == null) {
			currentTransaction = mFragmentManager.beginTransaction();
		}

		Fragment fragment;
		String tag = makeTag(position);

		fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			currentTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			currentTransaction.add(container.getId(), fragment, tag);
		}

		// A new or reattached page starts with its menu and user-visible hint off unless it is
		// already primary; setPrimaryItem turns them on.
		if (fragment != currentPrimaryFragment) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}

		return fragment;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment)object).getView() == view;
	}

	/** {@inheritDoc} */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	/** {@inheritDoc} */
	@Override
	public Parcelable saveState() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;
		if (fragment == currentPrimaryFragment) {
			return;
		}

		if (currentPrimaryFragment != null) {
			currentPrimaryFragment.setMenuVisibility(false);
			currentPrimaryFragment.setUserVisibleHint(false);
		}

		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}

		currentPrimaryFragment = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void startUpdate(ViewGroup container) {
	}
}

/*
 * Adds add and remove names for PagerAdapter's data set observer registration, so a host other
 * than ViewPager also hears notifyDataSetChanged.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

/**
 * Pager adapter that other page hosts than a ViewPager observe too.
 */
public abstract class JSAPagerAdapter extends PagerAdapter {

	public void addDataSetObserver(DataSetObserver observer) {
		registerDataSetObserver(observer);
	}

	public void removeDataSetObserver(DataSetObserver observer) {
		unregisterDataSetObserver(observer);
	}

}

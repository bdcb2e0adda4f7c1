package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter;

/**
 * Uses the {@link JSACyclicViewPagerAdapter} to add cyclic (or infinite) scrolling.
 * <br><br>
 * It is worth noting that once an adapter is set, if its pages are then changed
 * {@link #reloadAdapter()} must be called.
 */
public class JSACyclicViewPager extends JSAViewPager {
	
	/**
	 * Keeps the pager on page 1 of three and moves the adapter's index when the user settles on
	 * page 0 or 2.
	 */
	public static class OnCyclicPageChangeListener implements ViewPager.OnPageChangeListener {
		
		private JSACyclicViewPager viewPager;
		
		public OnCyclicPageChangeListener(JSACyclicViewPager viewPager) {
			this.viewPager = viewPager;
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
			// Acts only once scrolling has stopped, so the jump back is not made in the middle of
			// a swipe.
			if(state != ViewPager.SCROLL_STATE_IDLE || viewPager.getAdapter() == null)
				return;
			
			if(viewPager.getCurrentItem() == 0) {
				
				// Settling on the left page steps the adapter back one index; onto page 2 it steps
				// forward.
				viewPager.getAdapter().setCurrentPageIndex(viewPager.getAdapter().getCurrentPageIndex() - 1);
				
			} else if (viewPager.getCurrentItem() == 2) {
				
				viewPager.getAdapter().setCurrentPageIndex(viewPager.getAdapter().getCurrentPageIndex() + 1);
			}
			
			// Jump back to the middle page
			viewPager.setCurrentItem(1, false);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			
			
		}

		@Override
		public void onPageSelected(int position) {
			
			
			
		}
		
	}
	
	public JSACyclicViewPager(Context context) {
		super(context);
		// Sets the page limit and installs the cyclic listener.
		setupPageListener();
	}
	
	public JSACyclicViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener is installed here as well when inflated from XML.
		setupPageListener();
	}
	
	@Override
	public JSACyclicViewPagerAdapter<?> getAdapter() {
		return (JSACyclicViewPagerAdapter<?>) super.getAdapter();
	}
	
	public int getCurrentPageIndex() {
		
		if(getAdapter() == null)
			return -1;
		
		return getAdapter().getCurrentPageIndex();
	};
	
	protected void setupPageListener() {
		
		// Read only three pages (1 on either side of the current)
		this.setOffscreenPageLimit(1);
		
		// Added rather than set, so a listener the user sets does not replace it
		this.addOnPageChangeListener(new OnCyclicPageChangeListener(this));
	};
	
	public void scrollToFirstPage(){
		
		// Scrolls to the left neighbour; once idle the listener steps the index back and
		// recentres.
		setCurrentItem(0, true);
	}
	
	public void scrollToLastPage(){
		
		setCurrentItem(2, true);
	}
	
	/**
	 * Call in case the adapter is set and then subsequently the adapter sources are changed.
	 */
	public void reloadAdapter(){
		
		if(getAdapter() == null)
			return;
		
		JSACyclicViewPagerAdapter<?> adapter = getAdapter();
		setAdapter(null);
		// Setting null first makes the pager drop its pages and rebuild them from the adapter.
		setAdapter(adapter);
	}
	
	public void setAdapter(JSACyclicViewPagerAdapter<?> adapter) {
		super.setAdapter(adapter);
		// Always starts on the middle page so there is a neighbour to swipe to on both sides.
		setCurrentItem(1, false);
	}
	
	public void setCurrentPageIndex(int index) {
		
		if(getAdapter() == null)
			return;
		
		getAdapter().setCurrentPageIndex(index);
	};
	
}

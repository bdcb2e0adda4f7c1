package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADimensionUtil;

public class JSANonScrollingListView extends ListView {

	private boolean scrollable;
	
	public JSANonScrollingListView(Context context) {
		super(context);
	}

	public JSANonScrollingListView(Context context,	AttributeSet attrs) {
		super(context, attrs);
	}

	public JSANonScrollingListView(Context context,	AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * Calculates the full list height given the child height (assumes a constant height for each child).
	 * It will add padding plus, if a divider specified, divider height to the calculation.
	 * @return the full list height.
	 */
	public int computeListHeight(int childHeight) {
        ListAdapter listAdapter = getAdapter();
        if (listAdapter == null) {
            return getListPaddingTop() + getListPaddingBottom();
        }

		// Worked example: padding 8 + 8, three rows of 48 and a 2 px divider give 16 + 144 + 4 =
		// 164.
		int totalHeight = getListPaddingTop() + getListPaddingBottom();
        
        // An empty adapter returns padding only, so the count - 1 below is never negative.
        if (listAdapter.getCount() == 0)
        	return totalHeight;

		// Divider height counts only when a divider drawable exists and its height is positive.
		int itemSpacing = 0;
		
		// need to make sure we handle divider height
		if (getDivider() != null && getDividerHeight() > 0)
			itemSpacing = getDividerHeight();
		
		totalHeight += listAdapter.getCount() * childHeight + (itemSpacing * (listAdapter.getCount() - 1));
		
		return totalHeight;
	}
	
	/*
	 * Estimates the list height when using the unspecified spec.
	 * @return an estimated height for the list.
	 */
	public int getUnspecifiedHeightEstimate() {
		// estimate every item as having a single item height
	    return computeListHeight(JSADimensionUtil.dpToPx(JSADimensionUtil.getListItemHeight(getContext()), getContext()));
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int expandSpec = 0;
    	
        // Same two-pass measure as the grid: AT_MOST 1048576 px lays out every row, the original
        // spec is measured again, and the full height is reported.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
        	// manually calculate the full height of the list (so the whole list is loaded)
	    	expandSpec = MeasureSpec.makeMeasureSpec(1048576, MeasureSpec.AT_MOST);

	    	// need to load all fields of list
	    	super.onMeasure(widthMeasureSpec, expandSpec);

	    	// now calculated widths already
	    	int totalHeight = getMeasuredHeight();

	    	// measure again with the original spec
	    	expandSpec = heightMeasureSpec;
	    	super.onMeasure(widthMeasureSpec, expandSpec);

	    	// now set the dimensions
	    	setMeasuredDimension(getMeasuredWidth(), totalHeight);
        }
        else {
        	// already specified, so just call the super implementation
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (scrollable)
    		return super.onTouchEvent(ev);
    	
        // MOVE events are consumed so the list cannot scroll while taps still work. The list is
        // non-scrolling until setScrollable(true).
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

	/**
	 * @param value whether or not list should operate as a normal touch operated list.
	 */
	public void setScrollable(boolean value) {
		// No redraw or relayout; only touch handling reads this flag.
		scrollable = value;
	}
}

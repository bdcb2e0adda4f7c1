package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class JSANonScrollingGridView extends GridView {
	
	/**
	 * Not scrollable by default, so the grid grows to show every row.
	 */
	protected boolean scrollable = false;
	
	public JSANonScrollingGridView(Context context) {
		super(context);
	}

	public JSANonScrollingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSANonScrollingGridView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean getScrollable() {
		return scrollable;
	}
	
	/**
	* Makes the grid view "grow" so that it can display ALL the potential
	* items. Requires that the adapter is populated before calling.
	*/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	if (scrollable) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    	else {
    		int expandSpec = 0;
	    	
	        // An unspecified height (for example inside a ScrollView) is measured with AT_MOST
	        // 1048576 px so every row is laid out. It is then measured again with the original
	        // spec, and the full height is reported.
	        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
	        	// manually calculate the full height of the grid (so the whole list is loaded)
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
    }
	
	/**
	* Prevent touch events moving the grid view itself when <code>scrollable</code> is set to false.
	*/
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (scrollable)
    		return super.onTouchEvent(ev);
    	
        // MOVE events are consumed, so the grid itself cannot scroll, while DOWN and UP still
        // reach super and taps still work.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
	
	/**
	* Enables/prevents grid from scrolling. By default it is not scrollable.
	 *
	 * @param value whether or not grid is scrollable.
	*/
	public void setScrollable(boolean value) {
		if (value == scrollable)
			return;
		
		scrollable = value;
		// Only redraws; the new value takes effect in onMeasure at the next layout pass.
		invalidate();
	}
}

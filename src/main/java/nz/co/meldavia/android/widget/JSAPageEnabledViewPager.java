package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Allows paging to be enabled or disabled.
 *
 * Default is <code>false</code>.
 */
public class JSAPageEnabledViewPager extends ViewPager 
{
	/**
	 * Paging is off until setPagingEnabled(true).
	 */
	private boolean pagingEnabled;

    public JSAPageEnabledViewPager(Context context)
    {
        super(context);
    }

    public JSAPageEnabledViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
	
	/**
	 * @return whether or not paging is enabled.
	 */
	public boolean getPagingEnabled() {
		return pagingEnabled;
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) 
    {        
        // Returning false leaves touches to the child pages, so swipes never change page.
        if (!pagingEnabled) 
            return false;
        
        // Any exception from the pager's touch handling is swallowed, and the event is reported as
        // handled.
        try {
            return super.onInterceptTouchEvent(event);

        } catch (Exception e) {
        	// TODO - log
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Returning false means the pager consumes no touches while paging is off.
        if (!pagingEnabled) 
            return false;
        
        try {
            return super.onTouchEvent(event);

        } catch (Exception e) {
			// TODO - log
            return true;
        }
    }

    /**
     * @param value whether or not paging works like a normal viewPager.
     */
    public void setPagingEnabled(boolean value) 
    {
        pagingEnabled = value;
    }
}

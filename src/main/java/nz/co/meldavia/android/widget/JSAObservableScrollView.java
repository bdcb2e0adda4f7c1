/*
 * Passes each scroll position change to one optional listener, together with the view and its old
 * and new offsets, after ScrollView has handled it.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class JSAObservableScrollView extends ScrollView {

	public interface OnScrollChangedListener {
	    void onScrolled(ScrollView who, int newX, int newY, int oldX, int oldY);
	}
	
	/**
	 * Only one listener is held; setting a new one replaces it, and null stops notification.
	 */
	private OnScrollChangedListener scrollListener;
	
	public JSAObservableScrollView(Context context) {
		super(context);
	}
	
    public JSAObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSAObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        
        // The super call runs first, so the view has already scrolled when the listener runs.
        if (scrollListener != null) {
        	// tell listener of new scroll position
        	scrollListener.onScrolled(this, newX, newY, oldX, oldY);
        }
    }
    
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
    	scrollListener = listener;
    }
}

/*
 * Keeps RecyclerView's absolute scrollTo, which it does not support, from crashing the app. The
 * call is logged instead and the scroll position stays the same.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * RecyclerView that logs, instead of throwing, when scrollTo is not supported.
 */
public class JSARecyclerView extends RecyclerView {

    public JSARecyclerView(Context context) {
        super(context);
    }

    public JSARecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSARecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any other exception type still propagates; only UnsupportedOperationException is caught.
     */
    @Override
    public void scrollTo(int xValue, int yValue) {
        try {
            super.scrollTo(xValue, yValue);
        }
        catch (UnsupportedOperationException e) {
            JSALogUtil.logError("error scrolling recycler view", e);
        }
    }
}

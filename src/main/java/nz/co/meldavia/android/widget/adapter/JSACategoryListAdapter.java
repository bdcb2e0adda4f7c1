/*
 * Combines several child adapters through JSAMergeAdapter and exposes the view-creation and
 * sticky-header calls that JSACategoryHeaderListWrapper uses. Each merged index is translated to
 * the child adapter that holds it and a position local to that child.
 */
package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;

import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * This is a concrete adapter to combine
 *  JSACategoryHeaderListAdapters for use
 *  by a JSACategoryHeaderListWrapper
 */

public class JSACategoryListAdapter extends JSAMergeAdapter
        implements JSACategoryHeaderListWrapper.NewViewListAdapter, JSACategoryHeaderListWrapper.StickyListAdapter {

    @Override
    public View getView(int index, ViewGroup parent) {
        JSAViewTypeIndexedAdapter adapter = getAdapterForPosition(index);
        if(adapter == null)
            return null;

        // A child that doesn't support the call yields null here, just as isSticky answers false,
        // rather than throwing.
        if(!(adapter instanceof JSACategoryHeaderListWrapper.NewViewListAdapter))
            return null;

        // The merged index must be converted before delegating, because passing it unchanged would
        // address the wrong row in the child.
        int newPosition = getPositionInAdapter(index);
        return ((JSACategoryHeaderListWrapper.NewViewListAdapter) adapter).getView(newPosition, parent);
    }

    @Override
    public boolean isSticky(int i) {
        JSAViewTypeIndexedAdapter adapter = getAdapterForPosition(i);
        if(adapter == null)
            return false;

        if(!(adapter instanceof JSACategoryHeaderListWrapper.StickyListAdapter))
            return false;

        int newPosition = getPositionInAdapter(i);
        return ((JSACategoryHeaderListWrapper.StickyListAdapter) adapter).isSticky(newPosition);
    }
}

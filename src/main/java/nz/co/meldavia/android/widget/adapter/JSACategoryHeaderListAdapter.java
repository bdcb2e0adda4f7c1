package nz.co.meldavia.android.widget.adapter;

import android.widget.BaseAdapter;

import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * this is a base adapter for use by
 * JSACategoryHeaderListWrapper
 */

public abstract class JSACategoryHeaderListAdapter extends BaseAdapter
        implements JSACategoryHeaderListWrapper.NewViewListAdapter, JSACategoryHeaderListWrapper.StickyListAdapter,
        JSAViewTypeIndexedAdapter {}

/*
 * Extends ListAdapter with the list of layout ids behind its view types, which a merging adapter
 * compares across the adapters it holds.
 */
package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

import java.util.List;

/**
 * A list adapter whose view types index its row layouts: getItemViewType returns an index into
 * getViewTypes, which holds the layout resource id of each type. Adapters merged by
 * {@link JSAMergeAdapter} share a view type wherever they share a layout.
 */
public interface JSAViewTypeIndexedAdapter extends ListAdapter {

	List<Integer> getViewTypes();

}

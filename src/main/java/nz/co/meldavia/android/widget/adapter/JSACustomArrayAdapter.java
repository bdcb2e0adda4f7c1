/*
 * Builds an ArrayAdapter whose rows are handled by a wrapper object of type W, created by
 * reflection once per inflated view and cached in the view's tag. getView inflates a layout chosen
 * by view type, reuses or creates the wrapper, and calls bindRowItem with the item; reflection and
 * binding failures are logged instead of thrown. Selection is held by a JSAAdapterSelectionMixin,
 * and any change triggers notifyDataSetChanged. When the adapter is registered as the list's
 * RecyclerListener, scrapped rows are passed to the recycleRow hook.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T>
        implements AbsListView.RecyclerListener,JSAViewTypeIndexedAdapter {

    private final JSAAdapterSelectionMixin selectionMixin;
    private final Class<W> wrapperClass;
    /**
     * Layout resource per view type: getItemViewType must return an index into this array, and its
     * length is the view type count.
     */
    private final int[] viewTypes;
    private final LayoutInflater inflater;
    private final JSALogger logger;
    private Constructor<W> contextConstructor;
    private Constructor<W> viewConstructor;

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int singleResId, List<? extends T> list) {
        this(wrapperClass,context, new int[] {singleResId},list);
    }

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int singleResId, T[] array) {
        this(wrapperClass,context, new int[] {singleResId}, array);
    }

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resIds, List<? extends T> list) {
        this(wrapperClass,context,resIds,list,new JSAAndroidLogger());
    }

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resIds, List<? extends T> list, @NonNull JSALogger logger) {
        // The first layout is the default resource handed to ArrayAdapter; a null list becomes an
        // empty ArrayList so items can still be added.
        super(context, resIds[0], (List<T>) (list != null ? list : new ArrayList<T>()));
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectionMixin = new JSAAdapterSelectionMixin();
        this.wrapperClass = wrapperClass;
        this.viewTypes = resIds;
        this.logger = logger;
        initWrapperConstructor();
    }

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resIds, T[] array) {
        this(wrapperClass,context, resIds, array,new JSAAndroidLogger());
    }

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resIds, T[] array, @NonNull JSALogger logger) {
        // ArrayAdapter wraps an array with Arrays.asList, which is fixed-size, so addItems fails
        // for adapters built from an array.
        super(context, resIds[0], array != null ? array : (T[]) (new Object[0]));
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectionMixin = new JSAAdapterSelectionMixin();
        this.wrapperClass = wrapperClass;
        this.viewTypes = resIds;
        this.logger = logger;
        initWrapperConstructor();
    }

    /**
     * Prefers a (Context, View) constructor and falls back to (View). A non-static inner class has
     * an implicit outer-instance parameter, so neither signature matches; the failure is only
     * logged and both constructors stay null, after which every getView logs and returns an
     * unbound row.
     */
    protected void initWrapperConstructor() {
        try {
            contextConstructor = JSAObjectUtil.findDeclaredConstructor(wrapperClass,Context.class,View.class);
            if(contextConstructor != null)
                contextConstructor.setAccessible(true);
            else {
                viewConstructor = wrapperClass.getDeclaredConstructor(View.class);
                viewConstructor.setAccessible(true);
            }
        } catch (Exception e) {
            logger.error("JSACustomArrayAdapter","error initialising row wrapper constructor, ensure wrapper class is static: " + wrapperClass,e);
        }
    }

    protected static <T> boolean tryAddAll(ArrayAdapter<T> adapter, Collection<? extends T> collection) {
        try {
            // Looked up by reflection so the code still runs where ArrayAdapter has no
            // addAll(Collection); any failure, including an exception thrown by addAll itself,
            // returns false.
            Method method = ArrayAdapter.class.getMethod("addAll",Collection.class);
            method.invoke(adapter, collection);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected View inflateRow(int position, ViewGroup parent) {
        return inflater.inflate(viewTypes[getItemViewType(position)], parent, false);
    }

    /**
     * Only an actual change in selection triggers a redraw.
     */
    public void setSelectedPosition(int position) {
        if(!selectionMixin.setSelectedPosition(position))
            return;
        notifyDataSetChanged();
    }

    public void addItems(Collection<? extends T> collection) {
        // Fallback path: for an array-backed adapter addAll fails, the loop's first add then
        // throws UnsupportedOperationException, and that is rethrown with an explanation.
        if(!tryAddAll(this, collection)) {
            try {
                for (T t : collection)
                    this.add(t);
            } catch (UnsupportedOperationException e) {
                throw new RuntimeException("ArrayAdapter cannot be initialised with T[] and then have items added (Arrays.ArrayList is static). Initialise with List<T>.");
            }
        }
    }

    protected void recycleRow(W row) {}

    protected abstract void bindRowItem(W row, T item);

    protected void updateRow(W row, int position) {
        try {
            bindRowItem(row, getItem(position));
        } catch (RuntimeException e) {
            logger.error("JSACustomArrayAdapter","error updating row", e);
        }
    }

    @Override
    public List<Integer> getViewTypes() {
        return JSAIntegerUtil.toList(viewTypes);
    }

    public void clearSelection() {
        if(!selectionMixin.clearSelection())
            return;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectionMixin.getSelectedPosition();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflateRow(position,parent);
        }

        // A recycled view already carries its wrapper in the tag, so reflection only runs for
        // newly inflated views.
        W wrapper = (W) convertView.getTag();

        if(wrapper == null) {
            try {
                if(contextConstructor != null)
                    wrapper = contextConstructor.newInstance(getContext(), convertView);
                else
                    wrapper = viewConstructor.newInstance(convertView);
                convertView.setTag(wrapper);
            } catch (Exception e) {
                logger.error("JSACustomArrayAdapter","error creating row wrapper, ensure wrapper class is static: " + wrapperClass ,e);
                // The row is returned inflated but unbound when the wrapper can't be built.
                return convertView;
            }
        }

        try {
            updateRow(wrapper,position);
        } catch (RuntimeException e) {
            logger.error("JSACustomArrayAdapter","error updating row", e);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypes.length;
    }

    @Override
    public void onMovedToScrapHeap(View retainedView) {
        try {
            // A null tag reaches recycleRow as null; a tag that isn't a row wrapper throws
            // ClassCastException, which is logged.
            recycleRow((W)retainedView.getTag());
        } catch (Exception e) {
            logger.error("JSACustomArrayAdapter","error recycling row",e);
        }
    }

}

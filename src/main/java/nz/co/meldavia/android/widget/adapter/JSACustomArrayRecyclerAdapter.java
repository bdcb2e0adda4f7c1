/*
 * Serves a RecyclerView from an in-memory list, creating view holders of type H by reflection and
 * leaving the binding to bindItemToHolder. onCreateViewHolder inflates layoutIds[viewType], builds
 * the holder with a (Context, View) or (View) constructor, and attaches whatever click listener is
 * set at creation time. onBindViewHolder and onViewRecycled forward to bindHolder and
 * recycleHolder, which subclasses can override.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSACustomArrayRecyclerAdapter<T, H extends JSACustomViewHolder> extends RecyclerView.Adapter {

    private final Class<H> viewHolderClass;
    private final int[] layoutIds;
    private final LayoutInflater inflater;
    private final JSALogger logger;
    private Constructor<H> contextConstructor;
    private Constructor<H> viewConstructor;
    private OnListItemClickListener clickListener;
    private Context context;
    private List<T> items;

    public JSACustomArrayRecyclerAdapter(Class<H> viewHolderClass, Context context, int layoutId, List<? extends T> items) {
        this(viewHolderClass,context,new int[] {layoutId},items);
    }

    public JSACustomArrayRecyclerAdapter(Class<H> viewHolderClass, Context context, int[] layoutIds, List<? extends T> items) {
        this(viewHolderClass,context,layoutIds,items,new JSAAndroidLogger());
    }

    public JSACustomArrayRecyclerAdapter(Class<H> viewHolderClass, Context context, int[] layoutIds,
                                         List<? extends T> items, @NonNull JSALogger logger) {
        this.context = context;
        // The caller's list is stored, not copied, so addItems and clearItems change it too and it
        // must support adding and clearing; null becomes a new empty ArrayList.
        this.items = items != null ? (List) items : new ArrayList();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewHolderClass = viewHolderClass;
        this.layoutIds = layoutIds;
        this.logger = logger;
        this.initHolderConstructor();
    }

    /**
     * Same lookup as for row wrappers: a missing (View) constructor, as on a non-static inner
     * class, is logged and leaves both constructors null, so createHolder later returns null.
     */
    protected void initHolderConstructor() {
        try {
            contextConstructor = JSAObjectUtil.findDeclaredConstructor(viewHolderClass,Context.class,View.class);
            if(contextConstructor != null)
                contextConstructor.setAccessible(true);
            else {
                viewConstructor = viewHolderClass.getDeclaredConstructor(View.class);
                viewConstructor.setAccessible(true);
            }
        } catch (Exception e) {
            logger.error("JSACustomArrayRecyclerAdapter","error initialising view holder constructor, ensure wrapper class is static: " + viewHolderClass, e);
        }
    }

    protected View inflateItemView(int viewType, ViewGroup parent) {
        // viewType is used as an array index, so getItemViewType, which returns 0 unless
        // overridden, must stay within layoutIds.
        return inflater.inflate(layoutIds[viewType],parent,false);
    }

    protected abstract void bindItemToHolder(H holder, int position);

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.clickListener = listener;
    }

    public Context getContext() {
        return this.context;
    }

    public H createHolder(ViewGroup parent, int viewType) {
        View view = this.inflateItemView(viewType,parent);
        JSACustomViewHolder holder = null;

        try {
            if(contextConstructor != null)
                holder = contextConstructor.newInstance(getContext(), view);
            else
                holder = viewConstructor.newInstance(view);

            // Holders created before setOnListItemClickListener is called keep no listener;
            // changing it later only affects new holders.
            if(this.clickListener != null)
                holder.setOnListItemClickListener(this.clickListener);
        } catch (Exception e) {
            logger.error("JSACustomArrayRecyclerAdapter","error creating row wrapper, ensure wrapper class is static: " + viewHolderClass ,e);
            return null;
        }

        return (H)holder;
    }

    public void recycleHolder(H holder) {
        // Goes to the base implementation directly, since calling onViewRecycled here would loop
        // back into this method.
        super.onViewRecycled(holder);
    }

    public void bindHolder(H holder, int position) {
        this.bindItemToHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.recycleHolder((H) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((H) holder, position);
    }

    /**
     * items is never null after construction, so an out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    public void clearItems() {
        // Sends no change notification; call notifyDataSetChanged, or follow with addItems, which
        // notifies.
        items.clear();
    }

    public void addItems(Collection<? extends T> items) {
        this.items.addAll(items);
        // Redraws every item rather than reporting only the inserted range.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Callback that holders receive through setOnListItemClickListener when they are created.
     */
    public interface OnListItemClickListener {
        void onItemClick(View view, int index);
    }

}

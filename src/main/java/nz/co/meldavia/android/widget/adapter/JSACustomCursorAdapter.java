/*
 * Binds a CursorAdapter's rows through a wrapper object of type W that is created by reflection in
 * newView and stored in the view's tag. newView picks the layout for the row's view type, builds
 * the wrapper and binds it; bindView later fetches the wrapper from the tag and calls bindRow with
 * the cursor positioned on the row. Item ids can come from a named column instead of the default
 * _id, and binding or reflection errors are logged rather than thrown.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSACustomCursorAdapter<W extends JSACustomRowWrapper> extends CursorAdapter
        implements AbsListView.RecyclerListener, JSAViewTypeIndexedAdapter {

    private final JSAAdapterSelectionMixin selectionMixin;
    private final Class<W> wrapperClass;
    private final Context context;
    /**
     * Optional id column name; when null, getItemId falls back to CursorAdapter's _id handling.
     */
    private final String idColumn;
    private final int[] viewTypes;
    private final LayoutInflater inflater;
    private final JSALogger logger;
    private Constructor<W> contextConstructor;
    private Constructor<W> viewConstructor;

    public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int resId) {
        this(wrapperClass,context,c,new int[] {resId});
    }

    public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resIds) {
        this(wrapperClass,context,c,resIds,null);
    }

    public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resIds, String idColumn) {
        this(wrapperClass,context,c,resIds,idColumn,new JSAAndroidLogger());
    }

    public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resIds, String idColumn, @NonNull JSALogger logger) {
        // CursorAdapter itself requires an _id column in the cursor, even when idColumn names
        // another column.
        super(context,c);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectionMixin = new JSAAdapterSelectionMixin();
        this.wrapperClass = wrapperClass;
        this.context = context;
        this.viewTypes = resIds;
        this.idColumn = idColumn;
        this.logger = logger;
        initWrapperConstructor();
    }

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
            logger.error("JSACustomCursorAdapter","error initialising row wrapper constructor, ensure wrapper class is static: " + wrapperClass,e);
        }
    }

    protected void recycleRow(W row) {}

    protected abstract void bindRow(W row, Cursor cursor);

    @Override
    public List<Integer> getViewTypes() {
        return JSAIntegerUtil.toList(viewTypes);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // If newView could not build a wrapper, the tag is null and bindRow receives null; a
        // RuntimeException it throws is logged.
        W wrapper = (W) view.getTag();
        try {
            bindRow(wrapper, cursor);
        } catch (RuntimeException e) {
            logger.error("JSACustomCursorAdapter","error updating row", e);
        }
    }

    public Context getRowContext() {
        return this.context;
    }

    @Override
    public long getItemId(int position) {
        if(this.idColumn == null) {
            return super.getItemId(position);
        } else {
            Cursor cursor = this.getCursor();
            if(cursor != null && cursor.moveToPosition(position)) {
                // The column index is looked up on every call; a name missing from the cursor
                // throws IllegalArgumentException instead of returning an id.
                int cursorIndex = cursor.getColumnIndexOrThrow(this.idColumn);
                return cursor.getLong(cursorIndex);
            } else {
                // No cursor, or a position the cursor can't reach, gives id 0.
                return 0L;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return viewTypes.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position,convertView,parent);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        // getItemViewType is read at the cursor's position, which CursorAdapter has already moved
        // to the row; the result must index viewTypes, whose length is the type count.
        View view = inflater.inflate(viewTypes[getItemViewType(c.getPosition())], parent, false);

        W wrapper = null;
        try {
            if(contextConstructor != null)
                wrapper = contextConstructor.newInstance(getRowContext(), view);
            else
                wrapper = viewConstructor.newInstance(view);
            view.setTag(wrapper);
        } catch (Exception e) {
            logger.error("JSACustomCursorAdapter","error creating row wrapper, ensure wrapper class is static: " + wrapperClass ,e);
            // Without a wrapper the view is returned unbound and its tag stays null.
            return view;
        }

        try {
            // CursorAdapter.getView calls bindView after newView returns, so a new row is bound
            // twice and bindRow must handle repeated calls.
            bindRow(wrapper,c);
        } catch (RuntimeException e) {
            logger.error("JSACustomCursorAdapter","error updating row", e);
        }

        return view;
    }

    @Override
    public void onMovedToScrapHeap(View retainedView) {
        try {
            // A null tag reaches recycleRow as null; a tag that isn't a row wrapper throws
            // ClassCastException, which is logged.
            recycleRow((W)retainedView.getTag());
        } catch (Exception e) {
            logger.error("JSACustomCursorAdapter","error recycling row", e);
        }
    }

}

/*
 * Feeds a RecyclerView from a Cursor, which must contain an _id column; the row count, item ids
 * and binding are all read from it. Content and data set observers stay registered on whichever
 * cursor is current, and swapCursor moves them across when a new cursor comes in. The dataValid
 * flag gates the count and binding, so an invalidated cursor shows as an empty list. Filtering
 * goes through CursorFilter, which calls runFilterQuery and then replaceCursor, closing the
 * previous cursor.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * A RecyclerView adapter that binds its view holders directly from a cursor
 * @param <VH> a view holder extending JSACustomViewHolder -> binding is done by the abstract bindViewHolderCursor method
 */

public abstract class CursorRecyclerAdapter<VH extends JSACustomViewHolder> extends RecyclerView.Adapter<VH> implements Filterable,
        CursorFilter.CursorFilterClient {
    /**
     * False when there is no cursor or the current one has been invalidated; getItemCount,
     * getItemId and onBindViewHolder all check it.
     */
    private boolean dataValid;
    private int idColumn;
    private Cursor cursor;
    private CursorRecyclerAdapter<VH>.ChangeObserver changeObserver;
    private DataSetObserver dataSetObserver;
    private CursorFilter filter;
    private FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    @Override
    public int getItemCount() {
        if(dataValid && cursor != null)
            return this.cursor.getCount();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        long itemId = 0;
        if(dataValid && cursor != null && cursor.moveToPosition(position))
            itemId = cursor.getLong(idColumn);

        return itemId;
    }

    protected void onContentChanged() { }

    /**
     * Used by the constructor to adopt the first cursor without sending any change notification;
     * it creates the observer instances that swapCursor then reuses for every later cursor.
     */
    void setCursor(Cursor cursor) {
        boolean cursorPresent = cursor != null;

        this.cursor = cursor;
        this.dataValid = cursorPresent;
        // Throws IllegalArgumentException when the cursor lacks an _id column; -1 marks that there
        // is no cursor.
        this.idColumn = cursorPresent?cursor.getColumnIndexOrThrow("_id"):-1;
        this.changeObserver = this.new ChangeObserver();
        this.dataSetObserver = this.new MyDataSetObserver();
        if(cursorPresent) {
            if(this.changeObserver != null) {
                cursor.registerContentObserver(this.changeObserver);
            }

            if(this.dataSetObserver != null) {
                cursor.registerDataSetObserver(this.dataSetObserver);
            }
        }

    }

    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor does nothing and returns null, so replaceCursor closes
        // nothing.
        if(newCursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            int oldCount = this.getItemCount();
            if(oldCursor != null) {
                if(this.changeObserver != null) {
                    oldCursor.unregisterContentObserver(this.changeObserver);
                }

                if(this.dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(this.dataSetObserver);
                }
            }

            this.cursor = newCursor;
            if(newCursor != null) {
                if(this.changeObserver != null) {
                    newCursor.registerContentObserver(this.changeObserver);
                }

                if(this.dataSetObserver != null) {
                    newCursor.registerDataSetObserver(this.dataSetObserver);
                }

                this.idColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                this.notifyDataSetChanged();
            } else {
                this.idColumn = -1;
                this.dataValid = false;
                // getItemCount is already 0 here because dataValid is false, so the count taken
                // before the swap is reported as removed.
                this.notifyItemRangeRemoved(0, oldCount);
            }

            return oldCursor;
        }
    }

    @Override
    public Filter getFilter() {
        if(this.filter == null) {
            this.filter = new CursorFilter(this);
        }

        return this.filter;
    }

    /**
     * Its Handler is created on the constructing thread, so that thread needs a Looper and
     * onChange runs there; changes only reach the onContentChanged hook, which does nothing unless
     * overridden.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            CursorRecyclerAdapter.this.onContentChanged();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        private MyDataSetObserver() {
        }

        /**
         * Fired when the cursor's data set changes; marks the data valid again and rebinds every
         * item.
         */
        public void onChanged() {
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        /**
         * The count is read before clearing dataValid because getItemCount returns 0 afterwards.
         */
        public void onInvalidated() {
            int oldCount = CursorRecyclerAdapter.this.getItemCount();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyItemRangeRemoved(0,oldCount);
        }
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public abstract void bindViewHolderCursor(VH holder, Cursor c);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Normally unreachable while the data is invalid, since getItemCount is then 0; a position
        // the cursor can't reach throws rather than binding stale data.
        if(!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if(!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn\'t move cursor to position " + position);
        } else {
            this.bindViewHolderCursor(holder,this.cursor);
        }
    }

    public CharSequence convertCursorToString(Cursor cursor) {
        return (CharSequence) (cursor == null?"":cursor.toString());
    }

    public Cursor runFilterQuery(CharSequence constraint) {
        // With no query provider the current cursor comes back, which publishResults ignores, so
        // filtering leaves the list unchanged.
        return this.filterQueryProvider != null?this.filterQueryProvider.runQuery(constraint):this.cursor;
    }

    public void replaceCursor(Cursor cursor) {
        // The replaced cursor is closed here, so any cursor handed over through the filter becomes
        // the adapter's to close.
        Cursor oldCursor = this.swapCursor(cursor);
        if(oldCursor != null) {
            oldCursor.close();
        }
    }
}

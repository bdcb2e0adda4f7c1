/*
 * Adapts Android's Filter to any CursorFilterClient. The query runs off the UI thread in
 * performFiltering, and publishResults, back on the UI thread, hands the resulting cursor to the
 * client to swap in.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * A Filter that runs its queries and swaps its results through a CursorFilterClient
 */

public class CursorFilter extends Filter {

    /**
     * Callback that a filtering adapter implements; the filter keeps no cursor of its own and only
     * reads and replaces the client's.
     */
    interface CursorFilterClient {
        CharSequence convertCursorToString(Cursor c);
        Cursor runFilterQuery(CharSequence charSequence);
        Cursor getCursor();
        void replaceCursor(Cursor c);
    }

    // filter implementation
    CursorFilterClient client;

    CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertCursorToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = client.runFilterQuery(constraint);

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint,
                                  FilterResults results) {
        Cursor oldCursor = client.getCursor();

        // A null result or the cursor already shown is skipped, so when the client's query just
        // returns its current cursor nothing is replaced or closed.
        if (results.values != null && results.values != oldCursor) {
            client.replaceCursor((Cursor) results.values);
        }
    }
}

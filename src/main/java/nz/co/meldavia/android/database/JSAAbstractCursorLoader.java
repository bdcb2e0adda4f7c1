package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Abstract loader for cursors.
 */
public abstract class JSAAbstractCursorLoader extends AsyncTaskLoader {

    Cursor cursor;

    public JSAAbstractCursorLoader(Context context) {
        super(context);
    }

    /**
     * This loader owns the cursor it holds. Each delivered cursor replaces the previous one, which
     * is closed afterwards.
     */
    public void deliverCursor(Cursor data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (data != null) {
                data.close();
            }
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        Cursor oldData = cursor;
        // Stored even when not started, so onStartLoading can hand it over later.
        cursor = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more. Do not do this if data is the same as oldData.
        if (oldData != null && oldData != data && !oldData.isClosed()) {
            // Closed only after delivery so the client never sees a closed cursor. The identity
            // check keeps a redelivered cursor open.
            oldData.close();
        }
    }

    @Override
    public void deliverResult(Object data) {
        deliverCursor((Cursor)data);
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately
        if (cursor != null) {
            // Redelivery with the same cursor skips the close step because oldData equals data.
            deliverCursor(cursor);
        }

        if (takeContentChanged() || cursor == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop loading.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current asynchronous load.
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        // A cancelled load's cursor is never delivered, so it is released here.
        Cursor canceled = (Cursor) data;
        if (canceled != null && canceled != cursor && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        // After super.onReset, isReset is true, so any late delivery closes its cursor instead of
        // storing it.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        // At this point we can release the resources associated with 'cursor'.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}

package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import nz.co.meldavia.android.util.JSADatabaseUtil;

/**
 * Loader that runs a raw SQL query on a {@link SQLiteDatabase}.
 */
public class JSASQLiteDatabaseCursorLoader extends AsyncTaskLoader {

    protected String sql;
    protected String[] selectionArgs;
    protected SQLiteDatabase database;

    protected Cursor cursor;

    /**
     * A single observer is shared by every cursor this loader queries, so a change in any of them
     * triggers a reload.
     */
    final Loader<Cursor>.ForceLoadContentObserver forceLoadObserver = new Loader.ForceLoadContentObserver();

    public JSASQLiteDatabaseCursorLoader(Context context, String sql, String[] selectionArgs, SQLiteDatabase database) {
        super(context);
        this.sql = sql;
        this.selectionArgs = selectionArgs;
        this.database = database;
    }

    public void deliverCursor(Cursor cursor) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        Cursor oldData = this.cursor;
        // The loader owns whatever cursor it holds and closes it on replacement or reset.
        this.cursor = cursor;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client. The superclass method does this for us.
            super.deliverResult(cursor);
        }

        // Invalidate the old cursor as we don't need it any more. Do not do this if data is the same as oldData.
        if (oldData != null && oldData != cursor && !oldData.isClosed()) {
            // Closed only after delivery, so the client has switched to the new cursor first. A
            // redelivered identical cursor stays open.
            JSADatabaseUtil.closeCursor(oldData);
        }
    }

    void registerObserver(Cursor cursor, ContentObserver observer) {
        // Always registers the shared forceLoadObserver; the observer argument is not used.
        cursor.registerContentObserver(this.forceLoadObserver);
    }

    @Override
    public void onCanceled(Object data) {
        // A load that was cancelled still produced a cursor, and nobody else will close it.
        releaseCursor((Cursor)data);
    }

    /**
     * The new SQL applies only to the next query. Nothing here starts a reload.
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    /**
     * Releases a cursor from use.
     */
    public void releaseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            JSADatabaseUtil.closeCursor(cursor);
        }
    }

    @Override
    public void deliverResult(Object data) {
        deliverCursor((Cursor)data);
    }

    @Override
    public Object loadInBackground() {
        return query();
    }

    /**
     * Performs the actual query.
     */
    public Cursor query() {
        // A null sql yields a null result, and onStartLoading then forces a load again on every
        // start.
        Cursor cursor =  sql != null ? database.rawQuery(this.sql, this.selectionArgs) : null;

        if (cursor != null) {
            // getCount runs the query on the background thread instead of on first access from the
            // UI.
            cursor.getCount(); // runs the query now

            registerObserver(cursor, this.forceLoadObserver);
        }

        return cursor;
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately
        if (cursor != null) {
            deliverCursor(cursor);
        }

        // A null cursor always forces a load, including when the last query returned null.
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
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'cursor'.
        if (cursor != null && !cursor.isClosed()) {
            JSADatabaseUtil.closeCursor(cursor);
        }

        // Cleared so a later start, if any, reloads instead of delivering a closed cursor.
        cursor = null;
    }

    public static class CloneableCursorLoader extends JSASQLiteDatabaseCursorLoader {

        public CloneableCursorLoader(Context context, String sql, String[] selectionArgs, SQLiteDatabase database) {
            super(context, sql, selectionArgs, database);
        }

        /* JavaDoc in parent */
        @Override
        public JSACursorProxy.CloneableCursorProxy query() {
            Cursor cursor = super.query();

            if (cursor != null) {
                // Wraps the result so a caller can rerun the same query later through cloneQuery.
                // The observer stays registered on the inner cursor.
                return new JSACursorProxy.CloneableCursorProxy(cursor, this.sql, this.selectionArgs);
            }

            return null;
        }

        @Override
        public void onCanceled(Object data) {
            super.releaseCursor((Cursor)data);
        }

        @Override
        public void deliverResult(Object data) {
            super.deliverCursor((Cursor)data);
        }

        @Override
        public Object loadInBackground() {
            return query();
        }
    }
}

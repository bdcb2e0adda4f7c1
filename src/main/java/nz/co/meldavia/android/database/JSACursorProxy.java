/*
 * Wrappers around a Cursor that keep a direct reference to it. The SQLite variant returns that
 * cursor as an SQLiteCursor. The cloneable variant keeps its SQL and arguments so the same query
 * can be run again on a database. The background variant closes through the database utility.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;

/**
 * Proxy class to cursors. Adds no extra functionality.
 */
@SuppressLint("NewApi")
public class JSACursorProxy extends CursorWrapper {

    /**
     * Kept alongside CursorWrapper's own state so callers and subclasses can get back the exact
     * instance passed in.
     */
    private final Cursor cursor;

    public JSACursorProxy(Cursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    @SuppressLint("NewApi")
    public Cursor getWrappedCursor() {
        return cursor;
    }

    public static class SQLiteCursorProxy extends JSACursorProxy {

        public SQLiteCursorProxy(SQLiteCursor cursor) {
            super(cursor);
        }

        public SQLiteCursor getSqliteCursor() {
            return (SQLiteCursor)super.getWrappedCursor();
        }

        @Override
        public Cursor getWrappedCursor() {
            return getSqliteCursor();
        }
    }

    public static class CloneableCursorProxy extends JSACursorProxy {

        protected final String sql;
        protected final String[] selectionArgs;

        public CloneableCursorProxy(Cursor cursor, String sql, String[] selectionArgs) {
            super(cursor);
            this.sql = sql != null ? new String(sql) : null;
            this.selectionArgs = selectionArgs != null ? JSAArrayUtil.copyArrayAs(selectionArgs, String.class) : null;
        }

        public JSACursorProxy.CloneableCursorProxy cloneQuery(SQLiteDatabase db) {
            // Runs on whichever database is passed in, which need not be the one that produced
            // this cursor.
            Cursor cursor = db.rawQuery(this.sql, this.selectionArgs);

            if (cursor != null) {
                // Calling getCount makes the query execute here rather than on first row access.
                cursor.getCount(); // runs the query now
            }

            // The returned proxy carries the same SQL and arguments, so it can itself be cloned
            // again. A null cursor from rawQuery is still wrapped.
            return new CloneableCursorProxy(cursor, sql != null ? new String(sql) : null, this.selectionArgs != null ? JSAArrayUtil.copyArrayAs(this.selectionArgs, String.class) : null);
        }
    }

    public static class BackgroundCursorProxy extends JSACursorProxy {

        public BackgroundCursorProxy(Cursor cursor) {
            super(cursor);
        }

        @Override
        public void close() {
            Cursor cursor = getWrappedCursor();

            // When background proxies are nested, close passes down the chain until a plain cursor
            // reaches closeCursor.
            if (cursor instanceof JSACursorProxy.BackgroundCursorProxy) {
                ((JSACursorProxy.BackgroundCursorProxy) cursor).close();
            } else {
                JSADatabaseUtil.closeCursor(cursor);
            }
        }
    }
}

/*
 * An SQLiteOpenHelper that caches the database handed to its configure, create, upgrade and
 * downgrade callbacks. While that open is in progress, getReadableDatabase and getWritableDatabase
 * return the cached instance instead of re-entering the framework's open. onOpen clears the cache
 * once opening finishes. Subclasses can enable foreign keys by overriding shouldEnableForeignKeys.
 */
package nz.co.meldavia.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * SQLite open helper class.
 *
 */
public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public static final class DefaultConfig extends JSASQLiteOpenHelperUtil.DefaultConfigImpl {
        public DefaultConfig(Context context, String name, int version) {
            super(context, name, version);
        }
    }

    protected static final class ExternalStorageConfig extends JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl {
    }

    protected static final class ImportFromAssetsConfig extends JSASQLiteOpenHelperUtil.ImportFromAssetsConfigImpl {
    }

    public JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
        // The framework receives a context wrapper built from the config rather than a plain
        // context. The name, cursor factory and version come directly from the config.
        super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(), config.getCursorFactory(), config.getVersion());
    }

    protected boolean shouldEnableForeignKeys() {
        return false;
    }

    @TargetApi(16)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        this.database = db;
        super.onConfigure(db);
    }

    @TargetApi(11)
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.database = db;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Clearing the cache after opening makes later calls go back through the framework's own
        // open path.
        this.database = null;

        // Foreign keys are switched on at each open, only for a writable connection and only when
        // a subclass opts in.
        if (!db.isReadOnly() && shouldEnableForeignKeys()) {
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            // No open is in progress, so the framework opens the database. The finally clears any
            // reference set by callbacks during that call, whether the open succeeds or throws.
            if (this.database == null) {
                try {
                    return super.getReadableDatabase();
                } finally {
                    // A failed open leaves no closed database behind for later calls.
                    this.database = null;
                }
            } else {
                // Reached from inside an open callback such as onCreate, where calling the
                // framework method again would re-enter the open already under way.
                return this.database;
            }
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            if (this.database == null) {
                try {
                    return super.getWritableDatabase();
                } finally {
                    // A failed open leaves no closed database behind for later calls.
                    this.database = null;
                }
            } else {
                return this.database;
            }
        }
    }
}

package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Base {@link JSASQLiteOpenHelper} that supports generic {@link JSATypedDbBase}s
 * using generic types to assist handling generic data.
 *
 */
public abstract class JSATypedDbHelper extends JSASQLiteOpenHelper {

    protected final Map<Class<?>, JSATypedDbBase<?>> typedDbs;

    public JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(config);
        // Called from the constructor before subclass fields are set, so createTableMap must not
        // rely on them.
        this.typedDbs = createTableMap(config.getContext(), config.getVersion());
        if (!isValidTableMap(typedDbs)) {
            throw new IllegalArgumentException("table map must be non null and have matching class pairs");
        }
    }

    /**
     * Matches either a key class or a table's own runtime class, returning the first hit in map
     * iteration order.
     */
    private static <T> JSATypedDbBase<T> findTypedDb(JSATypedDbHelper helper, Class<T> dataType) {

        for (Class<?> cls : helper.typedDbs.keySet()) {
            JSATypedDbBase<?> typedDb = helper.typedDbs.get(cls);

            if (cls.equals(dataType)) {
                return (JSATypedDbBase<T>)typedDb;
            } else if (typedDb.getClass().equals(dataType)) {
                return (JSATypedDbBase<T>)typedDb;
            }
        }

        return null;
    }

    /**
     * Validates the table map to ensure that keys are set and represent the same class types as their values.
     *
     * @param tableMapping
     *                  the mapping of classes to representing tables
     * @return
     *                  true if the mapping is valid otherwise false.
     */
    protected static boolean isValidTableMap(Map<Class<?>, JSATypedDbBase<?>> tableMapping) {
        if (tableMapping == null) {
            return false;
        }

        for (Class<?> cls : tableMapping.keySet()) {
            if (cls == null) {
                // at least one key is null
                return false;
            }

            if (tableMapping.get(cls) == null) {
                // at least one value is null
                return false;
            }

            // Each key must equal the item class its table reports, so lookup by item class
            // returns a table of that type.
            if (!cls.equals(tableMapping.get(cls).mItemCls)) {
                // at least one key is a different type to the JSATypedDb item type.
                return false;
            }
        }

        return true;
    }

    /* Creates the mapping of item classes to their tables. */
    protected abstract Map<Class<?>, JSATypedDbBase<?>> createTableMap(Context context, int version);

    @SuppressWarnings("unchecked")
    public <T> JSATypedDbBase<T> getTypedDb(Class<T> dataType) {
        // Searches this helper first, then any additional helpers in list order.
        JSATuple<?, ?> tuple = findTypedDbWithHelper(dataType);

        if (tuple != null) {
            JSATypedDbBase<?> typedDb = (JSATypedDbBase<?>)tuple.getSecond();
            return (JSATypedDbBase<T>)typedDb;
        }

        return null;
    }

    /**
     * Gets additional {@link JSATypedDbHelper} instances that are searched for typed dbs.
     *
     * @return
     *      a list of additional {@link JSATypedDbHelper}s or null if there are none.
     */
    protected List<JSATypedDbHelper> getAdditionalHelpers() {
        // A null or empty list means only this helper's tables are searched.
        return null;
    }

    /**
     * @see #getTypedDb(Class)
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> findTypedDbWithHelper( @NonNull Class<T> dataType) {

        JSATypedDbBase<T> typedDb = findTypedDb(this, dataType);

        if (typedDb != null) {
            return new JSATuple<>(this, typedDb);
        }

        // get inter database relations

        List<JSATypedDbHelper> multiDbHelpers = getAdditionalHelpers();

        if (multiDbHelpers == null || multiDbHelpers.size() == 0) {
            return null;
        }

        // look for the first helper that has a data type handled.
        for (JSATypedDbHelper h : multiDbHelpers) {
            typedDb = findTypedDb(h, dataType);

            if (typedDb != null) {
                return new JSATuple<>(h, typedDb);
            }
        }

        // could not find a typedDb instance
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        super.onCreate(db);

        // All tables are created in one transaction, so a failure in any of them leaves none
        // created.
        db.beginTransaction();
        try {
            for (Class<?> key : typedDbs.keySet()) {
                typedDbs.get(key).createTable(db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // Every table upgrades inside one transaction; if any step throws, none of the upgrade is
        // committed.
        db.beginTransaction();
        try {
            for (Class<?> key : typedDbs.keySet()) {
                typedDbs.get(key).upgradeTable(db, oldVersion, newVersion);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

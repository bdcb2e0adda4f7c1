/*
 * Maps one class to one SQLite table by reflection. The constructor reads the annotated fields
 * once, superclass first, into the column list, the derived-value list and the key. Writing turns
 * the fields into ContentValues through putValue, and reading rebuilds an item through readValue.
 * Both use the helper's getTypedDb to treat a field whose class has its own typed table as a
 * reference by key. Methods named in annotations are found by reflection on the table class, so a
 * table subclass declares them as static methods.
 */
package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * A table whose rows are the objects of one class: each field of the class annotated with
 * {@link DatabaseColumn} is a column, the primary key column holds the row's id, and a field whose
 * class has a table of its own in the same {@link JSATypedDbHelper} holds the id of that row.
 * Fields annotated with {@link DatabaseDerivedValue} are filled after a row is loaded.
 * <p>
 * Column values: strings as TEXT, whole numbers and booleans (0 or 1) as INTEGER, decimals as
 * REAL, enum constants by name as TEXT, dates as TEXT "yyyy-MM-dd HH:mm:ss.SSS" in UTC, byte arrays
 * as BLOB.
 * </p>
 */
public abstract class JSATypedDbBase<T> extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams> {

    /**
     * A column of the table.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseColumn {
        /** The column name. */
        String name();

        /** The primary key; an Integer or Long key is given by the database on insert. */
        boolean primaryKey() default false;

        /** UNIQUE. */
        boolean unique() default false;

        /** NOT NULL. */
        boolean notNull() default false;

        /** The default value, as text ("" for none); a null field is inserted as this value. */
        String defaultValue() default "";

        /**
         * The name of a static method of the table class, taking the item, whose result is the
         * value written on insert (the field is set to it too).
         */
        String valueMethod() default "";
    }

    /**
     * A field set after each load from the result of the named static method of the table class,
     * taking the item and the database. Fields are filled in the order they are declared.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseDerivedValue {
        /** The method name. */
        String method();
    }

    public static class TypedQueryParams extends JSADbBase.QueryParams {
    }

    public static class TypedUpdateParams extends JSADbBase.UpdateParams {

        /** The value methods ({@link DatabaseColumn#valueMethod()}) also run on update. */
        public static final int FLAG_GENERATE_ON_UPDATE = 1;

        /**
         * A bit mask; only FLAG_GENERATE_ON_UPDATE is read, by getContentValuesForUpdate.
         */
        public final int flags;

        public TypedUpdateParams(int flags) {
            this.flags = flags;
        }
    }

    /**
     * Fixed width and zero padded, so stored dates sort as text in time order; the epoch is
     * written as 1970-01-01 00:00:00.000.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    protected final JSATypedDbHelper mDbHelper;
    protected final Class<T> mItemCls;
    protected final int mVersion;

    /**
     * Column order, superclass fields before subclass fields, sets both the CREATE TABLE column
     * order and the order in which fields are filled on load.
     */
    private final List<JSATuple<Field, DatabaseColumn>> columns = new ArrayList<>();
    private final List<JSATuple<Field, DatabaseDerivedValue>> derivedValues = new ArrayList<>();
    private final JSATuple<Field, DatabaseColumn> primaryKey;

    public JSATypedDbBase(JSATypedDbHelper dbHelper, Class<T> itemCls, int version) {
        mDbHelper = dbHelper;
        mItemCls = itemCls;
        mVersion = version;

        JSATuple<Field, DatabaseColumn> key = null;
        List<Class<?>> hierarchy = new ArrayList<>();
        // Inserting each class at the front builds the chain from the topmost superclass below
        // Object down to itemCls.
        for (Class<?> cls = itemCls; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            hierarchy.add(0, cls);
        }
        for (Class<?> cls : hierarchy) {
            for (Field field : cls.getDeclaredFields()) {
                DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
                DatabaseDerivedValue derived = field.getAnnotation(DatabaseDerivedValue.class);
                if (column == null && derived == null) {
                    continue;
                }
                // Lets the later reads and writes reach private fields without an
                // IllegalAccessException.
                field.setAccessible(true);
                if (column != null) {
                    JSATuple<Field, DatabaseColumn> tuple = new JSATuple<>(field, column);
                    columns.add(tuple);
                    // If several fields are marked as primary key, the last one found becomes the
                    // key.
                    if (column.primaryKey()) {
                        key = tuple;
                    }
                } else {
                    // A field carrying both annotations is treated only as a column.
                    derivedValues.add(new JSATuple<>(field, derived));
                }
            }
        }
        if (key == null) {
            // The key names the unique column and identifies rows, so construction fails at once
            // without one.
            throw new IllegalArgumentException("no primary key column in " + itemCls.getName());
        }
        primaryKey = key;
    }

    // region table

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateTableSQL(true));
    }

    /**
     * Creates the table if it does not exist, and adds the columns that the table lacks.
     */
    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A missing table is created whole, keys included, and nothing more is needed.
        if (!isExistingTable(db, getTableName())) {
            createTable(db);
            return;
        }
        // read once: a cached "SELECT *" can keep the column list from before an ALTER TABLE
        List<String> existing = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + getTableName() + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        // Only adds columns: existing ones keep their old definition even if the annotation
        // changed, and columns no longer declared stay in the table.
        for (JSATuple<Field, DatabaseColumn> column : columns) {
            if (!existing.contains(column.second().name())) {
                // Passing withKey as false leaves out PRIMARY KEY and UNIQUE, which SQLite's ADD
                // COLUMN does not accept.
                db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + buildColumnDefinition(column, false));
            }
        }
    }

    protected String buildCreateTableSQL(boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        // createTable always asks for this, so calling it on an existing table does nothing.
        if (ifNotExists) {
            sql.append("IF NOT EXISTS ");
        }
        sql.append(getTableName()).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(buildColumnDefinition(columns.get(i), true));
        }
        return sql.append(")").toString();
    }

    private String buildColumnDefinition(JSATuple<Field, DatabaseColumn> column, boolean withKey) {
        DatabaseColumn annotation = column.second();
        Class<?> type = column.first().getType();
        StringBuilder definition = new StringBuilder(annotation.name()).append(' ').append(getSqlType(type));
        // A key field declared as Long gets the key marker and the autoincrement marker; a
        // primitive long key gets only the key marker.
        if (annotation.primaryKey() && withKey) {
            definition.append(' ').append(SQLITE_PRIMARY_KEY);
            // Only boxed keys can be null before insert, which is when insertItemReturningRowId
            // fills in the generated id.
            if (type == Integer.class || type == Long.class) {
                definition.append(' ').append(SQLITE_AUTOINCREMENT);
            }
        }
        if (annotation.unique() && withKey) {
            definition.append(' ').append(SQLITE_UNIQUE);
        }
        if (annotation.notNull()) {
            definition.append(' ').append(SQLITE_NOT_NULL);
        }
        if (annotation.defaultValue().length() != 0) {
            // The default is written as a SQL literal converted by the field's type, not as the
            // raw text.
            definition.append(" DEFAULT ").append(toSqlLiteral(type, annotation.defaultValue()));
        }
        return definition.toString();
    }

    private String getSqlType(Class<?> type) {
        // Enums and dates are TEXT because putValue stores an enum's name and a formatted date
        // string.
        if (type == String.class || type.isEnum() || type == Date.class) {
            return SQLITE_TEXT;
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return SQLITE_REAL;
        }
        if (type == byte[].class) {
            return SQLITE_BLOB;
        }
        // whole numbers, booleans and references to rows of other tables
        return SQLITE_INTEGER;
    }

    private String toSqlLiteral(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            // Booleans are stored as 0 or 1, so a default of true in any letter case becomes 1 and
            // any other text becomes 0.
            return Boolean.parseBoolean(value) ? "1" : "0";
        }
        if (SQLITE_TEXT.equals(getSqlType(type))) {
            // Single quotes are doubled so the text stays one literal: it's becomes 'it''s'.
            return "'" + value.replace("'", "''") + "'";
        }
        // Numeric defaults are used as written.
        return value;
    }

    /** Deletes every row. */
    public int deleteAll() {
        return deleteAllRows(mDbHelper.getWritableDatabase());
    }

    // endregion

    // region keys

    @Override
    protected String getUniqueColumnName() {
        return primaryKey.second().name();
    }

    @Override
    protected String getUniqueId(T item) {
        // Gives null for a boxed key not yet set, and the number's text otherwise; for example, 42
        // becomes "42".
        Object id = getFieldValue(primaryKey.first(), item);
        return id != null ? id.toString() : null;
    }

    /**
     * Inserts the item and, when its key is given by the database, sets the new row's id on it.
     */
    @Override
    public long insertItemReturningRowId(T item, SQLiteDatabase db, TypedUpdateParams updateParams) {
        long rowId = super.insertItemReturningRowId(item, db, updateParams);
        // Only a key that was still null is filled, and -1 means the insert failed, so nothing is
        // set then.
        if (rowId != -1 && getFieldValue(primaryKey.first(), item) == null) {
            Object id = rowId;
            if (primaryKey.first().getType() == Integer.class) {
                // Field.set does not convert a Long for an Integer field, so the row id is
                // narrowed first.
                id = (int) rowId;
            }
            setFieldValue(primaryKey.first(), item, id);
        }
        return rowId;
    }

    // endregion

    // region writing

    @Override
    protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, TypedUpdateParams updateParams) {
        // Insert always runs the value methods, unlike update, which needs the flag.
        ContentValues values = getContentValues(item, true);
        Object id = getFieldValue(primaryKey.first(), item);
        // A primitive key reads as 0 rather than null, so it is always written explicitly.
        if (id != null) {
            putValue(values, primaryKey.second().name(), id);
        }
        return values;
    }

    @Override
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, TypedUpdateParams updateParams) {
        // Runs the value methods only when params are given and their flag bit is set; for
        // example, flags 1 runs them and flags 0 does not.
        return getContentValues(item, updateParams != null && (updateParams.flags & TypedUpdateParams.FLAG_GENERATE_ON_UPDATE) != 0);
    }

    private ContentValues getContentValues(T item, boolean generate) {
        ContentValues values = new ContentValues();
        for (JSATuple<Field, DatabaseColumn> column : columns) {
            Field field = column.first();
            DatabaseColumn annotation = column.second();
            if (annotation.primaryKey()) {
                // the key is given on insert and selects the row on update
                continue;
            }
            // The generated value is stored on the item first and then read back like any other
            // field, so the item and the row agree.
            if (generate && annotation.valueMethod().length() != 0) {
                setFieldValue(field, item, invokeTableMethod(annotation.valueMethod(), item));
            }
            Object value = getFieldValue(field, item);
            if (value == null && annotation.defaultValue().length() != 0) {
                // left out so the column default applies
                continue;
            }
            // A null field with no default is written as NULL.
            putValue(values, annotation.name(), value);
        }
        return values;
    }

    private void putValue(ContentValues values, String name, Object value) {
        // Dispatches on the value's runtime class, not the field's type; a value matching none of
        // the known types must be an item of another typed table.
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Enum) {
            values.put(name, ((Enum<?>) value).name());
        } else if (value instanceof Date) {
            values.put(name, newDateFormat().format((Date) value));
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Short and Byte values are widened to int, matching the integer reads in readValue.
            values.put(name, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else {
            // A reference is stored as the other table's key for that item, taken as text from
            // getUniqueId, so an item with no key yet writes NULL.
            JSATypedDbBase<Object> reference = getReferenceDb(value.getClass());
            if (reference == null) {
                throw new IllegalArgumentException("no column type for " + value.getClass().getName() + " in " + name);
            }
            values.put(name, reference.getUniqueId(value));
        }
    }

    // endregion

    // region reading

    @Override
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId, TypedQueryParams queryParams) {
        // The item comes from the no-argument constructor, so fields without a matching cursor
        // column keep whatever that constructor set.
        T item = newItem();
        for (JSATuple<Field, DatabaseColumn> column : columns) {
            int index = cursor.getColumnIndex(column.second().name());
            if (index == -1) {
                // A column missing from the cursor's projection is skipped rather than failing, so
                // partial queries load partial items.
                continue;
            }
            Field field = column.first();
            Object value = readValue(cursor, index, field.getType(), db, useRowId);
            // Field.set rejects null for a primitive field, so a NULL column leaves such a field
            // at its constructed value.
            if (value != null || !field.getType().isPrimitive()) {
                setFieldValue(field, item, value);
            }
        }
        // Derived values run after every column is read, so their methods see the loaded item, and
        // with the database passed they may query further.
        for (JSATuple<Field, DatabaseDerivedValue> derived : derivedValues) {
            setFieldValue(derived.first(), item, invokeTableMethod(derived.second().method(), item, db));
        }
        return item;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object readValue(Cursor cursor, int index, Class<?> type, SQLiteDatabase db, boolean useRowId) {
        if (cursor.isNull(index)) {
            // Checked before any type, so NULL gives null for every type, references included.
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == byte.class || type == Byte.class) {
            // Cursor has no byte getter, so the int is read and narrowed.
            return (byte) cursor.getInt(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        if (type.isEnum()) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
            return Enum.valueOf((Class) type, cursor.getString(index));
        }
        if (type == Date.class) {
            try {
                // Parsed with the same UTC pattern used for writing, so a date comes back as the
                // same instant to the millisecond.
                return newDateFormat().parse(cursor.getString(index));
            } catch (ParseException e) {
                throw new IllegalStateException("invalid date in " + getTableName() + ": " + cursor.getString(index), e);
            }
        }
        JSATypedDbBase<Object> reference = getReferenceDb(type);
        if (reference == null) {
            throw new IllegalArgumentException("no column type for " + type.getName() + " in " + getTableName());
        }
        // The stored key is read as text and the referenced table loads its own item, which may
        // follow references of its own.
        return reference.getItem(cursor.getString(index), db, useRowId);
    }

    private T newItem() {
        try {
            Constructor<T> constructor = mItemCls.getDeclaredConstructor();
            constructor.setAccessible(true);
            // The no-argument constructor may be private because setAccessible is called first;
            // any failure, including a constructor that throws, becomes IllegalStateException.
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + mItemCls.getName() + " without arguments", e);
        }
    }

    // endregion

    // region reflection

    @SuppressWarnings("unchecked")
    private JSATypedDbBase<Object> getReferenceDb(Class<?> type) {
        // With no helper there are no references, and putValue and readValue then reject the type.
        return mDbHelper != null ? (JSATypedDbBase<Object>) mDbHelper.getTypedDb(type) : null;
    }

    private static DateFormatHolder dateFormats = new DateFormatHolder();

    private static SimpleDateFormat newDateFormat() {
        return dateFormats.get();
    }

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing, so each thread gets its
     * own UTC instance using US digits.
     */
    private static final class DateFormatHolder extends ThreadLocal<SimpleDateFormat> {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    }

    private static Object getFieldValue(Field field, Object item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }

    private static void setFieldValue(Field field, Object item, Object value) {
        try {
            field.set(item, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot write " + field, e);
        }
    }

    /** Calls the static method of this table's class (or a superclass) with the item (and database). */
    private Object invokeTableMethod(String name, T item, SQLiteDatabase... db) {
        // Parameter types must match exactly: the method takes the item class itself, plus
        // SQLiteDatabase when one is passed, as for derived values.
        Class<?>[] parameterTypes = db.length == 0 ? new Class<?>[]{mItemCls} : new Class<?>[]{mItemCls, SQLiteDatabase.class};
        // Starts at the runtime table class, so a subclass method hides one of the same name in a
        // superclass.
        for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(name, parameterTypes);
                // A non-static method with the matching signature is passed over, and the search
                // goes on in the superclass.
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                method.setAccessible(true);
                return db.length == 0 ? method.invoke(null, item) : method.invoke(null, item, db[0]);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (Exception e) {
                // An exception thrown inside the called method also arrives here, wrapped as
                // InvocationTargetException.
                throw new IllegalStateException("error calling " + name + " of " + getClass().getName(), e);
            }
        }
        // Reached once the walk passes Object without a match.
        throw new IllegalStateException("no static method " + name + " in " + getClass().getName());
    }

    // endregion
}

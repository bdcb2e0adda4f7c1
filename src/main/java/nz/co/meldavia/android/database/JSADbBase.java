/*
 * Maps rows of one SQLite table to items of type T for Android code. Subclasses supply the table
 * name, the key column(s), an item's key values, row-to-item loading and item-to-ContentValues
 * conversion. From these the base builds selection strings and runs inserts, updates, deletes and
 * queries through SQLiteDatabase. Batch writes go through processItems, which puts every item in
 * one transaction, or through processChunkedItems, which splits the work into time-boxed
 * transactions with sleeps between them. Static helpers build index SQL, read sqlite_master and
 * print cursors as fixed-width text tables.
 */
package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * T is the item type stored in one row. Q and U carry subclass-defined options that are passed on
 * to the load and ContentValues hooks. Overloads that take no options pass null.
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {

  /**
   * Log tag used when a batch write fails and its exception is logged.
   */
  private static final String TAG = "JSADbBase";

  // the minimum/default amount of time allowed per chunk processing operation ('insertChunkedItems', etc)
  protected final static long MIN_CHUNK_OPERATION_TIME = 100;
  /**
   * processChunkedItems raises any smaller requested chunk time to the minimum, so each chunk gets
   * at least 100 ms of work.
   */
  protected final static long DEFAULT_CHUNK_OPERATION_TIME = 1000;

  // the minimum/default amount of time that must elapse between chunk processing operations
  protected final static long MIN_CHUNK_SLEEP_TIME = 100;
  /**
   * The sleep follows every chunk, including the last one. A requested value below the minimum is
   * raised to it.
   */
  protected final static long DEFAULT_CHUNK_SLEEP_TIME = 500;

  // the minimum size of a chunk
  protected final static int MIN_CHUNK_SIZE = 1;

  /**
   * Fixed at construction. When true, loadItemsFromCursor, processItems and processChunkedItems
   * write start and completion timings through JSALogUtil.
   */
  protected final boolean mLogTimings;

  /**
   * Keyword fragments for the type half of the (name, type) tuples given to buildCreateTableSQL.
   * For example, SQLITE_TEXT and SQLITE_NOT_NULL joined by a space give "TEXT NOT NULL".
   */
  protected final static String SQLITE_AUTOINCREMENT = "AUTOINCREMENT";
  protected final static String SQLITE_BLOB = "BLOB";
  protected final static String SQLITE_INTEGER = "INTEGER";
  protected final static String SQLITE_NOT_NULL = "NOT NULL";
  protected final static String SQLITE_PRIMARY_KEY = "PRIMARY KEY";
  protected final static String SQLITE_REAL = "REAL";
  protected final static String SQLITE_TEXT = "TEXT";
  protected final static String SQLITE_UNIQUE = "UNIQUE";

  // constants used for chunked and non-chunked item processing
  protected final static int PROCESS_INSERT = 0;
  /**
   * These codes pick the branch of the switch in processItems and processChunkedItems. Any other
   * code leaves success false, so the first item fails and that transaction is rolled back.
   */
  protected final static int PROCESS_INSERT_OR_UPDATE = 1;
  protected final static int PROCESS_INSERT_OR_IGNORE = 2;
  protected final static int PROCESS_UPDATE = 3;

  /**
   * A null table, index or column array, or an empty column array, throws
   * IllegalArgumentException. Example: table "users", index "name_idx", unique and ifNotExists
   * true, columns {"last","first"} give "CREATE UNIQUE INDEX IF NOT EXISTS name_idx ON users
   * (last, first);".
   */
  public static String buildCreateIndexSQL(String tableName, String indexName, boolean unique, boolean ifNotExists, String... columnNames) {

    if (tableName == null || indexName == null || columnNames == null || columnNames.length == 0)
      throw new IllegalArgumentException();

    String sql = "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + (ifNotExists ? "IF NOT EXISTS " : "");
    sql += indexName + " ON " + tableName + " (" + JSAArrayUtil.joinArray(columnNames, ", ") + ");";
    return sql;
  }

  /**
   * The index name comes from getCreateIndexName, so columns {"last","first"} produce an index
   * called "last_first_idx". The drop helpers derive the same name.
   */
  public static String buildCreateIndexSQL(String tableName, boolean unique, boolean ifNotExists, String... columnNames) {

    if (tableName == null || columnNames == null || columnNames.length == 0)
      throw new IllegalArgumentException();

    return buildCreateIndexSQL(tableName, getCreateIndexName(columnNames), unique, ifNotExists, columnNames);
  }

  /**
   * Takes no table name, because an SQLite index name is unique across the whole database. The
   * name is built the same way as getCreateIndexName, so ifExists true with {"a","b"} gives "DROP
   * INDEX IF EXISTS a_b_idx".
   */
  public static String buildDropIndexSQL(boolean ifExists, String... columnNames) {

    if (columnNames == null || columnNames.length == 0)
      throw new IllegalArgumentException();

    String sql = "DROP INDEX " + (ifExists ? "IF EXISTS " : " ") + JSAArrayUtil.joinArray(columnNames, "_") + "_idx";
    return sql;
  }

  public static String buildDropIndexSQL(String... columnNames) {

    // Without IF EXISTS, SQLite reports an error when the index is missing.
    return buildDropIndexSQL(false, columnNames);
  }

  /**
   * Builds an AND of equality terms. Each null value becomes "IS NULL" with no placeholder, so
   * callers must pass as arguments only the non-null values, in the same order. Example: names
   * {"a","b"} with values {"x", null} give "a = ?  AND b IS NULL " with the single argument "x".
   * Arrays of unequal length throw IllegalArgumentException.
   */
  private String buildWhereClauseForEqualColumns(String[] columnNames, String[] columnValues) {

    if (columnNames == null || columnValues == null || columnNames.length != columnValues.length)
      throw new IllegalArgumentException();

    List<String> whereClauseItems = new ArrayList<>();

    for (int i = 0; i < columnNames.length; i++)
      whereClauseItems.add(columnValues[i] != null ? columnNames[i] + " = ? " : columnNames[i] + " IS NULL ");

    String whereClause = JSAArrayUtil.joinCollection(whereClauseItems, " AND ");
    return whereClause;
  }

  public static void dropTable(SQLiteDatabase db, String tableName) {

    dropTable(db, tableName, false);
  }

  /**
   * Without ifExists, dropping a table that does not exist makes execSQL throw.
   */
  public static void dropTable(SQLiteDatabase db, String tableName, boolean ifExists) {

    db.execSQL("DROP TABLE" + (ifExists ? " IF EXISTS" : "") + " '" + tableName + "'");

  }

  /**
   * Removes every row from every table that sqlite_master lists, but keeps the table definitions.
   */
  public static void emptyTables(SQLiteDatabase db) {

    Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);

    try {

      // The table name is read from the "name" column of sqlite_master and passed to delete.
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

        String tableName = cursor.getString(cursor.getColumnIndex("name"));

        // A null where clause deletes all rows of that table.
        db.delete(tableName, null, null);
      }

    } finally {

      cursor.close();
    }
  }

  /**
   * Example: {"a","b"} gives "a_b_idx". buildCreateIndexSQL and buildDropIndexSQL use this naming
   * so the two stay paired.
   */
  public static String getCreateIndexName(String... columnNames) {

    return JSAArrayUtil.joinArray(columnNames, "_") + "_idx";
  }

  /**
   * Copies every row into a map from column name to string value. SQL NULL is stored as a null
   * value. An empty cursor gives an empty list. The cursor is left after the last row and is not
   * closed, so the caller still owns it.
   */
  public static List<Map<String, String>> getCursorValues(Cursor cursor) {

    if (cursor == null)
      throw new IllegalArgumentException();

    List<Map<String, String>> result = new ArrayList<>();

    String[] columnNames = cursor.getColumnNames();

    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {

      Map<String, String> rowValues = new HashMap<>();

      for (String columnName : columnNames) {

        int columnIndex = cursor.getColumnIndex(columnName);

        rowValues.put(columnName, cursor.getString(columnIndex));
      }

      result.add(rowValues);

      cursor.moveToNext();
    }

    return result;
  }

  /**
   * Returns every table sqlite_master lists, in cursor order. A null or closed database throws
   * IllegalArgumentException rather than returning an empty list.
   */
  public static List<String> getExistingTableNames(SQLiteDatabase db) {

    if (db == null || !db.isOpen())
      throw new IllegalArgumentException();

    List<String> result = new ArrayList<>();

    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", new String[]{});

    try {

      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {

        String pkg = cursor.getString(cursor.getColumnIndex("name"));

        result.add(pkg);

        cursor.moveToNext();
      }

    } finally {

      cursor.close();
    }

    return result;
  }

  /**
   * Runs SELECT * only to read the column names of the result; no row has to exist. An unknown
   * table makes rawQuery throw. A missing column gives getColumnIndex -1 and so false.
   */
  public static boolean isExistingColumn(SQLiteDatabase db, String tableName, String columnName) {

    if (db == null || !db.isOpen())
      throw new IllegalArgumentException();

    Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);

    boolean result;

    try {

      int columnIndex = cursor.getColumnIndex(columnName);

      result = columnIndex != -1;

    } finally {

      cursor.close();
    }

    return result;
  }

  /**
   * The table name is bound as an argument. The comparison uses SQLite's default binary collation,
   * so the name must match the stored name exactly, including case.
   */
  public static boolean isExistingTable(SQLiteDatabase db, String tableName) {

    if (db == null || !db.isOpen() || tableName == null)
      throw new IllegalArgumentException();

    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});

    boolean result;

    try {

      result = cursor.getCount() != 0;

    } finally {

      cursor.close();
    }

    return result;
  }

  /**
   * Uses the default layout of 20-character columns separated by 2 spaces.
   */
  public static void printTable(SQLiteDatabase db, String tableName) {

    printTable(db, tableName, 20, 2);
  }

  /**
   * Opens a cursor over the whole table and closes it after printing, even if printing throws.
   */
  public static void printTable(SQLiteDatabase db, String tableName, int columnWidth, int columnSpacing) {

    Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);

    try {

      printTable(tableName, cursor, columnWidth, columnSpacing);

    } finally {

      if (cursor != null)
        cursor.close();
    }
  }

  public static void printTable(String tableName, Cursor cursor) {

    printTable(tableName, cursor, 20, 2);
  }

  /**
   * Writes to System.out.
   */
  public static void printTable(String tableName, Cursor cursor, int columnWidth, int columnSpacing) {

    printTable(tableName, cursor, System.out, columnWidth, columnSpacing);
  }

  /**
   * Prints a header with the column and row counts, a line of column titles, a dashed rule, then
   * one padded line per row. A width below 6 throws, because truncation needs room for three dots
   * plus at least three characters.
   */
  public static void printTable(String tableName, Cursor cursor, PrintStream stream, int columnWidth, int columnSpacing) {

    if (tableName == null || cursor == null || stream == null || columnWidth < 3 * 2 || columnSpacing < 0)
      throw new IllegalArgumentException();

    // Example: width 20 and spacing 2 give "%-20s  ", so each cell is left-aligned in 20
    // characters and followed by 2 spaces.
    String format = "%-" + columnWidth + "s" + JSAStringUtil.repeat(" ", columnSpacing);

    // Pluralised counts: 1 gives "1 column", any other count such as 0 or 3 gives "0 columns" or
    // "3 columns".
    String columns = cursor.getColumnCount() != 1 ? cursor.getColumnCount() + " columns" : cursor.getColumnCount() + " column";
    String rows = cursor.getCount() != 1 ? cursor.getCount() + " rows" : cursor.getCount() + " row";

    stream.println(tableName + "(" + columns + ", " + rows + ")");

    String table[] = cursor.getColumnNames();

    for (String title : table) {

      String truncatedTitle;

      // A long title keeps its end. A 25-character title at width 20 becomes "..." plus characters
      // 8 to 24, which is 17 characters and 20 in total.
      if (title.length() > columnWidth)
        truncatedTitle = "..." + title.substring(title.length() - columnWidth + 3, title.length());
      else
        truncatedTitle = title;

      stream.printf(format, truncatedTitle);
    }
    stream.println();

    // Example: 3 columns of width 20 with spacing 2 give 3 * 22 - 2 = 64 dashes. With no columns
    // the value would be -2, which Math.max turns into 0.
    int lineWidth = Math.max(0, table.length * (columnWidth + columnSpacing) - columnSpacing);

    stream.println(JSAStringUtil.repeat("-", lineWidth));

    // Starts from the first row whatever the cursor's position was, and leaves the cursor after
    // the last row. The cursor is not closed here.
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

      for (int i = 0; i < cursor.getColumnCount(); i++) {

        // if the value can't be read as a string, fall back to reading its raw bytes
        String string;

        try {

          string = cursor.getString(i);

        } catch (SQLiteException e) {

          // The raw bytes are decoded with the platform's default charset.
          string = new String(cursor.getBlob(i));
        }

        if (string == null)
          string = "[null]"; // placeholder for 'null' values

        // A long value keeps its start. At width 20, a 30-character value becomes its first 17
        // characters plus "...".
        if (string.length() > columnWidth)
          string = string.substring(0, columnWidth - 3) + "...";

        stream.printf(format, string);
      }

      stream.println();
    }
  }

  /**
   * Same as the static builder, but the index is on this helper's own table.
   */
  protected String buildCreateIndexSQL(boolean unique, boolean ifNotExists, String... columnNames) {

    if (columnNames == null || columnNames.length == 0)
      throw new IllegalArgumentException();

    return buildCreateIndexSQL(getTableName(), unique, ifNotExists, columnNames);
  }

  /**
   * Builds a plain index: not unique and without IF NOT EXISTS.
   */
  protected String buildCreateIndexSQL(String... columnNames) {

    return buildCreateIndexSQL(false, false, columnNames);
  }

  /**
   * Builds a table with no table-level primary key clause.
   */
  protected String buildCreateTableSQL(List<JSATuple<String, String>> columns) {

    return buildCreateTableSQL(columns, false);
  }

  protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> keyColumns) {

    return buildCreateTableSQL(columns, keyColumns, false);
  }

  /**
   * Joins "name type" pairs with " , " and then appends a table-level PRIMARY KEY over keyColumns.
   * Example: columns [(id, INTEGER), (name, TEXT)] with keys [id, name] give "CREATE TABLE t ( id
   * INTEGER , name TEXT, PRIMARY KEY (id, name));". A null columns list throws.
   */
  protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> keyColumns, boolean ifNotExists) {

    if (columns == null)
      throw new IllegalArgumentException();

    StringBuilder sql = new StringBuilder();

    sql.append("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + getTableName() + " ( ");

    for (int i = 0; i < columns.size(); i++) {

      JSATuple<String, String> item = columns.get(i);

      sql.append(item.getFirst() + " " + item.getSecond());

      if (i != columns.size() - 1)
        sql.append(" , ");
    }

    sql.append(", PRIMARY KEY (" + JSAArrayUtil.joinCollection(keyColumns, ", ") + "));");

    return sql.toString();
  }

  /**
   * Like the keyed variant but closes with ");", so any key must be given inside a column's type
   * string, for example "INTEGER PRIMARY KEY".
   */
  protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, boolean ifNotExists) {

    if (columns == null)
      throw new IllegalArgumentException();

    StringBuilder sql = new StringBuilder();

    sql.append("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + getTableName() + " ( ");

    for (int i = 0; i < columns.size(); i++) {

      JSATuple<String, String> item = columns.get(i);

      sql.append(item.getFirst() + " " + item.getSecond());

      if (i != columns.size() - 1)
        sql.append(" , ");
    }

    sql.append(");");

    return sql.toString();
  }

  /**
   * Turns the key array into a list and builds the keyed form without IF NOT EXISTS.
   */
  protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, String[] keyColumns) {

    return buildCreateTableSQL(columns, JSAArrayUtil.toList(keyColumns), false);
  }

  /**
   * Timing logs are off by default.
   */
  public JSADbBase() {

    mLogTimings = false;
  }

  public JSADbBase(boolean logTimings) {

    mLogTimings = logTimings;
  }

  /**
   * Subclass hook that creates this helper's table on db; buildCreateTableSQL and
   * buildCreateIndexSQL produce statements that can be used here.
   */
  public abstract void createTable(SQLiteDatabase db) throws Exception;

  /**
   * Returns 0 without touching a null or closed database. The where clause "1" matches every row
   * and makes SQLiteDatabase.delete return the number of rows removed.
   */
  public int deleteAllRows(SQLiteDatabase db) {

    if (db == null || !db.isOpen())
      return 0;

    return db.delete(getTableName(), "1", new String[]{});
  }

  /**
   * Matches on all key columns from getUniqueColumnNames and getUniqueIds. Null key values match
   * rows where that column IS NULL. Returns the number of rows deleted, or 0 for a null item or an
   * unusable database.
   */
  public int deleteItem(T item, SQLiteDatabase db) {

    if (item == null || db == null || !db.isOpen())
      return 0;

    String[] values = getUniqueIds(item);

    // Only non-null key values become arguments, which lines them up with the "?" placeholders the
    // where clause builds.
    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(values, new JSAFilterUtil.NonNullFilterFunction<String>()), String.class);

    String whereClause = buildWhereClauseForEqualColumns(getUniqueColumnNames(), values);

    return db.delete(getTableName(), whereClause, args);
  }

  /**
   * A single-key delete; a null id returns 0 and does not delete rows whose key is NULL.
   */
  public int deleteRow(String uniqueId, SQLiteDatabase db) {

    if (uniqueId == null || db == null || !db.isOpen())
      return 0;

    return deleteSelectedRows(getUniqueColumnName(), uniqueId, db);
  }

  /**
   * Builds one placeholder per id, so 3 ids give "<key> IN (?,?,?)" bound to those ids. A null or
   * empty list returns 0 without running a query.
   */
  public int deleteRows(List<String> uniqueIds, SQLiteDatabase db) {

    if (uniqueIds == null || uniqueIds.size() == 0 || db == null || !db.isOpen())
      return 0;

    List<String> placeholders = JSAArrayUtil.mapCollectionToList(uniqueIds, new JSAArrayUtil.MapFunction<String, String>() {
      @Override
      public String apply(String uniqueId) {
        return "?";
      }
    });

    String rowsArgs = getUniqueColumnName() + " IN (" + JSAArrayUtil.joinCollection(placeholders, ",") + ")";

    String[] args = JSAArrayUtil.toTypedArray(uniqueIds, String.class);

    return db.delete(getTableName(), rowsArgs, args);
  }

  public int deleteRows(String[] uniqueIds, SQLiteDatabase db) {

    return deleteRows(JSAArrayUtil.toList(uniqueIds), db);
  }

  /**
   * A null column name throws before the database is checked. A null column value deletes rows
   * where that column IS NULL and binds no arguments. Returns the number of rows removed.
   */
  public int deleteSelectedRows(String columnName, String columnValue, SQLiteDatabase db) {

    if (columnName == null)
      throw new IllegalArgumentException();

    if (db == null || !db.isOpen())
      return 0;

    JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();

    String[] values = new String[]{columnValue};

    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(values, filter), String.class);

    String whereClause = buildWhereClauseForEqualColumns(new String[]{columnName}, new String[]{columnValue});

    return db.delete(getTableName(), whereClause, args);
  }

  /**
   * A null column or list throws. An empty list, or a null or closed database, returns 0.
   * Otherwise it deletes rows whose column is in the list, with one placeholder per value.
   */
  public int deleteSelectedRowsIn(String columnName, List<String> columnValues, SQLiteDatabase db) {

    if (columnName == null || columnValues == null)
      throw new IllegalArgumentException();

    if (columnValues.size() == 0 || db == null || !db.isOpen())
      return 0;

    List<String> placeholders = JSAArrayUtil.mapCollectionToList(columnValues, new JSAArrayUtil.MapFunction<String, String>() {
      @Override
      public String apply(String item) {
        return "?";
      }
    });

    String rowsArgs = columnName + " IN (" + JSAArrayUtil.joinCollection(placeholders, ",") + ")";

    String[] args = JSAArrayUtil.toTypedArray(columnValues, String.class);

    return db.delete(getTableName(), rowsArgs, args);
  }

  /**
   * Looks for a row with the item's key values, treating null key parts as IS NULL. Returns false
   * for a null item or an unusable database. The cursor is closed in finally, even if the query
   * throws.
   */
  public boolean exists(T item, SQLiteDatabase db) {

    boolean result = false;

    if (db != null && db.isOpen() && item != null) {

      Cursor cursor = null;

      try {

        String[] values = getUniqueIds(item);

        String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(values, new JSAFilterUtil.NonNullFilterFunction<String>()), String.class);

        String sql = "SELECT * FROM " + getTableName() + " WHERE " + buildWhereClauseForEqualColumns(getUniqueColumnNames(), values);

        cursor = db.rawQuery(sql, args);

        // getCount runs the query to its end, so any number of matching rows gives true.
        result = cursor.getCount() != 0;

      } finally {

        if (cursor != null && !cursor.isClosed())
          cursor.close();
      }
    }

    return result;
  }

  /**
   * A single-key check. A null id returns false rather than testing for NULL keys.
   */
  public boolean exists(String uniqueId, SQLiteDatabase db) {

    boolean result = false;

    if (db != null && db.isOpen() && uniqueId != null) {

      Cursor cursor = null;

      try {

        cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + getUniqueColumnName() + " =? ", new String[]{uniqueId});

        result = cursor.getCount() != 0;

      } finally {

        if (cursor != null && !cursor.isClosed())
          cursor.close();
      }
    }

    return result;
  }

  public List<T> getAllItems(SQLiteDatabase db, boolean useRowId) {

    return getAllItems(db, useRowId, null);
  }

  /**
   * Returns null for a null or closed database. An empty table gives an empty list, because
   * loadItemsFromCursor returns a new list for an empty cursor. The cursor is opened without the
   * _id alias and always closed here.
   */
  public List<T> getAllItems(SQLiteDatabase db, boolean useRowId, Q queryParams) {

    List<T> result = null;

    if (db != null && db.isOpen()) {

      Cursor cursor = null;

      try {

        cursor = getAllItemsCursor(db, false, useRowId, queryParams);

        result = loadItemsFromCursor(cursor, db, useRowId, queryParams);

      } finally {

        if (cursor != null && !cursor.isClosed())
          cursor.close();
      }
    }

    return result;
  }

  public int getAllItemsCount(SQLiteDatabase db, boolean useRowId) {

    return getAllItemsCount(db, useRowId, null);
  }

  /**
   * Counts every row of the table. Returns -1 for a null or closed database, so callers can tell
   * it apart from an empty table.
   */
  public int getAllItemsCount(SQLiteDatabase db, boolean useRowId, Q queryParams) {

    if (db == null || !db.isOpen())
      return -1;

    String sql = "SELECT COUNT(*) FROM " + getTableName();

    // longForQuery reads the first column of the first row, which here is COUNT(*).
    return (int) DatabaseUtils.longForQuery(db, sql, null);
  }

  public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useRowId) {

    return getAllItemsCursor(db, useRowId, null);
  }

  /**
   * These overloads default to adding the _id alias. The caller must close the returned cursor.
   */
  public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getAllItemsCursor(db, true, useRowId, queryParams);
  }

  public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId) {

    return getAllItemsCursor(db, useRowIdAlias, useRowId, null);
  }

  /**
   * Returns null for a null or closed database. "_ROWID_ as _id" adds an _id column holding
   * SQLite's row id, which Android's CursorAdapter needs.
   */
  public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    if (db == null || !db.isOpen())
      return null;

    String columns = useRowIdAlias ? "*, _ROWID_ as _id" : "*";

    String sql = "SELECT " + columns + " FROM " + getTableName();

    return db.rawQuery(sql, null);
  }

  public T getAllItemsItem(SQLiteDatabase db, int index, boolean useRowId) {

    return getAllItemsItem(db, index, useRowId, null);
  }

  /**
   * Loads the whole table and moves to the given position. An index outside the rows, such as 5 in
   * a 3-row table, makes moveToPosition fail and gives null.
   */
  public T getAllItemsItem(SQLiteDatabase db, int index, boolean useRowId, Q queryParams) {

    T result = null;

    if (db != null && db.isOpen()) {

      Cursor cursor = null;

      try {

        cursor = getAllItemsCursor(db, false, useRowId, queryParams);

        if (cursor.moveToPosition(index))
          result = loadItemFromCursor(cursor, db, useRowId, queryParams);

      } finally {

        if (cursor != null && !cursor.isClosed())
          cursor.close();
      }
    }

    return result;
  }

  /**
   * The names come from SELECT * on this table without the alias, so _id appears only if the table
   * has a real column of that name. A null or closed database throws.
   */
  public List<String> getColumnNames(SQLiteDatabase db) {

    if (db == null || !db.isOpen())
      throw new IllegalArgumentException();

    List<String> result;

    Cursor cursor = getAllItemsCursor(db, false, false);

    try {

      result = JSAArrayUtil.toList(cursor.getColumnNames());

    } finally {
      cursor.close();
    }

    return result;
  }

  /**
   * Subclass hook for the column values of a new row; updateParams may be null.
   */
  protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, U updateParams);

  /**
   * Subclass hook for the SET values of updateItem; the filtered overloads below cut it down to
   * chosen columns.
   */
  protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, U updateParams);

  protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] includedColumns) {

    return getContentValuesForUpdate(item, db, includedColumns, null);
  }

  /**
   * Keeps only the columns named in includedColumns. Example: the hook returns {name, age, city}
   * and includedColumns is {age}, so only age remains. If no name matches, the result is empty.
   */
  protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] includedColumns, U updateParams) {

    ContentValues values = getContentValuesForUpdate(item, db, updateParams);

    // The keys are copied into a list first, so removing entries does not happen while the value
    // set is being iterated.
    List<String> keys = JSAArrayUtil.mapCollectionToList(values.valueSet(), new JSAArrayUtil.MapFunction<Map.Entry<String, Object>, String>() {
      @Override
      public String apply(Map.Entry<String, Object> entry) {
        return entry.getKey();
      }
    });

    for (String key : keys) {

      if (!JSAArrayUtil.containsItem(includedColumns, key))
        values.remove(key);
    }

    return values;
  }

  public T getItem(T item, SQLiteDatabase db, boolean useRowId) {

    return getItem(item, db, useRowId, null);
  }

  /**
   * Re-reads the stored row that matches the item's key columns. Returns the first loaded item, or
   * null when nothing matches or the input is unusable.
   */
  public T getItem(T item, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    if (item == null || db == null || !db.isOpen())
      return null;

    List<T> items = getSelectedItems(getUniqueColumnNames(), getUniqueIds(item), db, useRowId, queryParams);

    return items != null && items.size() != 0 ? items.get(0) : null;
  }

  public T getItem(String uniqueId, SQLiteDatabase db, boolean useRowId) {

    return getItem(uniqueId, db, useRowId, null);
  }

  /**
   * Same lookup on the single unique column; a null id returns null.
   */
  public T getItem(String uniqueId, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    if (uniqueId == null || db == null || !db.isOpen())
      return null;

    List<T> items = getSelectedItems(getUniqueColumnName(), uniqueId, db, useRowId, queryParams);

    return items != null && items.size() != 0 ? items.get(0) : null;
  }

  /**
   * Returns a cursor on the first matching row when there is one. With no match it returns an
   * empty cursor, not null. The caller must close it.
   */
  public Cursor getItemCursor(T item, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    if (item == null || db == null || !db.isOpen())
      return null;

    Cursor result = getSelectedItemsCursor(getUniqueColumnNames(), getUniqueIds(item), db, useRowIdAlias, useRowId, queryParams);

    if (result.getCount() != 0) {

      result.moveToFirst();
    }

    return result;
  }

  public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean useRowId) {

    return getItemCursor(uniqueId, db, useRowId, null);
  }

  public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getItemCursor(uniqueId, db, true, useRowId, queryParams);
  }

  public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId) {

    return getItemCursor(uniqueId, db, useRowIdAlias, useRowId, null);
  }

  /**
   * Single-key form. The cursor is moved to the first row only when a row matched; otherwise it
   * stays before the first row.
   */
  public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    if (uniqueId == null || db == null || !db.isOpen())
      return null;

    Cursor result = getSelectedItemsCursor(getUniqueColumnName(), uniqueId, db, useRowIdAlias, useRowId, queryParams);

    if (result.getCount() != 0) {

      result.moveToFirst();
    }

    return result;
  }

  public List<T> getItems(List<String> uniqueIds, SQLiteDatabase db, boolean useRowId) {

    return getItems(uniqueIds, db, useRowId, null);
  }

  /**
   * Returns null for a null id list or an unusable database. There is no ORDER BY, so items come
   * in SQLite's order, not necessarily the order of uniqueIds. The cursor is always closed here.
   */
  public List<T> getItems(List<String> uniqueIds, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    List<T> result = null;

    if (uniqueIds == null || db == null || !db.isOpen())
      return result;

    Cursor cursor = null;

    try {

      cursor = getItemsCursor(uniqueIds, db, false, useRowId, queryParams);

      result = loadItemsFromCursor(cursor, db, useRowId, queryParams);

    } finally {

      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }

    return result;
  }

  public List<T> getItems(String[] uniqueIds, SQLiteDatabase db, boolean useRowId) {

    return getItems(uniqueIds, db, useRowId, null);
  }

  public List<T> getItems(String[] uniqueIds, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getItems(JSAArrayUtil.toList(uniqueIds), db, useRowId, queryParams);
  }

  public Cursor getItemsCursor(List<String> uniqueIds, SQLiteDatabase db, boolean useRowId) {

    return getItemsCursor(uniqueIds, db, useRowId, null);
  }

  public Cursor getItemsCursor(List<String> uniqueIds, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getItemsCursor(uniqueIds, db, true, useRowId, queryParams);
  }

  public Cursor getItemsCursor(List<String> uniqueIds, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId) {

    return getItemsCursor(uniqueIds, db, useRowIdAlias, useRowId, null);
  }

  /**
   * One placeholder per id, each bound to that id, for example "<key> IN (?,?)". The cursor is not
   * positioned, and the caller must close it.
   */
  public Cursor getItemsCursor(List<String> uniqueIds, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    if (db == null || !db.isOpen())
      return null;

    List<String> placeholders = JSAArrayUtil.mapCollectionToList(uniqueIds, new JSAArrayUtil.MapFunction<String, String>() {
      @Override
      public String apply(String uniqueId) {
        return "?";
      }
    });

    String[] values = JSAArrayUtil.toTypedArray(uniqueIds, String.class);

    String rowsArgs = getUniqueColumnName() + " IN (" + JSAArrayUtil.joinCollection(placeholders, ",") + ")";

    String sql = "SELECT " + (useRowIdAlias ? "*, _ROWID_ as _id" : "*") + " FROM " + getTableName() + " WHERE " + rowsArgs;

    return db.rawQuery(sql, values);
  }

  public Cursor getItemsCursor(String[] uniqueIds, SQLiteDatabase db, boolean useRowId) {

    return getItemsCursor(uniqueIds, db, useRowId, null);
  }

  public Cursor getItemsCursor(String[] uniqueIds, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getItemsCursor(uniqueIds, db, true, useRowId, queryParams);
  }

  public Cursor getItemsCursor(String[] uniqueIds, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId) {

    return getItemsCursor(uniqueIds, db, useRowIdAlias, useRowId, null);
  }

  public Cursor getItemsCursor(String[] uniqueIds, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getItemsCursor(JSAArrayUtil.toList(uniqueIds), db, useRowIdAlias, useRowId, queryParams);
  }

  public T getSelectedItem(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItem(columnName, columnValue, db, useRowId, null);
  }

  public T getSelectedItem(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getSelectedItem(new String[]{columnName}, new String[]{columnValue}, db, useRowId, queryParams);
  }

  public T getSelectedItem(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItem(columnNames, columnValues, db, useRowId, null);
  }

  /**
   * Passes a limit of 1, so at most one row is loaded. Mismatched or empty arrays, or an unusable
   * database, give null.
   */
  public T getSelectedItem(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    T result = null;

    if (db == null || !db.isOpen() || columnNames == null || columnNames.length == 0 || columnValues == null || columnValues.length != columnNames.length)
      return result;

    Cursor cursor = null;

    try {

      cursor = getSelectedItemsCursor(columnNames, columnValues, db, false, useRowId, queryParams, 1);

      List<T> items = loadItemsFromCursor(cursor, db, useRowId, queryParams);

      result = items.size() != 0 ? items.get(0) : null;

    } finally {

      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }

    return result;
  }

  public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItems(columnName, columnValue, db, useRowId, null);
  }

  public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getSelectedItems(columnName, columnValue, db, useRowId, queryParams, -1);
  }

  /**
   * A limit of -1 means no limit.
   */
  public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId, Q queryParams, int limit) {

    return getSelectedItems(new String[]{columnName}, new String[]{columnValue}, db, useRowId, queryParams, limit);
  }

  public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItems(columnName, columnValues, db, true, useRowId, null);
  }

  public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItems(columnName, columnValues, db, useRowIdAlias, useRowId, queryParams, -1);
  }

  /**
   * Passes columnName on as a whole selection with columnValues as its arguments, as in
   * getSelectedItemsCursor below. For example, "age > ? AND city = ?" with {"30", "X"}. Returns
   * null for null input or an unusable database.
   */
  public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams, int limit) {

    List<T> result = null;

    if (db == null || !db.isOpen() || columnName == null || columnValues == null)
      return result;

    Cursor cursor = null;

    try {

      cursor = getSelectedItemsCursor(columnName, columnValues, db, false, useRowId, queryParams, limit);

      result = loadItemsFromCursor(cursor, db, useRowId, queryParams);

    } finally {

      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }

    return result;
  }

  public List<T> getSelectedItems(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItems(columnNames, columnValues, db, useRowId, null);
  }

  public List<T> getSelectedItems(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getSelectedItems(columnNames, columnValues, db, useRowId, queryParams, -1);
  }

  /**
   * Composite equality match over the given columns, with null values matched by IS NULL. Returns
   * null for mismatched or empty arrays or an unusable database. Otherwise the list may be empty.
   */
  public List<T> getSelectedItems(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowId, Q queryParams, int limit) {

    List<T> result = null;

    if (db == null || !db.isOpen() || columnNames == null || columnNames.length == 0 || columnValues == null || columnValues.length != columnNames.length)
      return result;

    Cursor cursor = null;

    try {

      cursor = getSelectedItemsCursor(columnNames, columnValues, db, false, useRowId, queryParams, limit);

      result = loadItemsFromCursor(cursor, db, useRowId, queryParams);

    } finally {

      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }

    return result;
  }

  public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db) {

    return getSelectedItemsCount(columnName, columnValue, db, false);
  }

  public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItemsCount(columnName, columnValue, db, useRowId, null);
  }

  /**
   * Returns -1 for a null column or an unusable database. A null value counts rows where the
   * column IS NULL, with no arguments bound.
   */
  public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    if (db == null || !db.isOpen() || columnName == null)
      return -1;

    JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();

    String[] values = new String[]{columnValue};

    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(values, filter), String.class);

    String whereClause = buildWhereClauseForEqualColumns(new String[]{columnName}, new String[]{columnValue});

    String sql = "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + whereClause;

    return (int) DatabaseUtils.longForQuery(db, sql, args);
  }

  public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItemsCursor(columnName, columnValue, db, useRowId, null);
  }

  public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return getSelectedItemsCursor(columnName, columnValue, db, true, useRowId, queryParams);
  }

  public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId) {

    return getSelectedItemsCursor(columnName, columnValue, db, useRowIdAlias, useRowId, null);
  }

  public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItemsCursor(new String[]{columnName}, new String[]{columnValue}, db, useRowIdAlias, useRowId, queryParams);
  }

  public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItemsCursor(columnName, columnValues, db, true, useRowId, null);
  }

  public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItemsCursor(columnName, columnValues, db, useRowIdAlias, useRowId, queryParams, -1);
  }

  /**
   * The database is checked before the limit, so a closed database returns null even when the
   * limit is invalid. Example: selection "a = ?" with limit 5 gives "SELECT * FROM t WHERE a = ?
   * LIMIT 5".
   */
  public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams, int limit) {

    if (db == null || !db.isOpen() || columnName == null)
      return null;

    if (limit < -1)
      throw new IllegalArgumentException("limit must either be a positive integer or -1");

    // columnName is used as the whole selection; columnValues are its arguments
    String sql = "SELECT " + (useRowIdAlias ? "*, _ROWID_ as _id" : "*") + " FROM " + getTableName() + " WHERE " + columnName + " " + (limit != -1 ? "LIMIT " + limit : "");
    String[] args = columnValues;

    return db.rawQuery(sql, args);
  }

  public Cursor getSelectedItemsCursor(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItemsCursor(columnNames, columnValues, db, useRowIdAlias, useRowId, queryParams, -1);
  }

  /**
   * Example: names {"a","b"}, values {"1", null}, limit 1 give "SELECT * FROM t WHERE a = ?  AND b
   * IS NULL  LIMIT 1" with the argument "1". Invalid input returns null, and a limit below -1
   * throws.
   */
  public Cursor getSelectedItemsCursor(String[] columnNames, String[] columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams, int limit) {

    if (db == null || !db.isOpen() || columnNames == null || columnNames.length == 0 || columnValues == null || columnValues.length != columnNames.length)
      return null;

    if (limit < -1)
      throw new IllegalArgumentException("limit must either be a positive integer or -1");

    String columns = useRowIdAlias ? "*, _ROWID_ as _id" : "*";

    JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();

    // Null values are dropped from the arguments, because their terms use IS NULL and have no
    // placeholder.
    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(columnValues, filter), String.class);

    String whereClause = buildWhereClauseForEqualColumns(columnNames, columnValues);

    String sql = "SELECT " + columns + " FROM " + getTableName() + " WHERE " + whereClause + " " + (limit != -1 ? "LIMIT " + limit : "");

    return db.rawQuery(sql, args);
  }

  public Cursor getSelectedItemsCursorIn(String columnName, List<String> columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItemsCursorIn(columnName, columnValues, db, useRowIdAlias, useRowId, queryParams, -1);
  }

  /**
   * Matches rows whose column is in the list, with one placeholder per value. It adds a LIMIT
   * clause unless the limit is -1.
   */
  public Cursor getSelectedItemsCursorIn(String columnName, List<String> columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams, int limit) {

    if (db == null || !db.isOpen())
      return null;

    if (limit < -1)
      throw new IllegalArgumentException("limit must either be a positive integer or -1");

    List<String> placeholders = JSAArrayUtil.mapCollectionToList(columnValues, new JSAArrayUtil.MapFunction<String, String>() {
      @Override
      public String apply(String item) {
        return "?";
      }
    });

    String[] values = JSAArrayUtil.toTypedArray(columnValues, String.class);

    String rowsArgs = columnName + " IN (" + JSAArrayUtil.joinCollection(placeholders, ",") + ")";

    String sql = "SELECT " + (useRowIdAlias ? "*, _ROWID_ as _id" : "*") + " FROM " + getTableName() + " WHERE " + rowsArgs + " " + (limit != -1 ? "LIMIT " + limit : "");

    return db.rawQuery(sql, values);
  }

  public List<T> getSelectedItemsIn(String columnName, List<String> columnValues, SQLiteDatabase db, boolean useRowId) {

    return getSelectedItemsIn(columnName, columnValues, db, true, useRowId, null);
  }

  public List<T> getSelectedItemsIn(String columnName, List<String> columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams) {

    return getSelectedItemsIn(columnName, columnValues, db, useRowIdAlias, useRowId, queryParams, -1);
  }

  /**
   * Returns null for a null column or list, or an unusable database. The cursor is always closed
   * after the items are loaded.
   */
  public List<T> getSelectedItemsIn(String columnName, List<String> columnValues, SQLiteDatabase db, boolean useRowIdAlias, boolean useRowId, Q queryParams, int limit) {

    List<T> result = null;

    if (db == null || !db.isOpen() || columnName == null || columnValues == null)
      return result;

    Cursor cursor = null;

    try {

      cursor = getSelectedItemsCursorIn(columnName, columnValues, db, false, useRowId, queryParams, limit);

      result = loadItemsFromCursor(cursor, db, useRowId, queryParams);

    } finally {

      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }

    return result;
  }

  public abstract String getTableName();

  /**
   * Key column used by the single-id methods such as deleteRow, exists(String), getItem(String),
   * getItems and updateRow.
   */
  protected abstract String getUniqueColumnName();

  /**
   * By default the key is one column. A subclass can override this together with getUniqueIds for
   * a composite key. The two arrays must have the same length and order, or the where builder
   * throws.
   */
  protected String[] getUniqueColumnNames() {

    return new String[]{getUniqueColumnName()};
  }

  /**
   * The item's key value as a string. A null value makes item-based lookups match rows whose key
   * IS NULL.
   */
  protected abstract String getUniqueId(T item);

  /**
   * Item-based methods use this to build equality matches against getUniqueColumnNames.
   */
  protected String[] getUniqueIds(T item) {

    return new String[]{getUniqueId(item)};
  }

  public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db) {

    return insertChunkedItems(items, db, null);
  }

  public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime) {

    return insertChunkedItems(items, db, maxChunkTime, sleepTime, null);
  }

  public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime, U updateParams) {

    return processChunkedItems(PROCESS_INSERT, items, db, maxChunkTime, sleepTime, updateParams);
  }

  /**
   * Uses the default 1000 ms chunks with 500 ms sleeps.
   */
  public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return insertChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
  }

  public boolean insertItem(T item, SQLiteDatabase db) {

    return insertItem(item, db, null);
  }

  /**
   * Success means the insert did not return -1.
   */
  public boolean insertItem(T item, SQLiteDatabase db, U updateParams) {

    long rowId = insertItemReturningRowId(item, db, updateParams);

    return rowId != -1;
  }

  public long insertItemReturningRowId(T item, SQLiteDatabase db) {

    return insertItemReturningRowId(item, db, null);
  }

  /**
   * Returns -1 for a null item or an unusable database. SQLiteDatabase.insert also returns -1 when
   * the insert fails, rather than throwing. The first key column is passed as the null-column
   * hack, which is only used when the values are empty.
   */
  public long insertItemReturningRowId(T item, SQLiteDatabase db, U updateParams) {

    if (db == null || !db.isOpen() || item == null)
      return -1;

    ContentValues values = getContentValuesForInsert(item, db, updateParams);

    long rowId = db.insert(getTableName(), getUniqueColumnNames()[0], values);

    return rowId;
  }

  public boolean insertItems(List<? extends T> items, SQLiteDatabase db) {

    return insertItems(items, db, null);
  }

  public boolean insertItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return processItems(PROCESS_INSERT, items, db, updateParams);
  }

  public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db) {

    return insertOrIgnoreItems(items, db, null);
  }

  public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime) {

    return insertOrIgnoreChunkedItems(items, db, maxChunkTime, sleepTime, null);
  }

  public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime, U updateParams) {

    return processChunkedItems(PROCESS_INSERT_OR_IGNORE, items, db, maxChunkTime, sleepTime, updateParams);
  }

  public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return insertOrIgnoreChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
  }

  public boolean insertOrIgnoreItem(T item, SQLiteDatabase db) {

    return insertOrIgnoreItem(item, db, null);
  }

  /**
   * An item that already exists counts as success, and nothing is written. With a closed database,
   * exists returns false and the insert then returns false.
   */
  public boolean insertOrIgnoreItem(T item, SQLiteDatabase db, U updateParams) {

    if (item == null)
      return false;

    if (!exists(item, db))
      return insertItem(item, db, updateParams);

    return true;
  }

  public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db) {

    return insertOrIgnoreItems(items, db, null);
  }

  public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return processItems(PROCESS_INSERT_OR_IGNORE, items, db, updateParams);
  }

  public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db) {

    return insertOrUpdateChunkedItems(items, db, null);
  }

  public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkSize, long sleepTime) {

    return insertOrUpdateChunkedItems(items, db, maxChunkSize, sleepTime, null);
  }

  public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime, U updateParams) {

    return processChunkedItems(PROCESS_INSERT_OR_UPDATE, items, db, maxChunkTime, sleepTime, updateParams);
  }

  public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return insertOrUpdateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
  }

  public boolean insertOrUpdateItem(T item, SQLiteDatabase db) {

    return insertOrUpdateItem(item, db, null);
  }

  /**
   * Chooses update or insert by exists. The update path succeeds only when exactly one row
   * matched.
   */
  public boolean insertOrUpdateItem(T item, SQLiteDatabase db, U updateParams) {

    if (item == null)
      return false;

    if (exists(item, db))
      return updateItem(item, db, updateParams);
    else
      return insertItem(item, db, updateParams);
  }

  public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db) {

    return insertOrUpdateItems(items, db, null);
  }

  public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return processItems(PROCESS_INSERT_OR_UPDATE, items, db, updateParams);
  }

  /**
   * Reads the column names of this table from a query with no _id alias. A null or closed database
   * throws.
   */
  public boolean isExistingColumn(SQLiteDatabase db, String columnName) {

    if (db == null || !db.isOpen())
      throw new IllegalArgumentException();

    Cursor cursor = getAllItemsCursor(db, false, false);

    boolean result;

    try {

      int columnIndex = cursor.getColumnIndex(columnName);

      result = columnIndex != -1;

    } finally {
      cursor.close();
    }

    return result;
  }

  public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int index, boolean useRowId) {

    return loadItemFromCursor(cursor, db, index, useRowId, null);
  }

  /**
   * Checks the index against getCount and moves the cursor there, leaving it at that row. An index
   * equal to the count, for example 3 with 3 rows, gives null.
   */
  public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int index, boolean useRowId, Q queryParams) {

    T result = null;

    if (cursor != null && index >= 0 && index < cursor.getCount()) {

      boolean success = cursor.moveToPosition(index);

      if (success)
        result = loadItemFromCursor(cursor, db, useRowId, queryParams);
    }

    return result;
  }

  /**
   * Subclass hook that reads the cursor's current row. It must not move the cursor, because
   * loadItemsFromCursor steps through the rows around it.
   */
  public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId, Q queryParams);

  public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId) {

    return loadItemsFromCursor(cursor, db, useRowId, null);
  }

  public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId, Q queryParams) {

    return loadItemsFromCursor(cursor, db, useRowId, false, queryParams);
  }

  public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId, boolean closeCursor) {

    return loadItemsFromCursor(cursor, db, useRowId, closeCursor, null);
  }

  /**
   * A null or empty cursor gives a new empty list; the finally block still runs and closes a
   * non-null cursor if asked. Otherwise it loads each row from the first onward and leaves the
   * cursor after the last row.
   */
  public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean useRowId, boolean closeCursor, Q queryParams) {

    List<T> result;

    try {

      if (cursor == null || cursor.getCount() == 0)
        return new ArrayList<>();

      if (mLogTimings)
        JSALogUtil.startTiming(JSADbBase.class);

      if (mLogTimings)
        JSALogUtil.logTiming(JSADbBase.class, "load " + cursor.getCount() + " item(s) from cursor");

      result = new ArrayList<>();

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

        T item = loadItemFromCursor(cursor, db, useRowId, queryParams);

        result.add(item);
      }

      if (mLogTimings)
        JSALogUtil.logTiming(JSADbBase.class, "complete");

    } finally {

      if (closeCursor && cursor != null)
        cursor.close();
    }

    return result;
  }

  /**
   * Prints this table with 20-character columns and 2-space spacing.
   */
  public void printDatabase(SQLiteDatabase db) {

    printTable(db, 20, 2);
  }

  @Deprecated
  public void printDatabase(SQLiteDatabase db, int columnWidth, int columnSpacing) {

    printTable(db, System.out, columnWidth, columnSpacing);
  }

  @Deprecated
  public void printDatabase(SQLiteDatabase db, PrintStream stream, int columnWidth, int columnSpacing) {

    printTable(db, stream, columnWidth, columnSpacing);
  }

  public void printTable(SQLiteDatabase db) {

    printTable(db, 20, 2);
  }

  public void printTable(SQLiteDatabase db, int columnWidth, int columnSpacing) {

    printTable(db, System.out, columnWidth, columnSpacing);
  }

  /**
   * The cursor includes the _id alias, so the output has an extra _id column. A closed database
   * gives a null cursor, and the static printTable then throws IllegalArgumentException.
   */
  public void printTable(SQLiteDatabase db, PrintStream stream, int columnWidth, int columnSpacing) {

    if (db == null || stream == null || columnWidth < 3 * 2 || columnSpacing < 0)
      throw new IllegalArgumentException();

    Cursor cursor = getAllItemsCursor(db, false);

    try {

      printTable(getTableName(), cursor, stream, columnWidth, columnSpacing);

    } finally {

      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Runs one chunk starting at fromIndex inside its own transaction. It returns how many items it
   * handled, 0 for an empty list, or -1 for invalid input or any failure. On failure, only this
   * chunk's writes are rolled back.
   */
  protected int processChunkedItems(int processTypeCode, List<? extends T> items, SQLiteDatabase db, int fromIndex, long maxChunkTime, U updateParams) {

    if (db == null || !db.isOpen() || items == null)
      return -1;

    int count = items.size();

    if (count == 0) // chunking operation length of 0 is not an error
      return 0;

    // fromIndex must point to an existing item; the outer loop never calls with fromIndex equal to
    // the size.
    if (fromIndex < 0 || fromIndex >= items.size())
      return -1;

    if (maxChunkTime < 0)
      return -1;

    if (mLogTimings)
      JSALogUtil.startTiming(JSADbBase.class);

    if (mLogTimings)
      JSALogUtil.logTiming(JSADbBase.class, "processing chunked items for " + JSATimeUtil.formatDuration(maxChunkTime, true));

    long startTime = System.currentTimeMillis();

    int i;

    db.beginTransaction();

    try {

      for (i = fromIndex; i < count; i++) {

        // The deadline is checked before each item. An item already started still finishes, so a
        // chunk can run past maxChunkTime.
        if (System.currentTimeMillis() - startTime < maxChunkTime) {

          boolean success = false;

          switch (processTypeCode) {

            case PROCESS_INSERT:

              success = insertItem(items.get(i), db, updateParams);

              break;

            case PROCESS_INSERT_OR_IGNORE:

              success = insertOrIgnoreItem(items.get(i), db, updateParams);

              break;

            case PROCESS_INSERT_OR_UPDATE:

              success = insertOrUpdateItem(items.get(i), db, updateParams);

              break;

            case PROCESS_UPDATE:

              success = updateItem(items.get(i), db, updateParams);

              break;
          }

          // Throwing here skips setTransactionSuccessful. The catch logs the error and returns -1,
          // and endTransaction then rolls back the whole chunk.
          if (!success)
            throw new Exception("error processing chunked item: (" + JSAArrayUtil.joinArray(getUniqueIds(items.get(i)), ",") + ")");

        } else {

          break;
        }
      }

      if (mLogTimings)
        JSALogUtil.logTiming(JSADbBase.class, "complete");

      db.setTransactionSuccessful();

    } catch (Exception e) {

      JSAAndroidLogger.getInstance().logError(TAG, "error processing chunked items", e);

      return -1;

    } finally {

      // endTransaction commits only if setTransactionSuccessful was reached.
      db.endTransaction();
    }

    // the return value is the number of items processed in this chunk
    return i - fromIndex;
  }

  /**
   * Clamps the times to their minimums and runs chunks until every item is done, sleeping after
   * each chunk. Example: 1000 items where the first chunk gets through 400 give a second chunk
   * starting at 400. If a later chunk fails, the method returns false, but earlier chunks stay
   * committed.
   */
  protected boolean processChunkedItems(int processTypeCode, List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime, U updateParams) {

    if (db == null || !db.isOpen() || items == null)
      return false;

    maxChunkTime = Math.max(MIN_CHUNK_OPERATION_TIME, maxChunkTime);
    sleepTime = Math.max(MIN_CHUNK_SLEEP_TIME, sleepTime);

    int count = items.size();

    if (count == 0) // chunking operation length of 0 is not an error
      return true;

    int fromIndex = 0;

    while (fromIndex < count) {

      // Each chunk starts its deadline afresh, so the sleep between chunks is not counted against
      // the next chunk.
      int amountDone = processChunkedItems(processTypeCode, items, db, fromIndex, maxChunkTime, updateParams);

      if (amountDone == -1)
        return false;

      fromIndex += amountDone;

      try {

        Thread.sleep(sleepTime);

      } catch (InterruptedException e) {
      }
    }

    return true;
  }

  /**
   * Runs all items in one transaction, so any failure rolls back the whole batch and returns
   * false. The exists checks run inside the same transaction and see rows inserted earlier in the
   * batch. With PROCESS_INSERT_OR_UPDATE, a key that appears twice is inserted by the first item
   * and updated by the second.
   */
  protected boolean processItems(int processTypeCode, List<? extends T> items, SQLiteDatabase db, U updateParams) {

    if (db == null || !db.isOpen() || items == null)
      return false;

    if (items.size() == 0) // item list of zero length is not an error
      return true;

    if (mLogTimings)
      JSALogUtil.startTiming(JSADbBase.class);

    if (mLogTimings)
      JSALogUtil.logTiming(JSADbBase.class, "processing " + items.size() + " item(s)");

    db.beginTransaction();

    try {

      for (T item : items) {

        boolean success = false;

        switch (processTypeCode) {

          case PROCESS_INSERT:

            success = insertItem(item, db, updateParams);

            break;

          case PROCESS_INSERT_OR_IGNORE:

            success = insertOrIgnoreItem(item, db, updateParams);

            break;

          case PROCESS_INSERT_OR_UPDATE:

            success = insertOrUpdateItem(item, db, updateParams);

            break;

          case PROCESS_UPDATE:

            success = updateItem(item, db, updateParams);

            break;
        }

        // Turning a false result into an exception sends control to the catch block, so
        // setTransactionSuccessful is skipped and the batch is rolled back.
        if (!success)
          throw new Exception("error processing item: (" + JSAArrayUtil.joinArray(getUniqueIds(item), ",") + ")");
      }

      if (mLogTimings)
        JSALogUtil.logTiming(JSADbBase.class, "complete");

      db.setTransactionSuccessful();

      return true;

    } catch (Exception e) {

      JSAAndroidLogger.getInstance().logError(TAG, "error processing items", e);

      return false;

    } finally {

      db.endTransaction();
    }
  }

  public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db) {

    return updateChunkedItems(items, db, null);
  }

  public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime) {

    return updateChunkedItems(items, db, maxChunkTime, sleepTime, null);
  }

  public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long maxChunkTime, long sleepTime, U updateParams) {

    return processChunkedItems(PROCESS_UPDATE, items, db, maxChunkTime, sleepTime, updateParams);
  }

  public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    // Uses the default 1000 ms chunks with 500 ms sleeps.
    return updateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
  }

  public boolean updateItem(T item, SQLiteDatabase db) {

    // The cast to U picks this overload, because a bare null would match both the U and String[]
    // overloads.
    return updateItem(item, db, (U) null);
  }

  /**
   * Writes the hook's values to the row or rows matching the item's key. It returns true only when
   * exactly one row changed. No match gives false, and so do several matching rows, even though
   * all of them were changed.
   */
  public boolean updateItem(T item, SQLiteDatabase db, U updateParams) {

    if (db == null || !db.isOpen() || item == null)
      return false;

    ContentValues values = getContentValuesForUpdate(item, db, updateParams);

    String[] uniqueIds = getUniqueIds(item);

    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(uniqueIds, new JSAFilterUtil.NonNullFilterFunction<String>()), String.class);

    int rowsUpdated = db.update(getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), args);

    return rowsUpdated == 1;
  }

  public boolean updateItem(T item, SQLiteDatabase db, String[] fieldNames) {

    return updateItem(item, db, fieldNames, null);
  }

  /**
   * Like updateItem, but only the columns named in fieldNames are written. If no name matches, the
   * values are empty, and SQLiteDatabase.update throws IllegalArgumentException.
   */
  public boolean updateItem(T item, SQLiteDatabase db, String[] fieldNames, U updateParams) {

    if (db == null || !db.isOpen() || item == null)
      return false;

    ContentValues values = getContentValuesForUpdate(item, db, fieldNames, updateParams);

    String[] uniqueIds = getUniqueIds(item);

    String[] args = JSAArrayUtil.toTypedArray(JSAArrayUtil.filterArray(uniqueIds, new JSAFilterUtil.NonNullFilterFunction<String>()), String.class);

    int rowsUpdated = db.update(getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), args);

    return rowsUpdated == 1;
  }

  public boolean updateItems(List<? extends T> items, SQLiteDatabase db) {

    return updateItems(items, db, null);
  }

  public boolean updateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {

    return processItems(PROCESS_UPDATE, items, db, updateParams);
  }

  /**
   * Writes the given values to the row with this single-column key. It returns true only when
   * exactly one row changed, and false for null input or an unusable database.
   */
  public boolean updateRow(String uniqueId, ContentValues values, SQLiteDatabase db) {

    boolean result = false;

    if (db != null && db.isOpen() && uniqueId != null && values != null) {

      result = true;

      int rowsUpdated = db.update(getTableName(), values, getUniqueColumnName() + " =? ", new String[]{uniqueId});

      if (rowsUpdated != 1)
        result = false;

    }

    return result;
  }

  /**
   * Updates rows where the column equals columnValue and returns the number changed, or 0 for
   * invalid input.
   */
  public int updateSelectedRows(String columnName, String columnValue, ContentValues values, SQLiteDatabase db) {

    if (db == null || !db.isOpen() || columnName == null || values == null)
      return 0;

    return db.update(getTableName(), values, columnName + " =? ", new String[]{columnValue});
  }

  /**
   * Updates every row whose key is in the list, with one placeholder per id. It returns the number
   * changed, or 0 for a null or empty list.
   */
  public int updateSelectedRows(List<String> uniqueIds, ContentValues values, SQLiteDatabase db) {

    if (db == null || !db.isOpen() || uniqueIds == null || uniqueIds.size() == 0 || values == null)
      return 0;

    List<String> placeholders = JSAArrayUtil.mapCollectionToList(uniqueIds, new JSAArrayUtil.MapFunction<String, String>() {
      @Override
      public String apply(String uniqueId) {
        return "?";
      }
    });

    String[] selectionArgs = JSAArrayUtil.toTypedArray(uniqueIds, String.class);

    String args = getUniqueColumnName() + " IN (" + JSAArrayUtil.joinCollection(placeholders, ",") + ")";

    return db.update(getTableName(), values, args, selectionArgs);
  }

  /**
   * Subclass hook to move this table from oldVersion to newVersion.
   */
  public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception;

  /**
   * Empty base for query options; subclasses extend it to pass extra data to loadItemFromCursor.
   */
  public static class QueryParams {
  }

  /**
   * Empty base for write options; subclasses extend it to pass extra data to the ContentValues
   * hooks.
   */
  public static class UpdateParams {
  }

  /**
   * Base for helpers that need no query or update options: it fixes Q and U to the empty base
   * types.
   */
  public static abstract class SimpleDbBase<T> extends JSADbBase<T, QueryParams, UpdateParams> {
  }
}

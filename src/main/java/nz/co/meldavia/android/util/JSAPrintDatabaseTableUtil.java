/*
 * Builds a picker dialog over the names of the database's tables; tapping one opens a second
 * dialog showing that table printed as text. The table names are read once, when the dialog is
 * created.
 */
package nz.co.meldavia.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;

/**
 * A developer dialog that lists the tables of a database and shows the rows of the one picked.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAPrintDatabaseTableUtil {

    public static Dialog createDialog(final Context context, final SQLiteDatabase db) {
        final List<String> tableNames = JSADbBase.getExistingTableNames(db);
        return new AlertDialog.Builder(context)
                .setTitle("Print database table")
                .setItems(tableNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in the array built from tableNames, so it
                        // indexes the same list.
                        String tableName = tableNames.get(which);
                        new AlertDialog.Builder(context)
                                .setTitle(tableName)
                                .setMessage(printTable(db, tableName))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** The rows of the table as text. */
    public static String printTable(SQLiteDatabase db, String tableName) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(output);
        // All columns and rows, with no filter or order.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        try {
            JSADbBase.printTable(tableName, cursor, stream, 16, 1);
        } finally {
            // The cursor is closed even if printing throws.
            cursor.close();
        }
        // Flushing first makes sure everything printed has reached the byte buffer before it
        // becomes a string.
        stream.flush();
        return output.toString();
    }
}

// Stand-in for requery sqlite-android's SQLiteDatabase (io.requery.android.database.sqlite, not
// served here). It does the real work minimally by handing on to android.database.sqlite: it opens
// the framework database, binds rawQuery's arguments with their own types (Long, Double, String,
// byte[] or null, as requery does, where the framework binds only strings) and reads results
// through a requery CursorWindow, so the window size set on that class applies.
package io.requery.android.database.sqlite;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import io.requery.android.database.CursorWindow;

public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Takes the framework's CursorFactory, where requery takes its own
     * SQLiteDatabase.CursorFactory type.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, errorHandler));
    }

    public Cursor rawQuery(String sql, final Object[] bindArgs) {
        SQLiteCursor cursor = (SQLiteCursor) database.rawQueryWithFactory((db, driver, editTable, query) -> {
            bindAll(query, bindArgs);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
        cursor.setWindow(new CursorWindow(sql));
        return cursor;
    }

    /**
     * Returns the framework's SQLiteStatement, where requery returns its own SQLiteStatement
     * class.
     */
    public SQLiteStatement compileStatement(String sql) {
        return database.compileStatement(sql);
    }

    public void close() {
        database.close();
    }

    // Arguments bind to the ? placeholders in order, starting at 1.
    private static void bindAll(SQLiteProgram program, Object[] bindArgs) {
        if (bindArgs == null) return;
        for (int i = 0; i < bindArgs.length; i++) {
            Object arg = bindArgs[i];
            int index = i + 1;
            if (arg == null) {
                program.bindNull(index);
            } else if (arg instanceof byte[]) {
                program.bindBlob(index, (byte[]) arg);
            } else if (arg instanceof Float || arg instanceof Double) {
                program.bindDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                program.bindLong(index, ((Boolean) arg) ? 1 : 0);
            } else {
                program.bindString(index, arg.toString());
            }
        }
    }
}

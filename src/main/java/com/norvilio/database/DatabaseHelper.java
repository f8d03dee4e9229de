/*
 * Opens the app's SQLite file norvilio.db at schema version 1 and passes plain table operations
 * through to it: inserts, updates and deletes go to the writable database, queries to the readable
 * one. Each call fetches the database from the helper, so the file is created or opened on the
 * first call rather than in the constructor.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens norvilio.db. The controllers create their own tables, so there is nothing to create or
 * upgrade here; the calls below pass straight to the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "norvilio.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        // The null cursor factory makes queries return the platform's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        // The null nullColumnHack means an empty values set cannot be inserted. The result is the
        // new row id, or -1 when the row was not inserted.
        return getWritableDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause,
            String[] whereArgs, int conflictAlgorithm) {
        // The result is the number of rows the update changed.
        return getWritableDatabase().updateWithOnConflict(table, values, whereClause, whereArgs,
                conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // A null whereClause removes every row of the table, and the count returned is the number
        // of rows removed.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
    }
}

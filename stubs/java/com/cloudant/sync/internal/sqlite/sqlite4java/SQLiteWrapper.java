/*
 * Passes each call from the datastore core straight to one android SQLiteDatabase, opened by the
 * constructor (in memory for a null file), so open does nothing. Errors from execSQL and rawQuery
 * come back as java.sql.SQLException. The core's ContentValues are copied into android's by value
 * type: Float is widened to double, other numbers are stored as long, and any other object as its
 * string.
 */
package com.cloudant.sync.internal.sqlite.sqlite4java;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

/**
 * A stand-in, not the real thing: cloudant-sync-datastore-core 2.0.0 loads its SQLite wrapper by
 * reflection (SQLDatabaseFactory: this class name when java.runtime.name lacks "android runtime",
 * as under Robolectric on the JVM) and its wrapper modules are not served. This one runs the
 * core's SQL on android.database.sqlite, with just what the core calls.
 */
public class SQLiteWrapper extends SQLDatabase {

    private final SQLiteDatabase db;

    private SQLiteWrapper(File file) {
        this.filename = file == null ? null : file.getAbsolutePath();
        this.db = file == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** Called by SQLDatabaseFactory through reflection; a null file (its FTS check) is in memory. */
    public static SQLiteWrapper open(File file) {
        return new SQLiteWrapper(file);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        execSQL(sql, new Object[0]);
    }

    @Override
    public void compactDatabase() {
        db.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return db.getVersion();
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public boolean isOpen() {
        return db.isOpen();
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, toAndroid(values), whereClause, whereArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) throws SQLException {
        try {
            android.database.Cursor c = db.rawQuery(sql, args);
            c.getCount(); // runs the query here, so its errors surface as SQLException
            return new AndroidCursor(c);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, ContentValues values) {
        return insertWithOnConflict(table, values, CONFLICT_NONE);
    }

    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        // Cloudant's CONFLICT_* values equal android's.
        return db.insertWithOnConflict(table, null, toAndroid(values), conflictAlgorithm);
    }

    private static android.content.ContentValues toAndroid(ContentValues values) {
        android.content.ContentValues out = new android.content.ContentValues();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            Object v = e.getValue();
            if (v == null) {
                out.putNull(e.getKey());
            } else if (v instanceof byte[]) {
                out.put(e.getKey(), (byte[]) v);
            } else if (v instanceof Boolean) {
                out.put(e.getKey(), (Boolean) v);
            } else if (v instanceof Double || v instanceof Float) {
                out.put(e.getKey(), ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                out.put(e.getKey(), ((Number) v).longValue());
            } else {
                out.put(e.getKey(), v.toString());
            }
        }
        return out;
    }

    /** The core's cursor interface over an android cursor (the field type codes are the same). */
    private static class AndroidCursor implements Cursor {
        private final android.database.Cursor c;

        AndroidCursor(android.database.Cursor c) {
            this.c = c;
        }

        public int getCount() { return c.getCount(); }
        public int getColumnCount() { return c.getColumnCount(); }
        public int columnType(int i) { return c.getType(i); }
        public String columnName(int i) { return c.getColumnName(i); }
        public boolean moveToFirst() { return c.moveToFirst(); }
        public String getString(int i) { return c.getString(i); }
        public int getInt(int i) { return c.getInt(i); }
        public long getLong(int i) { return c.getLong(i); }
        public float getFloat(int i) { return c.getFloat(i); }
        public byte[] getBlob(int i) { return c.getBlob(i); }
        public boolean isAfterLast() { return c.isAfterLast(); }
        public boolean moveToNext() { return c.moveToNext(); }
        public void close() { c.close(); }
        public int getColumnIndex(String name) { return c.getColumnIndex(name); }
        public int getColumnIndexOrThrow(String name) { return c.getColumnIndexOrThrow(name); }
    }
}

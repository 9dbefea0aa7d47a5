// Stand-in for WCDB's com.tencent.wcdb.database.SQLiteDatabase (WCDB's native library loads only on
// Android devices): the members the IM SDK's DAOs call, on an android.database.sqlite database.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import com.tencent.wcdb.Cursor;

public class SQLiteDatabase {

    /**
     * WCDB's hook for custom cursors; callers pass null, and cursors are always the default kind.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public void execSQL(String sql) {
        // WCDB registers the "mmicu" full-text tokenizer; SQLite's own unicode61 takes its place.
        mDb.execSQL(sql.replace("tokenize=mmicu", "tokenize=unicode61"));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return new DbCursor(mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(mDb.compileStatement(sql));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    private static class DbCursor extends CursorWrapper implements Cursor {
        DbCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}

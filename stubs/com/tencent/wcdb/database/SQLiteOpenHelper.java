// Stand-in for WCDB's com.tencent.wcdb.database.SQLiteOpenHelper (WCDB's native library loads only on
// Android devices): opens, creates and upgrades the database through android.database.sqlite.
package com.tencent.wcdb.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is ignored in this stub, so cursors are always the default kind,
        // unlike WCDB, whose helper builds its cursors with a non-null factory.
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        return wrap(mHelper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(mHelper.getReadableDatabase());
    }

    public synchronized void close() {
        mHelper.close();
        mDatabase = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mDatabase == null || mDatabase.mDb != db) {
            mDatabase = new SQLiteDatabase(db);
        }
        return mDatabase;
    }
}

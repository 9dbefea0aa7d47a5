// Stand-in for WCDB's com.tencent.wcdb.database.SQLiteStatement (WCDB's native library loads only on
// Android devices): a compiled statement on android.database.sqlite.
package com.tencent.wcdb.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public long executeInsert() {
        return mStatement.executeInsert();
    }
}

/*
 * Base for table DAOs: a subclass supplies the SQLiteOpenHelper, each operation opens the writable
 * database through it, and Converters turn cursors into objects and objects into ContentValues.
 * Failures are logged through handleException and become a neutral result (-1, 0, null or an empty
 * list), so a missing table reads like an empty one. Only executeSql lets the exception escape.
 */
package com.evtanix.imsdk.msg.persistence.orm;

import android.content.ContentValues;
import android.content.Context;

import com.evtanix.imsdk.utils.HXIMLogger;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据表通用操作：子类给出数据库帮助类和行与对象的转换器。
 * 表尚未创建时（如按会话建的消息表），查询得到 0、null 或空列表。
 */
public abstract class OrmDAO {

    /**
     * 转换器：把 S 转为 R（游标 → 对象，对象 → ContentValues）
     */
    public interface Converter<R, S> {
        R convert(S source);
    }

    protected abstract SQLiteOpenHelper getHelper(Context context);

    protected String readString(String column, Cursor cursor) {
        // A missing column and SQL NULL both give null here, whereas readInt and readLong give 0
        // for a missing column and leave NULL to the cursor's getInt or getLong.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }

    protected int readInt(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    protected long readLong(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    /**
     * @return 新行的 _id，失败为 -1
     */
    protected <T> long insertData(Context context, String table, T data, Converter<ContentValues, T> converter) {
        try {
            // insertOrThrow makes a constraint or missing-table error throw so that it gets
            // logged; the caller sees -1 either way.
            return getDatabase(context).insertOrThrow(table, null, converter.convert(data));
        } catch (Exception e) {
            handleException(e);
            return -1;
        }
    }

    protected <T> int updateData(Context context, String table, T data, Converter<ContentValues, T> converter,
                                 String whereClause) {
        // whereClause is used as literal SQL, and no selection arguments are bound.
        return updateData(context, table, converter.convert(data), whereClause);
    }

    protected int updateData(Context context, String table, ContentValues values, String whereClause) {
        try {
            // Returns the number of rows changed; 0 means either no match or a failure.
            return getDatabase(context).update(table, values, whereClause, null);
        } catch (Exception e) {
            handleException(e);
            return 0;
        }
    }

    protected int deleteData(Context context, String table, String whereClause) {
        try {
            // Per SQLiteDatabase.delete, a null whereClause deletes every row.
            return getDatabase(context).delete(table, whereClause, null);
        } catch (Exception e) {
            handleException(e);
            return 0;
        }
    }

    protected boolean hasData(Context context, String table, String selection) {
        // A failed count query reads as no data.
        return getCount(context, table, selection) > 0;
    }

    protected int getCount(Context context, String table, String selection) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query(false, table, new String[]{"COUNT(*)"}, selection, null,
                    null, null, null, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            handleException(e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return 按 orderBy 排序的第一行，没有时为 null
     */
    protected <T> T getData(Context context, String table, String selection, String orderBy,
                            Converter<T, Cursor> converter) {
        // A limit of "1" makes the database return at most one row, the first by orderBy.
        List<T> list = getDataList(context, table, selection, orderBy, "1", converter);
        return list.isEmpty() ? null : list.get(0);
    }

    protected <T> List<T> getDataList(Context context, String table, String selection, String orderBy, String limit,
                                      Converter<T, Cursor> converter) {
        List<T> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null column list selects every column; limit is an SQL limit string, or null for
            // none.
            cursor = getDatabase(context).query(false, table, null, selection, null, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                list.add(converter.convert(cursor));
            }
        } catch (Exception e) {
            // Rows converted before an error are kept, so a failure partway through returns a
            // partial list.
            handleException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * @return 某列去重后的游标（调用方关闭），表不存在时为 null
     */
    protected Cursor queryOneDistinctColumn(Context context, String table, String column) {
        try {
            // distinct=true on a single column yields each stored value once.
            return getDatabase(context).query(true, table, new String[]{column}, null, null, null, null, null, null);
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    /**
     * 执行失败时抛出异常，由调用方处理
     */
    protected void executeSql(Context context, String sql) {
        getDatabase(context).execSQL(sql);
    }

    protected void handleException(Exception e) {
        HXIMLogger.get().error("OrmDAO", e.getMessage(), e);
    }

    private SQLiteDatabase getDatabase(Context context) {
        // Reads also use the writable database; the helper creates or upgrades the database on
        // first use.
        return getHelper(context).getWritableDatabase();
    }
}

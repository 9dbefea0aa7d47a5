/*
 * Reads one value from the React Native AsyncStorage SQLite database on the device, opened through
 * DBHelper under the name RKStorage and queried in its catalystLocalStorage table.
 */
package com.evtanix.financial.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * AsyncStorage数据库操作
 */

public class DBDao {

    /**
     * 获取AsyncStorage表的某个key的value值
     */
    public static String queryValueByKey(Context context, String key){
        String value = null;
        //判断AsyncStorage数据库是否存在
        if (!context.getDatabasePath("RKStorage").exists()){
            return null;
        }

        DBHelper dbHelper = new DBHelper(context, "RKStorage");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // The key is bound as a selection argument rather than placed in the SQL text, and the
            // column name is quoted with backticks.
            cursor = db.rawQuery("SELECT value FROM catalystLocalStorage WHERE `key` = ?",
                    new String[]{key});

            if (cursor.getCount() > 0) {
                // If several rows match, the last one read wins; if none match, value stays null.
                while (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
            }
        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closed in finally, so the database handle is released even after an SQLException,
            // which is only printed.
            db.close();
        }
        return value;
    }

}

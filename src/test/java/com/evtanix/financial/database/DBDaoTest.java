/*
 * Checks that DBDao.queryValueByKey reads the key-value rows React Native's AsyncStorage keeps in
 * catalystLocalStorage. The row is inserted straight through ReactDatabaseSupplier, and both a
 * database with no such row yet and an absent key give null.
 */
package com.evtanix.financial.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBDaoTest {

    @Test
    public void readsWhatAsyncStorageWrote() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(DBDao.queryValueByKey(app, "configServer"));   // no RKStorage yet

        ContentValues values = new ContentValues();
        values.put("key", "configServer");
        values.put("value", "127.0.0.1");
        // The table name and the key and value columns are the ones AsyncStorage writes.
        ReactDatabaseSupplier.getInstance(app).get().insertOrThrow("catalystLocalStorage", null, values);

        assertEquals("127.0.0.1", DBDao.queryValueByKey(app, "configServer"));
        assertNull(DBDao.queryValueByKey(app, "other"));
    }
}

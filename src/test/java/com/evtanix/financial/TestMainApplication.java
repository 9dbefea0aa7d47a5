package com.evtanix.financial;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evtanix.financial.database.DBHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MainApplication as a phone would start it for runs and tests here: the app's native library
 * folder exists (SoLoader reads it), and React Native's storage (RKStorage) already holds the
 * settings that point the app's servers at this machine.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        File lib = new File(getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        SQLiteDatabase db = new DBHelper(this, "RKStorage").getWritableDatabase();
        for (Map.Entry<String, String> setting : settings().entrySet()) {
            ContentValues row = new ContentValues();
            row.put("key", setting.getKey());
            row.put("value", setting.getValue());
            db.insertWithOnConflict("catalystLocalStorage", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.close();
        // Each test has a data folder of its own: FileProvider's static cache of folders must not
        // keep the one of an earlier test.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    protected Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("imServer", "127.0.0.1");
        settings.put("pushServer", "127.0.0.1");
        return settings;
    }
}

package com.evtanix.financial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtanix.financial.database.DBHelper;
import com.evtanix.imsdk.service.HXIMService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MainApplication as a phone would start it for runs and tests here: the app's native library
 * folder exists (SoLoader reads it), and React Native's storage (RKStorage) already holds the
 * settings that point the app's servers at this machine, and the phone is on Wi-Fi. It also does
 * Android's part for the app's services: {@link #runServices} hands started services their intents, and a bind of the IM
 * service gets that service's binder.
 */
public class TestMainApplication extends MainApplication {
    private final Map<String, Service> services = new HashMap<>();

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
        ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // The phone is on Wi-Fi, and its network has a type name, as Android gives it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        super.onCreate();
        Intent bind = new Intent(this, HXIMService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).onBind(bind));
    }

    /** Started services get their intents, as Android would hand them over; returns how many. */
    public int runServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(this).getNextStartedService()) != null; count++) {
            service(intent).onStartCommand(intent, 0, count);
        }
        return count;
    }

    /** The running service an intent reaches, created on first use. */
    public Service service(Intent intent) {
        ResolveInfo info = getPackageManager().resolveService(intent, 0);
        return services.computeIfAbsent(info.serviceInfo.name, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    protected Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("imServer", "127.0.0.1");
        settings.put("pushServer", "127.0.0.1");
        return settings;
    }
}

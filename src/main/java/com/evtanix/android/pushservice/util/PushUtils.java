/*
 * Small static helpers for the push client: null and empty checks, building the method intent, a
 * device-id lookup backed by PushFileManager, and a completeness check on Client.
 */
package com.evtanix.android.pushservice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.pushservice.Client;

import java.util.UUID;

public class PushUtils {

    public static boolean isNullString(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * Builds an intent with the METHOD action, limited to the caller's own package. On API 12 and
     * later it includes stopped packages, so components of force-stopped apps still match. A null
     * context gives null.
     */
    public static Intent createMethodIntent(Context context) {

        if (context == null) {
            return null;
        }
        Intent intent = new Intent("com.evtanix.android.push.action.METHOD");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.putExtra("method_version", "v1");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static boolean isNullObject(Object obj) {

        return obj == null;
    }

    public static boolean isNullContext(Context context) {

        return context == null;
    }

    /**
     * With no context, returns a fresh random UUID that is not stored. Otherwise it returns the
     * stored id if non-empty, or generates one and queues it for saving. The save is asynchronous,
     * so the returned value is handed back before it reaches disk.
     */
    public static String getDevid(Context context) {
        if (isNullContext(context)) {
            Logcat.d("PushUtils", "PushUtils_getDevid:context = " + context);
            return UUID.randomUUID().toString();
        }

        String devid = PushFileManager.readUUIDInfoFromFile(context);
        if (!PushUtils.isNullString(devid)) return devid;

        devid = UUID.randomUUID().toString();
        PushFileManager.writeUUIDInfoToFile(context, devid);

        Logcat.d("PushUtils", "PushUtils_getDevid:getDevid = " + devid);
        return devid;
    }

    // 客户端信息是否不完整
    public static boolean isInVisibleClient(Client client) {
        // True means incomplete: a null client, or any of the four fields null or empty. The null
        // check comes first so that, by short-circuiting, the getters are never called on a null
        // client.
        return isNullObject(client)
                || PushUtils.isNullString(client.getCert())
                || PushUtils.isNullString(client.getAppId())
                || PushUtils.isNullString(client.getMessageReceiverAction())
                || PushUtils.isNullString(client.getMessageReceiverName());
    }

}

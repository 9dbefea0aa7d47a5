/*
 * Chooses one push channel per device and keeps the app's push registration in sync with a
 * registration server. startPush reads a cached or freshly detected system brand, then starts
 * Huawei HMS push, Xiaomi MiPush, or the Ths push client as the fallback; stopPush makes the same
 * choice to undo it. The static fields hold the current user id and the vendor token, which arrive
 * separately: startPush sets the user, and setPushTypeAndRegId sets the token from vendor
 * callbacks such as the Xiaomi receiver. Whichever of the two comes second triggers registerPush,
 * which sends a signed GET request through the shared OkHttp client.
 */
package com.evtanix.financial.push;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.evtanix.android.pushservice.Client;
import com.evtanix.android.pushservice.PushManager;
import com.evtanix.android.pushservice.util.PushUtils;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.assistant.util.CommonUtils;
import com.evtanix.financial.utils.FLog;
import com.evtanix.financial.utils.FinancialSetting;
import com.evtanix.financial.utils.HashUtils;
import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.push.PushToken;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 统一推送工具类
 */

public class PushTools {

    public static final String TAG = PushTools.class.getSimpleName();

    /**
     * Process-wide state shared by all static methods. Each field starts as an empty string rather
     * than null, so the TextUtils.isEmpty checks treat "not yet known" and "empty" alike. mUserId
     * is set only by startPush, and stopPush does not reset it.
     */
    private static String mUserId = "";
    /**
     * Vendor token and the raw type string given to setPushTypeAndRegId, such as "xiaomi" from the
     * Xiaomi receiver. getPushType returns this raw type, not the short "hw"/"mi" code sent to the
     * server.
     */
    private static String pushRegId = "";
    private static String pushType = "";

    /**
     * 启动统一推送
     *
     * @param context
     * @param userId
     */
    public static void startPush(Context context, String userId) {
        // Stored before the platform branch so that the vendor paths, and a token arriving later
        // through setPushTypeAndRegId, can register under this user.
        mUserId = userId;
        // Yields "huawei_emui", "xiaomi_miui", a raw Build.BRAND value or an empty value. Huawei
        // is tested first, and anything matching neither brand list, including an empty result,
        // falls through to the Ths client.
        String property = getSystemProperty(context);
        if (isEmui(context, property)) {
            startHuaweiPush(context);
        } else if (isMIUI(context, property)) {
            startXiaomiPush(context);
        } else {
            startThsPush(context, userId);
        }
    }

    /**
     * 停止统一推送
     *
     * @param context
     */
    public static void stopPush(Context context) {
        // Detection is repeated here rather than remembered from startPush. The cached
        // system_property value keeps the result stable once a vendor has been detected. Vendor
        // tokens are removed on the server through unRegisterPush, while the Ths path unbinds
        // through its SDK and needs no token.
        String property = getSystemProperty(context);
        if (isEmui(context, property)) {
            if (!TextUtils.isEmpty(pushRegId) && !TextUtils.isEmpty(mUserId)) {
                unRegisterPush(context, mUserId, pushRegId, "hw");
            }
        } else if (isMIUI(context, property)) {
            if (!TextUtils.isEmpty(pushRegId) && !TextUtils.isEmpty(mUserId)) {
                unRegisterPush(context, mUserId, pushRegId, "mi");
            }
        } else {
            if (!TextUtils.isEmpty(mUserId)) {
                PushManager.unBind(context, getThsPushAppID());
            }
        }
    }

    private static void startHuaweiPush(final Context context) {
        // HMSAgent is initialised with the Application before connect is called. The application
        // context is an Application on Android, so the cast holds.
        HMSAgent.init((Application) context.getApplicationContext());
        HMSAgent.connect(null, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                FLog.d(TAG, "startHuaweiPush onConnect " + rst);
                // Only a connect result of 0 goes on to request a token. The token handler only
                // logs its return code, so the token must reach this class through
                // setPushTypeAndRegId before any registration happens.
                if (rst == 0) {
                    HMSAgent.Push.getToken(new GetTokenHandler() {
                        @Override
                        public void onResult(int rtnCode) {
                            FLog.d(TAG, "startHuaweiPush getToken " + rtnCode);
                        }
                    });
                }
            }
        });
        // Token retrieval above is asynchronous, so this branch only registers a token already
        // stored by an earlier setPushTypeAndRegId call; otherwise registration waits for that
        // call.
        if (!TextUtils.isEmpty(pushRegId) && !TextUtils.isEmpty(mUserId)) {
            registerPush(context, mUserId, pushRegId, "hw");
        }
    }

    private static void startXiaomiPush(final Context context) {
        // MiPush registration runs only in the main process. Other processes of the app skip it
        // but still subscribe and set the alias below.
        if (shouldInit(context)) {
            reInitPush(context);
        }
        if (!TextUtils.isEmpty(mUserId)) {
            // Every signed-in user is subscribed to the "alluser" topic and given the user id as
            // alias; with no user, neither call is made.
            MiPushClient.subscribe(context, "alluser", null);
            MiPushClient.setAlias(context, mUserId, null);
        }
        // The same late-token rule applies as on the Huawei path: this registers only when a token
        // was already stored in this process.
        if (!TextUtils.isEmpty(pushRegId) && !TextUtils.isEmpty(mUserId)) {
            registerPush(context, mUserId, pushRegId, "mi");
        }
    }

    private static void startThsPush(Context context, String userId) {
        // A fresh Client is configured on each call. Release builds get the release certificate,
        // the default host and port 8887; other builds get the test certificate, the default
        // address and port 9887. In both cases a non-empty MainApplication.pushServer overrides
        // the default host.
        Client thsPushClient = new Client();
        thsPushClient.setAppId(getThsPushAppID());
        if (MainApplication.isRelease()) {
            thsPushClient.setCert("RELEASE_PUSH_CERT_PLACEHOLDER");// 添加从push平台申请的AppID对应的证书
            thsPushClient.setIp(TextUtils.isEmpty(MainApplication.pushServer) ? "push-server.example" : MainApplication.pushServer);// 设置push平台IP
            thsPushClient.setPort(8887);
        } else {
            thsPushClient.setCert("TEST_PUSH_CERT_PLACEHOLDER");// 添加从push平台申请的AppID对应的证书
            thsPushClient.setIp(TextUtils.isEmpty(MainApplication.pushServer) ? "203.0.113.10" : MainApplication.pushServer);// 设置push平台IP
            thsPushClient.setPort(9887);
        }
        // Messages are delivered to ThsPushReceiver by this action and class name, so these
        // strings must match that class.
        thsPushClient.setMessageReceiverAction("com.evtanix.financial.push.action.licaishipush");
        thsPushClient.setMessageReceiverName("com.evtanix.financial.push.ThsPushReceiver");
        // Without a user id, the client starts with no uid set and only the "licaishi" tag.
        if (!TextUtils.isEmpty(userId)) {
            thsPushClient.setUid(userId);
        }
        thsPushClient.setTags("licaishi");
        PushManager.startWork(context, thsPushClient);
    }

    //为不同的环境拿打包对应的同花顺推送平台上的APPID，每个APPID对应一个证书
    private static String getThsPushAppID() {
        // The same id is used to start, to unbind, and in the server registration parameters and
        // signature, so every use takes it from this one method.
        return MainApplication.isRelease() ? "RELEASE_PUSH_APP_ID_PLACEHOLDER" : "TEST_PUSH_APP_ID_PLACEHOLDER";
    }

    /**
     * 如果Android版本大于等于7.0,使用当前方法判断通知服务是否开启
     *
     * @param context
     * @return
     */
    static boolean isNotificationsEnabled(Context context) {
        // Android 7.0 and later use the compat query directly. KitKat to 6.x read the
        // OP_POST_NOTIFICATION app-op by reflection. Older versions have no such check and report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is
                // ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode returns false.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                // Any reflection failure, such as the field or method being absent, is treated as
                // enabled.
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 向服务器注册push
     *
     * @param context
     * @param userId
     * @param pushId
     * @param pushType
     */
    static void registerPush(Context context, String userId, String pushId, String pushType) {
        // The server flag is "7" when notifications are allowed and "0" when not. The value is
        // read on every call, so registering again updates it.
        String enabled = isNotificationsEnabled(context) ? "7" : "0";
        sendPushRequest(context, userId, pushId, pushType, enabled);
    }

    /**
     * 向服务器删除push
     *
     * @param context
     * @param userId
     * @param pushId
     * @param pushType
     */
    static void unRegisterPush(Context context, String userId, String pushId, String pushType) {
        // Removal uses the same endpoint and parameters as registration and differs only in the
        // flag value "4".
        sendPushRequest(context, userId, pushId, pushType, "4");
    }

    /**
     * 向服务器发送注册push或者删除push请求
     *
     * @param context
     * @param userId
     * @param pushId
     * @param pushType
     */
    static void sendPushRequest(Context context, String userId, String pushId, String pushType, String enabled) {
        // No request is made without a user id.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Release builds use the production host. All parameters are appended to this URL as a
        // query string, so the request is a GET.
        String url = MainApplication.isRelease() ? "http://register.example/register?" : "http://register-test.example/register?";
        Map<String, String> params = new HashMap<>();
        String pushUUID = PushUtils.getDevid(context);
        String appVersionCode = CommonUtils.getAppVersionName(context);
        params.put("userid", userId); // uid
        params.put("devicetoken", pushId); // 唯一身份标识
        params.put("appid", getThsPushAppID()); // appid
        params.put("dev", "0");
        params.put("version", appVersionCode); // APP版本
        params.put("flag", enabled); // 通知栏开关
        params.put("uuid", pushUUID);
        params.put("sysversion", Build.VERSION.RELEASE); // 系统版本
        params.put("device", pushType); // 推送平台标识（mi:小米;hw:华为)
        // The signature covers the same nine values as params, using their raw, unencoded form.
        // They are concatenated in alphabetical key order as key=value with no separators, then
        // the fixed salt is appended. For example, device "mi" is written as "device=mi" followed
        // directly by "devicetoken=". Any parameter added to params must also be added here,
        // because sign is computed only from this string.
        String signStr = "appid=" + getThsPushAppID() + "dev=0device=" + pushType +
                "devicetoken=" + pushId + "flag=" + enabled + "sysversion=" + Build.VERSION.RELEASE +
                "userid=" + userId + "uuid=" + pushUUID + "version=" + appVersionCode +
                "SIGN_SALT_PLACEHOLDER";
        params.put("sign", HashUtils.md5(signStr));
        // Query order follows HashMap iteration, which is unspecified; the signature does not
        // depend on it. Values are URL-encoded but keys are not.
        Iterator<String> iterator = params.keySet().iterator();
        StringBuilder urlEnd = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = params.get(key);
            urlEnd.append(key + "=" + encodeQueryValue(value) + "&");
        }
        // Drops the trailing "&" left by the loop. params always holds ten entries, so the builder
        // is never empty here.
        String realUrl = url + urlEnd.substring(0, urlEnd.length() - 1);
        FLog.d(TAG, "register url " + realUrl);
        Request request = new Request.Builder().url(realUrl).build();
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
        // enqueue runs asynchronously and both callbacks only log. A failed register or remove is
        // not retried, and callers get no result.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                FLog.e(TAG, "doGetRequest onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body, which consumes and closes it.
                FLog.e(TAG, "doGetRequest onResponse " + response.body().string());
            }
        });
    }

    private static String encodeQueryValue(String value) {
        // String.valueOf turns a null value into the text "null", so a missing version or uuid is
        // sent as that word rather than throwing.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    static void setPushTypeAndRegId(Context context, String type, String regId) {
        // Both fields are stored even when no user is known yet, so a later startPush can register
        // them.
        pushRegId = regId;
        pushType = type;
        if (!TextUtils.isEmpty(pushRegId) && !TextUtils.isEmpty(mUserId)) {
            // Only "huawei" maps to "hw"; every other type, including "xiaomi", is sent as "mi".
            // The IM client receives the raw type instead.
            registerPush(context, mUserId, pushRegId, "huawei".equals(type) ? "hw" : "mi");
            // 给IM提供token
            PushToken pushToken = new PushToken(pushType, pushRegId);
            HXIMClient.get().setPushToken(context, pushToken, null);
        }
    }

    public static String getPushType() {
        return pushType;
    }

    public static String getPushRegId() {
        return pushRegId;
    }

    // -- 小米推送需要判断是否需要重新注册一次
    private static boolean shouldInit(Context context) {
        // Returns true only when the current pid appears in the running list under the package
        // name. That is the main process's name; secondary processes carry a suffixed name and
        // fail the equals check.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册小米推送
     *
     * @param context
     */
    public static void reInitPush(Context context) {
        // The result arrives asynchronously in XiaomiPushReceiver.onCommandResult, which passes
        // the token to setPushTypeAndRegId.
        MiPushClient.registerPush(context.getApplicationContext(), "MI_PUSH_APP_ID_PLACEHOLDER", "MI_PUSH_APP_KEY_PLACEHOLDER");
    }
    // -- 小米推送需要判断是否需要重新注册一次

    // -- 判断是否是小米手机，判断是否是华为手机
    static boolean isEmui(Context context, String property) {
        return isXXXBrand(property, HUAWEI_BRANDS);
    }

    static boolean isMIUI(Context context, String property) {
        return isXXXBrand(property, XIAOMI_BRANDS);
    }

    /**
     * The input is lowercased before an exact comparison, so the entries in the brand arrays must
     * be lowercase. For example, a fallback Build.BRAND of "HONOR" becomes "honor" and matches
     * HUAWEI_BRANDS, while "Redmi" matches neither list.
     */
    static boolean isXXXBrand(String brand, String[] xxxBrands) {
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        brand = brand.toLowerCase();
        for (String brandTmp : xxxBrands) {
            if (brandTmp.equals(brand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the marker value that getSystemProperty returns and caches, plus raw brand names that
     * can come from its Build.BRAND fallback.
     */
    private static final String[] HUAWEI_BRANDS = new String[]{
            "huawei_emui", "huawei", "honor"
    };

    private static final String[] XIAOMI_BRANDS = new String[]{
            "xiaomi_miui", "xiaomi", "blackshark"
    };

    private static String getSystemProperty(Context context) {
        // A cached result skips detection. Only the two vendor markers are ever written to this
        // key, so devices of other brands reread build.prop on every call.
        String systemProperty = FinancialSetting.getStringValue(context, "system_property", "");
        if (!TextUtils.isEmpty(systemProperty)) {
            return systemProperty;
        }
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        try {
            // Reads build.prop under the system root. If the file cannot be opened or read, the
            // raw Build.BRAND is returned without caching.
            inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            properties.load(inputStream);
        } catch (IOException e) {
            FLog.e(TAG, "GET SYSTEM PROPERTY ERROR");
            return Build.BRAND;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    FLog.e(TAG, "GET IO ERROR");
                }
            }
        }
        String property = properties.getProperty("ro.product.brand");
        FLog.d(TAG, "brand = " + property);
        String miuiCode = properties.getProperty("ro.miui.ui.version.code");
        // Any of three MIUI keys, or a brand property of exactly "Xiaomi" (case sensitive), marks
        // the device as MIUI.
        boolean isMIUI = miuiCode != null || properties.getProperty("ro.miui.ui.version.name") != null
                || properties.getProperty("ro.miui.internal.storage") != null;
        if (!isMIUI) {
            isMIUI = "Xiaomi".equals(property);
        }
        if (isMIUI) {
            FinancialSetting.setStringValue(context, "system_property", "xiaomi_miui");
            // The MIUI version code is stored as well; it is null when detection came only from
            // the brand name or another MIUI key.
            FinancialSetting.setStringValue(context, "miui_code", miuiCode);
            return "xiaomi_miui";
        }
        boolean isEMUI = false;
        // EMUI requires an API level that parses to a positive integer. For example, "11"
        // qualifies, while "0" or a non-numeric value leaves emuiLevel at zero or below, so
        // detection falls back to checking for a brand of exactly "Huawei".
        if (properties.containsKey("ro.build.hw_emui_api_level")) {
            String emuiApiLevel = properties.getProperty("ro.build.hw_emui_api_level");
            int emuiLevel = -1;
            try {
                emuiLevel = Integer.parseInt(emuiApiLevel);
            } catch (Exception e) {
                FLog.e(TAG, "IO ERROR");
            }
            isEMUI = emuiLevel > 0;
        }
        if (!isEMUI) {
            isEMUI = "Huawei".equals(property);
        }
        if (isEMUI) {
            FinancialSetting.setStringValue(context, "system_property", "huawei_emui");
            return "huawei_emui";
        }
        // Neither vendor was found. This returns the empty cached value read at the start, not the
        // brand, so startPush and stopPush pick the Ths client.
        return systemProperty;
    }
}

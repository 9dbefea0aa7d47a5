/*
 * Fills a caller-supplied request parameter map with device, app and SDK configuration fields,
 * then adds the cached user's id and name as operator fields when a user is found. The two public
 * methods differ in the map's value type and in how they treat the user fields: the logged-in
 * variant skips empty values, while the no-login variant puts them as they are. The app name is
 * cached in a static field after the first non-empty lookup, and so is the version string on the
 * no-login path. Brand, model and OS version are rebuilt on every call.
 */
package com.evtanix.imsdk.http.business;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.utils.AppInfoUtils;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.Map;

public class BaseRequest {
    /**
     * Cache used by getAppVersion; an empty string means not loaded yet.
     */
    private static String appVersion = "";
    private static String appName = "";

    //add param  of app 需要登录
    public static void addBasicParam(Context context, Map<String, Object> paramMap) {
        // With a null map there is nothing to fill, so no field is added.
        if (paramMap == null) {
            return;
        }
        paramMap.put("userAgent", "android");
        paramMap.put("lang", AppInfoUtils.getPhoneLanguage(context));
        // Reads the version name directly on every call, unlike addBasicParamNoLogin, which goes
        // through the cached getAppVersion.
        paramMap.put("version", AppInfoUtils.getAppVersionName(context));
        paramMap.put("appName", getAppName(context));
        paramMap.put("appId", HXIMConfigure.get().getAppId());
        paramMap.put("brandModel", getPhoneBrandModel());
        paramMap.put("OSVersion", getOsVersion());
        paramMap.put("ext", HXIMConfigure.get().getAppExt());

        // Device and app fields are already in the map here, so a missing user still leaves a
        // usable request without operator fields.
        UserInfo userInfo = ImMemoryManager.getInstance().getUserInfo(context);
        if (userInfo == null) {
            HXIMLogger.get().debug("BaseRequest: addBasicParam:userInfo is null>error!", null);
            return;
        }
        // A null or empty user id or name is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(userInfo.getUserCid())) {
            paramMap.put("operator", userInfo.getUserCid());
        }
        if (!TextUtils.isEmpty(userInfo.getUserName())) {
            paramMap.put("operatorName", userInfo.getUserName());
        }
    }

    //add param  of app 不需要登录(比如获取验证码等操作)
    public static void addBasicParamNoLogin(Context context, Map<String, String> paramMap) {
        if (paramMap == null) {
            return;
        }
        paramMap.put("userAgent", "android");
        paramMap.put("lang", AppInfoUtils.getPhoneLanguage(context));
        paramMap.put("version", getAppVersion(context));
        paramMap.put("appName", getAppName(context));
        paramMap.put("appId", HXIMConfigure.get().getAppId());
        paramMap.put("brandModel", getPhoneBrandModel());
        paramMap.put("OSVersion", getOsVersion());
        paramMap.put("ext", HXIMConfigure.get().getAppExt());

        UserInfo userInfo = ImMemoryManager.getInstance().getUserInfo(context);
        if (userInfo == null) {
            HXIMLogger.get().debug("BaseRequest: addBasicParamNoLogin:userInfo is null>error!", null);
            return;
        }
        // Unlike addBasicParam, there is no emptiness check, so a null id or name becomes a null
        // map value.
        paramMap.put("operator", userInfo.getUserCid());
        paramMap.put("operatorName", userInfo.getUserName());
    }

    /**
     * 获取软件版本号
     */
    private static String getAppVersion(Context ctx) {
        // Once a non-empty version has been read it is reused; an empty lookup result is fetched
        // again on the next call.
        if (!TextUtils.isEmpty(appVersion)) {
            return appVersion;
        }
        appVersion = AppInfoUtils.getAppVersionName(ctx);
        return appVersion;
    }
    /**
     * 软件名称
     */
    private static String getAppName(Context ctx) {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        appName = AppInfoUtils.getAppName(ctx);
        return appName;
    }
    /**
     * 获取手机品牌和型号
     */
    private static String getPhoneBrandModel() {
        // Not cached: vendor and model are joined with a single space each time, so vendor A and
        // model B give "A B".
        return AppInfoUtils.getVendor() + " " + AppInfoUtils.getMobileModel();
    }

    /**
     * 获取操作系统版本
     */
    private static String getOsVersion() {
        // Prefixes the system version with "android" and a space, so a system version of 13 gives
        // "android 13".
        return "android" + " " + AppInfoUtils.getSysVersion();
    }
}

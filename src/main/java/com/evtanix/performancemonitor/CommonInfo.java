/*
 * Holds static app and device details, filled in by the setters, and renders them either as a
 * block of key=value lines or as a single record split by carets. initInfoString caches the static
 * part in a StringBuilder, so a value set after it has run is missing from getInfoString until it
 * runs again. User name and ID are read on every call, so they are always current. ROOT_PATH is
 * the base directory that written files are placed under.
 */
package com.evtanix.performancemonitor;

import android.content.Context;

/**
 * 公共参数信息， 包括 appName, packageName, userid, svnVersion.....
 */
public class CommonInfo {


    private static String appName;
    private static String userID;
    private static String userName;

    private static String versionName;
    private static String svnVersion;
    private static String phoneModel;
    private static String apiLevel;
    private static String systemType = "ANDROID";
    private static String packageName;

    private static StringBuilder sb;

    public static long TOTLE_MEMORY = 0;

    /**
     * 写文件的根目录
     */
    static public String ROOT_PATH = "";

    public static void setAppName(String appName) {
        CommonInfo.appName = appName;
    }

    public static void setVersionName(String versionName) {
        CommonInfo.versionName = versionName;
    }

    public static void setUserID(String userID) {
        CommonInfo.userID = userID;
    }

    public static void setUserName(String userName) {
        CommonInfo.userName = userName;
    }

    public static void setPhoneModel(String phoneModel) {
        CommonInfo.phoneModel = phoneModel;
    }

    public static void setApiLevel(String apiLevel) {
        CommonInfo.apiLevel = apiLevel;
    }

    public static void setPackageName(String packageName) {
        CommonInfo.packageName = packageName;
    }

    public static void setTotalMemory(long total_Memory) {
        TOTLE_MEMORY = total_Memory;
    }

    public static void setSvnVersion(String svnVersion) {
        CommonInfo.svnVersion = svnVersion;
    }

    /**
     * Rebuilds the cached block with CRLF line endings; an unset field is printed as the text
     * null, for example appName=null.
     */
    public static void initInfoString() {
        sb = new StringBuilder();
        sb.append("systemType").append("=").append(systemType).append("\r\n");
        sb.append("appName").append("=").append(appName).append("\r\n");
        sb.append("packageName").append("=").append(packageName).append("\r\n");
        sb.append("versionName").append("=").append(versionName).append("\r\n");
        sb.append("svnVersion").append("=").append(svnVersion).append("\r\n");
        sb.append("phoneModel").append("=").append(phoneModel).append("\r\n");
        sb.append("apiLevel").append("=").append(apiLevel).append("\r\n");
    }

    /**
     * Order is userName, userID, systemType, appName, packageName, versionName, svnVersion,
     * phoneModel, apiLevel: nine fields joined by eight ^^^ separators, and an unset field appears
     * as null.
     */
    public static String getInfoStringForLeak() {
        return userName + "^^^" + userID + "^^^" + systemType + "^^^" + appName + "^^^" + packageName + "^^^"
                + versionName + "^^^" + svnVersion + "^^^" + phoneModel + "^^^" + apiLevel;
    }

    /**
     * Builds the cache on first use, so a call before any setter still returns text, with nulls in
     * it.
     */
    public static String getInfoString() {
        if (sb == null) {
            initInfoString();
        }
        return "userName=" + userName + "\r\n" +
                "userID=" + userID + "\r\n" + sb.toString();
    }

    /**
     * Uses the external cache directory and falls back to the internal files directory when
     * getExternalCacheDir returns null, for example when external storage is unavailable.
     */
    static void initRootPath(Context cxt) {
        ROOT_PATH = (cxt.getExternalCacheDir() != null ? cxt.getExternalCacheDir() : cxt.getFilesDir()).getAbsolutePath();
    }
}

/*
 * Supplies the app, device and user values that fill CommonInfo, with default provide methods that
 * a subclass can override. init stores the Context and the chosen instance in statics, copies that
 * instance's values into CommonInfo, sets the file root path and total memory, and rebuilds the
 * cached info string. initUserInfo is a separate step that stores the user ID, passed through
 * CaserEncryUtil, together with the user name. Because both fields are static, the last init call
 * decides which instance and Context every object of this class uses.
 */
package com.evtanix.performancemonitor;

import android.content.Context;
import android.os.Build;

import com.evtanix.performancemonitor.utils.CaserEncryUtil;
import com.evtanix.performancemonitor.utils.MonitorUtil;
import com.evtanix.performancemonitor.utils.NetWorkManager;

import java.util.HashSet;

/**
 * 通过业务组或者不同产品提供和初始化api监控中需要的信息
 */

public class PerformanceMonitorContext {
    private static PerformanceMonitorContext instance;
    static private Context applicationContext;

    public void init(Context context, PerformanceMonitorContext pmcontext) {
        applicationContext = context;
        instance = pmcontext;
        initCommonInfo();
    }

    /**
     * Calls go through instance, not this, so the overridden provide methods of the object passed
     * to init are used even when init runs on another object.
     */
    private void initCommonInfo() { // 初始化common参数信息
        CommonInfo.setVersionName(instance.provideVersionName());
        CommonInfo.setPhoneModel(instance.provideModel());
        CommonInfo.setApiLevel(instance.provideAPIlevel());
        CommonInfo.setAppName(instance.provideAppName());
        CommonInfo.setSvnVersion(instance.provideSvnVersion());
        CommonInfo.setPackageName(instance.providePackageName());

        // 写文件的根目录
        CommonInfo.initRootPath(applicationContext);

        CommonInfo.setTotalMemory(MonitorUtil.getTotleMemory());

        // string 变量初始化
        CommonInfo.initInfoString();
    }

    /**
     * Does nothing before init has set instance; getInfoString reads the user fields on each call,
     * so they appear even after the info string is cached.
     */
    public void initUserInfo() {
        if (instance != null) {
            CommonInfo.setUserID(caserEncryString(instance.provideUid()));
            CommonInfo.setUserName(instance.provideUname());
        }

    }

    private String caserEncryString(String src) {
        return CaserEncryUtil.caserEncry(src);
    }

    public Context provideContext() {
        return applicationContext;
    }

    public String provideVersionName() {
        String version = null;
        try {
            // Returns null when the lookup throws, and CommonInfo then shows versionName=null.
            version = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            PMLog.e("PerformMonitorContext", "can't get versionName");
        }
        return version;
    }

    public String provideAppName() {
        return providePackageName();
    }

    public String providePackageName() {
        String pkgName = applicationContext.getPackageName();
        // A name that MonitorUtil reports as empty becomes UNKNOWN, and the default provideAppName
        // reuses this method, so both values come out the same.
        if (MonitorUtil.isStringEmpty(pkgName)) {
            pkgName = "UNKNOWN";
        }
        return pkgName;
    }

    public String provideAPIlevel() {
        // API level and release name separated by a space, for example SDK 30 on release 11 gives
        // "30 11".
        return Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE;
    }

    public String provideModel() {
        return Build.MODEL;
    }

    public String provideNetworkType() {
        return getNetWork();
    }

    public HashSet<String> provideLeakWhiteList() {
        HashSet<String> leakWhiteList = new HashSet<>();

        return leakWhiteList;
    }

    /**
     * Reads the static Context that init stores, so it depends on init having run first.
     */
    public static String getNetWork() {
        return NetWorkManager.getNetWorkType(applicationContext);
    }

    public int provideBlockThreshold() {
        return 1000;
    }

    public String provideCBASInfo() {
        return "CBAS";
    }

    public String provideSvnVersion() {
        return "svnVersion";
    }


    public String provideUid() {
        return "uid";
    }


    public String provideUname() {
        return "uname";
    }

}

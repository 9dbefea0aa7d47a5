/*
 * Holds helpers for process checks, relaunching the app and date stamps. checkoutIfMainApplication
 * finds the running process whose pid matches this one and compares its name with the package
 * name. It returns false before PerformanceMonitor has a Context, or when the process list is
 * null.
 */
package com.evtanix.performancemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 性能监控工具类
 */

public class PerformanceUtil {

    /**
     * 检测是否是主进程
     */
    public static boolean checkoutIfMainApplication() {
        Context mcontext = PerformanceMonitor.getMContext();
        String appPckName = null;
        int pid = -1;
        if (mcontext != null) {
            appPckName = mcontext.getPackageName();
            pid = android.os.Process.myPid();
        } else return false;

        ActivityManager manager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if (list != null) {
            String pname = "";
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
                // A matching process whose name differs from the package name returns false, and
                // so does no match at all, because pname then stays empty.
                if (runningAppProcessInfo.pid == pid) {
                    pname = runningAppProcessInfo.processName;
                    break;
                }
            }
            return pname.equals(appPckName);
        }
        return false;
    }


    /**
     * 自启动
     */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        if (intent != null) {
            // NEW_TASK allows the launch from a Context that is not an Activity, and CLEAR_TASK
            // removes the existing task so the launch activity starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 得到当前日期
     */
    public static String getTodayDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Formats the date in the default time zone as eight digits: year, then month, then day.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(c.getTime());
    }
}

/*
 * Static helpers that measure text with android.graphics.Paint and read the app's version name
 * from the PackageManager. The float-size overloads build a fresh Paint with only the text size
 * set and delegate to the Paint versions, so their results use the default typeface and flags.
 */
package com.evtanix.financial.assistant.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;

public final class CommonUtils {

    public static int measureFontHeight(Paint paint){
        int top = paint.getFontMetricsInt().ascent;// 基线到字体上边框的距离
        int bottom = paint.getFontMetricsInt().descent;// 基线到字体下边框的距离
        int leading = paint.getFontMetricsInt().leading; // 行间距
        // ascent is negative above the baseline, so subtracting it adds its size: ascent -28,
        // descent 7 and leading 0 give 35.
        return (bottom + leading - top);
    }

    public static int measureFontHeight(float textSize){
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return measureFontHeight(paint);
    }

    public static int mesureFontWidth(Paint paint, String txt){
        // The float width from measureText is truncated, not rounded, so 12.9 becomes 12.
        return (int) paint.measureText(txt);
    }

    public static int measureFontWidth(float textSize, String txt){
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return mesureFontWidth(paint, txt);
    }

    /**
     * 获取APP版本号
     */
    public static String getAppVersionName(Context context) {
        if(context == null) {
            return "";
        }
        // Stays empty if getPackageInfo throws NameNotFoundException, which matches the
        // null-context result.
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

}

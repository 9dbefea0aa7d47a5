/*
 * Creates each text shadow node through the standard manager and sets its font family to Vani on
 * devices whose incremental build string matches the patterns below.
 */
package com.valradex.mobile;

import android.os.Build;

import com.facebook.react.views.text.ReactTextShadowNode;
import com.facebook.react.views.text.ReactTextViewManager;

public class MyTextViewManager extends ReactTextViewManager {

    @Override
    public ReactTextShadowNode createShadowNodeInstance() {
        ReactTextShadowNode shadowNode = super.createShadowNodeInstance();
        // 在特定的系统版本上使用 Vani 字体
        String buildInfo = Build.VERSION.INCREMENTAL;
        if ((buildInfo.startsWith("V12") && buildInfo.endsWith("QFKCNXM")) || buildInfo.endsWith("JOYUI")) {
            shadowNode.setFontFamily("Vani");
        }
        return shadowNode;
    }
}

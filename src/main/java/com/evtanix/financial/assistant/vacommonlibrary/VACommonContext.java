/*
 * Process-wide static holder for a Context that init sets; getApplicationContext returns null
 * until init has run.
 */
package com.evtanix.financial.assistant.vacommonlibrary;

import android.content.Context;

public class VACommonContext {

    private static Context mAppContext;

    /**
     * 初始化应用上下文
     */
    public static void init(Context context) {
        mAppContext = context;
    }

    public static Context getApplicationContext(){
        return mAppContext;
    }

}

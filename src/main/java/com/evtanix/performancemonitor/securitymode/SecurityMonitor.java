package com.evtanix.performancemonitor.securitymode;

import android.content.Context;

/**
 * Security mode: started by PerformanceMonitor only when its switch is on, which nothing can set.
 */
public class SecurityMonitor {

    public static void build(Context context, SecurityModeConfig config) {
    }
}

package com.evtanix.financial.assistant.util;

import android.content.Context;

public class DensityUtils {

    /**
     * dp to px, rounded: 10 dp at density 3 gives 30.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

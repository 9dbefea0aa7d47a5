package com.evtanix.financial.nativeModule;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * The size a Modal's content lays out in: the window size without the status bar (or with it,
 * for a fullscreen theme), in the current orientation.
 */
class ModalHostHelper {

    /**
     * Display.getCurrentSizeRange gives the smallest and largest window sizes without the status
     * bar; Display.getSize tells the orientation. Called on the shadow nodes thread.
     */
    static Point getModalHostSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point min = new Point();
        Point max = new Point();
        Point size = new Point();
        display.getCurrentSizeRange(min, max);
        display.getSize(size);

        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        boolean fullscreen = ta.getBoolean(0, false);
        ta.recycle();
        Resources resources = context.getResources();
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = fullscreen && statusBarId > 0 ? (int) resources.getDimension(statusBarId) : 0;

        if (size.x < size.y) {
            // portrait: the narrow width and the tall height
            return new Point(min.x, max.y + statusBarHeight);
        }
        return new Point(max.x, min.y + statusBarHeight);
    }
}

/*
 * Full-screen dialog with a cleared window background that shows the splash layout over any
 * activity. One static instance is created on the first showSplash and reused afterwards. Show and
 * hide both run on the activity's UI thread, and exceptions from show or dismiss are printed
 * rather than thrown.
 */
package com.evtanix.financial.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.evtanix.financial.R;

public class SplashDialog extends Dialog {
    public static final String TAG = "SplashDialog";
    public static SplashDialog mSplashDialog;

    public static void showSplash(final Activity activity) {
        activity.runOnUiThread(() -> {
            if (mSplashDialog == null)
                mSplashDialog = new SplashDialog(activity);
            try {
                mSplashDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void hideSplash(Activity activity) {
        activity.runOnUiThread(() -> {
            // Calling hideSplash before any showSplash does nothing. The instance is kept after
            // dismiss so the next showSplash reuses it.
            if (mSplashDialog != null) {
                try {
                    mSplashDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public SplashDialog(Context context) {
        super(context, R.style.SplashDialog);
        // Clearing the window background means only the layout itself is drawn across the
        // full-screen window.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.activity_splash);
        initWindow();
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}

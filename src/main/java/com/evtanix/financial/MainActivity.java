/*
 * Hosts the React Native root component "financial_project" and passes it buildEnv and an emulator
 * flag as launch options. On creation it does several setup steps. In release builds it shows the
 * splash and starts performance monitoring. It then makes the status bar transparent, deletes
 * leftover recording temp files, creates the "chat" notification channel and reads push extras
 * from the launching intent. Push data is either handed to the click listener at once or kept in
 * map until fetched with getPushData. Activity results go to handlers registered per request code,
 * and permission results go to PermissionMgr.
 */
package com.evtanix.financial;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.evtanix.financial.filter.FilterManager;
import com.evtanix.financial.nativeModule.HXIMModule;
import com.evtanix.financial.permission.PermissionMgr;
import com.evtanix.financial.splash.SplashDialog;
import com.evtanix.financial.utils.DebuggerUtils;
import com.evtanix.financial.utils.FLog;
import com.evtanix.performancemonitor.EntryParameter;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.PerformanceMonitorContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Push extras from the last intent that no listener consumed. It becomes null again once the
     * data is delivered to mListener, and it can be replaced through setPushData.
     */
    private WritableMap map;

    @Override
    protected String getMainComponentName() {
        return "financial_project";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {

        // The launch options become the root component's initial props. buildEnv has already been
        // set by MainApplication.onCreate, because the Application is created before any activity.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Bundle bundle = new Bundle();
                bundle.putInt("buildEnv", MainApplication.buildEnv);
                bundle.putInt("isSimulator", isEmulator() ? 1 : 0);
                return bundle;
            }
        };
    }

    /**
     * Heuristic check that is true as soon as any one Build property matches. For example, MODEL
     * "Android SDK built for x86" gives true, so isSimulator is passed as 1. A real device
     * matching none of the checks gives 0.
     */
    public boolean isEmulator() {
       return   Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when buildEnv is 2. The monitor runs with exception and leak tracking on, and
        // block, battery and data tracking off.
        if (MainApplication.isRelease()) {
            SplashDialog.showSplash(this);

            // The context is initialised with itself as the argument and loads user info before it
            // is attached to EntryParameter. PerformanceMonitor.start comes last, after every
            // switch is set.
            PerformanceMonitorContext performanceMonitorContext = new MainApplication.LicaishiPMC();
            performanceMonitorContext.init(getApplicationContext(), performanceMonitorContext);
            performanceMonitorContext.initUserInfo();

            EntryParameter entryParameter = new EntryParameter();
            entryParameter.setExceptionSwitch(true);
            entryParameter.setBlockSwitch(false);
            entryParameter.setLeakSwitch(true);
            entryParameter.setBatterySwitch(false);
            entryParameter.setDataSwitch(false);

            entryParameter.setMpmContext(performanceMonitorContext);
            entryParameter.setContext(getApplicationContext());
            PerformanceMonitor.start(entryParameter);
        }

        setTranslucentStatus();

        // 删除遗留的录音临时文件
        File filesDir = getFilesDir();
        // The filter keeps names ending in ".wav.temp" or starting with "ivr_". For example,
        // "a.wav.temp" and "ivr_1.pcm" are deleted, while "a.wav" stays. Results of delete are
        // ignored.
        File[] temp = filesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".wav.temp") || s.startsWith("ivr_");
            }
        });

        for (File file : temp) {
            file.delete();
        }

        // 8.0 需要设置通知渠道
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an existing id keeps the existing one, so this can run on
            // every launch.
            notificationManager.createNotificationChannel(new NotificationChannel("chat", "聊天消息" , NotificationManager.IMPORTANCE_HIGH));
        }

        // Handles the intent that launched the activity. Intents delivered later arrive through
        // onNewIntent.
        processIntent(getIntent());

        // The callback shows a dialog that cannot be cancelled, and its only button calls
        // exitByThrowError. The callback returns true.
        DebuggerUtils.checkReSignOrDebuggbale(this,(message)->{
            new AlertDialog.Builder(this).setCancelable(false).setMessage("请前往官方渠道下载正版APP").setPositiveButton("确定",(dialogInterface,witch)->{
                DebuggerUtils.exitByThrowError();
            }).show();
            return true;
        });
    }

    /**
     * 状态栏变透明
     */
    private void setTranslucentStatus() {
        // Order of steps: first dark status bar icons, then a 300 ms fade of the bar colour to
        // fully transparent (0x00000000), then removal of the top inset so content draws under the
        // bar.
        setStyle("dark-content");
        setColor(0x00000000, true);
        setTranslucent_2(true);
    }
    /**
     * 设置状态栏文字颜色
     *
     * @param style 状态栏文字颜色
     *              dark-content:黑字
     *              其他：白字
     */
    public void setStyle(String style) {
        // Any style other than "dark-content" passes 0, which clears every system UI flag on the
        // decor view, not only the light-status-bar flag.
        boolean isBlack = style.equals("dark-content");
        getWindow().getDecorView().setSystemUiVisibility(isBlack ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }

    /**
     * 设置状态栏颜色
     *
     * @param color      状态栏颜色
     * @param animated   是否渐变
     */
    public void setColor(int color, final boolean animated) {
        // setStatusBarColor has no effect unless the window draws the system bar backgrounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (animated) {
            int curColor = getWindow().getStatusBarColor();
            // ArgbEvaluator interpolates each channel from the current colour to the target.
            // Starting from opaque black, the alpha falls from 255 toward 0 as the animation
            // fraction goes from 0 to 1.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), curColor, color);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
                }

            });
            colorAnimation
                    .setDuration(300)  // milliseconds
                    .setStartDelay(0);
            colorAnimation.start();

        } else {
            getWindow().setStatusBarColor(color);
        }
    }
    /**
     * 设置状态栏透明
     *
     * @param enable true允许  false取消
     */
    public void setTranslucent_2(boolean enable) {
        final View rootView = getWindow().getDecorView();
        if (enable) {
            // Lets the view apply the default insets, then zeroes only the top inset so content
            // extends under the status bar. For example, insets (0, 72, 0, 48) become (0, 0, 0,
            // 48).
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
                    return defaultInsets.replaceSystemWindowInsets(
                            defaultInsets.getSystemWindowInsetLeft(), 0,
                            defaultInsets.getSystemWindowInsetRight(),
                            defaultInsets.getSystemWindowInsetBottom());
                }
            });
        } else {
            // With a null listener the decor view returns to default inset handling.
            rootView.setOnApplyWindowInsetsListener(null);
        }
        // Forces the insets to be dispatched now, so the listener change takes effect without
        // waiting for another layout pass.
        ViewCompat.requestApplyInsets(rootView);
    }


    /**
     * Turns every extra into a string entry, and non-String values become "". The "protocol" extra
     * is parsed as JSON, and only APPMSG.url and APPMSG.action are copied. For example,
     * {"APPMSG":{"url":"u","action":"a"}} adds url "u" and action "a". If parsing fails or APPMSG
     * is absent, a JSONException is printed and that key adds nothing. An intent with no extras
     * leaves map unchanged.
     */
    private void processIntent(Intent intent) {
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras != null && !extras.isEmpty()) {
            Iterator<String> it = extras.keySet().iterator();
            WritableMap map = new WritableNativeMap();
            while (it.hasNext()) {
                String key = it.next();
                Object value = extras.get(key);

                String valueStr = "";
                if (value instanceof String) {
                    valueStr = (String) value;
                }

                if ("protocol".equals(key)) {
                    try {
                        JSONObject obj = new JSONObject(valueStr);
                        JSONObject appmsg = obj.getJSONObject("APPMSG");
                        if (appmsg.has("url")) {
                            map.putString("url", appmsg.getString("url"));
                        }
                        if (appmsg.has("action")) {
                            map.putString("action", appmsg.getString("action"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    map.putString(key, valueStr);
                }
                FLog.d(TAG, "key " + key + " value " + valueStr);
            }
            // The data is stored first so getPushData can return it when no listener exists. After
            // direct delivery to the listener it is cleared, so the same push is not handed out
            // twice.
            this.map = map;
            if (mListener != null) {
                FLog.d(TAG, "mListener ");
                mListener.onClickPush(map);
                this.map = null;
            }
        }
    }

    public WritableMap getPushData() {
        return map;
    }

    public void setPushData(WritableMap map) {
        this.map = map;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FilterManager.destory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance, such as a tapped push, goes through the
        // same extras handling as the launch intent.
        processIntent(intent);
    }

    /**
     * Maps request codes to handlers. It stays null until the first registration creates it with
     * an initial capacity of 5.
     */
    private SparseArray<ActivityResultHandler> mActivityResultHandlers;

    public interface ActivityResultHandler {
        void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose request code has no registered handler is dropped here.
        if (mActivityResultHandlers == null) {
            return;
        }

        ActivityResultHandler handler = mActivityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * A null handler is ignored. Registering a second handler for the same code replaces the
     * first.
     */
    public void registerActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        if (handler == null) {
            return;
        }

        if (mActivityResultHandlers == null) {
            mActivityResultHandlers = new SparseArray<ActivityResultHandler>(5);
        }

        mActivityResultHandlers.put(requestCode, handler);
    }

    /**
     * Set through setClickPushListener. While it is set, processIntent delivers push data straight
     * to it instead of leaving it in map.
     */
    HXIMModule.OnClickPushListener mListener;

    public void setClickPushListener(HXIMModule.OnClickPushListener listener) {
        mListener = listener;
    }


    /**
     * Registers the same handler under each code. A null array or a null handler registers
     * nothing.
     */
    public void registerActivityResultHandler(int[] requestCodes, ActivityResultHandler handler) {
        if (handler == null || requestCodes == null) {
            return;
        }

        for (int requestCode : requestCodes) {
            registerActivityResultHandler(requestCode, handler);
        }
    }

    /**
     * Deleting a code that was never registered has no effect.
     */
    public void removeActivityResultHandler(int requestCode) {
        if (mActivityResultHandlers == null) {
            return;
        }

        mActivityResultHandlers.delete(requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionMgr receives every permission result, after the superclass has handled it.
        PermissionMgr.getMgr().handlePermissionsResult(requestCode, permissions, grantResults);
    }
}

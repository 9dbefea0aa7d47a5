/*
 * Application setup. The environment and log switch are read from DBDao first, because later steps
 * depend on them. It then installs the OkHttp client factory used by React Native networking and
 * initialises the speech SDKs, the IWXAPI instance, the IM configuration and XLog. It also holds
 * the ReactNativeHost and its package list. Its static fields are shared with other classes and
 * hold their configured values only after onCreate has run. These fields are buildEnv, openLog,
 * imServer, pushServer, the IWXAPI instance and the application instance.
 */
package com.evtanix.financial;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valradex.mobile.RNCommonViewsPackage;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.evtanix.financial.assistant.VoicePackage;
import com.evtanix.financial.assistant.vacommonlibrary.VACommonContext;
import com.evtanix.financial.database.DBDao;
import com.evtanix.financial.nativeModule.FPPackage;
import com.evtanix.financial.nativeModule.MyMainReactPackage;
import com.evtanix.financial.utils.FLog;
import com.evtanix.financial.utils.FinancialSetting;
import com.evtanix.financial.utils.MaidianInterceptor;
import com.evtanix.financial.utils.NetworkErrorReportInterceptor;
import com.evtanix.financial.utils.SystemUtil;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.performancemonitor.PerformanceMonitorContext;
import com.horcrux.svg.SvgPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.myhexin.recognize.library.RecognizeSdk;
import com.myhexin.synthesize.library.SynthesizeSdk;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created when the class is initialised, so it binds to the Looper of that thread, which is
     * the main thread when the system instantiates the Application.
     */
    public static Handler mHander = new Handler();

    /**
     * 2表示线上环境
     */
    public static int buildEnv = 2;

    /**
     * 2 means release and 1 means test. Any other value counts as neither.
     */
    public static boolean isRelease() {
        return buildEnv == 2;
    }

    public static boolean isTest() {
        return buildEnv == 1;
    }

    /**
     * Name of the log file XLog writes inside the app's external files directory.
     */
    private static String LOG_FILE = "log_message";

    /**
     * Stays false until initBuildEnv sets it.
     */
    public static boolean openLog;

    /**
     * IM和push服务器地址配置(RKStorage的imServer、pushServer)，为空时用各环境的默认地址
     */
    public static String imServer;

    public static String pushServer;

    private static IWXAPI mIWXAPI;

    private static MainApplication hexinApplication;

    /**
     * With developer support off, React Native loads the bundled JS instead of connecting to a
     * development server.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {

            // 这是你应用的 react package 列表
            return Arrays.<ReactPackage>asList(
                    new MyMainReactPackage(),
                    new VoicePackage(),
                    new FPPackage(),
                    new RNDeviceInfo(),
                    new SvgPackage(),
                    new MyForbidPaket(),
                    new RNCommonViewsPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that getHxApplication works for code in the later steps, for example
        // LicaishiPMC.provideUid.
        hexinApplication = this;

        // Must come first, because RecognizeSdk.openLog, initIMSdk and MainActivity all read
        // buildEnv or openLog.
        initBuildEnv();


        // The factory is installed before the React instance builds its network client, so every
        // React Native request passes through these interceptors.
        initOkHttp();

        // init common
        VACommonContext.init(this);

        SoLoader.init(this, /* native exopackage */ false);

        // A failing speech SDK init is printed and startup continues, which leaves recording and
        // TTS unavailable.
        try {
            //初始化android原生录音识别sdk,否则录音功能无法使用
            RecognizeSdk.init(this.getApplicationContext(), "YOUR_SPEECH_APP_ID", "YOUR_SPEECH_APP_KEY");
            if (openLog) {
                RecognizeSdk.openLog(true);
            } else {
                RecognizeSdk.openLog(false);
            }
            //初始化android原生语音合成sdk,否则tts功能无法使用
            SynthesizeSdk.init(this.getApplicationContext(), "YOUR_SPEECH_APP_ID", "YOUR_SPEECH_APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created and registered once here. Other code gets it through getWXAPI, which returns
        // null before onCreate.
        mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        mIWXAPI.registerApp("YOUR_WX_APP_ID");
        initIMSdk();

        initXLog();
    }

    /**
     * Runs each time OkHttpClientProvider needs a new client. The two application interceptors run
     * in the order they are added, NetworkErrorReportInterceptor first and MaidianInterceptor
     * second. The network interceptor runs for every request actually sent.
     */
    private void initOkHttp() {
        //自己去修改 User-Agent
        OkHttpClientProvider.setOkHttpClientFactory(() -> {
            OkHttpClient.Builder client = OkHttpClientProvider.createClientBuilder();

            client.addNetworkInterceptor((chain) ->
            {
                // Removing the header before adding it leaves exactly one User-Agent value instead
                // of two.
                Request request = chain.request().newBuilder().removeHeader("User-Agent")
                        .addHeader("User-Agent", SystemUtil.getUserAgent(MainApplication.this)).build();
                return chain.proceed(request);
            });

            client.addInterceptor(new NetworkErrorReportInterceptor());

            client.addInterceptor(new MaidianInterceptor());

            return client.build();
        });
    }

    /**
     * Supplies the monitor with the stored "userId", or "unknown" when none is stored, plus fixed
     * version strings.
     */
    static class LicaishiPMC extends PerformanceMonitorContext {
        @Override
        public String provideUid() {
            return FinancialSetting.getStringValue(MainApplication.getHxApplication(), "userId", "unknown");
        }

        @Override
        public String provideSvnVersion() {
            return "17dddfb";
        }

        @Override
        public String provideVersionName() {
            return "V3.9.8";
        }
    }


    /**
     * 读取配置的环境和日志开关，环境默认为线上环境
     */
    private void initBuildEnv() {
        String env = DBDao.queryValueByKey(this, "configServer");
        Log.d("MainApplication", "configServer： " + env);
        // A missing, empty or non-numeric value falls back to 2. For example, "1" selects test and
        // "abc" gives 2.
        if (env == null || env.length() == 0) {
            buildEnv = 2;
        } else {
            try {
                buildEnv = Integer.parseInt(env);
            } catch (Exception e) {
                e.printStackTrace();
                buildEnv = 2;
            }
        }

        String openLogStr = DBDao.queryValueByKey(this, "openLog");

        if (!TextUtils.isEmpty(openLogStr)) {
            try {
                // Boolean.parseBoolean never throws. Only "true", in any letter case, gives true,
                // so "yes" gives false.
                openLog = Boolean.parseBoolean(openLogStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When nothing is stored, logging is on for every non-release environment. For
            // example, buildEnv 1 gives openLog true.
            openLog = !isRelease();
        }
        // FLog is switched before the later init steps so their logging follows the setting.
        FLog.setOpenLog(openLog);

        // Raw stored values. Per the field comment above, an empty value means the environment's
        // default address is used.
        imServer = DBDao.queryValueByKey(this, "imServer");
        pushServer = DBDao.queryValueByKey(this, "pushServer");
    }

    private void initIMSdk() {
        HXIMLogger.get().setDebug(openLog);

        HXIMConfigure.get().setAppId("YOUR_IM_APP_ID");
        HXIMConfigure.get().setAppSecret("YOUR_IM_APP_SECRET");
        HXIMConfigure.get().setSsl(false);
    }

    private void initXLog() {
        // With an application context, logs go to both logcat and a file. If the external files
        // directory is null, this branch does not call XLog.init.
        if (getApplicationContext() != null) {


            LogConfiguration config = new LogConfiguration.Builder()
                    .tag("financial")   // Specify TAG, default: "X-LOG"
                    .build();

            AndroidPrinter androidPrinter = new AndroidPrinter(true);         // Printer that print the log using android.util.Log


            File file = getApplicationContext().getExternalFilesDir(null);
            if (file != null) {
                // Writes to "<external files dir>/log_message", with each line formatted by
                // ClassicFlattener.
                Printer filePrinter = new FilePrinter                  // Printer that print the log to the file system
                        .Builder(file.getAbsolutePath() + File.separator + LOG_FILE)
                        .flattener(new ClassicFlattener())
                        .build();

                // Initialize XLog
                XLog.init(config, androidPrinter, filePrinter);
            }
        } else {
            // Initialize XLog
            XLog.init();
        }
    }

    public static IWXAPI getWXAPI() {
        return mIWXAPI;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getHxApplication() {
        return hexinApplication;
    }
}

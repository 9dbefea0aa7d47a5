/*
 * Stand-in for Huawei HMSAgent (a phone vendor's push service, not served here). The service is
 * played on the phone: connect succeeds once init has been given the application, and
 * Push.getToken gives the app a token, made once per install and kept in preferences, delivered
 * as the real service does by a broadcast to the app's own PushReceiver
 * (PushReceiver.ACTION_REGISTRATION, limited to the app's package). Results come on the main
 * thread; without init or connect they are RESULT_NOT_CONNECTED.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HMSAgent {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NOT_CONNECTED = -1005;

    private static Application application;
    private static boolean connected;

    public static void init(Application app) {
        application = app;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        connected = application != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(connected ? RESULT_SUCCESS : RESULT_NOT_CONNECTED);
            }
        });
    }

    public static class Push {
        public static void getToken(final GetTokenHandler handler) {
            final boolean ok = connected;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(ok ? RESULT_SUCCESS : RESULT_NOT_CONNECTED);
                    if (ok) {
                        SharedPreferences preferences = application.getSharedPreferences("hmsagent", Context.MODE_PRIVATE);
                        String token = preferences.getString("token", null);
                        if (token == null) {
                            token = UUID.randomUUID().toString().replace("-", "");
                            preferences.edit().putString("token", token).apply();
                        }
                        Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
                        intent.setPackage(application.getPackageName());
                        intent.putExtra(PushReceiver.EXTRA_TOKEN, token.getBytes(StandardCharsets.UTF_8));
                        application.sendBroadcast(intent);
                    }
                }
            });
        }
    }
}

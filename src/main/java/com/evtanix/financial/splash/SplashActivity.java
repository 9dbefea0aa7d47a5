/*
 * Launch screen that waits two seconds, then opens MainActivity, or shows the privacy dialog until
 * the user has agreed once. Agreement is stored as privacy_status 1 in the yq_system_info
 * preferences, so later launches skip the dialog. Disagreeing ends the process. A new intent
 * cancels the pending delay and runs the same check at once. The intent that started the screen is
 * forwarded to MainActivity.
 */
package com.evtanix.financial.splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evtanix.financial.MainActivity;
import com.evtanix.financial.R;
import com.evtanix.financial.WebViewActivity;
import com.evtanix.financial.assistant.util.SPUtils;
import com.evtanix.financial.utils.GlobalHandler;

public class SplashActivity extends Activity {
    private PrivacyDialog mPrivacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that startMain forwards this intent's extras and data. Removing
        // the posted runnable stops launchService from running a second time when the delay ends.
        setIntent(intent);
        GlobalHandler.remove(launchRunnable);
        launchService();
    }

    private void initData() {
        GlobalHandler.postDelay(launchRunnable, 2000);
    }

    /**
     * A single shared instance, so GlobalHandler.remove can find and cancel the posted callback.
     */
    private Runnable launchRunnable = () -> launchService();

    private void launchService() {
        // Any value other than 1, including the default 0 when nothing is stored, shows the
        // dialog.
        int privacyStatus = SPUtils.getIntSPValue("yq_system_info", "privacy_status", 0);
        if (privacyStatus == 1) {
            startMain();
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        // The dialog is built once and reused, so a later launchService call only shows it again.
        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog(this);
            mPrivacyDialog.setOnPrivacyClickListener(new PrivacyDialog.OnPrivacyClickListener() {
                @Override
                public void onAgreementClick(String agreementUrl, String title) {
                    goToWebPage(agreementUrl, title);
                }

                @Override
                public void onDisAgree() {
                    killApp();
                }

                @Override
                public void onAgree() {
                    savePrivacyStatus();
                    startMain();
                }
            });
            // Back presses and outside taps cannot close it, so the user has to pick one of the
            // two buttons.
            mPrivacyDialog.setCanceledOnTouchOutside(false);
            mPrivacyDialog.setCancelable(false);
        }
        mPrivacyDialog.show();
    }

    private void goToWebPage(String pageUrl, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void killApp() {
        System.exit(0);
    }

    private void savePrivacyStatus() {
        SPUtils.saveIntSPValue("yq_system_info",
                "privacy_status", 1);
    }

    /**
     * Forwards the latest intent's extras and data URI so MainActivity receives what started the
     * app. finish() removes the splash from the back stack.
     */
    private void startMain() {
        Intent intent = getIntent();
        Intent mainIntent = new Intent(this, MainActivity.class);
        Bundle bundle = null;
        Uri data = null;
        if (intent != null) {
            bundle = intent.getExtras();
            data = intent.getData();
        }
        if (bundle != null) {
            mainIntent.putExtras(bundle);
        }
        if (data != null) {
            mainIntent.setData(data);
        }
        startActivity(mainIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the delayed callback and dismissing the dialog stop either one from acting on
        // this activity after it is destroyed.
        GlobalHandler.remove(launchRunnable);
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismiss();
        }
        mPrivacyDialog = null;
        super.onDestroy();
    }
}

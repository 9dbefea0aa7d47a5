/*
 * Shows a single web page whose title and URL come from the intent extras "title" and "pageUrl".
 * onCreate binds the views, configures the WebView and then loads the page. The back button
 * finishes the activity. The activity's resume, pause and destroy are forwarded to the WebView.
 */
package com.evtanix.financial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewActivity extends Activity implements View.OnClickListener {

    private View btn_back;
    private TextView tv_title;
    private WebView web_view;
    private String title;
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webviewactivity);

        // This order matters: settings and data both use web_view and tv_title, which initView
        // binds.
        initView();

        initWebSetting();

        initData();

    }

    private void initView() {

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        tv_title = findViewById(R.id.tv_title);

        web_view = findViewById(R.id.web_view);

    }

    private void initWebSetting() {
        // Enables JavaScript and DOM storage and hides the zoom controls. A text zoom of 100 keeps
        // the system font scale from enlarging page text. Mixed content is never loaded, and the
        // user agent is extended.
        WebSettings webSetting = web_view.getSettings();
        if (webSetting != null) {
            webSetting.setJavaScriptEnabled(true);
            webSetting.setLoadWithOverviewMode(true);
            webSetting.setUseWideViewPort(true);
            webSetting.setDomStorageEnabled(true);
            // 不显示缩放控件
            webSetting.setDisplayZoomControls(false);
            webSetting.setBuiltInZoomControls(false);
            webSetting.setTextZoom(100);

            webSetting.setAppCacheEnabled(true);
            webSetting.setAllowFileAccess(true);
            webSetting.setDefaultTextEncodingName("utf-8");
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSetting.setSavePassword(false);
            // getUA reads the WebView's current user agent, so it must run after web_view is
            // bound.
            webSetting.setUserAgentString(getUA());
        }
    }

    /**
     * Appends " licaishi/" plus the app's versionName to the default user agent. For example,
     * version "1.0" gives "<default UA> licaishi/1.0". If the package lookup fails, only "
     * licaishi/" is appended.
     */
    protected String getUA() {
        String oldAgent = web_view.getSettings().getUserAgentString();
        String appName = " licaishi/";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName += packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return oldAgent + appName;
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {

            title = intent.getStringExtra("title");
            pageUrl = intent.getStringExtra("pageUrl");
        }

        // A missing or empty URL shows a toast and leaves the page blank, and the activity stays
        // open.
        if (TextUtils.isEmpty(pageUrl)) {
            Toast.makeText(this, "url 为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // The title is set only when it is non-empty. Otherwise the text from the layout stays.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

        web_view.loadUrl(pageUrl);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        if (v.equals(btn_back)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lets the WebView pause and resume its processing along with the activity.
        if (web_view != null) {
            web_view.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web_view != null) {
            web_view.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are released while the
        // activity still exists.
        if (web_view != null) {
            web_view.destroy();
        }

        super.onDestroy();
    }
}

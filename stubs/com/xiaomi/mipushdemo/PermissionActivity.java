/*
 * Stand-in for the permission screen of Xiaomi MiPush's sample code (a phone vendor's push
 * service, not served here): asks for the permissions in the String[] extra "permissions" and
 * closes when they are answered.
 */
package com.xiaomi.mipushdemo;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        if (permissions == null || permissions.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }
        requestPermissions(permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}

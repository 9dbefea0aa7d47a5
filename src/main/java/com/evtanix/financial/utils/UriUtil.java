/*
 * Turns a File into a Uri that other apps can open and uses it to launch the package installer. On
 * API 24 or later, with the app also targeting 24 or later, it builds a content Uri through the
 * app's FileProvider. It looks up the provider authority once and keeps it in a static field.
 * Otherwise it falls back to a plain file Uri.
 */
package com.evtanix.financial.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtil {
    private static String fileProviderAuthority;
    public static Uri fromFile(Context context, File file){
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Context appContext = context.getApplicationContext();
            if (appContext.getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.N){
                try {
                    // The authority comes from the manifest entry for FileProvider in this
                    // package, and later calls reuse the cached value.
                    if (fileProviderAuthority == null){
                        ComponentName componentName = new ComponentName(appContext.getPackageName(),
                                FileProvider.class.getName());
                        fileProviderAuthority =
                                appContext.getPackageManager().getProviderInfo(componentName, 0).authority;
                    }
                    uri = FileProvider.getUriForFile(appContext, fileProviderAuthority, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any lookup or path failure becomes an unchecked exception, so callers get no
                    // Uri at all.
                    throw new RuntimeException(e);
                }
                return uri;
            }
        }
        return Uri.fromFile(file);
    }

    public static void install(Context context, File file){
        Uri uri = fromFile(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the installer; the read grant lets it open
        // the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


}

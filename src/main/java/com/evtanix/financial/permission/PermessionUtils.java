package com.evtanix.financial.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.evtanix.financial.R;

/**
 * 权限申请工具类
 */
public class PermessionUtils {

    /**
     * Holds the last prompt built by showPrompt. While that prompt is still showing, no second
     * prompt is built.
     */
    public static AlertDialog dialog;

    /**
     * Requests the permissions and reports to callback once. It reports at once when all are
     * granted, or when only optional ones are denied (with a toast). Otherwise it reports after
     * the prompt is dismissed, or at once while another prompt is showing. isNecessary picks the
     * negative button label and whether that button ends the app. Manager state is cleared after
     * each report.
     */
    public static void checkoutPermission(final Context context, final PermissionMgr.Callback callback, Permission[] permissions, final boolean isNecessary) {
        PermissionMgr.getMgr().reqPermission(context, new PermissionMgr.Callback() {
            @Override
            public void onResult(final PermissionMgr.PermissionList permissionList) {
                if (permissionList.isAllGranted(context)) {
                    if (callback != null) {
                        callback.onResult(permissionList);
                    }
                    PermissionMgr.getMgr().clear();
                } else {//授权不成功
                    String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

                    // Lists every permission still denied, optional ones included.
                    String message = context.getResources().getString(R.string.request_permission, appName, permissionList.getAllDeniedPermissionDes(context));
                    if (permissionList.isAllRequiredGranted(context)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onResult(permissionList);
                        }
                        PermissionMgr.getMgr().clear();
                    } else {
                        String negativeButtonStr;
                        if (isNecessary) {
                            negativeButtonStr = "退出";
                        } else {
                            negativeButtonStr = "取消";
                        }

                        showPrompt(context, negativeButtonStr,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // When permissions are not necessary the button only
                                        // closes the dialog, and the dismiss listener then
                                        // reports.
                                        if (isNecessary) {
                                            if (context instanceof Activity) {
                                                ((Activity) context).finish();
                                            }
                                            // finish only ends the activity; exit ends the whole
                                            // process.
                                            System.exit(0);
                                        }
                                    }
                                },
                                message, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The dialog cannot be cancelled and the positive button
                                        // never dismisses it, so this runs only after the negative
                                        // button, or at once while another prompt is showing.
                                        if (callback != null) {
                                            callback.onResult(permissionList);
                                        }
                                        PermissionMgr.getMgr().clear();
                                    }
                                });

                    }
                }
            }
        }, permissions);
    }

    /**
     * If a prompt is already showing, no second one is built: onDismissListener runs at once.
     */
    public static void showPrompt(final Context context, String negativeButtonStr, DialogInterface.OnClickListener negativeListener,
                                  String msgHint, DialogInterface.OnDismissListener onDismissListener) {
        if (dialog != null && dialog.isShowing()) {
            onDismissListener.onDismiss(dialog);
            return;
        }
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.permission_request)
                .setMessage(msgHint).setPositiveButton(R.string.set_settings, null)
                .setNegativeButton(negativeButtonStr, negativeListener)
                .setOnDismissListener(onDismissListener)
                .create();
        // Back and outside touches are ignored, so the user must press a button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Replacing the button's view listener bypasses the automatic dismiss, so the prompt stays
        // open while settings are shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                context.startActivity(intent);
                // Clears manager state although the dialog stays open.
                PermissionMgr.getMgr().clear();
            }
        });
    }
}

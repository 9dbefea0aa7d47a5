/*
 * Runs one runtime permission request at a time. reqPermission stores the callback and a fresh
 * PermissionList in the lazily created singleton. It then either reports at once, below API 23 or
 * when everything is already granted, or asks the Activity for the missing permissions. Results
 * reach the stored callback only through handlePermissionsResult, which records each answer on the
 * Permission constants. Stored state stays until clear() runs, so a second reqPermission before
 * then replaces the first caller's callback and list.
 */
package com.evtanix.financial.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 权限申请管理类
 */
public class PermissionMgr {
    /**
     * Created on the first getMgr call; mCallback and mPermisssionList belong to the one pending
     * request and are nulled by clear().
     */
    private static PermissionMgr instatnce;
    private Callback mCallback;
    private PermissionList mPermisssionList;


    private PermissionMgr() {
        super();
    }

    /**
     * The null check is repeated inside the lock so that two threads racing on the first call
     * don't both construct an instance.
     */
    public static PermissionMgr getMgr() {
        if (instatnce == null) {
            synchronized (PermissionMgr.class) {
                if (instatnce == null) {
                    instatnce = new PermissionMgr();
                }
            }
        }
        return instatnce;
    }

    /**
     * @param permissions 可支持同时请求多个权限
     */
    public void reqPermission(Context context, Callback callback, Permission... permissions) {
        if (callback == null) {
            throw new NullPointerException("callback canot be null");
        }

        // An empty array is not rejected: it gives an empty list, which isAllGranted treats as all
        // granted, so the callback runs at once.
        if (permissions == null) {
            throw new NullPointerException("permission size canot be null or size cannot be zero");
        }
        // State is set before the callback can run, so a callback that calls clear(), as
        // checkoutPermission's does, removes this request's state.
        initData(callback, permissions);
        PermissionList permissionList = mPermisssionList;
        // Below API 23 permissions are granted at install, so no runtime request is made and the
        // list is reported as it is.
        if (!isMarshmallow()) {
            callback.onResult(permissionList);
        } else {
            if (permissionList.isAllGranted(context)) {
                callback.onResult(permissionList);
            } else {
                // Only names still missing are requested; asking for CAMERA and LOCATION with
                // CAMERA already granted sends just the location permission. The callback then
                // waits for handlePermissionsResult.
                reqPermissions(context, permissionList.getNeedRequestName(context));
            }
        }

    }

    /**
     * After this, handlePermissionsResult does nothing until the next reqPermission.
     */
    public void clear() {
        mCallback = null;
        mPermisssionList = null;
    }

    /**
     * Each request gets a new list, so a list handed to an earlier callback keeps its permissions.
     */
    private void initData(Callback callback, Permission... permissions) {
        mCallback = callback;
        mPermisssionList = new PermissionList();
        for (Permission permission : permissions) {
            mPermisssionList.add(permission);
        }
    }


    public static class PermissionList extends HashSet<Permission> {

        /**
         * Matches by manifest name and ignores names that are not in this list. Because the flags
         * live on shared enum constants, every list holding that permission sees the change.
         */
        public void setGranted(String name, boolean granted) {
            for (Permission p : this) {
                if (name.equals(p.getName())) {
                    if (granted) {
                        p.setHasNotDenied(true);
                        p.setHasNotShownRationale(true);
                    } else {
                        p.setHasNotDenied(false);
                    }
                }
            }
        }

        public boolean isAllGranted(Context context) {
            for (Permission p : this) {
                if (!p.checkGranted(context)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Optional permissions are skipped, so with LOCATION denied and CAMERA granted this
         * returns true while isAllGranted returns false.
         */
        public boolean isAllRequiredGranted(Context context) {
            for (Permission p : this) {
                if (!p.isOptional()) {
                    if (!p.checkGranted(context)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public String[] getNeedRequestName(Context context) {
            List<String> permissions = new ArrayList<String>();
            for (Permission p : this) {
                if (!p.checkGranted(context)) permissions.add(p.getName());
            }
            String[] needRequestNames = new String[permissions.size()];
            permissions.toArray(needRequestNames);
            return needRequestNames;
        }

        /**
         * Joins the descriptions of ungranted permissions in the set's iteration order, separated
         * by a full-width comma, and drops the trailing comma, e.g. "相机，录音". The result is empty
         * when all are granted.
         */
        public String getAllDeniedPermissionDes(Context context) {
            StringBuilder permissionDesription = new StringBuilder();
            for (Permission p : this) {
                if (!p.checkGranted(context)) {
                    permissionDesription.append(p.getDesprition());
                    permissionDesription.append("，");
                }
            }
            if (permissionDesription.length() > 0) permissionDesription.setLength(permissionDesription.length() - 1);
            return permissionDesription.toString();
        }
    }

    @TargetApi(23)
    private void reqPermissions(Context context, String... permissions) {
        // context must be an Activity or the cast throws ClassCastException; the fixed request
        // code 100 is not checked in handlePermissionsResult.
        Activity ac = (Activity) context;
        ac.requestPermissions(permissions, 100);
    }

    /**
     * Pairs permissions[i] with grantResults[i]; an empty grantResults still invokes the callback
     * with unchanged flags. After clear() a late or repeated result is dropped.
     */
    public void handlePermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mPermisssionList != null && mCallback != null) {
            PermissionList permissionList = mPermisssionList;
            for (int i = 0; i < grantResults.length; i++) {
                permissionList.setGranted(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            mCallback.onResult(permissionList);
        }
    }

    public interface Callback {
        void onResult(PermissionList permissions);
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Keys are the manifest permission names in lower case without the android.permission prefix,
     * mapped to their enum constants.
     */
    public static Map<String, Permission> permissionMap = new HashMap<String, Permission>();

    static {
        permissionMap.put("access_fine_location", Permission.LOCATION);
        permissionMap.put("read_phone_state", Permission.PHONE_STATE);
        permissionMap.put("camera", Permission.CAMERA);
        permissionMap.put("record_audio", Permission.RECORD_AUDIO);
        permissionMap.put("write_external_storage", Permission.EXTERNAL_STORAGE);
    }
}

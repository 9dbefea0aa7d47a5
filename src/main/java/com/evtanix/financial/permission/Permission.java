/*
 * Describes each runtime permission the app asks for: its manifest name, a description used in the
 * denial message, and whether it is optional, meaning isAllRequiredGranted ignores it. Each
 * constant also carries two mutable flags that PermissionList.setGranted updates from request
 * results. Enum constants are single instances, so that state is shared by every list and request
 * in the process. checkGranted asks the platform each time rather than relying on those flags.
 */
package com.evtanix.financial.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限类。
 */

public enum Permission {

    /**
     * Only LOCATION is optional, so a denial of it alone leads to a toast instead of the settings
     * prompt in checkoutPermission.
     */
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, "定位", true),
    PHONE_STATE(Manifest.permission.READ_PHONE_STATE, "获取手机信息", false),
    CAMERA(Manifest.permission.CAMERA, "相机", false),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO, "录音", false),
    EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, "读写手机存储", false);


    private final String name;
    private final String desprition;
    private final boolean optional;
    /**
     * Both flags start true; setGranted sets hasNotDenied to false on a denial and resets both to
     * true on a grant.
     */
    private boolean hasNotShownRationale = true;
    private boolean hasNotDenied = true;

    Permission(String name, String desprition, boolean optional) {
        this.name = name;
        this.desprition = desprition;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setHasNotDenied(boolean hasNotDenied) {
        this.hasNotDenied = hasNotDenied;
    }

    public void setHasNotShownRationale(boolean hasNotShownRationale) {
        this.hasNotShownRationale = hasNotShownRationale;
    }

    /**
     * Queries the current grant state on every call, so it reflects changes the user made in
     * system settings.
     */
    public boolean checkGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    public String getDesprition() {
        return desprition;
    }

    static {
        for (Permission permission : values()) {
            permission.setHasNotDenied(true);
            permission.setHasNotShownRationale(true);
        }
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name='" + name + '\'' +
                ", desprition='" + desprition + '\'' +
                ", optional=" + optional +
                ", hasNotShownRationale=" + hasNotShownRationale +
                ", hasNotDenied=" + hasNotDenied +
                '}';
    }
}

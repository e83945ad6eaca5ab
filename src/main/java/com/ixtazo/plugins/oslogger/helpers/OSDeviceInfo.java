/*
 * Keeps one shared instance built from the application context; ANDROID_ID is read once there,
 * while model, platform and OS version are read on each call.
 */
package com.ixtazo.plugins.oslogger.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's id, model, platform and OS version. init(Context) runs once before getInstance().
 */
public class OSDeviceInfo {

    private static OSDeviceInfo instance;

    private final String deviceUuid;

    private OSDeviceInfo(Context context) {
        this.deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized void init(Context context) {
        // Later calls keep the first instance.
        if (instance == null) {
            instance = new OSDeviceInfo(context.getApplicationContext());
        }
    }

    public static synchronized OSDeviceInfo getInstance() {
        // Null until init has run.
        return instance;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDevicePlatform() {
        return "Android";
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }
}

package com.ixtazo.plugins.applicationinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtazo.plugins.applicationinfo.interfaces.ApplicationInfo;

import org.apache.cordova.CordovaWebView;

/**
 * The app's versions from its package info, and the native shell's, which is Cordova's.
 * init(Context) runs once before getInstance().
 */
public class OSApplicationInfo implements ApplicationInfo {

    private static OSApplicationInfo instance;

    private final PackageInfo packageInfo;

    private OSApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static synchronized void init(Context context) throws PackageManager.NameNotFoundException {
        if (instance == null) {
            instance = new OSApplicationInfo(context);
        }
    }

    public static synchronized OSApplicationInfo getInstance() {
        return instance;
    }

    @Override
    public String getAppVersion() {
        return packageInfo.versionName;
    }

    @Override
    public String getAppVersionNumber() {
        return String.valueOf(packageInfo.getLongVersionCode());
    }

    @Override
    public String getNativeShellVersion() {
        return CordovaWebView.CORDOVA_VERSION;
    }

    /** The version the app is installed with, as the store shows it. */
    @Override
    public String getOSApplicationVersion() {
        return packageInfo.versionName;
    }
}

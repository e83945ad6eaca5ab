/*
 * Four String version getters; OSApplicationInfo answers them from its package info.
 */
package com.ixtazo.plugins.applicationinfo.interfaces;

public interface ApplicationInfo {
    String getAppVersion();

    String getAppVersionNumber();

    String getNativeShellVersion();

    String getOSApplicationVersion();
}

/*
 * Wraps a package's ApplicationInfo with its display label and a mutable selected flag. The
 * package name, apk path and icon uri are all read straight from the wrapped info.
 */
package com.midevex.app2sdcard.utils;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

/**
 * One installed app as the lists show it, with the selected flag of the Apps tab.
 */
public class AppInfo {

    private String appName;
    private ApplicationInfo applicationInfo;
    /**
     * Starts false, so a freshly built instance is always unselected, and rebuilding the list
     * clears every tick.
     */
    private boolean selected;

    public AppInfo(String appName, ApplicationInfo applicationInfo) {
        this.appName = appName;
        this.applicationInfo = applicationInfo;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return applicationInfo.packageName;
    }

    /**
     * The installed apk file; SdCardTabTest compares a backup's bytes with the bytes written here.
     */
    public String getApkPath() {
        return applicationInfo.sourceDir;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    /**
     * The app's icon as a resource of its own package, which Glide loads like any other uri.
     */
    public Uri getAppUri() {
        return Uri.parse("android.resource://" + applicationInfo.packageName + "/" + applicationInfo.icon);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

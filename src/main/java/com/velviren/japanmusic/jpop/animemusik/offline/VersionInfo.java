/*
 * Single static lookup of the app's version name through the package manager.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's version name from its package info.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    /** The manifest's versionName, "" when unknown. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask only for basic package info, which includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

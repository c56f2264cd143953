/*
 * Wraps the PackageInfo that PackageManager returns for one package name. It is fetched with
 * GET_PERMISSIONS, so the package's requestedPermissions are filled in, and the static factory is
 * the only way to build an instance.
 */
package com.galvarex.lockforfacebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The PackageInfo of an installed package, with its requested permissions.
 */
public class ApkInfo {
    private final PackageInfo packageInfo;

    private ApkInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * Returns null when no such package is installed.
     */
    public static ApkInfo getInfoFromPackageName(String packageName, Context context) {
        try {
            return new ApkInfo(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }
}

package com.calbetra.agileplugin.redirect;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Answers lookups for the plugin's own package from the cached plugin PackageInfo. Every other
 * package goes to the system manager.
 */
public class PackageManager {

    public static PackageInfo getPackageInfo(android.content.pm.PackageManager manager, String packageName, int flags)
            throws android.content.pm.PackageManager.NameNotFoundException {
        if (Redirect.isPluginMode()) {
            PackageInfo packageInfo = Redirect.getPackageInfo();
            // Matches either the application's package name or the PackageInfo's package name.
            if (packageInfo.applicationInfo.packageName.equals(packageName) || packageInfo.packageName.equals(packageName)) {
                // flags the cached plugin package info can already answer
                int answerableFlags = packageInfo.signatures != null ? android.content.pm.PackageManager.GET_SIGNATURES : 0;
                // The mask holds the flags the cached info can answer. The signatures bit is
                // included only when signatures are cached. Example: GET_ACTIVITIES|GET_META_DATA
                // fits the mask and returns the cached object, while GET_INSTRUMENTATION does not
                // and forces a parse.
                answerableFlags |= android.content.pm.PackageManager.GET_ACTIVITIES | android.content.pm.PackageManager.GET_RECEIVERS
                        | android.content.pm.PackageManager.GET_SERVICES | android.content.pm.PackageManager.GET_PROVIDERS
                        | android.content.pm.PackageManager.GET_META_DATA | android.content.pm.PackageManager.GET_CONFIGURATIONS;
                if ((answerableFlags & flags) == flags) {
                    return packageInfo;
                } else {
                    // For unanswerable flags, the APK at sourceDir is re-parsed with those flags.
                    // The application and permission fields are then overwritten from the cached
                    // info.
                    PackageInfo packageArchiveInfo = manager.getPackageArchiveInfo(packageInfo.applicationInfo.sourceDir, flags);
                    packageArchiveInfo.applicationInfo = packageInfo.applicationInfo;
                    packageArchiveInfo.requestedPermissions = packageInfo.requestedPermissions;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // requestedPermissionsFlags exists only from API 16.
                        packageArchiveInfo.requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
                    }
                    packageArchiveInfo.permissions = packageInfo.permissions;
                    return packageArchiveInfo;
                }
            }

        }
        return manager.getPackageInfo(packageName, flags);
    }

    public static ApplicationInfo getApplicationInfo(android.content.pm.PackageManager manager, String packageName, int flags)
            throws android.content.pm.PackageManager.NameNotFoundException {
        if (Redirect.isPluginMode()) {
            PackageInfo packageInfo = Redirect.getPackageInfo();
            if (packageInfo.applicationInfo.packageName.equals(packageName) || packageInfo.packageName.equals(packageName)) {
                // Returns the cached instance itself, so changes made by the caller are seen by
                // later lookups.
                return packageInfo.applicationInfo;
            }
        }
        return manager.getApplicationInfo(packageName, flags);
    }

    public static ActivityInfo getActivityInfo(android.content.pm.PackageManager manager, ComponentName component, int flags)
            throws android.content.pm.PackageManager.NameNotFoundException {
        if (Redirect.isPluginMode()) {
            PackageInfo packageInfo = Redirect.getPackageInfo();
            // Matches on package and class name. A component not found among the plugin activities,
            // or a package with no activity list, falls through to the system manager.
            if (packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    if (activityInfo.packageName.equals(component.getPackageName())
                            && activityInfo.name.equals(component.getClassName())) {
                        return activityInfo;
                    }
                }
            }
        }
        return manager.getActivityInfo(component, flags);
    }

}

package com.dralera.android.cache;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Checks the special access the app's features need.
 */
public final class AccessibilityCheck {
    private static AccessibilityCheck instance;

    private AccessibilityCheck() {
    }

    public static synchronized AccessibilityCheck getInstance() {
        if (instance == null) {
            instance = new AccessibilityCheck();
        }
        return instance;
    }

    /**
     * True when usage access (the GET_USAGE_STATS app-op) is not granted to this app, so that
     * RecentAppTracker cannot read usage stats. The default mode falls back to the permission.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageAccessRequired(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    != PackageManager.PERMISSION_GRANTED;
        }
        return mode != AppOpsManager.MODE_ALLOWED;
    }
}

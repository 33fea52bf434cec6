/*
 * Compares the running SDK level with platform versions so callers can choose behavior for each
 * version.
 */
package com.dralera.android.allApps;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

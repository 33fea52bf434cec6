package com.dralera.android.allApps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

/**
 * Rules for starting apps from the drawer.
 */
final class LaunchUtils {

    private LaunchUtils() {
    }

    /**
     * In safe mode only system apps may run: true when the intent resolves to an activity of a
     * system app.
     */
    static boolean isAllowedInSafeMode(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null
                && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Before Android 5.0 apps open with the drawer's own task animation; from 5.0 on they scale up
     * from the tapped icon.
     */
    static boolean useCustomLaunchAnimation() {
        return !VersionUtils.isLollipopOrAbove();
    }
}

/*
 * Finds recently used apps through UsageStatsManager. One call returns the package used last in a
 * given window. Another scans the last day, or the span since the last query, for the newest
 * launchable, non-home app other than the very latest, and keeps it in static state. Both sort
 * usage records newest first with the inner comparator, and all tracker state is static, shared by
 * every caller.
 */
package com.dralera.android.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class RecentAppTracker {
    private static RecentAppTracker instance;
    private static Object LOCK = new Object();
    public static long lastQueryTime = -1;
    public static long lastUsedTime;
    private static String lastPackage;

    public static RecentAppTracker getInstance() {
        // Lazy singleton created under LOCK so concurrent first calls share one instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new RecentAppTracker();
            }

            return instance;
        }
    }

    public static String getLastPackage() {
        return lastPackage;
    }

    @SuppressLint("NewApi")
    public final String getMostRecentPackage(Context context, long begin, long now) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
                Context.USAGE_STATS_SERVICE);
        List recent = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, begin, now);
        if (recent == null) {
            return null;
        }

        if (recent.size() == 0) {
            return null;
        }

        Collections.sort(recent, new RecentUsageComparator());
        // After the descending sort, index 0 holds the record with the largest last-used time.
        return ((UsageStats) recent.get(0)).getPackageName();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void updateRecentPackage(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
                Context.USAGE_STATS_SERVICE);

        long now = System.currentTimeMillis();
        // With no earlier query the window is the last 24 hours, so now=100,000,000 starts at
        // 13,600,000; otherwise it starts one millisecond after lastQueryTime.
        List recent = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, lastQueryTime != -1 ? lastQueryTime + 1 : now
                        - DateUtils.DAY_IN_MILLIS, now);
        if (recent == null) {
            return;
        }

        if (recent.size() == 0) {
            return;
        }

        int index;
        Collections.sort(recent, new RecentUsageComparator());
        // Starts at 1, so the newest record is never chosen.
        index = 1;

        while (true) {
            if (index >= recent.size()) {
                break;
            }

            PackageManager packageManager = context.getPackageManager();

            Intent homeIntent = new Intent();
            homeIntent.setPackage(((UsageStats) recent.get(index)).getPackageName());
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List homes = packageManager.queryIntentActivities(
                    homeIntent, 0);
            // Packages with a home-screen activity are passed over; others qualify only if they
            // expose a launcher activity.
            if (homes == null || homes.size() == 0) {
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launcherIntent.setPackage(((UsageStats) recent.get(index)).getPackageName());
                List launcherable = packageManager.queryIntentActivities(launcherIntent, 0);
                // Also requires a last-used time different from lastUsedTime. The first match is
                // stored and ends the scan, and no match leaves lastPackage unchanged.
                if (launcherable != null && launcherable.size() > 0 && lastUsedTime != ((UsageStats) recent.get(index)).getLastTimeUsed()) {
                    lastPackage = ((UsageStats) recent.get(index)).getPackageName();
                    return;
                }
            }

            index += 1;
        }
    }

    /**
     * Orders usage stats by last time used, most recent first.
     */
    public final class RecentUsageComparator implements Comparator {
        private RecentUsageComparator() {
        }

        @Override
        @SuppressLint("NewApi")
        public final int compare(Object o1, Object o2) {
            // Newer records sort first: a later last-used time returns -1, and equal times return
            // 0.
            UsageStats a = (UsageStats) o1;
            UsageStats b = (UsageStats) o2;
            if (a.getLastTimeUsed() > b.getLastTimeUsed()) {
                return -1;
            } else if (a.getLastTimeUsed() == b.getLastTimeUsed()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}

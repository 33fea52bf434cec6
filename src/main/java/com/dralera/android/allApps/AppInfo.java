package com.dralera.android.allApps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.dralera.android.exec.AppEntry;
import com.dralera.android.exec.UserHandleCompat;
import com.dralera.android.exec.UserProfiles;

import java.util.HashMap;

/**
 * An app as the drawer shows it: label, icon and the intent that starts it.
 */
public class AppInfo {
    /** Set when the app is not part of the system image, so it can be uninstalled */
    static final int DOWNLOADED_FLAG = 1;
    /** Set when a system app has been updated */
    static final int UPDATED_SYSTEM_APP_FLAG = 2;

    public CharSequence title;
    public CharSequence contentDescription;
    /**
     * Starts the app; the extra "profile" holds the serial number of the app's user.
     */
    public Intent intent;
    public ComponentName componentName;
    public UserHandleCompat user;
    int flags;
    private Bitmap iconBitmap;

    AppInfo(AppEntry entry, IconResolver iconResolver, HashMap<Object, CharSequence> labels,
            UserProfiles profiles) {
        this.componentName = entry.getComponent();
        this.user = entry.getUser();
        IconResolver.CacheEntry cached = iconResolver.resolve(componentName, entry, labels,
                entry.getKey(), false);
        this.title = cached.title;
        this.iconBitmap = cached.bitmap;
        this.contentDescription = profiles.getBadgedLabel(title, user);
        this.intent = new Intent(Intent.ACTION_MAIN);
        this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.intent.setComponent(componentName);
        this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.intent.putExtra("profile", profiles.getSerialNumber(user));

        int appFlags = entry.getApplicationInfo().flags;
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
        }
        if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            flags |= UPDATED_SYSTEM_APP_FLAG;
        }
    }

    public Bitmap getIcon() {
        return iconBitmap;
    }
}

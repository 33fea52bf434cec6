package com.dralera.android.allApps;

import com.dralera.android.exec.UserHandleCompat;

/**
 * A package of one user that AppSorter reports as changed.
 */
public final class PackageItem {
    public final String packageName;
    public final UserHandleCompat user;

    PackageItem(String packageName, UserHandleCompat user) {
        this.packageName = packageName;
        this.user = user;
    }
}

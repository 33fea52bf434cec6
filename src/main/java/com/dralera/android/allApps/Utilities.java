package com.dralera.android.allApps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Helpers for the drawer's icons and users.
 */
final class Utilities {

    private Utilities() {
    }

    /**
     * Several users (and profiles) exist from Android 4.2 on.
     */
    static boolean supportsMultipleUsers() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Wraps an icon bitmap; the caller sets the bounds.
     */
    static Drawable createIconDrawable(Bitmap icon) {
        return new BitmapDrawable(Resources.getSystem(), icon);
    }
}

package com.dralera.android.allApps;

import android.content.Context;
import android.content.res.Resources;

/**
 * The drawer's grid for this display, built once per process and shared through AppCache.
 */
public class DisplayGrid {
    /** Icon size in pixels from which the page indicator gets its full height */
    static final float DEFAULT_ICON_SIZE = 64f;

    public final DeviceProfile profile;

    DisplayGrid(Context context, Resources res, int minWidth, int minHeight, int maxWidth,
                int maxHeight, int realWidth, int realHeight) {
        profile = new DeviceProfile(res, minWidth, minHeight);
        profile.updateFromDisplay(context, res, maxWidth, maxHeight, realWidth, realHeight);
    }
}

package com.dralera.android.allApps;

import android.content.Context;
import android.content.res.Resources;

import com.dralera.android.R;

import java.util.ArrayList;

/**
 * Sizes of the drawer on this display: icon and cell sizes, and how many columns and rows of
 * cells fit on a page.
 */
public class DeviceProfile {

    /** Told when the grid of a profile changes */
    public interface ProfileListener {
        void onDeviceProfileChanged(DeviceProfile profile);
    }

    public final ArrayList<ProfileListener> profileListeners = new ArrayList<ProfileListener>();

    final boolean isTablet;
    final boolean isLargeTablet;
    final int iconSize;
    final int iconDrawablePadding;
    final int cellWidth;
    final int cellHeight;
    final int pageIndicatorHeight;
    int availableWidth;
    int availableHeight;
    int numColumns;
    int numRows;

    /**
     * minWidth and minHeight are the display's sizes in pixels in the orientation with the
     * smaller width and height.
     */
    DeviceProfile(Resources res, int minWidth, int minHeight) {
        float smallestWidthDp = Math.min(minWidth, minHeight) / res.getDisplayMetrics().density;
        isTablet = smallestWidthDp >= 600;
        isLargeTablet = smallestWidthDp >= 720;
        iconSize = res.getDimensionPixelSize(android.R.dimen.app_icon_size);
        iconDrawablePadding = res.getDimensionPixelSize(R.dimen.apps_icon_drawable_padding);
        cellWidth = res.getDimensionPixelSize(R.dimen.apps_cell_width);
        cellHeight = res.getDimensionPixelSize(R.dimen.apps_cell_height);
        pageIndicatorHeight = res.getDimensionPixelSize(R.dimen.apps_page_indicator_height);
    }

    /**
     * Fits the grid to the display's current size: as many cells as the width and the height
     * leave room for, beside the horizontal padding and the page indicator (at least one each).
     * Listeners are told when the grid changes.
     */
    public void updateFromDisplay(Context context, Resources res, int maxWidth, int maxHeight,
                                  int realWidth, int realHeight) {
        availableWidth = Math.min(maxWidth, realWidth);
        availableHeight = Math.min(maxHeight, realHeight);
        int padding = res.getDimensionPixelSize(R.dimen.apps_customize_horizontal_padding);
        int columns = Math.max(1, (availableWidth - 4 * padding) / cellWidth);
        int rows = Math.max(1, (availableHeight - 2 * pageIndicatorHeight - 4 * padding) / cellHeight);
        if (columns != numColumns || rows != numRows) {
            numColumns = columns;
            numRows = rows;
            for (ProfileListener listener : profileListeners) {
                listener.onDeviceProfileChanged(this);
            }
        }
    }
}

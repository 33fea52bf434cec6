package com.dralera.android.allApps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * One page of the drawer: a grid of cells the size of the shared DeviceProfile's cells.
 */
public class PageCellLayout extends CellGridLayout {
    final ArrayList<View> cachedItems = new ArrayList<View>();

    public PageCellLayout(Context context) {
        super(context);
        DeviceProfile grid = AppCache.getInstance().grid.profile;
        cellWidth = grid.cellWidth;
        cellHeight = grid.cellHeight;
    }

    /** Removes the page's items */
    public void clearPage() {
        shortcutsAndWidgets.removeAllViews();
        cachedItems.clear();
    }

    /** Items show at their full size */
    public float getChildrenScale() {
        return 1f;
    }
}

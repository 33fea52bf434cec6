/*
 * Lays out a grid of cells inside the view's padding. onMeasure works out the gaps from the cell
 * size and the cell counts, hands them to the single ShortcutsAndWidgetsContainer child and
 * measures that child to the padded area. onLayout then places the child over that same area.
 * Items carry their cell and span in LayoutParams.
 */
package com.dralera.android.allApps;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A grid of countX by countY cells. Its items sit in its ShortcutsAndWidgetsContainer; room the
 * cells leave over is spread into the gaps between them.
 */
public class CellGridLayout extends ViewGroup {
    int countX;
    int countY;
    int cellWidth;
    int cellHeight;
    int widthGap;
    int heightGap;
    boolean[][] occupied;
    boolean[][] tmpOccupied;
    final ShortcutsAndWidgetsContainer shortcutsAndWidgets;

    public CellGridLayout(Context context) {
        super(context);
        shortcutsAndWidgets = new ShortcutsAndWidgetsContainer(context);
        addView(shortcutsAndWidgets);
    }

    public ShortcutsAndWidgetsContainer getShortcutsAndWidgets() {
        return shortcutsAndWidgets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        // The room left after the cells is shared among the countX-1 gaps. For example, an inner
        // width of 500 with 4 cells of 110 leaves 60, so each of the 3 gaps is 20. A single column
        // has no gap, and cells wider than the space give 0 rather than a negative gap.
        widthGap = countX > 1 ? Math.max(0, (innerWidth - countX * cellWidth) / (countX - 1)) : 0;
        heightGap = countY > 1 ? Math.max(0, (innerHeight - countY * cellHeight) / (countY - 1)) : 0;
        shortcutsAndWidgets.setCellDimensions(cellWidth, cellHeight, widthGap, heightGap, countX, countY);
        shortcutsAndWidgets.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        // The grid takes the full size it was offered, whatever the measure spec's mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child is placed in this view's own coordinates, so only the padding is used and the
        // grid's left and top are subtracted out.
        shortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(),
                right - left - getPaddingRight(), bottom - top - getPaddingBottom());
    }

    /** The cell of an item and how many cells it spans */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        /**
         * Each item covers one cell in each direction unless its spans are changed.
         */
        public int cellHSpan = 1;
        public int cellVSpan = 1;

        public LayoutParams(int cellX, int cellY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }
}

/*
 * Measures and places a CellGridLayout's items on a fixed grid. setCellDimensions stores the cell
 * size, gaps and counts; onMeasure sizes each child to exactly the cells and gaps it spans;
 * onLayout puts each child at its cell's top-left corner. Until setCellDimensions runs, every size
 * is zero.
 */
package com.dralera.android.allApps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the items of a CellGridLayout and places each at its cell (CellGridLayout.LayoutParams).
 */
public class ShortcutsAndWidgetsContainer extends ViewGroup {
    private int cellWidth;
    private int cellHeight;
    private int widthGap;
    private int heightGap;
    private int countX;
    private int countY;

    public ShortcutsAndWidgetsContainer(Context context) {
        super(context);
    }

    public void setCellDimensions(int cellWidth, int cellHeight, int widthGap, int heightGap,
                                  int countX, int countY) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.widthGap = widthGap;
        this.heightGap = heightGap;
        this.countX = countX;
        this.countY = countY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellGridLayout.LayoutParams lp = (CellGridLayout.LayoutParams) child.getLayoutParams();
            child.measure(
                    MeasureSpec.makeMeasureSpec(span(lp.cellHSpan, cellWidth, widthGap), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(span(lp.cellVSpan, cellHeight, heightGap), MeasureSpec.EXACTLY));
        }
        // The container asks for the whole countX by countY grid, and resolveSize fits that to the
        // parent's spec.
        setMeasuredDimension(resolveSize(span(countX, cellWidth, widthGap), widthMeasureSpec),
                resolveSize(span(countY, cellHeight, heightGap), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellGridLayout.LayoutParams lp = (CellGridLayout.LayoutParams) child.getLayoutParams();
            // Each earlier cell adds one cell width and one gap, so cellX 2 with width 80 and gap
            // 8 starts at 176.
            int x = lp.cellX * (cellWidth + widthGap);
            int y = lp.cellY * (cellHeight + heightGap);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /** The size of count cells and the gaps between them */
    private static int span(int count, int cellSize, int gap) {
        // n cells have n-1 gaps between them, so 3 cells of 80 with gaps of 8 give 256; a count of
        // 0 would give -gap, so it is clamped to 0.
        return Math.max(0, count * cellSize + (count - 1) * gap);
    }
}

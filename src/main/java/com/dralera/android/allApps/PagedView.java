package com.dralera.android.allApps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Lays its children (the pages) side by side, one page wide each, and shows one at a time. A
 * horizontal drag moves between pages and snaps to the nearest one, or to the next one in the
 * direction of a fling. Subclasses build the pages in syncPages and fill a page in
 * syncPageItems; the pages near the current one are filled as it changes.
 */
public abstract class PagedView extends ViewGroup {
    private static final int SNAP_DURATION = 300;

    protected int cellCountX;
    protected int cellCountY;
    protected boolean pagesReady;
    /** Draws every page in the next frame, not only the visible ones */
    protected boolean forceDrawAllChildrenNextFrame;
    protected final int[] tempVisiblePagesRange = new int[2];

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private int currentPage;
    private boolean dataReady;
    private boolean dragging;
    private boolean pageMoving;
    private float downX;
    private float downY;
    private float lastX;
    /** Which pages syncPageItems has filled since the pages were last built */
    private boolean[] loadedPages = new boolean[0];

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Removes the pages and adds them again, empty */
    public abstract void syncPages();

    /** Fills the page at index */
    public abstract void syncPageItems(int index);

    protected int getAssociatedLowerPageBound(int page) {
        return Math.max(0, page - 1);
    }

    protected int getAssociatedUpperPageBound(int page) {
        return Math.min(page + 1, getPageCount() - 1);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return getChildCount();
    }

    protected boolean isDataReady() {
        return dataReady;
    }

    protected void setDataIsReady() {
        dataReady = true;
    }

    protected boolean isRtl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /** Called whenever the pages scroll */
    protected void screenScrolled(int page) {
    }

    protected void onPageBeginMoving() {
    }

    /** Fills the pages around the page the move ended on */
    protected void onPageEndMoving() {
        loadAssociatedPages(currentPage, false);
    }

    /**
     * Builds the pages again and shows the given page: only that page is filled when
     * immediateAndOnly is set, otherwise the pages around it too. Does nothing before the data
     * is ready.
     */
    protected void invalidatePageData(int page, boolean immediateAndOnly) {
        if (!dataReady) {
            return;
        }
        scroller.forceFinished(true);
        syncPages();
        loadedPages = new boolean[getPageCount()];
        currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        scrollTo(currentPage * getMeasuredWidth(), 0);
        loadAssociatedPages(currentPage, immediateAndOnly);
    }

    /** Rebuilds the pages after the data changed, staying on the current page */
    protected void invalidateOnDataChange() {
        invalidatePageData(currentPage, false);
    }

    private void loadAssociatedPages(int page, boolean immediateAndOnly) {
        if (page >= getPageCount() || getPageCount() != loadedPages.length) {
            return;
        }
        int lower = immediateAndOnly ? page : getAssociatedLowerPageBound(page);
        int upper = immediateAndOnly ? page : getAssociatedUpperPageBound(page);
        for (int i = lower; i <= upper; i++) {
            if (!loadedPages[i]) {
                loadedPages[i] = true;
                syncPageItems(i);
            }
        }
    }

    /** The first and last page that show at the current scroll, or -1 for both without pages */
    protected void getVisiblePages(int[] range) {
        int count = getPageCount();
        int width = getMeasuredWidth();
        if (count == 0) {
            range[0] = range[1] = -1;
        } else if (width == 0) {
            range[0] = range[1] = currentPage;
        } else {
            range[0] = Math.max(0, Math.min(getScrollX() / width, count - 1));
            range[1] = Math.max(0, Math.min((getScrollX() + width - 1) / width, count - 1));
        }
    }

    protected boolean shouldDrawChild(View child) {
        return child.getVisibility() == VISIBLE && child.getAlpha() > 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(pageWidthSpec, pageHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            int pageLeft = i * width + getPaddingLeft();
            page.layout(pageLeft, getPaddingTop(), pageLeft + page.getMeasuredWidth(),
                    getPaddingTop() + page.getMeasuredHeight());
        }
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int[] range = tempVisiblePagesRange;
        getVisiblePages(range);
        long drawingTime = getDrawingTime();
        for (int i = 0; i < count; i++) {
            View page = getChildAt(i);
            if (forceDrawAllChildrenNextFrame
                    || (range[0] <= i && i <= range[1] && shouldDrawChild(page))) {
                drawChild(canvas, page, drawingTime);
            }
        }
        forceDrawAllChildrenNextFrame = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        screenScrolled(currentPage);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        } else if (pageMoving && !dragging) {
            pageMoving = false;
            onPageEndMoving();
        }
    }

    private void touchDown(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = ev.getY();
        // A touch on pages still settling takes them over at once.
        if (!scroller.isFinished()) {
            startDragging(ev.getX());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    startDragging(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDragging(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDragging(ev.getX());
                }
                if (dragging) {
                    int maxScroll = Math.max(0, (getPageCount() - 1) * getMeasuredWidth());
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDragging(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void startDragging(float x) {
        dragging = true;
        lastX = x;
        scroller.forceFinished(true);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!pageMoving) {
            pageMoving = true;
            onPageBeginMoving();
        }
    }

    /**
     * Snaps to the page nearest the scroll, or on a fling released with an up event to the
     * next page in the fling's direction.
     */
    private void endDragging(boolean released) {
        if (dragging) {
            int width = Math.max(1, getMeasuredWidth());
            int page = Math.round(getScrollX() / (float) width);
            if (released) {
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    page = velocity < 0 ? currentPage + 1 : currentPage - 1;
                }
            }
            dragging = false;
            snapToPage(page);
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void snapToPage(int page) {
        currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        int dx = currentPage * getMeasuredWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }

    /** Layout parameters of a page */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}

package com.dralera.android.hud;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * Drags and settles one child of a parent view horizontally. The parent reads and drives the
 * state itself (HudPanel's touch handlers and computeScroll), so the state is kept in package
 * fields. States: 0 idle, 1 dragging, 2 settling.
 */
final class DragHelper
{
  private static final int STATE_IDLE = 0;
  private static final int STATE_DRAGGING = 1;
  private static final int STATE_SETTLING = 2;

  private static final int EDGE_LEFT = 1;
  private static final int EDGE_TOP = 1 << 1;
  private static final int EDGE_RIGHT = 1 << 2;
  private static final int EDGE_BOTTOM = 1 << 3;

  private static final int BASE_SETTLE_DURATION = 256; // ms
  private static final int MAX_SETTLE_DURATION = 600; // ms

  /** Quintic ease-out for settling. */
  private static final Interpolator INTERPOLATOR = new Interpolator()
  {
    @Override public float getInterpolation(float t)
    {
      t -= 1.0f;
      return t * t * t * t * t + 1.0f;
    }
  };

  int state;
  int touchSlop;
  int activePointerId = -1;
  float[] initialMotionX = new float[0];
  float[] initialMotionY = new float[0];
  float[] lastMotionX = new float[0];
  float[] lastMotionY = new float[0];
  int[] initialEdgesTouched = new int[0];
  private int[] edgeDragsInProgress = new int[0];
  int pointersDown;
  VelocityTracker velocityTracker;
  private final float maxVelocity;
  private final float minVelocity;
  private final int edgeSize;
  /** Edges whose drags are reported; none unless set. */
  int trackingEdges;
  final OverScroller scroller;
  final DragCallback callback;
  View capturedView;
  boolean releaseInProgress;
  final ViewGroup parentView;

  final Runnable setIdleRunnable = new Runnable()
  {
    @Override public void run(){ setDragState(STATE_IDLE); }
  };

  /**
   * What the parent decides about its draggable child.
   */
  abstract static class DragCallback
  {
    /** Horizontal drag range of the child in pixels; 0 means it does not drag horizontally. */
    public abstract int getViewWidth(View child);

    public abstract void onDragStateChanged(int state);

    /** The captured child was let go with the given horizontal velocity in pixels per second. */
    public abstract void onViewReleased(View releasedChild, float xvel);

    public abstract void onViewPositionChanged(View changedView, int left);

    /** Returns the allowed left position for the proposed one. */
    public abstract int clampHorizontal(View child, int left);

    public abstract boolean tryCaptureView(View child);

    /** Returns the allowed top position of the child. */
    public abstract int getViewVerticalPosition(View child);
  }

  static DragHelper create(ViewGroup forParent, DragCallback cb)
  {
    return new DragHelper(forParent.getContext(), forParent, cb);
  }

  private DragHelper(Context context, ViewGroup forParent, DragCallback cb)
  {
    parentView = forParent;
    callback = cb;
    final ViewConfiguration vc = ViewConfiguration.get(context);
    final float density = context.getResources().getDisplayMetrics().density;
    edgeSize = (int) (20 * density + 0.5f);
    touchSlop = vc.getScaledTouchSlop();
    maxVelocity = vc.getScaledMaximumFlingVelocity();
    minVelocity = vc.getScaledMinimumFlingVelocity();
    scroller = new OverScroller(context, INTERPOLATOR);
  }

  /**
   * Ends the current drag without settling and forgets the pointers.
   */
  void cancel()
  {
    activePointerId = -1;
    clearMotionHistory();
    if(velocityTracker != null)
    {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  /**
   * Animates the child to the given position. Returns true while it has to move further, which
   * the parent carries on in computeScroll.
   */
  boolean smoothSlideViewTo(View child, int finalLeft, int finalTop)
  {
    capturedView = child;
    activePointerId = -1;
    final boolean continueSliding = forceSettleCapturedViewAt(finalLeft, finalTop, 0, 0);
    if(!continueSliding && state == STATE_IDLE && capturedView != null) capturedView = null;
    return continueSliding;
  }

  boolean forceSettleCapturedViewAt(int finalLeft, int finalTop, int xvel, int yvel)
  {
    final int startLeft = capturedView.getLeft();
    final int startTop = capturedView.getTop();
    final int dx = finalLeft - startLeft;
    final int dy = finalTop - startTop;
    if(dx == 0 && dy == 0)
    {
      scroller.abortAnimation();
      setDragState(STATE_IDLE);
      return false;
    }
    final int duration = computeSettleDuration(capturedView, dx, dy, xvel, yvel);
    scroller.startScroll(startLeft, startTop, dx, dy, duration);
    setDragState(STATE_SETTLING);
    return true;
  }

  /**
   * A fling takes the time the release velocity gives, a slow release a time that grows with
   * the distance; either is capped at MAX_SETTLE_DURATION.
   */
  private int computeSettleDuration(View child, int dx, int dy, int xvel, int yvel)
  {
    xvel = (int) clampMag(xvel, minVelocity, maxVelocity);
    yvel = (int) clampMag(yvel, minVelocity, maxVelocity);
    final int absDx = Math.abs(dx);
    final int absDy = Math.abs(dy);
    final int absXVel = Math.abs(xvel);
    final int absYVel = Math.abs(yvel);
    final int addedVel = absXVel + absYVel;
    final int addedDistance = absDx + absDy;
    final float xweight = xvel != 0 ? (float) absXVel / addedVel : (float) absDx / addedDistance;
    final float yweight = yvel != 0 ? (float) absYVel / addedVel : (float) absDy / addedDistance;
    final int xduration = computeAxisDuration(dx, xvel, callback.getViewWidth(child));
    final int yduration = computeAxisDuration(dy, yvel, 0);
    return (int) (xduration * xweight + yduration * yweight);
  }

  private int computeAxisDuration(int delta, int velocity, int motionRange)
  {
    if(delta == 0) return 0;
    final int width = parentView.getWidth();
    final int halfWidth = width / 2;
    final float distanceRatio = Math.min(1f, (float) Math.abs(delta) / width);
    // sin over a shortened quarter wave: far moves take a little longer than near ones
    final float influence = (float) Math.sin((distanceRatio - 0.5f) * 0.3f * Math.PI / 2.0f);
    final float distance = halfWidth + halfWidth * influence;
    int duration;
    velocity = Math.abs(velocity);
    if(velocity > 0) duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
    else
    {
      final float range = motionRange > 0 ? (float) Math.abs(delta) / motionRange : 1f;
      duration = (int) ((range + 1) * BASE_SETTLE_DURATION);
    }
    return Math.min(duration, MAX_SETTLE_DURATION);
  }

  /** Values below absMin become 0, values beyond absMax are cut to it, keeping the sign. */
  private static float clampMag(float value, float absMin, float absMax)
  {
    final float absValue = Math.abs(value);
    if(absValue < absMin) return 0;
    if(absValue > absMax) return value > 0 ? absMax : -absMax;
    return value;
  }

  /**
   * Lets the callback settle the captured child; a drag that it leaves alone goes idle.
   */
  void dispatchViewReleased(float xvel)
  {
    releaseInProgress = true;
    callback.onViewReleased(capturedView, xvel);
    releaseInProgress = false;
    if(state == STATE_DRAGGING) setDragState(STATE_IDLE);
  }

  void releaseViewForPointerUp()
  {
    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
    dispatchViewReleased(clampMag(velocityTracker.getXVelocity(activePointerId), minVelocity, maxVelocity));
  }

  private void clearMotionHistory()
  {
    java.util.Arrays.fill(initialMotionX, 0);
    java.util.Arrays.fill(initialMotionY, 0);
    java.util.Arrays.fill(lastMotionX, 0);
    java.util.Arrays.fill(lastMotionY, 0);
    java.util.Arrays.fill(initialEdgesTouched, 0);
    java.util.Arrays.fill(edgeDragsInProgress, 0);
    pointersDown = 0;
  }

  void clearMotionHistory(int pointerId)
  {
    if(!isPointerDown(pointerId)) return;
    initialMotionX[pointerId] = 0;
    initialMotionY[pointerId] = 0;
    lastMotionX[pointerId] = 0;
    lastMotionY[pointerId] = 0;
    initialEdgesTouched[pointerId] = 0;
    edgeDragsInProgress[pointerId] = 0;
    pointersDown &= ~(1 << pointerId);
  }

  private void ensureMotionHistorySizeForId(int pointerId)
  {
    if(initialMotionX.length <= pointerId)
    {
      final int size = pointerId + 1;
      initialMotionX = java.util.Arrays.copyOf(initialMotionX, size);
      initialMotionY = java.util.Arrays.copyOf(initialMotionY, size);
      lastMotionX = java.util.Arrays.copyOf(lastMotionX, size);
      lastMotionY = java.util.Arrays.copyOf(lastMotionY, size);
      initialEdgesTouched = java.util.Arrays.copyOf(initialEdgesTouched, size);
      edgeDragsInProgress = java.util.Arrays.copyOf(edgeDragsInProgress, size);
    }
  }

  void saveInitialMotion(float x, float y, int pointerId)
  {
    ensureMotionHistorySizeForId(pointerId);
    initialMotionX[pointerId] = lastMotionX[pointerId] = x;
    initialMotionY[pointerId] = lastMotionY[pointerId] = y;
    initialEdgesTouched[pointerId] = getEdgesTouched((int) x, (int) y);
    pointersDown |= 1 << pointerId;
  }

  void saveLastMotion(MotionEvent ev)
  {
    final int pointerCount = ev.getPointerCount();
    for(int i = 0; i < pointerCount; i++)
    {
      final int pointerId = ev.getPointerId(i);
      // pointers that went down before this helper saw them are skipped
      if(!isPointerDown(pointerId)) continue;
      lastMotionX[pointerId] = ev.getX(i);
      lastMotionY[pointerId] = ev.getY(i);
    }
  }

  private boolean isPointerDown(int pointerId)
  {
    return (pointersDown & 1 << pointerId) != 0;
  }

  void setDragState(int state)
  {
    parentView.removeCallbacks(setIdleRunnable);
    if(this.state != state)
    {
      this.state = state;
      callback.onDragStateChanged(state);
      if(state == STATE_IDLE) capturedView = null;
    }
  }

  /**
   * Captures the child for the pointer if the callback allows it; true if it is now captured.
   */
  boolean tryCaptureViewForDrag(View toCapture, int pointerId)
  {
    if(toCapture == capturedView && activePointerId == pointerId) return true;
    if(toCapture != null && callback.tryCaptureView(toCapture))
    {
      if(toCapture.getParent() != parentView) throw new IllegalArgumentException(
          "captureChildView: parameter must be a descendant of the DragHelper's tracked parent view (" + parentView + ")");
      activePointerId = pointerId;
      capturedView = toCapture;
      setDragState(STATE_DRAGGING);
      return true;
    }
    return false;
  }

  /**
   * Marks the tracked edges from which the pointer has now moved past the slop, away from the
   * edge.
   */
  void reportNewEdgeDrags(float dx, float dy, int pointerId)
  {
    final int edges = initialEdgesTouched[pointerId] & trackingEdges & ~edgeDragsInProgress[pointerId];
    int dragsStarted = 0;
    if((edges & EDGE_LEFT) != 0 && dx > touchSlop) dragsStarted |= EDGE_LEFT;
    if((edges & EDGE_TOP) != 0 && dy > touchSlop) dragsStarted |= EDGE_TOP;
    if((edges & EDGE_RIGHT) != 0 && -dx > touchSlop) dragsStarted |= EDGE_RIGHT;
    if((edges & EDGE_BOTTOM) != 0 && -dy > touchSlop) dragsStarted |= EDGE_BOTTOM;
    edgeDragsInProgress[pointerId] |= dragsStarted;
  }

  /**
   * True if the horizontal move dx exceeds the touch slop and the child drags horizontally.
   */
  boolean checkTouchSlop(View child, float dx)
  {
    if(child == null) return false;
    return callback.getViewWidth(child) > 0 && Math.abs(dx) > touchSlop;
  }

  View findTopChildUnder(int x, int y)
  {
    for(int i = parentView.getChildCount() - 1; i >= 0; i--)
    {
      final View child = parentView.getChildAt(i);
      if(x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) return child;
    }
    return null;
  }

  private int getEdgesTouched(int x, int y)
  {
    int result = 0;
    if(x < parentView.getLeft() + edgeSize) result |= EDGE_LEFT;
    if(y < parentView.getTop() + edgeSize) result |= EDGE_TOP;
    if(x > parentView.getRight() - edgeSize) result |= EDGE_RIGHT;
    if(y > parentView.getBottom() - edgeSize) result |= EDGE_BOTTOM;
    return result;
  }
}

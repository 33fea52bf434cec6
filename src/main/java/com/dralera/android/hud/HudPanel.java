/*
 * Runs a full-screen overlay panel inside its own Dialog window that draws a gesture trail, a
 * crosshair "setup" indicator, a ripple circle and a slide-in menu, with the current mode choosing
 * which of these are active. In gesture mode, handleGestureEvent feeds touch samples to the shared
 * GestureTracker sampler, copies new samples into the trail layer's glow lists, and fills each
 * segment with cubic Hermite points that onDraw later paints through an off-screen bitmap. In menu
 * mode, onInterceptTouchEvent, onTouchEvent, computeScroll and onLayout move the menu_content
 * child through a DragHelper and SlideCallback, sharing menuProgress as its open fraction.
 * onFinishInflate must run first, since it creates the dialog and the trail layer and finds
 * actionPreview, which the other methods use without null checks. hideMenu and
 * onDetachedFromWindow tear the menu and quick slider down again.
 */
package com.dralera.android.hud;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.gesture.GestureTracker;
import com.dralera.android.gesture.GlowRenderer;
import com.dralera.android.gesture.IntList;
import com.dralera.android.gesture.SplineState;
import com.dralera.android.gesture.TrailLayer;
import com.dralera.android.gesture.TrailSampler;

public class HudPanel extends FrameLayout implements QuickSliderView.HudCallback
{
  /**
   * Mode values stored in mode; onDraw, both touch handlers, computeScroll and onLayout branch on
   * them, and setMode also toggles actionPreview.
   */
  private static final int MODE_IDLE = 0;
  static final int MODE_GESTURE = 1;
  static final int MODE_MENU = 2;
  static final int MODE_DETAILS = 3;

  /**
   * Compared against DragHelper.state: DRAGGING while a pointer holds the menu, SETTLING while
   * computeScroll animates it to a target.
   */
  private static final int DRAG_STATE_IDLE = 0;
  private static final int DRAG_STATE_DRAGGING = 1;
  private static final int DRAG_STATE_SETTLING = 2;

  /**
   * Window that hosts this panel as its content view. It is created in onFinishInflate, so every
   * method that reaches dialog.getWindow() needs inflation to have finished.
   */
  Dialog dialog;
  private View actionPreview;
  private TextView hintText;
  private TrailLayer gestureTrail;

  /**
   * Ripple progress that onDraw reads. At 0 the circle radius is 32dp with alpha 0x4d; at 1 it is
   * 64dp with alpha 0x04, so the circle grows while fading.
   */
  float ripple;
  /**
   * Crosshair scale. At 1 each arm is indicatorSize long with alpha 0x88; onDraw skips it at 0.01
   * or below.
   */
  float setupIndicator;
  /**
   * Field initializers run after the FrameLayout constructor, so getResources() is usable here.
   */
  private final float density = getResources().getDisplayMetrics().density;

  /**
   * Shared by the crosshair and the ripple. Its base colour is a faint white, and each draw call
   * overwrites its alpha first.
   */
  private Paint paint;
  /**
   * Crosshair length in pixels at full scale, for example 160 at density 2.
   */
  private int indicatorSize;

  /**
   * Receives DragHelper callbacks and turns menu positions into menuProgress and settle targets.
   */
  private final SlideCallback dragCallback;
  private DragHelper dragHelper;
  private int mode;

  public HudPanel(Context context){ this(context, null); }

  public HudPanel(Context context, AttributeSet attrs){ this(context, attrs, 0); }

  /**
   * Stroke width is 2dp rounded to the nearest pixel; for example, density 2.625 gives 5.25 + 0.5
   * = 5.75, which truncates to 5. The Handler binds to the looper of the constructing thread, and
   * hideMenu's delayed finish runs on it.
   */
  public HudPanel(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth((int) (2f * density + 0.5));
    paint.setColor(0x11ffffff);
    indicatorSize = (int) (80 * density);

    dragCallback = new SlideCallback();
    dragHelper = DragHelper.create(this, dragCallback);
    handler = new Handler();
  }

  /**
   * Called when the quick slider is let go. It removes the slider at once, then fades out and
   * dismisses the whole panel.
   */
  @Override public final void onSliderReleased()
  {
    View view = findViewById(R.id.quick_slider);
    if(view != null) removeView(view);
    hideMenu(true);
  }

  /**
   * Only MODE_GESTURE shows actionPreview, and menu and details hide it. MODE_IDLE and any other
   * value leave its visibility unchanged and only update mode.
   */
  public final void setMode(int m)
  {
    mode = m;
    switch(m)
    {
      case MODE_GESTURE:
        actionPreview.setVisibility(View.VISIBLE);
        break;
      case MODE_MENU:
        actionPreview.setVisibility(View.GONE);
        break;
      case MODE_DETAILS:
        actionPreview.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Converts one touch event into trail data. DOWN starts a stroke in screen coordinates; MOVE
   * adds every batched historical sample in time order and then the current one. Every event,
   * including UP, then runs the copy-and-interpolate block below, which only writes output when
   * the sampler holds samples that were not yet copied.
   */
  public final void handleGestureEvent(MotionEvent event)
  {
    // Process-wide tracker whose sampler holds the raw samples, so strokes build up across calls.
    GestureTracker tracker = GestureTracker.getInstance();

    int mask = event.getActionMasked();
    long lastTime = event.getEventTime();
    switch(mask)
    {
      case MotionEvent.ACTION_DOWN:
      {
        int index = event.getActionIndex();
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);
        // Offsets turn view coordinates into screen coordinates; the stroke start below uses x +
        // offsetX, which equals the raw X.
        tracker.offsetX = (int) event.getRawX() - x;
        tracker.offsetY = (int) event.getRawY() - y;
        // baseTime is static, so each new DOWN resets the time origin for every user of
        // GestureTracker.
        GestureTracker.baseTime = lastTime;
        tracker.sampler.startStroke(x + tracker.offsetX, tracker.offsetY + y, lastTime, GestureTracker.baseTime);
        // Only DOWN writes tracker.lastTime here; the endTime read further down comes from
        // whatever the tracker last stored.
        tracker.lastTime = lastTime;
        break;
      }
      case MotionEvent.ACTION_MOVE:
      {
        GestureTracker moveTracker = GestureTracker.getInstance();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Looks up pointer id 0. If that pointer is no longer down, the move adds no samples.
        int pointerIndex = event.findPointerIndex(0);
        if(pointerIndex != -1)
        {
          int historySize = event.getHistorySize();
          for(int h = 0; h < historySize; h++)
          {
            moveTracker.addPoint((int) event.getHistoricalX(pointerIndex, h),
                (int) event.getHistoricalY(pointerIndex, h), event.getHistoricalEventTime(h));
          }
          moveTracker.addPoint(x, y, lastTime);
        }
        break;
      }
    }
    // Copy the new samples into the glow renderer and interpolate them with a cubic spline
    final TrailLayer layer = gestureTrail;
    GlowRenderer g = layer.glow;
    TrailSampler s = tracker.sampler;
    long endTime = tracker.lastTime;
    // The three glow lists are changed together while holding g.times's lock, so any other code
    // that locks it sees matching lengths.
    synchronized(g.times)
    {
      int oldSize = g.times.size;
      IntList times = g.times;
      IntList xs = g.xs;
      IntList ys = g.ys;

      // pendingCount is how many sampler entries were already copied. For example, with 10 samples
      // and pendingCount 7, entries 7 to 9 are appended and pendingCount becomes 10.
      int n = s.timestamps.size;
      int npt = n - s.pendingCount;
      if(npt > 0)
      {
        times.appendRange(s.timestamps, s.pendingCount, npt);
        xs.appendRange(s.xs, s.pendingCount, npt);
        ys.appendRange(s.ys, s.pendingCount, npt);
        s.pendingCount = n;
      }
      // Interpolation runs only if this call appended something.
      if(g.times.size != oldSize)
      {
        int[] ts = g.times.data;
        // strokeCount is compared with the glow's lastIndex to tell whether these samples continue
        // the stroke already in the glow.
        int lastIndex = s.strokeCount;
        int firstIndex;
        // For the same stroke, output restarts at dirtyStart, the start of the last segment
        // written before, so that segment is overwritten. A new stroke starts writing at oldSize, the
        // first slot appended in this call.
        if(lastIndex == g.lastIndex) firstIndex = g.dirtyStart;
        else firstIndex = oldSize;
        int numPoints = s.timestamps.size;
        final IntList outTimes = g.times;
        final IntList outX = g.xs;
        final IntList outY = g.ys;
        final int[] inTimes = s.timestamps.data;
        final int[] inX = s.xs.data;
        final int[] inY = s.ys.data;
        // The spline reads straight from the sampler arrays over their whole range 0 to numPoints,
        // which bounds the neighbour lookups for the tangents.
        SplineState spline = s.segmentState;
        spline.xs = inX;
        spline.ys = inY;
        spline.startIndex = 0;
        spline.endIndex = numPoints;
        int lastSegmentStart = firstIndex;
        // Each pass handles the segment from point i1-1 to i1. sampleIndex stays one behind, so
        // the last segment is redone on the next call once a following point exists for its end
        // tangent. For example, with 5 points the loop ends with sampleIndex 3; with 7 points the
        // next call runs i1 = 4 to 6 and redoes segment 3 to 4.
        for(int i1 = s.sampleIndex + 1; i1 < numPoints; ++i1)
        {
          int iPrev1 = i1 - 1;
          int iPrev2 = iPrev1 - 1;
          int iNext1 = i1 + 1;
          s.sampleIndex = iPrev1;
          SplineState seg = s.segmentState;
          seg.x1 = seg.xs[iPrev1];
          seg.y1 = seg.ys[iPrev1];
          seg.x2 = seg.xs[i1];
          seg.y2 = seg.ys[i1];
          int dx = seg.x2 - seg.x1;
          int dy = seg.y2 - seg.y1;
          // Tangent at the start of the segment
          if(iPrev2 >= seg.startIndex)
          {
            // With a point before the segment, the start tangent is half the chord from that point
            // to the segment end (Catmull-Rom).
            seg.startSlopeX = (seg.x2 - seg.xs[iPrev2]) / 2f;
            seg.startSlopeY = (seg.y2 - seg.ys[iPrev2]) / 2f;
          }
          else if(iNext1 < seg.endIndex)
          {
            // With no earlier point, the next point's tangent is mirrored across the segment and
            // halved. For example, segment (10,0) and next tangent (5,5) give cross 50, dot 50 and
            // scale 0.005, so the start tangent is (2.5, -2.5).
            float nextSlopeX = (seg.xs[iNext1] - seg.x1) / 2f;
            float nextSlopeY = (seg.ys[iNext1] - seg.y1) / 2f;
            float cross = dx * nextSlopeY - dy * nextSlopeX;
            float dot = nextSlopeX * dx + nextSlopeY * dy;
            float scale = 1f / (dx * dx + dy * dy) / 2f;
            seg.startSlopeX = (dx * dot + dy * cross) * scale;
            seg.startSlopeY = (dot * dy - cross * dx) * scale;
          }
          else
          {
            // With just two points, both tangents equal the segment vector, so the segment is
            // drawn as a straight line.
            seg.startSlopeX = dx;
            seg.startSlopeY = dy;
          }
          // Tangent at the end of the segment
          if(iNext1 < seg.endIndex)
          {
            // End tangent at point i1: half the chord from i1-1 to i1+1.
            seg.endSlopeX = (seg.xs[iNext1] - seg.x1) / 2f;
            seg.endSlopeY = (seg.ys[iNext1] - seg.y1) / 2f;
          }
          else if(iPrev2 >= seg.startIndex)
          {
            // At the end of the stroke, the previous tangent is mirrored across the segment the
            // same way as the start case above.
            float prevSlopeX = (seg.x2 - seg.xs[iPrev2]) / 2f;
            float prevSlopeY = (seg.y2 - seg.ys[iPrev2]) / 2f;
            float cross = dx * prevSlopeY - dy * prevSlopeX;
            float dot = prevSlopeY * dy + prevSlopeX * dx;
            float scale = 1f / (dx * dx + dy * dy) / 2f;
            seg.endSlopeX = (dx * dot + dy * cross) * scale;
            seg.endSlopeY = (dot * dy - dx * cross) * scale;
          }
          else
          {
            seg.endSlopeX = dx;
            seg.endSlopeY = dy;
          }
          // The turn from start to end tangent is wrapped into [-π, π]; for example, 3.0 to -3.0
          // gives -6.0 + 2π ≈ 0.28, a small turn rather than a near-full one.
          double alpha = Math.atan2(s.segmentState.startSlopeY, s.segmentState.startSlopeX);
          double beta = Math.atan2(s.segmentState.endSlopeY, s.segmentState.endSlopeX);
          double deltaAngle = beta - alpha;
          while(deltaAngle > Math.PI) deltaAngle -= 2 * Math.PI;
          while(deltaAngle < -Math.PI) deltaAngle += 2 * Math.PI;
          // Sample count is high enough that each step turns at most angleStep and covers at most
          // distanceStep, capped at maxSamples. For example, a 0.35 rad turn with step 0.1 needs 4
          // samples and a 30px chord with step 10 needs 3, so 4 are used.
          int nAngle = (int) Math.ceil(Math.abs(deltaAngle) / s.config.angleStep);
          int nLength = (int) Math.ceil(Math.hypot(s.segmentState.x1 - s.segmentState.x2,
              s.segmentState.y1 - s.segmentState.y2) / s.config.distanceStep);
          int numSamples = Math.min(s.config.maxSamples, Math.max(nAngle, nLength));
          // The segment start time is already in the output at firstIndex; interpolated times add
          // the fraction of the sampler's time gap, rounded.
          int t1 = outTimes.get(firstIndex);
          int t2 = inTimes[i1] - inTimes[iPrev1];
          int iOut = firstIndex + 1;
          // Only interior fractions 1/n to (n-1)/n are written; the start is already present and
          // the end is written after the loop. A count of 0 or 1 writes the end point only.
          for(int iSample = 1; iSample < numSamples; ++iSample, ++iOut)
          {
            // Hermite basis: (1+2a)(1-a)² for p1, a(1-a)² for the start tangent, (3-2a)a² for p2
            // and -(1-a)a² for the end tangent. At a = 0.5 this gives (p1+p2)/2 + (m1-m2)/8; for
            // p1=0, p2=10 and equal tangents the result is 5.
            float alpha1 = (float) iSample / numSamples;
            SplineState point = s.segmentState;
            float beta1 = 1f - alpha1;
            float twoAlpha = 2f * alpha1;
            float h00 = 1f + twoAlpha;
            float h01 = 3f - twoAlpha;
            float beta2 = beta1 * beta1;
            float alpha2 = alpha1 * alpha1;
            point.pointX = (point.x1 * h00 + point.startSlopeX * alpha1) * beta2
                + (point.x2 * h01 - point.endSlopeX * beta1) * alpha2;
            float startPartY = (h00 * point.y1 + point.startSlopeY * alpha1) * beta2;
            point.pointY = (h01 * point.y2 - beta1 * point.endSlopeY) * alpha2 + startPartY;
            outTimes.set(iOut, (int) (alpha1 * t2 + 0.5f) + t1);
            outX.set(iOut, (int) (s.segmentState.pointX + 0.5f));
            outY.set(iOut, (int) (s.segmentState.pointY + 0.5f));
          }
          // The exact sampler point ends the segment, and the next segment starts from this slot.
          outTimes.set(iOut, inTimes[i1]);
          outX.set(iOut, inX[i1]);
          outY.set(iOut, inY[i1]);
          // lastSegmentStart keeps where the final segment began, so dirtyStart lets the next call
          // overwrite it.
          lastSegmentStart = firstIndex;
          firstIndex = iOut;
        }
        g.dirtyStart = lastSegmentStart;
        // On a new stroke, older times from firstVisible up to oldSize are shifted by the time since
        // startTime, and startTime is rebased to the first point of the new stroke.
        if(lastIndex != g.lastIndex)
        {
          int endTimeOffset = (int) (endTime - g.startTime);
          for(int i = g.firstVisible; i < oldSize; ++i) ts[i] -= endTimeOffset;
          int[] glowXs = g.xs.data;
          // The first x of the new stroke is rewritten as -128 minus itself; applying the same
          // expression again gives back the original value.
          glowXs[oldSize] = -128 - glowXs[oldSize];
          // Rebases startTime so that startTime plus the new stroke's first time equals endTime;
          // slot oldSize was not shifted by the loop above.
          g.startTime = endTime - ts[oldSize];
          g.lastIndex = lastIndex;
        }
      }
    }
    // Asks the trail view to redraw, which reaches onDraw's gesture branch.
    layer.view.invalidate();
  }

  /**
   * Pushes the given attributes to the dialog window; changes to a LayoutParams object only take
   * effect through a call like this.
   */
  @Override public final void applyWindowParams(WindowManager.LayoutParams wmlp)
  {
    dialog.getWindow().setAttributes(wmlp);
  }

  /**
   * Resets the panel to idle and dismisses the dialog, either at once or after a 400ms alpha fade.
   * When animating, the dim is turned off before the fade so the background does not stay dimmed
   * while the panel fades.
   */
  public final void hideMenu(boolean animate)
  {
    // Shared cleanup for both paths. It removes the menu before dismissing, so
    // onDetachedFromWindow then finds no menu left to clean up.
    final Runnable finishHide = new Runnable()
    {
      @Override public final void run()
      {
        actionPreview.setPressed(false);
        setMode(MODE_IDLE);

        View menuContent = findViewById(R.id.menu_content);
        if(menuContent != null)
        {
          RecyclerView listView = (RecyclerView) menuContent.findViewById(R.id.list);
          if(listView.getAdapter() instanceof CallLogAdapter)
          {
            CallLogAdapter a = (CallLogAdapter) listView.getAdapter();
            // Clearing the field after close keeps the same cursor from being closed again later.
            if(a.cursor != null)
            {
              a.cursor.close();
              a.cursor = null;
            }
          }
          listView.setAdapter(null);
          removeView(menuContent);
          HudPanel.this.menuContent = null;
        }
        View quickSlider = findViewById(R.id.quick_slider);
        if(quickSlider != null) removeView(quickSlider);

        // Assumes a circleReveal child exists; findViewById returning null here would throw.
        findViewById(R.id.circleReveal).setVisibility(View.INVISIBLE);
        dialog.dismiss();
        setLayerType(View.LAYER_TYPE_NONE, null);
        setupIndicator = 0f;
        ripple = 0f;
      }
    };
    if(animate)
    {
      WindowManager.LayoutParams wmLp = dialog.getWindow().getAttributes();
      wmLp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      wmLp.dimAmount = 0f;
      applyWindowParams(wmLp);
      ObjectAnimator hideFade = ObjectAnimator.ofFloat(HudPanel.this, "alpha", 1f, 0f);
      hideFade.setDuration(400);
      // The finish is posted for the fade duration instead of being tied to the animator, so it
      // runs about when the fade ends.
      handler.postDelayed(new Runnable()
      {
        @Override public final void run()
        {
          finishHide.run();
          // Writes the dim flag and 0.85 amount back into the window's attributes object, undoing
          // the change made before the fade.
          WindowManager.LayoutParams wmLp = dialog.getWindow().getAttributes();
          wmLp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
          wmLp.dimAmount = 0.85f;
        }
      }, hideFade.getDuration());
      hideFade.start();
    }
    else finishHide.run();
  }

  /**
   * Enters menu mode and starts sliding menu_content to its fully open position for its horizontal
   * gravity, while the list fades and scales in over 150ms. The invalidate triggers computeScroll,
   * which steps the settle.
   */
  public final void showMenu()
  {
    mode = MODE_MENU;
    menuContent = (LinearLayout) findViewById(R.id.menu_content);
    if(menuContent != null)
    {
      View listView = menuContent.findViewById(R.id.list);
      listView.setAlpha(0f);
      listView.setScaleX(0.9f);
      listView.setScaleY(0.9f);
      listView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150);
      // Gravity.RIGHT's bits do not contain all of Gravity.LEFT's, so the two tests do not
      // overlap.
      if((((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity & Gravity.LEFT) == Gravity.LEFT)
      {
        dragHelper.smoothSlideViewTo(menuContent, 0, menuContent.getTop());
      }
      else if((((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity & Gravity.RIGHT) == Gravity.RIGHT)
      {
        dragHelper.smoothSlideViewTo(menuContent, getMeasuredWidth() - menuContent.getMeasuredWidth(), menuContent.getTop());
      }
      invalidate();
    }
  }
  /**
   * Slides the menu fully off its edge. SlideCallback.onDragStateChanged hides the panel when it
   * is told of the idle state while menuProgress is 0, and this slide leaves menuProgress at 0.
   */
  public final void slideMenuOut()
  {
    if(menuContent != null)
    {
      if((((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity & Gravity.LEFT) == Gravity.LEFT)
      {
        dragHelper.smoothSlideViewTo(menuContent, -menuContent.getMeasuredWidth(), menuContent.getTop());
      }
      else if((((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity & Gravity.RIGHT) == Gravity.RIGHT)
      {
        dragHelper.smoothSlideViewTo(menuContent, getMeasuredWidth(), menuContent.getTop());
      }

      invalidate();
    }
  }

  /**
   * Moves the settling menu one step per frame, only in menu mode. The view is offset by the
   * difference between the scroller position and its current position, and each move is reported
   * so menuProgress follows.
   */
  @Override @SuppressLint("NewApi") public void computeScroll()
  {
    super.computeScroll();
    if(mode != MODE_MENU) return;
    final DragHelper dh = dragHelper;
    if(dh.state == DRAG_STATE_SETTLING)
    {
      boolean keepGoing = dh.scroller.computeScrollOffset();
      final int x = dh.scroller.getCurrX();
      final int y = dh.scroller.getCurrY();
      final int dx = x - dh.capturedView.getLeft();
      final int dy = y - dh.capturedView.getTop();
      if(dx != 0) dh.capturedView.offsetLeftAndRight(dx);
      if(dy != 0) dh.capturedView.offsetTopAndBottom(dy);
      if(dx != 0 || dy != 0) dh.callback.onViewPositionChanged(dh.capturedView, x);
      // If the scroller has reached its target but still reports running, it is stopped so the
      // settle ends on this frame.
      if(keepGoing && x == dh.scroller.getFinalX() && y == dh.scroller.getFinalY())
      {
        dh.scroller.abortAnimation();
        keepGoing = !dh.scroller.isFinished();
      }
      // The state change to idle is posted instead of run here, so its callbacks run outside this
      // draw pass.
      if(!keepGoing) dh.parentView.post(dh.setIdleRunnable);
    }
    // Keeps requesting frames while the settle continues, once per vsync on API 16 and later, or
    // every 10ms otherwise.
    if(dh.state == DRAG_STATE_SETTLING)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) postInvalidateOnAnimation();
      else postInvalidateDelayed(10);
    }
  }

  /**
   * Replaces the flags on the dialog window's attributes object with DEFAULT_WINDOW_FLAGS and
   * returns that object; callers still have to apply it.
   */
  @Override public WindowManager.LayoutParams getDefaultHudWmLp()
  {
    ActionUtils.getScreenWidth(getContext());
    WindowManager.LayoutParams result = dialog.getWindow().getAttributes();
    result.flags = DEFAULT_WINDOW_FLAGS;
    return result;
  }

  /**
   * Same as getDefaultHudWmLp but with the menu flags, under which the window takes all touches
   * and key focus.
   */
  public WindowManager.LayoutParams getMenuSlideHudWmLp()
  {
    WindowManager.LayoutParams result = dialog.getWindow().getAttributes();
    result.flags = MENU_DEFAULT_WINDOW_FLAGS;
    return result;
  }

  public float getRippleState(){ return ripple; }
  public float getSetupIndicatorState(){ return setupIndicator; }

  /**
   * Cleanup for when the view leaves the window without going through hideMenu. It mirrors
   * hideMenu's teardown, resets menuProgress so the next menu layout starts closed, and puts the
   * default window flags back.
   */
  @Override protected void onDetachedFromWindow()
  {
    setMode(MODE_IDLE);
    View menuContent = findViewById(R.id.menu_content);
    if(menuContent != null)
    {
      RecyclerView listView = (RecyclerView) menuContent.findViewById(R.id.list);
      // A dialog cancelled by an outside touch skips hideMenu, so the call log cursor closes here.
      if(listView.getAdapter() instanceof CallLogAdapter && ((CallLogAdapter) listView.getAdapter()).cursor != null)
        ((CallLogAdapter) listView.getAdapter()).cursor.close();
      listView.setAdapter(null);
      removeView(menuContent);
      this.menuContent = null;
      menuProgress = 0f;
    }
    View quickSlider = findViewById(R.id.quick_slider);
    if(quickSlider != null) removeView(quickSlider);
    // Each call rewrites the flags on the same attributes object before they are applied.
    if(getDefaultHudWmLp() != null) applyWindowParams(getDefaultHudWmLp());
    super.onDetachedFromWindow();
  }

  /**
   * Draws the crosshair, then the ripple, then the gesture trail on top.
   */
  @Override protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if(setupIndicator > .01f)
    {
      // Both arms are centred and scaled; for example, a 160px size at state 0.5 gives 80px arms
      // at alpha 68.
      paint.setAlpha((int) (0x88 * setupIndicator));
      canvas.drawLine((getWidth() - indicatorSize * setupIndicator) / 2f, getHeight() / 2,
          (getWidth() + indicatorSize * setupIndicator) / 2f, getHeight() / 2, paint);
      canvas.drawLine(getWidth() / 2, (getHeight() - indicatorSize * setupIndicator) / 2f,
          getWidth() / 2, (getHeight() + indicatorSize * setupIndicator) / 2f, paint);
    }
    if(ripple > .01f)
    {
      // Alpha falls linearly from 0x4d at ripple 0 to 0x04 at ripple 1. Paint's default fill style
      // makes this a filled circle.
      paint.setAlpha((int) (0x4d + -0x49 * ripple));
      canvas.drawCircle((getRight() + getLeft()) / 2, (getBottom() - getTop()) / 2,
          (32 + 32 * ripple) * density, paint);
    }
    if(mode == MODE_GESTURE)
    {
      TrailLayer layer = gestureTrail;
      // Recreate the off-screen buffer when the view size changed
      layer.width = layer.view.getWidth();
      layer.height = layer.view.getHeight();
      if(layer.buffer == null || layer.buffer.getWidth() != layer.width
          || layer.buffer.getHeight() != layer.height)
      {
        layer.bufferCanvas.setBitmap(null);
        layer.bufferCanvas.setMatrix(null);
        if(layer.buffer != null)
        {
          layer.buffer.recycle();
          layer.buffer = null;
        }
        layer.buffer = Bitmap.createBitmap(layer.width, layer.height, Bitmap.Config.ARGB_8888);
        layer.bufferCanvas.setBitmap(layer.buffer);
        // The buffer canvas is shifted down by version, and clipRect is shifted the same way
        // below, so the copied region lines up with what was drawn.
        layer.bufferCanvas.translate(0, layer.version);
      }
      // drawInto fills boundsRect with the area it changed and returns whether more frames are
      // needed. In that case one delayed message 0 is kept pending, and any earlier one is removed
      // first.
      boolean needsRedraw = layer.drawInto(layer.bufferCanvas, layer.paint, layer.boundsRect);
      if(needsRedraw)
      {
        TrailLayer.RedrawHandler redrawHandler = layer.redrawHandler;
        redrawHandler.removeMessages(0);
        redrawHandler.sendMessageDelayed(redrawHandler.obtainMessage(0), redrawHandler.config.redrawDelay);
      }
      // Only the changed area, clipped to the view, is copied from the buffer to the screen.
      if(!layer.boundsRect.isEmpty())
      {
        layer.view.getDrawingRect(layer.rectScratch);
        layer.boundsRect.intersect(layer.rectScratch);
        layer.clipRect.set(layer.boundsRect);
        layer.clipRect.offset(0, layer.version);
        canvas.drawBitmap(layer.buffer, layer.clipRect, layer.boundsRect, null);
      }
    }
  }

  /**
   * Runs once the layout children exist. It finds the preview views, wraps this panel in a themed
   * Dialog that cancels on an outside touch, configures its window and creates the trail layer
   * that handleGestureEvent and onDraw use.
   */
  @Override protected void onFinishInflate()
  {
    super.onFinishInflate();
    actionPreview = findViewById(R.id.actionPreviewFrame);
    hintText = (TextView) findViewById(R.id.action_hint);
    ContextThemeWrapper themedContext = new ContextThemeWrapper(getContext(), R.style.HudPanelTheme);
    dialog = new Dialog(themedContext, R.style.HudPanelTheme);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override public final void onDismiss(DialogInterface dialog){  }
    });
    dialog.setContentView(this);
    dialog.setCanceledOnTouchOutside(true);
    // Back is handled on key up: the menu slides out, or the details view hides. Consuming the up
    // event keeps the dialog from cancelling itself; the down event is not consumed.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      @Override public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
      {
        if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
          if(mode == MODE_MENU) slideMenuOut();
          else if(mode == MODE_DETAILS) hideMenu(true);
          return true;
        }
        return false;
      }
    });
    setupWindow(dialog.getWindow());
    gestureTrail = new TrailLayer(this);
  }

  /**
   * Intercepts only in menu mode. The first switch keeps the drag helper's pointer state up to
   * date and can capture the menu once a drag passes touch slop. The second takes the whole
   * gesture when the down lands outside every child.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event)
  {
    boolean intercept = false;
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    if(mode == MODE_MENU)
    {
      final DragHelper dh = dragHelper;
      int actionMasked = event.getActionMasked();
      int actionIndex = event.getActionIndex();
      // A new down clears all state from the previous gesture.
      if(actionMasked == MotionEvent.ACTION_DOWN) dh.cancel();
      if(dh.velocityTracker == null) dh.velocityTracker = VelocityTracker.obtain();
      dh.velocityTracker.addMovement(event);
      switch(actionMasked)
      {
        case MotionEvent.ACTION_DOWN: {
          final float x = event.getX();
          final float y = event.getY();
          final int pointerId = event.getPointerId(0);
          dh.saveInitialMotion(x, y, pointerId);
          View toCapture = dh.findTopChildUnder((int) x, (int) y);
          // A touch on the menu while it is still settling grabs it again right away.
          if(toCapture == dh.capturedView && dh.state == DRAG_STATE_SETTLING)
          {
            dh.tryCaptureViewForDrag(toCapture, pointerId);
          }
          break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          dh.cancel();
          break;
        case MotionEvent.ACTION_MOVE: {
          final int pointerCount = event.getPointerCount();
          for(int i = 0; i < pointerCount; i++)
          {
            final int pointerId = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);
            final float dx = x - dh.initialMotionX[pointerId];
            dh.reportNewEdgeDrags(dx, y - dh.initialMotionY[pointerId], pointerId);
            // Once a pointer has started a drag, the remaining pointers are not checked.
            if(dh.state == DRAG_STATE_DRAGGING) break;
            View toCapture = dh.findTopChildUnder((int) x, (int) y);
            if(toCapture != null && dh.checkTouchSlop(toCapture, dx) && dh.tryCaptureViewForDrag(toCapture, pointerId))
            {
              break;
            }
          }
          dh.saveLastMotion(event);
          break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
          final int pointerId = event.getPointerId(actionIndex);
          final float x = event.getX(actionIndex);
          final float y = event.getY(actionIndex);
          dh.saveInitialMotion(x, y, pointerId);
          if(dh.state != DRAG_STATE_IDLE && dh.state == DRAG_STATE_SETTLING)
          {
            View toCapture = dh.findTopChildUnder((int) x, (int) y);
            if(toCapture == dh.capturedView) dh.tryCaptureViewForDrag(toCapture, pointerId);
          }
          break;
        }
        case MotionEvent.ACTION_POINTER_UP:
          dh.clearMotionHistory(event.getPointerId(actionIndex));
          break;
      }
      boolean draggingMenu = dh.state == DRAG_STATE_DRAGGING;

      boolean interceptRemove = false;
      switch(action)
      {
        case MotionEvent.ACTION_DOWN: {
          final float x = event.getX();
          final float y = event.getY();
          touchStartX = x;
          touchStartY = y;

          // A down on empty space makes the panel intercept, so onTouchEvent gets the rest of the
          // gesture and closes the menu on release.
          interceptRemove = dragHelper.findTopChildUnder((int) x, (int) y) == null;

          moved = false;
          dragging = false;
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          final DragHelper slopHelper = dragHelper;
          boolean checkSlop = false;
          final int count = slopHelper.initialMotionX.length;
          for(int i = 0; i < count; i++)
          {
            if((slopHelper.pointersDown & 1 << i) != 0) // if this pointerId is tracked
            {
              float dx = slopHelper.lastMotionX[i] - slopHelper.initialMotionX[i];
              float dy = slopHelper.lastMotionY[i] - slopHelper.initialMotionY[i];
              if(dx * dx + dy * dy > slopHelper.touchSlop * slopHelper.touchSlop)
              {
                checkSlop = true;
                break;
              }
            }
          }
          if(checkSlop) interceptRemove = false;
          break;
        }
        // An up or cancel that reaches here went to a child, such as a tap on a list item, and it
        // still slides the menu out.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          moved = false;
          dragging = false;
          if(mode == MODE_MENU) slideMenuOut();
          break;
        }
      }
      if(draggingMenu || interceptRemove || dragging) intercept = true;
    }
    return intercept;
  }

  /**
   * Same back-key handling as the dialog's key listener, for key events that reach this view.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        if(mode == MODE_MENU) slideMenuOut();
        else if(mode == MODE_DETAILS) hideMenu(true);
        break;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * In menu mode only menu_content is positioned, from menuProgress and its gravity, and
   * FrameLayout's layout is skipped, so other children keep their last positions. inLayout
   * suppresses requestLayout calls made while the child is being laid out.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    if(mode == MODE_MENU)
    {
      inLayout = true;
      if(menuContent == null) menuContent = (LinearLayout) findViewById(R.id.menu_content);
      if(menuContent != null)
      {
        FrameLayout.LayoutParams lp;
        lp = (FrameLayout.LayoutParams) menuContent.getLayoutParams();
        int childWidth = menuContent.getMeasuredWidth();
        int childHeight = menuContent.getMeasuredHeight();
        int childLeft;
        final float newOffset;

        final int hgrav = ((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity
            & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int vgrav = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;

        switch(hgrav & Gravity.HORIZONTAL_GRAVITY_MASK)
        {
          default:
          case Gravity.LEFT:
            // For example, width 300 and progress 0.5 give left -150, and newOffset is back to
            // 0.5. Gravities other than RIGHT use this left-edge formula.
            childLeft = -childWidth + (int) (childWidth * menuProgress);
            newOffset = (float) (childWidth + childLeft) / childWidth;
            break;
          case Gravity.RIGHT:
            // For example, parent width 1080, child width 300 and progress 0.5 give left 930, and
            // newOffset is (1080 - 930) / 300 = 0.5.
            childLeft = (r - l) - (int) (childWidth * menuProgress);
            newOffset = (float) ((r - l) - childLeft) / childWidth;
            break;
        }
        int childTop;
        switch(vgrav)
        {
          case Gravity.BOTTOM: childTop = b - t - childHeight - lp.bottomMargin; break;
          // The centred position also takes the bottom margin off before halving; any unlisted
          // vertical gravity is placed like BOTTOM.
          case Gravity.CENTER_VERTICAL: childTop = (b - t - childHeight - lp.bottomMargin) / 2; break;
          case Gravity.TOP: childTop = lp.topMargin; break;
          default: childTop = b - t - childHeight - lp.bottomMargin; break;
        }

        // The child is laid out only for exact LEFT or RIGHT gravity.
        if(hgrav == Gravity.LEFT) menuContent.layout(childLeft, childTop, childLeft + menuContent.getMeasuredWidth(),
            childTop + childHeight);
        else if(hgrav == Gravity.RIGHT) menuContent.layout(childLeft, childTop, childLeft + menuContent.getMeasuredWidth(),
            childTop + childHeight);
        // Progress is taken from the pixel position, so it snaps to whole pixels; for example,
        // 0.333 of 300 truncates to 99 and progress becomes 0.33.
        if(newOffset != menuProgress) menuProgress = newOffset;
      }
      inLayout = false;
    }
    else super.onLayout(changed, l, t, r, b);
  }

  /**
   * Always returns true, so the panel consumes every touch stream that reaches it in any mode. In
   * menu mode it drags, hands over or releases the menu. oldstate is the drag state before this
   * event, so a tap that started no drag or settle closes the menu.
   */
  @Override public boolean onTouchEvent(MotionEvent event)
  {
    final int action = event.getAction();
    if(mode == MODE_MENU)
    {
      int oldstate = dragHelper.state;
      final DragHelper dh = dragHelper;
      int actionMasked = event.getActionMasked();
      int actionIndex = event.getActionIndex();
      if(actionMasked == MotionEvent.ACTION_DOWN) dh.cancel();
      if(dh.velocityTracker == null) dh.velocityTracker = VelocityTracker.obtain();
      dh.velocityTracker.addMovement(event);
      switch(actionMasked)
      {
        case MotionEvent.ACTION_DOWN: {
          final float x = event.getX();
          final float y = event.getY();
          final int pointerId = event.getPointerId(0);
          View toCapture = dh.findTopChildUnder((int) x, (int) y);
          dh.saveInitialMotion(x, y, pointerId);
          dh.tryCaptureViewForDrag(toCapture, pointerId);
          break;
        }
        case MotionEvent.ACTION_UP:
          if(dh.state == DRAG_STATE_DRAGGING) dh.releaseViewForPointerUp();
          dh.cancel();
          break;
        case MotionEvent.ACTION_MOVE: {
          // While dragging, the menu moves by the active pointer's change since the last event,
          // clamped to its track. The fraction of each move is truncated to whole pixels.
          if(dh.state == DRAG_STATE_DRAGGING)
          {
            final int index = event.findPointerIndex(dh.activePointerId);
            final float x = event.getX(index);
            final float y = event.getY(index);
            final int idx = (int) (x - dh.lastMotionX[dh.activePointerId]);
            final int idy = (int) (y - dh.lastMotionY[dh.activePointerId]);
            int newLeft = dh.capturedView.getLeft() + idx;
            final int oldLeft = dh.capturedView.getLeft();
            final int oldTop = dh.capturedView.getTop();
            if(idx != 0)
            {
              newLeft = dh.callback.clampHorizontal(dh.capturedView, newLeft);
              dh.capturedView.offsetLeftAndRight(newLeft - oldLeft);
            }
            if(idy != 0)
            {
              // getViewVerticalPosition returns the current top, so this offset is always zero and
              // the menu never moves vertically.
              final int newTop = dh.callback.getViewVerticalPosition(dh.capturedView);
              dh.capturedView.offsetTopAndBottom(newTop - oldTop);
            }
            if(idx != 0 || idy != 0) dh.callback.onViewPositionChanged(dh.capturedView, newLeft);
            dh.saveLastMotion(event);
            break;
          }
          final int pointerCount = event.getPointerCount();
          for(int i = 0; i < pointerCount; i++)
          {
            final int pointerId = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);
            final float dx = x - dh.initialMotionX[pointerId];
            dh.reportNewEdgeDrags(dx, y - dh.initialMotionY[pointerId], pointerId);
            if(dh.state == DRAG_STATE_DRAGGING) break;
            View toCapture = dh.findTopChildUnder((int) x, (int) y);
            if(dh.checkTouchSlop(toCapture, dx) && dh.tryCaptureViewForDrag(toCapture, pointerId)) break;
          }
          dh.saveLastMotion(event);
          break;
        }
        case MotionEvent.ACTION_CANCEL:
          // A cancelled drag is released with zero velocity, so onViewReleased closes the menu
          // only if it is less than half open.
          if(dh.state == DRAG_STATE_DRAGGING) dh.dispatchViewReleased(0f);
          dh.cancel();
          break;
        case MotionEvent.ACTION_POINTER_DOWN: {
          final int pointerId = event.getPointerId(actionIndex);
          final float x = event.getX(actionIndex);
          final float y = event.getY(actionIndex);
          dh.saveInitialMotion(x, y, pointerId);
          // With nothing held, a second finger can start a drag; a finger inside the held menu
          // takes over the drag.
          if(dh.state == DRAG_STATE_IDLE)
          {
            dh.tryCaptureViewForDrag(dh.findTopChildUnder((int) x, (int) y), pointerId);
            break;
          }
          final int ix = (int) x;
          final int iy = (int) y;
          final View captured = dh.capturedView;
          if(captured != null && ix >= captured.getLeft() && ix < captured.getRight()
              && iy >= captured.getTop() && iy < captured.getBottom())
          {
            dh.tryCaptureViewForDrag(dh.capturedView, pointerId);
          }
          break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
          final int pointerId = event.getPointerId(actionIndex);
          // When the finger holding the menu lifts, another finger over the menu takes over; if
          // none does, the menu is released and settles.
          if(dh.state == DRAG_STATE_DRAGGING && pointerId == dh.activePointerId)
          {
            // Try to hand the captured view over to another pointer
            int newActivePointer = -1;
            final int pointerCount = event.getPointerCount();
            for(int i = 0; i < pointerCount; i++)
            {
              final int id = event.getPointerId(i);
              if(id == dh.activePointerId) continue;
              if(dh.findTopChildUnder((int) event.getX(i), (int) event.getY(i)) == dh.capturedView
                  && dh.tryCaptureViewForDrag(dh.capturedView, id))
              {
                newActivePointer = dh.activePointerId;
                break;
              }
            }
            if(newActivePointer == -1) dh.releaseViewForPointerUp();
          }
          dh.clearMotionHistory(pointerId);
          break;
        }
      }
      switch(action & MotionEvent.ACTION_MASK)
      {
        case MotionEvent.ACTION_DOWN: {
          final float x = event.getX();
          final float y = event.getY();
          touchStartX = x;
          touchStartY = y;
          moved = false;
          dragging = false;
          break;
        }
        case MotionEvent.ACTION_UP: {
          // Only an up that ended no drag or settle closes the menu here; a release after a drag
          // leaves the choice to onViewReleased.
          if(oldstate == DRAG_STATE_IDLE)
          {
            slideMenuOut();
          }
          moved = false;
          break;
        }
        case MotionEvent.ACTION_CANCEL: {
          slideMenuOut();
          moved = false;
          dragging = false;
          break;
        }
      }
    }
    return true;
  }

  /**
   * Skipped while onLayout positions the menu, so laying out the child does not schedule another
   * layout pass.
   */
  @Override public void requestLayout()
  {
    if(!inLayout) super.requestLayout();
  }

  /**
   * Only stores the colour; it shows the next time the trail is drawn.
   */
  public void setGestureTrailColor(int newColor) { gestureTrail.glowConfig.trailColor = newColor; }

  public void setGestureVisibility(boolean visible) { gestureVisible = visible; }

  /**
   * Both setters invalidate so onDraw redraws with the new state.
   */
  public void setRippleState(float state){ ripple = state; invalidate(); }

  public void setSetupIndicatorState(float state){ setupIndicator = state; invalidate(); }

  private boolean inLayout;

  private boolean moved;
  private boolean dragging;
  private boolean gestureVisible;
  private float touchStartX;
  private float touchStartY;
  /**
   * Runs hideMenu's delayed finish after the fade.
   */
  private Handler handler;

  /**
   * Written by onViewPositionChanged and onLayout, and read by onLayout and by onDragStateChanged
   * to decide whether to hide.
   */
  private float menuProgress; // 0 = closed, 1 = open
  /**
   * Cached menu_content; null when no menu is shown, and cleared by both teardown paths.
   */
  private LinearLayout menuContent;

  /**
   * Leaves out FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE, so while the menu is open the window
   * takes all touches and key focus, including back.
   */
  private static final int MENU_DEFAULT_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN
      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
      | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

  /**
   * Touches outside the window go to windows behind it, and the window takes no key focus.
   */
  private static final int DEFAULT_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN
      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
      | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

  /**
   * Connects the drag helper to menu_content. Every decision depends on the menu's horizontal
   * gravity, and gravities other than LEFT and RIGHT get fallback values.
   */
  private final class SlideCallback extends DragHelper.DragCallback
  {
    @Override public final int getViewWidth(View child)
    {
      return child.getWidth();
    }

    @Override public final void onDragStateChanged(int state)
    {
      // Hides the panel once movement stops with the menu fully closed.
      if(menuProgress == 0 && state == DRAG_STATE_IDLE) hideMenu(true);
    }

    /**
     * Chooses the settle target when the menu is let go. A fling toward the closing edge faster
     * than 500 closes it, and no velocity with less than half shown closes it; any other velocity
     * keeps it open. For example, width 300 and left -200 at rest give offset 0.33, so it closes
     * to -300.
     */
    @Override public final void onViewReleased(View releasedChild, float xvel)
    {
      final int menuWidth = releasedChild.getWidth();
      final int hgrav = ((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity
          & Gravity.HORIZONTAL_GRAVITY_MASK;
      final boolean close;
      final float offset;
      if(hgrav == Gravity.LEFT)
      {
        offset = (float) (releasedChild.getLeft() + menuWidth) / menuWidth;
        // && binds tighter than ||, so the offset test only applies when the velocity is exactly
        // zero.
        close = xvel < -500 || xvel == 0 && offset < 0.5f;
      }
      else
      {
        offset = (float) (getWidth() - releasedChild.getLeft()) / menuWidth;
        close = xvel > 500 || xvel == 0 && offset < 0.5f;
      }
      int settleDestX = 0;
      if(hgrav == Gravity.LEFT)
      {
        settleDestX = close ? -menuWidth : 0;
      }
      else if(hgrav == Gravity.RIGHT)
      {
        settleDestX = close ? getWidth() : getWidth() - menuWidth;
      }
      if(hgrav == Gravity.LEFT || hgrav == Gravity.RIGHT)
      {
        DragHelper dh = dragHelper;
        final int top = releasedChild.getTop();
        // Settling is allowed only while the helper is dispatching a release.
        if(!dh.releaseInProgress) throw new IllegalStateException(
            "Cannot settleCapturedViewAt outside of a call to Callback#onViewReleased");
        dh.forceSettleCapturedViewAt(settleDestX, top, (int) dh.velocityTracker.getXVelocity(dh.activePointerId),
            (int) dh.velocityTracker.getYVelocity(dh.activePointerId));
        invalidate();
      }
    }

    /**
     * Derives menuProgress from the new left edge. For example, with right gravity, parent width
     * 1080 and child width 300, left 930 gives 0.5. Other gravities give 0.
     */
    @Override public final void onViewPositionChanged(View changedView, int left)
    {
      final int childWidth = changedView.getWidth();
      float offset;
      final int hgrav = ((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity
          & Gravity.HORIZONTAL_GRAVITY_MASK;
      if(hgrav == Gravity.LEFT) offset = (float) (childWidth + left) / childWidth;
      else if(hgrav == Gravity.RIGHT) offset = (float) (getWidth() - left) / childWidth;
      else offset = 0.0f;
      menuProgress = offset;
      invalidate();
    }

    /**
     * Keeps the menu between fully hidden and fully shown: [-w, 0] for LEFT and [width - w, width]
     * for RIGHT, for example [780, 1080] with width 1080 and w 300. Other gravities return 0.
     */
    @Override public final int clampHorizontal(View child, int left)
    {
      int hdiff = 0;
      final int hgrav = ((FrameLayout.LayoutParams) menuContent.getLayoutParams()).gravity
          & Gravity.HORIZONTAL_GRAVITY_MASK;
      if(hgrav == Gravity.LEFT) hdiff = Math.max(-child.getWidth(), Math.min(left, 0));
      else if(hgrav == Gravity.RIGHT)
      {
        final int width = getWidth();
        hdiff = Math.max(width - child.getWidth(), Math.min(left, width));
      }
      return hdiff;
    }

    /**
     * Only the menu content can be captured for dragging.
     */
    @Override public final boolean tryCaptureView(View child)
    {
      return menuContent != null && menuContent.equals(child);
    }

    @Override public final int getViewVerticalPosition(View child)
    {
      return child.getTop();
    }
  }

  /**
   * Sets up the dialog window as a full-screen, transparent overlay anchored at the top left. API
   * 26 and later use the application overlay type with a smaller flag set that leaves out
   * FULLSCREEN and LAYOUT_IN_SCREEN; older versions use the system error type with the default
   * flags.
   */
  private void setupWindow(Window window)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
      window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    else
    {
      window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
      window.setFlags(DEFAULT_WINDOW_FLAGS, DEFAULT_WINDOW_FLAGS);
    }
    window.setBackgroundDrawableResource(android.R.color.transparent);

    WindowManager.LayoutParams wmLp = window.getAttributes();

    int screenHeight = ActionUtils.getScreenHeight(this.getContext());
    // The window is sized to the values ActionUtils returns for screen width and height.
    window.setLayout(ActionUtils.getScreenWidth(this.getContext()), screenHeight);
    window.setGravity(Gravity.TOP | Gravity.LEFT);

    // On API 16 and 17 only, the standard dialog animation is set for the window.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
        || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) wmLp.windowAnimations = android.R.style.Animation_Dialog;

    window.setAttributes(wmLp);

  }
}

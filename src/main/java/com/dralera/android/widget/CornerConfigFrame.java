/*
 * Draws a preview of a gesture trigger strip around one screen corner and highlights the part
 * being edited. The strip lies on a span of edgeSpan pixels: half runs up the vertical screen edge
 * and half along the horizontal one. startEdge and endEdge are offsets along that span, and
 * triggerWidth is the strip's thickness. Each onDraw rebuilds mainPath with setPathStart,
 * setPathCorner and setPathEnd, while auxPath holds the white highlight that configEdge selects.
 */
package com.dralera.android.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

public class CornerConfigFrame extends FrameLayout {

  /**
   * Judging by the coordinates, 0 and 1 are the bottom left and right corners and 2 and 3 the top
   * left and right. The starting value -1 matches no branch, so both paths stay empty and nothing
   * is drawn until setAreaIdx runs.
   */
  private int areaIdx = -1;
  /**
   * mainPath is the strip, stroked with paint; auxPath is the highlight, stroked with shadowPaint.
   */
  private Path mainPath, auxPath;
  /**
   * 0 draws no highlight. 1 draws a tick across the strip at its start, 2 a tick at its end, and 3
   * a line along the strip's inner side. A nonzero value also makes paint use the animated alpha.
   */
  private int configEdge;
  private int displayHeight, displayWidth;
  private float density;
  /**
   * Length in pixels of the whole span a strip can cover. It is the shorter of the usable height
   * and the width, and edgeSpan / 2 is where the span passes from the vertical edge to the
   * horizontal one.
   */
  private int edgeSpan;

  //
  // edge configuration mode animation.
  //
  private ObjectAnimator edgeAnimator;
  /**
   * Alpha for the strip and the highlight glow while an edge is being configured; edgeAnimator
   * moves it between 255 and 30.
   */
  private int edgeConfigAlpha;
  private Paint paint, shadowPaint;
  /**
   * startEdge, endEdge and triggerWidth hold pixels, converted from dp by their setters.
   * strokeColor is the strip color when no edge is being configured.
   */
  private int startEdge, endEdge, strokeColor, triggerWidth;
  //
  // variables used for handling the top inset of the view on Oreo and later.
  //
  private int topInset;

  public CornerConfigFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateMetrics(context);

    float pixelDensity = getResources().getDisplayMetrics().density;

    // The dialog child does not exist yet while the constructor runs, so its sizing waits for the
    // first pre-draw pass.
    adjustDialogWidth();

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    // A placeholder width; onDraw replaces it with triggerWidth on every draw.
    paint.setStrokeWidth(25);

    density = getResources().getDisplayMetrics().density;

    int h = ActionUtils.getScreenHeight(getContext());
    int w = ActionUtils.getScreenWidth(getContext());

    // This replaces the value from updateMetrics with one based on ActionUtils screen sizes.
    // Example: a 2000 x 1080 screen with an 80 px inset gives min(1920, 1080) = 1080.
    edgeSpan = Math.min(h - topInset, w);

    mainPath = new Path();
    strokeColor = 0x55FFFFFF;
    paint.setColor(strokeColor);

    auxPath = new Path();
    // shadowPaint is still null at this point, so this call only stores 50 and skips the shadow
    // layer.
    setEdgeConfigAlpha(50);

    shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowPaint.setStyle(Paint.Style.STROKE);
    // One dp rounded up by 0.5, which is 3.5 px at density 3.
    shadowPaint.setStrokeWidth((pixelDensity * 1) + 0.5f);
    shadowPaint.setColor(Color.WHITE);
  }

  /**
   * Reads the display size from the resources. On O and later it also reads the status bar height
   * and recomputes edgeSpan; earlier releases keep the constructor's edgeSpan and a topInset of 0.
   */
  private void updateMetrics(Context context) {
    //
    // on Oreo and later the top inset is taken into account.
    //
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      topInset = ActionUtils.getStatusBarHeight(context);
      displayHeight = getResources().getDisplayMetrics().heightPixels;
      displayWidth = getResources().getDisplayMetrics().widthPixels;
      edgeSpan = Math.min(displayHeight - topInset, displayWidth);
    } else {
      displayHeight = getResources().getDisplayMetrics().heightPixels;
      displayWidth = getResources().getDisplayMetrics().widthPixels;
    }
  }

  private void setPathCorner(int area) {
    int h = displayHeight;
    int w = displayWidth;

    // The corner point is added only when the end lies past the vertical part and the start lies
    // before it, so a strip spanning both edges turns the corner. Example: edgeSpan 1000 and
    // triggerWidth 40 give a threshold of 460. A start of 100 and an end of 700 add the corner; a
    // start and end of 100 each add none.
    if (!(endEdge < (edgeSpan / 2 - triggerWidth)) && startEdge < (edgeSpan / 2 - triggerWidth)) {
      if ((area == 0)) {
        // The point sits half a stroke in from each edge, so the centered stroke covers exactly
        // triggerWidth pixels of both edges.
        mainPath.lineTo((triggerWidth / 2), h - (triggerWidth / 2));

        if (configEdge == 3) {
          // In mode 3 the highlight follows the strip's inner side, one triggerWidth in from the
          // screen edges.
          auxPath.lineTo((triggerWidth - 1), h - triggerWidth);
        }
      } else if ((area == 1)) {
        mainPath.lineTo(w - (triggerWidth / 2), h - (triggerWidth / 2));

        if (configEdge == 3) {
          auxPath.lineTo(w - triggerWidth, h - triggerWidth);
        }
      } else if ((area == 2)) {
        mainPath.lineTo((triggerWidth / 2), (triggerWidth / 2) + topInset);

        if (configEdge == 3) {
          auxPath.lineTo((triggerWidth - 1), (triggerWidth - 1));
        }
      } else if ((area == 3)) {
        mainPath.lineTo(w - (triggerWidth / 2), (triggerWidth / 2) + topInset);

        if (configEdge == 3) {
          auxPath.lineTo(w - triggerWidth, triggerWidth - 1);
        }
      }
    }
  }

  /**
   * Ends mainPath with a lineTo. The end point is on the vertical edge while endEdge is below
   * edgeSpan / 2 - triggerWidth, and on the horizontal edge otherwise. Example for area 0 with h
   * 2000, edgeSpan 1000 and triggerWidth 40: endEdge 300 ends at (20, 1840), and endEdge 700 ends
   * at (700 - 500 + 80, 1980) = (280, 1980).
   */
  private void setPathEnd(int area) {
    int h = displayHeight;
    int w = displayWidth;

    if ((area == 0)) {
      if ((endEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.lineTo((triggerWidth / 2),
            h - (edgeSpan / 2 - endEdge - triggerWidth));

        if (configEdge == 2) {
          // Mode 2 draws a separate tick across the strip at the end point, from the screen edge
          // to the strip's inner side.
          auxPath.moveTo(0, h - (edgeSpan / 2 - endEdge - triggerWidth));
          auxPath.lineTo((triggerWidth - 1),
              h - (edgeSpan / 2 - endEdge - triggerWidth));
        } else if (configEdge == 3) {
          // Mode 3 continues the inner line begun in setPathStart.
          auxPath.lineTo((triggerWidth - 1),
              h - (edgeSpan / 2 - endEdge - triggerWidth));
        }

      } else {
        mainPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2),
            h - (triggerWidth / 2));

        if (configEdge == 2) {
          auxPath.moveTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2),
              h - triggerWidth);
          auxPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2), h);
        } else if (configEdge == 3) {
          auxPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2),
              h - triggerWidth);
        }
      }
    } else if ((area == 1)) {
      if ((endEdge < (edgeSpan / 2 - triggerWidth))) {
        // Right corners use w minus the left corners' x values, which mirrors the strip onto the
        // right edge.
        mainPath.lineTo((w - (triggerWidth / 2)),
            h - (edgeSpan / 2 - endEdge - triggerWidth));

        if (configEdge == 2) {
          auxPath.moveTo(w, h - (edgeSpan / 2 - endEdge - triggerWidth));
          auxPath.lineTo(w - triggerWidth,
              h - (edgeSpan / 2 - endEdge - triggerWidth));
        } else if (configEdge == 3) {
          auxPath.lineTo(w - triggerWidth,
              h - (edgeSpan / 2 - endEdge - triggerWidth));
        }

      } else {
        mainPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)),
            h - (triggerWidth / 2));

        if (configEdge == 2) {
          auxPath.moveTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)),
              h - triggerWidth);
          auxPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)), h);
        } else if (configEdge == 3) {
          auxPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)),
              h - triggerWidth);
        }
      }
    } else if ((area == 2)) {
      if ((endEdge < (edgeSpan / 2 - triggerWidth))) {
        // Top corners measure y downward from the top edge, with edgeSpan / 2 as the far end of
        // the vertical part.
        mainPath.lineTo((triggerWidth / 2),
            ((edgeSpan / 2) - (endEdge + triggerWidth)) + topInset);

        if (configEdge == 2) {
          auxPath.moveTo(0, ((edgeSpan / 2) - (endEdge + triggerWidth)));
          auxPath.lineTo((triggerWidth - 1), ((edgeSpan / 2) - (endEdge + triggerWidth)));
        } else if (configEdge == 3) {
          auxPath.lineTo((triggerWidth - 1), ((edgeSpan / 2) - (endEdge + triggerWidth)));
        }
      } else {
        mainPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2),
            (triggerWidth / 2) + topInset);

        if (configEdge == 2) {
          auxPath.moveTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2), 0);
          auxPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2), triggerWidth - 1);
        } else if (configEdge == 3) {
          auxPath.lineTo(endEdge - (edgeSpan / 2) + (triggerWidth * 2), triggerWidth - 1);
        }
      }
    } else if ((area == 3)) {
      if ((endEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.lineTo(w - (triggerWidth / 2), ((edgeSpan / 2) - (endEdge + triggerWidth)) + topInset);

        if (configEdge == 2) {
          auxPath.moveTo(w, ((edgeSpan / 2) - (endEdge + triggerWidth)));
          auxPath.lineTo(w - triggerWidth, ((edgeSpan / 2) - (endEdge + triggerWidth)));
        } else if (configEdge == 3) {
          auxPath.lineTo(w - triggerWidth, ((edgeSpan / 2) - (endEdge + triggerWidth)));
        }
      } else {
        mainPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)),
            triggerWidth / 2 + topInset);

        if (configEdge == 2) {
          auxPath.moveTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)), 0);
          auxPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)), triggerWidth - 1);
        } else if (configEdge == 3) {
          auxPath.lineTo(w - (endEdge - (edgeSpan / 2) + (triggerWidth * 2)), triggerWidth - 1);
        }
      }
    }
  }

  /**
   * Opens both paths with moveTo, so it must run before setPathCorner and setPathEnd, which only
   * add lineTo segments. The start is on the vertical edge while startEdge is below edgeSpan / 2 -
   * triggerWidth, and on the horizontal edge otherwise. Example for area 0 with h 2000, edgeSpan
   * 1000 and triggerWidth 40: startEdge 100 starts at (20, 2000 - 499 + 100) = (20, 1601), and
   * startEdge 600 starts at (140, 1980).
   */
  private void setPathStart(int area) {
    int h = displayHeight;
    int w = displayWidth;

    if ((area == 0)) {
      if ((startEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.moveTo((triggerWidth / 2), h - (edgeSpan / 2 - 1)
            + startEdge);

        if (configEdge == 1) {
          // Mode 1 draws a tick across the strip at the start point, from the screen edge to the
          // strip's inner side.
          auxPath.moveTo(0, h - (edgeSpan / 2 - 1) + startEdge);
          auxPath.lineTo((triggerWidth - 1), h - (edgeSpan / 2 - 1)
              + startEdge);
        } else if (configEdge == 3) {
          // Mode 3 only moves to this point; setPathCorner and setPathEnd draw the inner line from
          // here.
          auxPath.moveTo((triggerWidth - 1), h - (edgeSpan / 2 - 1)
              + startEdge);
        }
      } else {
        mainPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth,
            h - (triggerWidth / 2));

        if (configEdge == 1) {
          // On the bottom edge the tick runs from just inside the strip's inner side down to the
          // screen edge at h.
          auxPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth,
              h - triggerWidth + 1);
          auxPath.lineTo(startEdge - (edgeSpan / 2) + triggerWidth, h);
        } else if (configEdge == 3) {
          auxPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth,
              h - triggerWidth);
        }
      }
    } else if ((area == 1)) {
      if ((startEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.moveTo(w - (triggerWidth / 2),
            h - (edgeSpan / 2 - 1) + startEdge);

        if (configEdge == 1) {
          auxPath.moveTo(w,
              h - (edgeSpan / 2 - 1) + startEdge);
          auxPath.lineTo(w - triggerWidth,
              h - (edgeSpan / 2 - 1) + startEdge);
        } else if (configEdge == 3) {
          auxPath.moveTo(w - triggerWidth,
              h - (edgeSpan / 2 - 1) + startEdge);
        }
      } else {
        mainPath.moveTo(w - ((startEdge - (edgeSpan / 2)) + triggerWidth),
            h - (triggerWidth / 2));

        if (configEdge == 1) {
          auxPath.moveTo(w - ((startEdge - (edgeSpan / 2)) + triggerWidth),
              h - triggerWidth + 1);
          auxPath.lineTo(w - ((startEdge - (edgeSpan / 2)) + triggerWidth), h);
        } else if (configEdge == 3) {
          auxPath.moveTo(w - ((startEdge - (edgeSpan / 2)) + triggerWidth),
              h - triggerWidth);
        }
      }
    } else if ((area == 2)) {
      if ((startEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.moveTo((triggerWidth / 2),
            (edgeSpan / 2 - 1) + topInset - startEdge);

        if (configEdge == 1) {
          auxPath.moveTo(0, (edgeSpan / 2 - 1) - startEdge);
          auxPath.lineTo((triggerWidth - 1), (edgeSpan / 2 - 1)
              - startEdge);
        } else if (configEdge == 3) {
          auxPath.moveTo((triggerWidth - 1), (edgeSpan / 2 - 1)
              - startEdge);
        }
      } else {
        mainPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth,
            (triggerWidth / 2) + topInset);

        if (configEdge == 1) {
          auxPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth, 0);
          auxPath.lineTo(startEdge - (edgeSpan / 2) + triggerWidth,
              triggerWidth - 1);
        } else if (configEdge == 3) {
          auxPath.moveTo(startEdge - (edgeSpan / 2) + triggerWidth,
              triggerWidth - 1);
        }
      }
    } else if ((area == 3)) {
      if ((startEdge < (edgeSpan / 2 - triggerWidth))) {
        mainPath.moveTo(w - (triggerWidth / 2),
            (edgeSpan / 2 - 1) + topInset - startEdge);

        if (configEdge == 1) {
          auxPath.moveTo(w, (edgeSpan / 2 - 1)
              - startEdge);
          auxPath.lineTo(w - triggerWidth, (edgeSpan / 2 - 1)
              - startEdge);
        } else if (configEdge == 3) {
          auxPath.moveTo(w - triggerWidth, (edgeSpan / 2 - 1)
              - startEdge);
        }
      } else {
        mainPath.moveTo(w - (startEdge - (edgeSpan / 2) + triggerWidth),
            triggerWidth / 2 + topInset);

        if (configEdge == 1) {
          auxPath.moveTo(w - (startEdge - (edgeSpan / 2) + triggerWidth),
              0);
          auxPath.lineTo(w - (startEdge - (edgeSpan / 2) + triggerWidth),
              triggerWidth - 1);
        } else if (configEdge == 3) {
          auxPath.moveTo(w - (startEdge - (edgeSpan / 2) + triggerWidth),
              triggerWidth - 1);
        }
      }
    }
  }

  /**
   * Sizes the settings dialog to a fraction of this frame's measured width before it is first
   * drawn.
   */
  public final void adjustDialogWidth() {
    getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public final boolean onPreDraw() {
        // Removing the listener first makes the sizing run only on the first pre-draw pass.
        getViewTreeObserver().removeOnPreDrawListener(this);

        // With a base of 1, getFraction returns the plain fraction. For example, 0.8 on a 1080 px
        // frame gives an 864 px dialog.
        float per =
            getResources().getFraction(R.dimen.corner_config_dialog_content_width, 1, 1);

        // The layout must contain a LinearLayout with this id that has layout params, or the lines
        // below throw.
        LinearLayout dialog =
            (LinearLayout) findViewById(R.id.gesture_entry_setting_dialog);

        ViewGroup.LayoutParams params = dialog.getLayoutParams();
        params.width = (int) (per * getMeasuredWidth());
        dialog.setLayoutParams(params);

        // Returning true lets the current draw pass go ahead.
        return true;
      }
    });
  }

  /**
   * edgeAnimator reads this getter for its start value and calls setEdgeConfigAlpha through the
   * property name "EdgeConfigAlpha". Both methods must keep these names.
   */
  public int getEdgeConfigAlpha() {
    return edgeConfigAlpha;
  }

  public int getEndEdge() {
    return endEdge;
  }

  public int getStartEdge() {
    return startEdge;
  }

  public int getTriggerWidth() {
    return triggerWidth;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Refreshes the display metrics after a configuration change, such as a rotation; the next
    // draw uses the new values.
    updateMetrics(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The endless configuration mode animation would otherwise keep running and hold the view.
    if (edgeAnimator != null) {
      edgeAnimator.end();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Both paths are rebuilt from the current fields on every draw.
    mainPath.reset();

    auxPath.reset();

    paint.setStrokeWidth(triggerWidth);

    // The start's moveTo must come before the corner's and the end's lineTo calls.
    setPathStart(areaIdx);

    setPathCorner(areaIdx);

    setPathEnd(areaIdx);

    // setAlpha replaces only the alpha of the paint's color. When no edge is configured, setColor
    // restores strokeColor together with its own alpha, for example 0x55.
    if (configEdge != 0) {
      paint.setAlpha(edgeConfigAlpha);
    } else {
      paint.setColor(strokeColor);
    }

    canvas.drawPath(mainPath, paint);
    // The highlight is drawn second, so it lies on top of the strip.
    canvas.drawPath(auxPath, shadowPaint);
  }

  /**
   * Sets the edge/corner configured by the user for the current gesture.
   */
  public void setAreaIdx(int idx) {
    areaIdx = idx;

    // Once a corner is chosen, the strip's white rises from 0x55 to 0x88 alpha.
    strokeColor = 0x88FFFFFF;
  }

  /**
   * Sets the edge being configured and starts or ends the configuration mode animation.
   */
  public void setConfigEdge(int edge) {
    configEdge = edge;

    // A running animation ends before configuration mode ends or starts again.
    if (edgeAnimator != null) {
      edgeAnimator.end();
    }
    if (edge != 0) {
      //
      // start edge configuration mode animation.
      //
      setEdgeConfigAlpha(255);
      // ofInt with a single value animates from getEdgeConfigAlpha, which is 255 just above, down
      // to 30. It then reverses every 800 ms without end.
      edgeAnimator = ObjectAnimator.ofInt(this, "EdgeConfigAlpha", 30);
      edgeAnimator.setDuration(800);
      edgeAnimator.setRepeatCount(ValueAnimator.INFINITE);
      edgeAnimator.setRepeatMode(ValueAnimator.REVERSE);
      edgeAnimator.start();
    }

    invalidate();
  }

  public void setEdgeConfigAlpha(int alpha) {
    edgeConfigAlpha = alpha;

    float pixelDensity = getResources().getDisplayMetrics().density;

    // shadowPaint is null only during construction, before it is created.
    if (shadowPaint != null) {
      // The glow radius is 2 dp plus 0.5, which is 6.5 px at density 3, and its alpha follows
      // edgeConfigAlpha.
      shadowPaint.setShadowLayer((pixelDensity * 2) + 0.5f, 0, 0,
          Color.argb(edgeConfigAlpha, 255, 255, 255));
    }

    invalidate();
  }

  /**
   * Sets the end edge offset, given in dp.
   */
  public void setEndEdge(int value) {
    // Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
    // which truncates to 26.
    endEdge = (int) (value * density + 0.5f);

    invalidate();
  }

  /**
   * Sets the start edge offset, given in dp.
   */
  public void setStartEdge(int value) {
    startEdge = (int) (value * density + 0.5f);

    invalidate();
  }

  /**
   * Sets the trigger width to draw, given in dp.
   */
  public void setTriggerWidth(int value) {
    triggerWidth = (int) (value * density + 0.5f);

    invalidate();
  }
}

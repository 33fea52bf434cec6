package com.dralera.android.gesture;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Used to construct the visual result of a stroke and produce a corresponding path.
 */
public final class StrokePathBuilder {
  private final RectF startBounds = new RectF();
  private final RectF endBounds = new RectF();
  private final Path path = new Path();
  
  /**
   * Constructs the given arc path and return the {@link #path} object. Note that since
   * it resets the internal path object for each call, the caller must be careful to
   * either not call this method more than once in a row or deep copy the returned
   * objects for another iteration.
   */
  public final Path buildArcPath(
      float startX, float startY, float startRadius,
      float endX, float endY, float endRadius) {
    path.rewind();
    // get the components of the vector from start to end
    double diffX = endX - startX;
    double diffY = endY - startY;
    double lineAngle = Math.atan2(diffY, diffX);
    double lineLength = Math.hypot(diffX, diffY);
    
    // if the length is zero, return the empty path.
    if (Double.compare(0.0, lineLength) == 0) {
      return path;
    }
    
    // Tilts the tangents for unequal radii. It needs |endRadius - startRadius| <= lineLength, or
    // asin returns NaN. Radii 10 and 20 at length 20 give asin(0.5), which is 30 degrees.
    double alpha = Math.asin((endRadius - startRadius) / lineLength);
    // Beta and gamma are the two side directions, shared by both circles, so the corner points lie
    // on the outer tangent lines.
    double beta = lineAngle - (Math.PI / 2.0 + alpha);
    double gamma = lineAngle + (Math.PI / 2.0 + alpha);
    float startCos = (float) Math.cos(beta);
    float startSin = (float) Math.sin(beta);
    float endCos = (float) Math.cos(gamma);
    float endSin = (float) Math.sin(gamma);
    
    float startX0 = startX + startRadius * startCos;
    float startY0 = startY + startRadius * startSin;
    float startX1 = startX + startRadius * endCos;
    float startY1 = startY + startRadius * endSin;
    
    float endX0 = endX + endRadius * startCos;
    float endY0 = endY + endRadius * startSin;
    float endX1 = endX + endRadius * endCos;
    float endY1 = endY + endRadius * endSin;
    
    float startAngleDegs = (float)(beta * (180.0 / Math.PI));
    float sweepAngleDegs = (float)(alpha * 2.0d * (180.0 / Math.PI));
    // A point inset by minus the radius gives the circle's bounding square.
    startBounds.set(startX, startY, startX, startY);
    startBounds.inset(-startRadius, -startRadius);
    endBounds.set(endX, endY, endX, endY);
    endBounds.inset(-endRadius, -endRadius);
    
    path.moveTo(startX, startY);
    path.arcTo(startBounds, startAngleDegs, sweepAngleDegs - 180.0f);
    path.moveTo(endX, endY);
    path.arcTo(endBounds, startAngleDegs, sweepAngleDegs + 180.0f);
    path.moveTo(startX0, startY0);
    path.lineTo(startX, startY);
    path.lineTo(startX1, startY1);
    path.lineTo(endX1, endY1);
    path.lineTo(endX, endY);
    path.lineTo(endX0, endY0);
    path.close();
    return path;
  }
  
  public final void getBounds(Rect targetRect){
    // Reuses startBounds as scratch space, which every buildArcPath call resets.
    path.computeBounds(startBounds, true);
    startBounds.roundOut(targetRect);
  }
}

/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, so a square bitmap shown at
 * its intrinsic size appears as a circle. The constructor sets up the shader paint and records the
 * bitmap size once. onBoundsChange keeps the oval's rectangle in step with the bounds, and draw
 * fills that rectangle with the shader.
 */
package com.dralera.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class CircleBitmapDrawable extends Drawable {

  private final Bitmap bitmap;

  private final int bitmapHeight;

  private final int bitmapWidth;

  private final RectF bounds;

  private final Paint paint;

  public CircleBitmapDrawable(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.bounds = new RectF();
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    this.paint.setDither(true);
    // The shader has no matrix, so bitmap pixels map one to one from the canvas origin. Wherever
    // the oval reaches past the bitmap, CLAMP repeats the bitmap's edge pixels.
    BitmapShader bitmapShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    this.paint.setShader(bitmapShader);
    this.bitmapWidth = this.bitmap.getWidth();
    this.bitmapHeight = this.bitmap.getHeight();
  }

  @Override
  public final void draw(Canvas canvas) {
    canvas.drawOval(this.bounds, this.paint);
  }

  @Override
  public final int getIntrinsicHeight() {
    return this.bitmapHeight;
  }

  @Override
  public final int getIntrinsicWidth() {
    return this.bitmapWidth;
  }

  @Override
  public final int getOpacity() {
    // Pixels outside the oval stay transparent, so the drawable is never fully opaque.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  protected final void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    this.bounds.set(bounds);
  }

  @Override
  public final void setAlpha(int alpha) {
    // It invalidates only when the alpha actually changes, which avoids a redraw for a repeated
    // value.
    if (this.paint.getAlpha() != alpha) {
      this.paint.setAlpha(alpha);
      invalidateSelf();
    }
  }

  @Override
  public final void setColorFilter(ColorFilter cf) {
    this.paint.setColorFilter(cf);
  }

  @Override
  public final void setDither(boolean dither) {
    this.paint.setDither(dither);
    invalidateSelf();
  }

  @Override
  public final void setFilterBitmap(boolean filter) {
    this.paint.setFilterBitmap(filter);
    invalidateSelf();
  }
}

/*
 * Paints a soft shadow around a wrapped drawable with rounded corners: the wrapped drawable is
 * inset inside the bounds, and the gap is filled with four gradient corner pieces and four edge
 * strips. setShadowSize rounds and clamps the sizes and marks the geometry dirty. draw rebuilds
 * the corner path, the content rectangle and both shaders only while the geometry is dirty, then
 * draws the pieces and finally the wrapped content. onBoundsChange also sets the dirty flag, so
 * sizes and bounds can change in any order before the next draw.
 */
package com.dralera.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

final class ShadowDrawable extends DrawableWrapper {
    /**
     * Used by getPadding: the 45° point of a corner arc of radius r lies r(1 - cos 45°) in from
     * each straight side of the square corner.
     */
    static final double COS_45_DEGREES = Math.cos(Math.toRadians(45.0d));
    /**
     * Quarter-ring shape of the top-left corner shadow; it is created on the first draw, then
     * reset and reused.
     */
    Path path;
    float shadowSize;
    float maxShadowSize;
    float shadowOffset;
    float shadowBlur;
    /**
     * True until draw has rebuilt the bounds, path and shaders for the current sizes and bounds;
     * setShadowSize and onBoundsChange set it again.
     */
    private boolean dirty = true;
    /**
     * When true, getPadding adds room so the content stays clear of the rounded corners.
     */
    boolean addPaddingForCorners = true;
    private boolean sizeClamped = false;
    private final int startColor;
    private final int midColor;
    private final int endColor;
    final Paint cornerPaint;
    /**
     * Always a whole number, because the constructor rounds it.
     */
    float cornerRadius;
    /**
     * Content rectangle left after the shadow inset; the wrapped drawable gets these bounds
     * truncated to ints.
     */
    final RectF bounds;
    final Paint edgePaint;
    /**
     * Degrees the whole shadow turns about the centre of the content rectangle.
     */
    private float rotation;

    public ShadowDrawable(Context context, Drawable drawable, float cornerRadius, float shadowSize, float maxShadowSize) {
        super(drawable);
        this.startColor = ContextCompat.getColor(context, R.color.design_fab_shadow_start_color);
        this.midColor = ContextCompat.getColor(context, R.color.design_fab_shadow_mid_color);
        this.endColor = ContextCompat.getColor(context, R.color.design_fab_shadow_end_color);

        // The edge paint copies these flags and then turns anti-aliasing off.
        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        this.cornerRadius = (float) Math.round(cornerRadius);
        this.bounds = new RectF();
        this.edgePaint = new Paint(this.cornerPaint);
        this.edgePaint.setAntiAlias(false);
        // Goes through the same rounding and clamping as later calls, and leaves dirty set so the
        // first draw builds the geometry.
        setShadowSize(shadowSize, maxShadowSize);
    }

    /**
     * Rounds to the nearest int, then lowers an odd positive result by one, e.g. 5.4 → 5 → 4 and
     * 6.6 → 7 → 6. A negative odd result is left as it is, because i % 2 is then -1, but
     * setShadowSize rejects negatives before calling this.
     */
    private static int roundToEven(float x) {
        int i = Math.round(x);
        return i % 2 == 1 ? i - 1 : i;
    }

    /**
     * Both sizes are rounded to even ints and the shadow size is capped at the maximum, e.g. (7.3,
     * 6) gives shadowSize 6 and maxShadowSize 6, so shadowOffset is round(6 × 1.5) = 9. State
     * changes and invalidation happen only when a rounded value differs, so repeating equal sizes
     * causes no redraw.
     */
    final void setShadowSize(float shadowSize, float maxShadowSize) {
        if (shadowSize < 0.0f || maxShadowSize < 0.0f) {
            throw new IllegalArgumentException("invalid shadow size");
        }
        float shadowSize2 = (float) roundToEven(shadowSize);
        float maxShadowSize2 = (float) roundToEven(maxShadowSize);
        if (shadowSize2 > maxShadowSize2) {
            if (!this.sizeClamped) {
                this.sizeClamped = true;
            }
            shadowSize2 = maxShadowSize2;
        }
        if (this.shadowSize != shadowSize2 || this.maxShadowSize != maxShadowSize2) {
            this.shadowSize = shadowSize2;
            this.maxShadowSize = maxShadowSize2;
            this.shadowOffset = (float) Math.round(shadowSize2 * 1.5f);
            this.shadowBlur = maxShadowSize2;
            this.dirty = true;
            invalidateSelf();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // The geometry depends on the bounds, sizes and radius, so it is rebuilt only after one of
        // them has changed.
        if (this.dirty) {
            Rect bounds = getBounds();
            // The content is inset by maxShadowSize at left and right and by 1.5 times that at top
            // and bottom, which matches what getPadding reports without its corner term.
            float verticalInset = this.maxShadowSize * 1.5f;
            this.bounds.set(((float) bounds.left) + this.maxShadowSize, ((float) bounds.top) + verticalInset, ((float) bounds.right) - this.maxShadowSize, ((float) bounds.bottom) - verticalInset);
            this.wrappedDrawable.setBounds((int) this.bounds.left, (int) this.bounds.top, (int) this.bounds.right, (int) this.bounds.bottom);
            // Both rectangles are centred on the origin: outerBounds is the corner's circle of
            // cornerRadius, and insetBounds is the same circle grown by shadowOffset, so the path
            // between them is a quarter ring shadowOffset thick.
            RectF outerBounds = new RectF(-this.cornerRadius, -this.cornerRadius, this.cornerRadius, this.cornerRadius);
            RectF insetBounds = new RectF(outerBounds);
            insetBounds.inset(-this.shadowOffset, -this.shadowOffset);
            if (this.path == null) {
                this.path = new Path();
            } else {
                this.path.reset();
            }
            // The path runs left along the x axis, around the outer arc from 180° to 270°, then
            // back along the inner arc, tracing the top-left quarter ring.
            this.path.setFillType(Path.FillType.EVEN_ODD);
            this.path.moveTo(-this.cornerRadius, 0.0f);
            this.path.rLineTo(-this.shadowOffset, 0.0f);
            this.path.arcTo(insetBounds, 180.0f, 90.0f, false);
            this.path.arcTo(outerBounds, 270.0f, -90.0f, false);
            this.path.close();
            // outerRadius equals cornerRadius + shadowOffset; when both are zero it is 0 and the
            // corner shader is left unchanged, because a RadialGradient needs a positive radius.
            float outerRadius = -insetBounds.top;
            if (outerRadius > 0.0f) {
                // The gradient is transparent inside the corner radius, then runs through the
                // start, mid and end colours across the ring, with mid halfway. For example,
                // radius 8 and offset 9 give outerRadius 17, startRatio ≈ 0.47 and the mid stop at
                // ≈ 0.74.
                float startRatio = this.cornerRadius / outerRadius;
                this.cornerPaint.setShader(new RadialGradient(0.0f, 0.0f, outerRadius, new int[]{0, this.startColor, this.midColor, this.endColor}, new float[]{0.0f, startRatio, ((1.0f - startRatio) / 2.0f) + startRatio, 1.0f}, Shader.TileMode.CLAMP));
            }
            // The edge strips use the same colours along y, from -cornerRadius out to
            // -cornerRadius - shadowOffset, so they meet the ends of the corner ring's gradient.
            this.edgePaint.setShader(new LinearGradient(0.0f, outerBounds.top, 0.0f, insetBounds.top, new int[]{this.startColor, this.midColor, this.endColor}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
            this.edgePaint.setAntiAlias(false);
            this.dirty = false;
        }
        int save = canvas.save();
        canvas.rotate(this.rotation, this.bounds.centerX(), this.bounds.centerY());
        // Outer edge of the shadow in each piece's local frame.
        float edgeTop = (-this.cornerRadius) - this.shadowOffset;
        float radius = this.cornerRadius;
        // A straight edge is drawn only when the content is longer than two corner radii along
        // that axis.
        boolean drawHorizontalEdges = this.bounds.width() - (2.0f * radius) > 0.0f;
        boolean drawVerticalEdges = this.bounds.height() - (2.0f * radius) > 0.0f;
        // The top shadow is 0.75, the sides 0.5 and the bottom 0 of shadowSize. Each scale is
        // cornerRadius / (that shadow + cornerRadius): e.g. radius 8 and shadowSize 6 give
        // sideScale 8/11, topScale 8/12.5 = 0.64 and bottomScale 1.
        float topShadowSize = this.shadowSize - (this.shadowSize * 0.25f);
        float sideShadowSize = this.shadowSize - (this.shadowSize * 0.5f);
        float bottomShadowSize = this.shadowSize - (this.shadowSize * 1.0f);
        float sideScale = radius / (sideShadowSize + radius);
        float topScale = radius / (topShadowSize + radius);
        float bottomScale = radius / (bottomShadowSize + radius);
        int save2 = canvas.save();
        // Top-left corner and top edge; the frame origin sits at the centre of the corner's
        // circle.
        canvas.translate(this.bounds.left + radius, this.bounds.top + radius);
        canvas.scale(sideScale, topScale);
        canvas.drawPath(this.path, this.cornerPaint);
        if (drawHorizontalEdges) {
            // Undoes the horizontal scale so the strip spans the full width between the two corner
            // centres, while keeping the vertical scale.
            canvas.scale(1.0f / sideScale, 1.0f);
            canvas.drawRect(0.0f, edgeTop, this.bounds.width() - (2.0f * radius), -this.cornerRadius, this.edgePaint);
        }
        canvas.restoreToCount(save2);
        int save3 = canvas.save();
        // Bottom-right corner, turned 180° to draw the bottom edge; this strip reaches to
        // -cornerRadius + shadowOffset, i.e. shadowOffset inside the content edge, under the
        // wrapped drawable.
        canvas.translate(this.bounds.right - radius, this.bounds.bottom - radius);
        canvas.scale(sideScale, bottomScale);
        canvas.rotate(180.0f);
        canvas.drawPath(this.path, this.cornerPaint);
        if (drawHorizontalEdges) {
            canvas.scale(1.0f / sideScale, 1.0f);
            canvas.drawRect(0.0f, edgeTop, this.bounds.width() - (2.0f * radius), (-this.cornerRadius) + this.shadowOffset, this.edgePaint);
        }
        canvas.restoreToCount(save3);
        int save4 = canvas.save();
        // The bottom-left and top-right corners turn 270° and 90°, so their strips run along the
        // left and right edges.
        canvas.translate(this.bounds.left + radius, this.bounds.bottom - radius);
        canvas.scale(sideScale, bottomScale);
        canvas.rotate(270.0f);
        canvas.drawPath(this.path, this.cornerPaint);
        if (drawVerticalEdges) {
            // After the rotation, the strip's length lies along the axis scaled by bottomScale, so
            // that is the scale undone here (topScale for the top-right piece).
            canvas.scale(1.0f / bottomScale, 1.0f);
            canvas.drawRect(0.0f, edgeTop, this.bounds.height() - (2.0f * radius), -this.cornerRadius, this.edgePaint);
        }
        canvas.restoreToCount(save4);
        int save5 = canvas.save();
        canvas.translate(this.bounds.right - radius, this.bounds.top + radius);
        canvas.scale(sideScale, topScale);
        canvas.rotate(90.0f);
        canvas.drawPath(this.path, this.cornerPaint);
        if (drawVerticalEdges) {
            canvas.scale(1.0f / topScale, 1.0f);
            canvas.drawRect(0.0f, edgeTop, this.bounds.height() - (2.0f * radius), -this.cornerRadius, this.edgePaint);
        }
        canvas.restoreToCount(save5);
        // Restores to the first save, undoing the rotation before the wrapped content draws.
        canvas.restoreToCount(save);
        // Runs after the shadow, so whatever the wrapper draws lands on top of it.
        super.draw(canvas);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean getPadding(Rect padding) {
        int ceil = (int) Math.ceil(this.addPaddingForCorners ? (float) (((double) (this.maxShadowSize * 1.5f)) + (((1.0d - COS_45_DEGREES) * ((double) this.cornerRadius)))) : this.maxShadowSize * 1.5f);
        int ceil2 = (int) Math.ceil(this.addPaddingForCorners ? (float) (((double) this.maxShadowSize) + (((1.0d - COS_45_DEGREES) * ((double) this.cornerRadius)))) : this.maxShadowSize);
        padding.set(ceil2, ceil, ceil2, ceil);
        return true;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        this.dirty = true;
    }

    @Override
    public final void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.cornerPaint.setAlpha(alpha);
        this.edgePaint.setAlpha(alpha);
    }
}

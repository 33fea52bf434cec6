/*
 * Draws a GlowRenderer's fading trail for a view, with widths scaled by the display density.
 * drawInto treats its bounds argument as both input and output. It first fills the given area,
 * which the previous call reported, with transparent colour. It then lets the renderer draw and
 * hands back the union of what was drawn, so the caller keeps that rectangle for the next frame.
 * RedrawHandler lets a Message with what 0 invalidate the view, reaching the layer through
 * WeakOuterHandler.
 */
package com.dralera.android.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;

import com.dralera.android.gesture.GlowRenderer.GlowConfig;
import com.dralera.android.hud.WeakOuterHandler;

public final class TrailLayer {

    public final View               view;

    public final GlowRenderer       glow;
    /**
     * Buffered glow rendering.
     */
    public final Paint              paint;

    public Bitmap                   buffer;
    public final Canvas             bufferCanvas;

    public final Rect               clipRect;
    public final Rect               boundsRect;
    public int                      version;
    public int                      width;
    public int                      height;

    /**
     * Invalidates the view on request.
     */
    public final RedrawHandler      redrawHandler;

    /**
     * Configuration of {@link GlowRenderer}.
     */
    public final GlowConfig         glowConfig;

    public TrailLayer(View view) {
        super();
        this.view = view;

        glow = new GlowRenderer();
        final float density = view.getResources().getDisplayMetrics().density;
        // The same config object is handed to the redraw handler.
        final GlowConfig config = glowConfig = new GlowConfig(density);

        // Paint events
        redrawHandler = new RedrawHandler(this, config);

        bufferCanvas = new Canvas();
        clipRect = new Rect();
        boundsRect = new Rect();

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC replaces destination pixels, alpha included, instead of blending, so filling with
        // colour 0 erases what was there.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
    }

    public final Rect               rectScratch = new Rect();

    /** @see #drawInto(Canvas, Paint, Rect) */
    private final Rect              drawnBounds = new Rect();

    /**
     * Render a buffered glow.
     * 
     * @return {@code true} if something was drawn.
     */
    public final boolean drawInto(Canvas canvas, Paint paint, Rect invalidBounds) {

        boolean drawn = false;

        if (!invalidBounds.isEmpty()) {
            paint.setColor(0x0);
            paint.setStyle(Paint.Style.FILL);

            // Clearing erases only if the paint passed in uses a replacing mode, such as the SRC
            // paint built above; with normal blending, a transparent fill leaves the pixels
            // unchanged.
            canvas.drawRect(invalidBounds, paint);
        }

        invalidBounds.setEmpty();

        final GlowConfig config = this.glowConfig;
        final GlowRenderer glow = this.glow;
        Rect drawnBounds = this.drawnBounds;

        // drawGlow empties drawnBounds before drawing, so when nothing is visible the union adds
        // nothing.
        synchronized (glow) {
            if (glow.drawGlow(canvas, paint, drawnBounds, config)) {
                drawn = true;
            }
            invalidBounds.union(drawnBounds);
        }

        return drawn;
    }

    /**
     * Invalidates the layer's view on message {@code 0}.
     */
    public static final class RedrawHandler extends WeakOuterHandler<TrailLayer> {

        public final GlowConfig config;

        public RedrawHandler(TrailLayer layer, GlowConfig config) {
            super(layer);
            this.config = config;
        }

        @Override
        public final void handleMessage(Message msg) {

            final TrailLayer renderer = outerRef.get();
            // With no layer there is nothing to invalidate, so the message is dropped.
            if (renderer == null) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    renderer.view.invalidate();
                    break;
                }
                default:
                    break;
            }
        }
    }
}

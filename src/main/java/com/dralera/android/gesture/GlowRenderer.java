package com.dralera.android.gesture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;

/**
 * Draws an animated trail on a {@link Canvas}.
 */
public final class GlowRenderer {
    /**
     * Widths are already in pixels. The alpha byte of color is overridden per segment by setAlpha.
     */
    public static final class GlowConfig {
        public int trailColor = 0xececec;
        /**
         * Width of a fresh trail point.
         */
        public final float maxWidth;

        /**
         * Width of a trail point at the end of its lifetime.
         */
        public final float minWidth;
        /**
         * Line width scale.
         */
        public final float widthScale;
        /**
         * Whether an outer-glow shadow layer should be drawn.
         */
        public boolean     shadowEnabled;

        /**
         * Shadow spread. Multiplied with the current line width.
         */
        public final float shadowScale;

        /**
         * Start and duration of the fade-out in msec starting at {@code 0}.
         */
        public final int   fadeStart, fadeDuration;

        /**
         * Total lifetime (msec).
         */
        public final int   totalDuration;
        /**
         * Delay (msec).
         */
        public final int   redrawDelay;

        public GlowConfig(float density) {
            maxWidth = 8f * density;
            minWidth = 2f * density;
            widthScale = 1f;
            shadowEnabled = false;
            shadowScale = 0f;
            fadeStart = 100;
            fadeDuration = 800;
            totalDuration = fadeStart + fadeDuration;
            redrawDelay = 0;
        }
    }

    // Shared between onDraw calls
    private final Rect               dirtyRect;

    private final StrokePathBuilder  pathBuilder;

    // Trail coordinates
    public final IntList             xs        = new IntList(256);
    public final IntList             ys        = new IntList(256);
    public final IntList             times     = new IntList(256);

    public int                       lastIndex = -1;

    /** Timestamp of the first plotted point. */
    public long                      startTime;
    /** Head for the ring buffer of visible points. */
    public int                       firstVisible;
    public int                       dirtyStart;

    GlowRenderer() {
        pathBuilder = new StrokePathBuilder();
        dirtyRect = new Rect();
    }

    /**
     * Shrinks linearly from maxWidth at age 0 to minWidth at totalDuration. Example at density 2:
     * 16 px down to 4 px, so a point 450 ms old is 16 - 12 × 450 / 900 = 10 px wide.
     */
    private static float widthAt(int timeBase, GlowConfig config) {
        float maxMinDelta = config.maxWidth - config.minWidth;
        float width = config.maxWidth - (maxMinDelta * timeBase) / config.totalDuration;
        return width;
    }

    /**
     * An x value of -128 or less marks a point after a pen lift. It is stored as -128 - x and
     * decoded the same way, e.g. -228 ↔ 100. Only xs carry the mark; ys are stored plain.
     */
    private static boolean isPenUp(int _y) {
        return _y <= -128;
    }

    private static int decodeCoordinate(int value) {
        return isPenUp(value) ? -128 - value : value;
    }

    /**
     * Draws the trail points that are still visible.
     * 
     * @param canvas
     * @param p
     * @param boundsOut
     *            Filled with the outline's bounds.
     * @param config
     * @return {@code true} if visible points remain.
     */
    public final boolean drawGlow(Canvas canvas, Paint p, Rect boundsOut, GlowConfig config) {

        boolean painted = false;

        // The lists are read and compacted under the lock on times, so writers must hold the same
        // lock.
        synchronized (times) {
            boundsOut.setEmpty();

            int sz = times.size;
            if (sz != 0) {
                final Rect dirtyRect = this.dirtyRect;

                final int[] times = this.times.data;
                final int[] _xs = this.xs.data;
                final int[] _ys = this.ys.data;

                int time = (int) (SystemClock.uptimeMillis() - startTime);

                int fVisible = firstVisible;

                // Times are taken as non-decreasing: the scan stops at the first point younger
                // than totalDuration, and everything before it counts as expired.
                for (int i = fVisible; i < sz; i++) {
                    int timeBase = time - times[i];
                    if (timeBase < config.totalDuration) {
                        // Found youngest visible point
                        break;
                    }
                    fVisible = i + 1;
                }
                firstVisible = fVisible;

                if (fVisible < sz) {
                    p.setColor(config.trailColor);
                    p.setStyle(Paint.Style.FILL);

                    final StrokePathBuilder trail = pathBuilder;

                    // Build path and paint segment-per-segment with width-to-timestamp interpolation.
                    int j = fVisible;
                    int lastX = decodeCoordinate(_xs[j]), lastY = _ys[j];
                    float lastHW = widthAt(time - times[j], config) / 2;
                    j++;

                    while (j < sz) {

                        int timeBase = time - times[j];
                        Path path;
                        int x2 = decodeCoordinate(_xs[j]), y2 = _ys[j];
                        float hw2 = widthAt(timeBase, config) / 2;

                        // No segment is drawn into a pen-up point; it only becomes the start of
                        // the next segment, so separate strokes are not joined.
                        if (isPenUp(_xs[j])) {
                            /* Eat the last point. */
                            j++;
                            lastX = x2;
                            lastY = y2;
                            lastHW = hw2;
                            continue;
                        }

                        path = trail.buildArcPath(lastX, lastY, lastHW * config.widthScale, x2, y2, hw2
                                                                                                    * config.widthScale);

                        if (!path.isEmpty()) {
                            trail.getBounds(dirtyRect);

                            int alpha;
                            final int fadeStart = config.fadeStart;
                            // Adjust bounds to allow the shadow
                            if (config.shadowEnabled) {
                                float shadowRadius = config.shadowScale * hw2;
                                p.setShadowLayer(shadowRadius, 0f, 0f, config.trailColor);

                                // A negative inset grows the rectangle by the shadow radius.
                                int inset = -(int) Math.ceil(shadowRadius);
                                dirtyRect.inset(inset, inset);
                            }

                            boundsOut.union(dirtyRect);
                            // Opaque until fadeStart, then linear down to 0 over fadeDuration.
                            // Example: age 500 gives 255 - 255 × 400 / 800 = 128. Alpha reaches 0
                            // at 900 ms, which is totalDuration.
                            alpha = timeBase < fadeStart ? 255
                                : 255 - (255 * (timeBase - fadeStart)) / config.fadeDuration;
                            p.setAlpha(alpha);

                            canvas.drawPath(path, p);
                        }

                        // Prepare for next iteration
                        j++;
                        lastX = x2;
                        lastY = y2;
                        lastHW = hw2;
                    }
                }

                /* Coalesce */

                int firstVisible = fVisible;
                // Compacts only when fewer points remain than have expired, so each copy moves
                // fewer points than it drops. Example: with 100 points and 60 expired, 40 are
                // moved to the front; with 30 expired, only firstVisible advances.
                int newSz = sz - firstVisible;
                if (newSz < firstVisible) {
                    this.firstVisible = 0;

                    if (newSz > 0) {
                        // Move the visible points to the front of the buffers
                        System.arraycopy(times, firstVisible, times, 0, newSz);
                        System.arraycopy(_xs, firstVisible, _xs, 0, newSz);
                        System.arraycopy(_ys, firstVisible, _ys, 0, newSz);
                    }
                    this.times.setSize(newSz);
                    xs.setSize(newSz);
                    ys.setSize(newSz);
                    // Keeps dirtyStart on the same point after the shift, clamped at 0.
                    dirtyStart = Math.max(dirtyStart - firstVisible, 0);
                }
                // true whenever points remain, even if none was painted this frame.
                painted = newSz > 0;
            }
        }
        return painted;
    }

}

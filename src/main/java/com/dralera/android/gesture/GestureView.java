/*
 * Turns a string of digits into corner positions inside the view and draws them as a dashed
 * polyline ending in a filled arrow head; a click replays the route as a tapering, colour-fading
 * trail followed by an indicator drawable. setGestureCode must run first: it fixes startDigit,
 * which both digitToX and digitToY consult, and fills sampledX and sampledY with a dense run of
 * pixel points along the route. onDraw then draws optional corner marks, the static path and the
 * arrow. While animating, onDraw passes a window of at most twelve recent samples to drawSegments,
 * moves the indicator to the current sample and invalidates itself, advancing animIndex once per
 * frame until the samples run out.
 */
package com.dralera.android.gesture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dralera.android.R;
import com.dralera.android.ResourceStyles;

/**
 * Shows a gesture code as a dashed path ending in an arrow and, on click, animates a fading trail
 * along it.
 */
public class GestureView extends View implements View.OnClickListener {
    /**
     * Sampling configuration for the animated trail.
     */
    public static final class AngleConfig {
        public static final AngleConfig DEFAULT     = new AngleConfig();

        /**
         * startAngle and endAngle are both 0 and angleStep is 10 degrees; setGestureCode reads
         * only stepCount from this class.
         */
        public final double             endAngle, startAngle, angleStep;
        /** Number of samples per segment */
        public final int                stepCount;

        private AngleConfig() {
            // setGestureCode takes 10 samples per straight or curved run, and half that, 5, for
            // the lead-in and lead-out.
            stepCount = 10;
            startAngle = 0;
            angleStep = Math.PI / 18;
            endAngle = startAngle;
        }
    }

    /**
     * Trail styling (colour, fade, fade delay, thickness, tapering etc.)
     */
    static final class GestureStyle {
        /**
         * drawSegments sets this colour first, but colorFor replaces it before each segment is
         * painted.
         */
        public int        color = 0xf06292;
        /**
         * drawSegments spreads the width from minWidth at window index 0 toward maxWidth at the
         * newest point, in dp, before widthScale and density are applied.
         */
        public final float minWidth;
        public final float maxWidth;
        public final float widthScale;
        /**
         * Whether an outer-glow shadow layer should be drawn.
         */
        public boolean    shadowEnabled;

        /**
         * Shadow spread. Multiplied with the current line width.
         */
        public final float shadowScale;

        /**
         * Start and duration of the fade-out in msec starting at {@code 0}.
         */
        public final int   fadeStart, fadeDuration;

        /**
         * Total lifetime and delay (msec).
         */
        public final int   totalDuration, delay;

        public GestureStyle() {
            minWidth = 2f;
            maxWidth = 8f;
            widthScale = 1f;
            shadowEnabled = true;
            shadowScale = 0.1f;
            fadeStart = 100;
            fadeDuration = 800;
            // 900 ms with these values.
            totalDuration = fadeStart + fadeDuration;
            delay = 0;
        }
    }

    /**
     * These defaults apply when the layout gives no colour attribute. Their alpha byte is zero,
     * but colorFor goes through HSV, Color.HSVToColor returns an opaque colour, and alphaFor sets
     * the alpha separately.
     */
    private static final int           DEFAULT_END_COLOR    = 0xfce4ec;

    private static final int           DEFAULT_START_COLOR  = 0xf06292;

    /**
     * Holds the arrays and the three control points of the quadratic curve being sampled in
     * setGestureCode, plus the point it yields.
     */
    private final BezierCurve          curve;

    /**
     * Turns each pair of points and half-widths into the Path that drawSegments fills.
     */
    private final StrokePathBuilder    pathBuilder;

    // Shared between onDraw calls
    private final Rect                 dirtyBounds;
    private int                        endColor;
    /**
     * Key points of the route in pixels, four slots per digit-to-digit segment plus the start
     * point; see setGestureCode.
     */
    private int[]                      xPoints;
    private int[]                      yPoints;
    /**
     * Dense trail samples in pixels produced by setGestureCode; drawSegments and the animation
     * index their backing arrays directly.
     */
    private final IntList              sampledX             = new IntList(256);
    private final IntList              sampledY             = new IntList(256);

    private GestureStyle               style                = new GestureStyle();

    /**
     * Empty until setGestureCode runs; onDraw needs at least two characters here, as it reads the
     * last two digits for the arrow.
     */
    private String                     gestureCode          = "";
    /**
     * Digit of the first character; digitToX and digitToY choose their branch by it, so it must be
     * set before any point is converted.
     */
    private int                        startDigit;
    private int                        startColor;

    private AngleConfig                angles;
    private Paint                      strokePaint;
    private Path                       path;
    private Drawable                   indicator;
    /**
     * Alpha from 0 to 255 for the dashed path.
     */
    private int                        staticGestureAlpha;
    /**
     * Index of the sample the indicator sits on; onClick resets it to 0 and each animated frame
     * advances it by one.
     */
    private int                        animIndex;

    /**
     * True from a click until animIndex reaches the sample count; it switches the width, alpha and
     * colour interpolation from the whole trail to a 12-sample window.
     */
    private boolean                    animating;

    /**
     * Whether corner marks are drawn around the view.
     */
    private boolean                    showCorners;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read XML attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyles.Styleable.GestureView, 0, 0);
        try {
            // Attributes are read by their index within ResourceStyles.Styleable.GestureView: 2 is
            // the start colour, 0 the end colour and 1 the corner flag.
            startColor = a.getColor(2, DEFAULT_START_COLOR);
            endColor = a.getColor(0, DEFAULT_END_COLOR);
            showCorners = a.getBoolean(1, false);
        } finally {
            // Runs even if a read throws, so the TypedArray is always released.
            a.recycle();
        }

        // A click on the view itself starts the trail animation.
        setOnClickListener(this);

        int sdkVersion = Build.VERSION.SDK_INT;

        float density = getResources().getDisplayMetrics().density;

        pathBuilder = new StrokePathBuilder();
        dirtyBounds = new Rect();
        // 0xCC of 255 draws the dashed path at about 80% opacity.
        setStaticGestureAlpha(0xCC);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF0099CC);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        path = new Path();
        curve = new BezierCurve();
        angles = new AngleConfig();

        // Drawable moved along the samples during the animation; onDraw gives it a 12 dp square
        // around the current sample.
        indicator = ContextCompat.getDrawable(getContext(), R.drawable.ic_pageindicator_current);
    }

    /**
     * Interpolates the trail width between the style's minimum and maximum width.
     */
    private float interpolateWidth(int idx, final GestureStyle style) {
        // With 12 as the divisor, idx 0 gives minWidth 2 and idx 11 gives 2 + 6 * 11 / 12 = 7.5;
        // without animation the divisor is the sample count, so the last sample nearly reaches
        // maxWidth.
        return style.minWidth + ((style.maxWidth - style.minWidth) * idx) / (animating ? 12 : sampledX.size);
    }

    private int digitToX(int digit) {

        // Works in dp: the layout params' pixel sizes are divided by density here and multiplied
        // back at the end, with 11 dp as the inset from an edge. Those params must hold fixed
        // sizes, since MATCH_PARENT and WRAP_CONTENT are negative constants.
        float density = getResources().getDisplayMetrics().density;
        int o = getResources().getConfiguration().orientation;
        float w = getLayoutParams().width / density;
        float h = getLayoutParams().height / density;
        float m = Math.min(w, h);

        float dx;
        // Digits 1 and 3 share one column and 2 and 4 the other; startDigit decides which column
        // is at the left. For example, with startDigit 1, width 100 dp and height 60 dp (m = 60),
        // digit 1 gives 11 dp and digit 2 gives 48 dp, which at density 2 is (int)(96 + 0.5) = 96
        // px.
        if (startDigit == 1 || startDigit == 3) {
            if (digit == 1 || digit == 3)
                dx = 11;
            else
                dx = m - 11 - 1;
        } else if (digit == 2 || digit == 4) {
            // For startDigit 2 or 4, or any other value, digits 2 and 4 sit 11 dp from the right
            // edge and the others at w - (m - 11); with w = 100 and m = 60 these are 89 and 51.
            dx = w - 11;
        } else {
            dx = w - (m - 11);
        }
        return (int) (dx * density + 0.5f);
    }

    /**
     * Draws the trail segments from {@code fromIndex} to {@code toIndex}.
     * 
     * @param toIndex
     *            The last (inclusive) point of the trail to render.
     */
    private void drawSegments(Canvas canvas, Paint p, GestureStyle style, int fromIndex, int toIndex) {
        // Draws one filled segment per consecutive sample pair from fromIndex to toIndex, each
        // with its own colour and alpha. Both indices must lie within the samples, because the
        // backing arrays are read directly.
        final float density = getResources().getDisplayMetrics().density;
        // Nothing to draw until setGestureCode has produced samples.
        if (sampledX.size == 0) {
            return;
        }
        final int[] xs = sampledX.data;
        final int[] ys = sampledY.data;

        p.setColor(style.color);
        p.setStyle(Paint.Style.FILL);

        StrokePathBuilder trail = pathBuilder;

        // During animation each index is shifted by animIndex - 11, so the window's oldest point
        // maps to 0. With animIndex 20, fromIndex 9 maps to 0; with animIndex 3, fromIndex 0 maps
        // to 8, so a short early trail starts already wide and opaque.
        float lastX = xs[fromIndex], lastY = ys[fromIndex];
        // Interpolation half line width
        float lastHW = animating ? interpolateWidth(fromIndex - (animIndex - 12 + 1), style) / 2
            : interpolateWidth(fromIndex, style) / 2;

        for (int i = fromIndex; i < toIndex; i++) {
            float x2 = xs[i + 1], y2 = ys[i + 1];
            // Half-widths in dp, scaled below by widthScale and density; each segment tapers from
            // the previous point's half-width to this one's.
            float hw2 = animating ? interpolateWidth(i + 1 - (animIndex - 12 + 1), style) / 2
                : interpolateWidth(i + 1, style) / 2;
            Path path = trail.buildArcPath(lastX, lastY, lastHW * style.widthScale * density, x2, y2,
                hw2 * style.widthScale * density);

            // When the builder yields an empty path, that segment is skipped, but its endpoint
            // still becomes the start of the next one.
            if (!path.isEmpty()) {
                trail.getBounds(dirtyBounds);

                int alpha;
                if (animating) {
                    // alphaFor maps window index 0 to 0 and index 11 to 255 * 11 / 12 = 233, so
                    // the tail fades out behind the indicator. colorFor moves in HSV from
                    // startColor toward endColor along the same index.
                    p.setColor(colorFor(i - (animIndex - 12 + 1)));
                    alpha = alphaFor(i - (animIndex - 12 + 1));
                } else {
                    p.setColor(colorFor(i));
                    alpha = alphaFor(i);
                }
                // setColor also sets alpha, so the alpha has to be applied after it.
                p.setAlpha(alpha);

                canvas.drawPath(path, p);
            }
            // The endpoint and its half-width carry into the next segment, so adjacent pieces meet
            // at the same width.
            lastX = x2;
            lastY = y2;
            lastHW = hw2;
        }
    }

    private int digitToY(int digit) {

        float density = getResources().getDisplayMetrics().density;
        int o = getResources().getConfiguration().orientation;
        float w = getLayoutParams().width / density;
        float h = getLayoutParams().height / density;
        float m = Math.min(w, h);

        float dy;
        // This mirrors digitToX for rows: digits 3 and 4 share one row and 1 and 2 the other, and
        // startDigit 3 or 4 puts the 3/4 row 11 dp from the top. Otherwise, with height 60 dp and
        // width 100 dp (m = 60), digits 1 and 2 sit at 49 dp and digits 3 and 4 at 11 dp.
        if (startDigit == 3 || startDigit == 4) {
            if (digit == 3 || digit == 4)
                dy = 11;
            else
                dy = m - 11 - 1;
        } else if (digit == 1 || digit == 2) {
            dy = h - 11;
        } else {
            dy = h - (m - 11);
        }
        return (int) (dy * density + 0.5f);
    }

    /**
     * Interpolates alpha for the trail.
     */
    private int alphaFor(int index) {
        // Linear from 0 at index 0 toward 255 at the divisor, with integer truncation; index 6 of
        // the 12-sample window gives 127.
        return (255 - 0) * index / (animating ? 12 : sampledX.size) + 0;
    }

    /**
     * Interpolates colour for the trail.
     */
    private int colorFor(int index) {
        // Interpolates hue, saturation and value separately by index / size. Hue moves by plain
        // subtraction, so it goes the direct way across 0..360 rather than the shorter way around
        // the wheel. Three arrays are allocated on each call, once per drawn segment.
        int size = animating ? 12 : sampledX.size;
        int startColor = this.startColor;
        int endColor = this.endColor;
        float[] startCol = new float[3];
        float[] endCol = new float[3];
        Color.colorToHSV(startColor, startCol);
        Color.colorToHSV(endColor, endCol);
        float[] hsv = new float[3];
        hsv[0] = startCol[0] + ((endCol[0] - startCol[0]) * index) / size;
        hsv[1] = startCol[1] + ((endCol[1] - startCol[1]) * index) / size;
        hsv[2] = startCol[2] + ((endCol[2] - startCol[2]) * index) / size;
        return Color.HSVToColor(hsv);
    }

    /**
     * @return the alpha of the static gesture path.
     */
    public int getStaticGestureAlpha() {
        return staticGestureAlpha;
    }

    @Override
    public void onClick(View v) {
        // Restarts from the first sample even if an animation is running; invalidate triggers the
        // first frame.
        animIndex = 0;
        animating = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;

        // Draws four L-shaped corner marks. Each arm runs 8 dp from a point 4 dp inside the edge,
        // with a 2 dp quadratic rounding at the bend, stroked 1 dp wide in translucent black.
        if (showCorners) {
            float margin = 4.f * density;
            float length = 8.f * density;
            float cRadius = 2.f * density;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1f * density);
            strokePaint.setColor(0x55000000);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            Path path = this.path;
            path.reset();
            path.moveTo(margin, margin + length);
            path.lineTo(margin, margin + cRadius);
            path.quadTo(margin, margin, margin + cRadius, margin);
            path.lineTo(margin + length, margin);
            path.moveTo(getWidth() - margin, margin + length);
            path.lineTo(getWidth() - margin, margin + cRadius);
            path.quadTo(getWidth() - margin, margin, getWidth() - (margin + cRadius), margin);
            path.lineTo(getWidth() - (margin + length), margin);
            path.moveTo(margin, getHeight() - (margin + length));
            path.lineTo(margin, getHeight() - (margin + cRadius));
            path.quadTo(margin, getHeight() - margin, margin + cRadius, getHeight() - margin);
            path.lineTo(margin + length, getHeight() - margin);
            path.moveTo(getWidth() - margin, getHeight() - (margin + length));
            path.lineTo(getWidth() - margin, getHeight() - (margin + cRadius));
            path.quadTo(getWidth() - margin, getHeight() - margin, getWidth() - (cRadius + margin),
                getHeight() - margin);
            path.lineTo(getWidth() - (length + margin), getHeight() - margin);
            canvas.drawPath(path, strokePaint);
        }

        Path path = this.path;
        path.reset();

        // Each setter below overrides the one before it, so the net state is a stroke of width 0
        // in 0xffdddddd at full alpha with no shader. Colour, alpha and width are set again before
        // the path is drawn.
        strokePaint.setColor(0xffe0e0e0);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(3f * density + 0.5f);
        strokePaint.setColor(0x10888888);
        strokePaint.setStrokeWidth(0f);
        strokePaint.setColor(0xffdddddd);
        strokePaint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setShader(null);

        int o = getResources().getConfiguration().orientation;
        int x = digitToX(startDigit);
        int y = digitToY(startDigit);

        // The path starts at the first digit's point, and each character from index 1 on adds a
        // straight line to its own point.
        path.moveTo(x, y);
        for (int i = 1; i < gestureCode.length(); i++) {
            int digit = Character.getNumericValue(gestureCode.charAt(i));
            x = digitToX(digit);
            y = digitToY(digit);
            path.lineTo(x, y);
        }
        strokePaint.setColor(0xff4fc3f7);
        strokePaint.setAlpha(staticGestureAlpha);
        strokePaint.setStrokeWidth(4f * density);
        // Intervals alternate on and off, in dp: no dash, a 3 gap, a 3 dash, a 1.5 gap, a 5 dash,
        // a 1.5 gap, then 1024 solid and 2048 off. The line therefore begins with a short broken
        // stretch and then runs solid.
        strokePaint.setPathEffect(new DashPathEffect(new float[] { 0f, 3f * density, 3f * density, 1.5f
                                                                                                   * density,
            5f * density, 1.5f * density, 1024f * density, 2048f * density }, 0f));

        canvas.drawPath(path, strokePaint);
        // Cleared so that the arrow and the trail, drawn with the same paint, are not dashed.
        strokePaint.setPathEffect(null);

        // The arrow points along the last segment, from the second-to-last digit to the last one.
        final int len = gestureCode.length();
        int endDigit = Character.getNumericValue(gestureCode.charAt(len - 1));
        int prevDigit = Character.getNumericValue(gestureCode.charAt(len - 1 - 1));
        float x1 = digitToX(prevDigit);
        float y1 = digitToY(prevDigit);
        float x2 = digitToX(endDigit);
        float y2 = digitToY(endDigit);

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAlpha(255);
        strokePaint.setColor(0xff29b6f6);

        float dx = x2 - x1, dy = y2 - y1;
        /* Lower - wider but shorter. */
        float t = .18f;

        // Both components nonzero means a diagonal step. The arrow's size scales with segment
        // length, so t is divided by about √2 to keep the head close in size to one on a
        // horizontal or vertical step.
        if (((int) dx * (int) dx > 0) && ((int) dy * (int) dy > 0)) {
            // diagonal: divide by sqrt(2)
            t /= 1.414f;
        }

        // Arrow head geometry uses t times the segment as its unit: x3/y3 and x5/y5 lie (1 - t)
        // along the segment, offset by t to either side, and x4/y4 is the tip, t beyond the end
        // digit. For example, a segment from (0,0) to (100,0) with t = 0.18 gives base points
        // (82,-18) and (82,18) and tip (118,0).
        float x3 = (1f - t) * dx + t * dy + x1;
        float y3 = (1f - t) * dy - t * dx + y1;
        float x4 = x2 + t * dx, y4 = y2 + t * dy;
        float x5 = x1 + ((1f - t) * dx - t * dy), y5 = y1 + (t * dx + (1f - t) * dy);
        Path arrow = new Path();
        arrow.setFillType(Path.FillType.EVEN_ODD);
        arrow.moveTo(x3, y3);
        arrow.lineTo(x4, y4);
        arrow.lineTo(x5, y5);
        arrow.lineTo(x3, y3);
        arrow.close();
        canvas.drawPath(arrow, strokePaint);

        strokePaint.setMaskFilter(null);

        // 0xffffff carries a zero alpha byte, so the setAlpha(255) that follows is what makes it
        // opaque; drawSegments replaces both anyway.
        strokePaint.setColor(0xffffff);
        strokePaint.setAlpha(255);
        strokePaint.setStrokeWidth(0.5f * density + 0.5f);

        if (animating) {

            final GestureStyle style = this.style;

            // The window holds at most 12 samples ending at animIndex: animIndex 15 draws samples
            // 4 to 15, and animIndex 5 draws 0 to 5.
            final int fromIndex = animIndex >= 12 - 1 ? animIndex - (12 - 1) : 0;
            final int toIndex = animIndex;

            drawSegments(canvas, strokePaint, style, fromIndex, toIndex);

            // animIndex stays below the sample count between frames, because animating is cleared
            // as soon as it reaches that count.
            int cx = sampledX.data[animIndex], cy = sampledY.data[animIndex];

            indicator.setBounds((int) (cx - 6f * density), (int) (cy - 6f * density),
                (int) (cx + 6f * density), (int) (cy + 6f * density));
            indicator.draw(canvas);
            // Requesting another frame keeps the animation going, one sample per frame. The frame
            // requested just before animating is cleared draws only the static parts.
            invalidate();
            animIndex++;
            if (animIndex >= sampledX.size) {
                animating = false;
            }
        }
    }

    /**
     * Sets the gesture code to show; each character is a digit naming a point the gesture passes.
     * 
     * @param gestureCode
     *            The code to animate.
     */
    public void setGestureCode(String gestureCode) {
        // A null code is ignored, and the previous route and samples are kept. Codes need at least
        // two digits, since the lead-in below reads xPoints[1].
        if (gestureCode == null)
            return;
        this.gestureCode = gestureCode;
        // Sizes go back to 0 so the samples are written again from index 0 below.
        sampledX.setSize(0);
        sampledY.setSize(0);

        // Must be set before the digitToX and digitToY calls below, as both branch on it.
        startDigit = Character.getNumericValue(this.gestureCode.charAt(0));

        // Four slots per segment plus the start point: for each segment the slots hold the points
        // 1/5, 1/2 and 4/5 of the way along, then the digit itself. "12" gives 5 points and "123"
        // gives 9.
        xPoints = new int[(gestureCode.length() - 1) * 4 + 1];
        yPoints = new int[(gestureCode.length() - 1) * 4 + 1];
        int digit;

        digit = Character.getNumericValue(this.gestureCode.charAt(0));
        xPoints[0] = digitToX(digit);
        yPoints[0] = digitToY(digit);

        for (int i = 1; i < gestureCode.length(); i++) {
            int d = Character.getNumericValue(this.gestureCode.charAt(i));
            // These are truncated integer averages in pixels; going from x 20 to x 120, the three
            // points are 40, 70 and 100.
            xPoints[(i - 1) * 4 + 1] = (digitToX(d) + xPoints[(i - 1) * 4] * 4) / 5;
            yPoints[(i - 1) * 4 + 1] = (digitToY(d) + yPoints[(i - 1) * 4] * 4) / 5;
            xPoints[(i - 1) * 4 + 2] = (digitToX(d) + xPoints[(i - 1) * 4]) / 2;
            yPoints[(i - 1) * 4 + 2] = (digitToY(d) + yPoints[(i - 1) * 4]) / 2;
            xPoints[(i - 1) * 4 + 3] = (digitToX(d) * 4 + xPoints[(i - 1) * 4]) / 5;
            yPoints[(i - 1) * 4 + 3] = (digitToY(d) * 4 + yPoints[(i - 1) * 4]) / 5;
            xPoints[i * 4] = digitToX(d);
            yPoints[i * 4] = digitToY(d);
        }

        final int len = xPoints.length;

        BezierCurve curve = this.curve;
        curve.xs = xPoints;
        curve.ys = yPoints;

        final AngleConfig angles = this.angles;
        int k = 0;
        final int sc = angles.stepCount;
        // The lead-in takes half = 5 samples from the start point toward the 1/5 point, excluding
        // the latter.
        final int half = sc / 2;
        /** Start point */
        for (int i = 0; i < half; i++) {
            sampledX.set(k, (xPoints[0] * (half - i) + xPoints[1] * i) / half);
            sampledY.set(k, (yPoints[0] * (half - i) + yPoints[1] * i) / half);
            k++;
        }

        // Odd slots from 3 upward end each run. Runs with an even (q - 3) / 2 are straight, from
        // the 1/5 to the 4/5 point of one segment. The others round a corner with a quadratic
        // curve from the 4/5 point through the digit to the 1/5 point of the next segment. For
        // "123", q = 3 is straight, q = 5 curves around the middle digit at slot 4, and q = 7 is
        // straight again.
        for (int q = 3; q < len; q += 2) {
            final int p = q - 1;
            final int o = q - 2;
            if (((q - 2 - 1) / 2) % 2 == 0) {
                for (int i = 0; i < sc; i++) {
                    // i runs from 0 to sc - 1, so each run's end point is left to the next run and
                    // no sample is repeated.
                    sampledX.set(k, (xPoints[o] * (sc - i) + xPoints[q] * i) / sc);
                    sampledY.set(k, (yPoints[o] * (sc - i) + yPoints[q] * i) / sc);
                    k++;
                }
            } else {
                curve.x0 = curve.xs[o];
                curve.y0 = curve.ys[o];
                curve.x1 = curve.xs[p];
                curve.y1 = curve.ys[p];
                curve.x2 = curve.xs[q];
                curve.y2 = curve.ys[q];

                // Quadratic Bezier through the three control points
                for (int i = 0; i < sc; i++) {
                    // This is the quadratic Bezier u²·P0 + 2ut·P1 + t²·P2 with t from 0 to 0.9.
                    // The digit is the middle control point, so the curve bends toward it rather
                    // than through it.
                    final float t = (float) i / sc;
                    float u = 1f - t;
                    curve.px = u * u * curve.x0 + 2f * u * t * curve.x1 + curve.x2
                                                                                            * (t * t);
                    curve.py = u * u * curve.y0 + 2f * u * t * curve.y1 + curve.y2
                                                                                            * (t * t);
                    sampledX.set(k, (int) curve.px);
                    sampledY.set(k, (int) curve.py);
                    k++;
                }
            }
        }

        /** End point */
        for (int i = 0; i < half; i++) {
            // The lead-out takes 5 samples from the last 4/5 point toward the final digit, and the
            // last one lands 4/5 of the way there. "12" ends with 5 + 10 + 5 = 20 samples and
            // "123" with 40.
            sampledX.set(k, (xPoints[xPoints.length - 2] * (half - i) + xPoints[xPoints.length - 1] * i)
                            / half);
            sampledY.set(k, (yPoints[yPoints.length - 2] * (half - i) + yPoints[yPoints.length - 1] * i)
                            / half);
            k++;
        }

        // Makes the view visible in case it was hidden, then redraws the static path for the new
        // code.
        setVisibility(View.VISIBLE);

        invalidate();
    }

    /**
     * Takes effect on the next draw; onDraw passes the value to Paint.setAlpha, which expects 0 to
     * 255.
     */
    public void setStaticGestureAlpha(int alpha) {
        this.staticGestureAlpha = alpha;
        invalidate();
    }
}

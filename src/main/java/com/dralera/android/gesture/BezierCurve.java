package com.dralera.android.gesture;

/**
 * A quadratic Bezier run through three control points taken from a list of points, and the last
 * point computed on it.
 */
public final class BezierCurve {

    /** Points the control points are taken from. */
    public int[]                     xs, ys;

    /** Start, control and end point. */
    public int                       x0, y0, x1, y1, x2, y2;

    /** Last point computed on the curve. */
    public float                     px, py;
}

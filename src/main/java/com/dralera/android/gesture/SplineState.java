package com.dralera.android.gesture;

/**
 * Working state of the cubic Hermite fill between two sampled trail points: the input points, the
 * current segment's end points and tangents, and the last interpolated point.
 */
public final class SplineState {

    /** Input points; startIndex and endIndex bound the valid range, end exclusive. */
    public int[]                     xs, ys;
    public int                       startIndex, endIndex;

    /** End points of the current segment. */
    public int                       x1, y1, x2, y2;

    /** Tangents at the start and the end of the current segment. */
    public float                     startSlopeX, startSlopeY, endSlopeX, endSlopeY;

    /** Last interpolated point. */
    public float                     pointX, pointY;
}

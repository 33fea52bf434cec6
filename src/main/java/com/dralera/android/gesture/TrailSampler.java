/*
 * Downsamples a stroke by distance. Each reported point adds its straight-line distance from the
 * previous one. A point is stored in this class's own timestamp, x and y lists only when that
 * running sum reaches config.minDistance or the lists are empty. addPoint does not call the
 * inherited version, so the base class lists stay as reset left them.
 */
package com.dralera.android.gesture;

/**
 * Gesture trail sampler.
 */
public final class TrailSampler extends PointSampler {

    public int                           strokeCount;
    public int                           pendingCount;
    public int                           sampleIndex;

    public final IntList                 timestamps     = new IntList(256);
    public final IntList                 xs             = new IntList(256);
    public final IntList                 ys             = new IntList(256);

    public final SplineState             segmentState   = new SplineState();
    public final TrailConfig             config;

    /** Distance travelled since the last sampled point. */
    private double                       distanceSinceSample;
    /** Last reported position. */
    private int                          lastX, lastY;

    /**
     * Configuration of {@link TrailSampler}.
     */
    public static final class TrailConfig {
        public static final TrailConfig DEFAULT      = new TrailConfig();

        public final double             angleStep;
        /** Distance travelled before a new point is sampled. */
        public final double             minDistance, distanceStep;
        public final int                maxSamples;

        private TrailConfig() {
            super();
            // 30deg
            angleStep = Math.PI / 6;
            // Only minDistance is read by this class; the others shape the HUD's spline fill.
            distanceStep = minDistance = 10;
            maxSamples = 5;
        }
    }

    public TrailSampler(SamplerConfig state, TrailConfig config) {
        super(state);
        this.config = config;
    }

    @Override
    protected final void reset() {
        // The base reset clears its own lists, and strokeCount here counts resets. lastX and lastY
        // carry over, but the first point after a reset is stored anyway because the lists are
        // empty.
        super.reset();
        strokeCount++;
        pendingCount = 0;
        sampleIndex = 0;

        timestamps.setSize(0);
        xs.setSize(0);
        ys.setSize(0);
    }

    @Override
    public final void addPoint(int x, int y, int time) {
        boolean sample = false;

        int sz = timestamps.size;

        /**
         * Check if sample should be added.
         */
        distanceSinceSample += Math.hypot(x - lastX, y - lastY);
        lastX = x;
        lastY = y;

        boolean addSample = false;
        if (sz == 0) {
            addSample = true;
        }

        // With minDistance 10: (0,0) is stored as the first point, (6,0) adds 6 and is skipped,
        // and (12,0) brings the sum to 12 and is stored, restarting the sum at 0. Times are not
        // checked for order here.
        if (distanceSinceSample >= config.minDistance || addSample) {
            sample = true;
            distanceSinceSample = 0;
        }
        if (sample) {
            timestamps.add(time);
            xs.add(x);
            ys.add(y);
        }
    }
}

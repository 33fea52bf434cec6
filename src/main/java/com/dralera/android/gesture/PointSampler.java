/*
 * Keeps one stroke's points as parallel timestamp, x and y lists. addPoint accepts a point only
 * when its time is not earlier than the last stored one. startStroke clears everything, then adds
 * the first point with its time made relative to a base time. TrailSampler overrides reset and
 * addPoint, and startStroke calls whichever versions the object has.
 */
package com.dralera.android.gesture;

/**
 * Gesture point sampler.
 */
public class PointSampler {

    private final IntList            timestamps = new IntList(128);
    private final IntList            xs         = new IntList(128);
    private final IntList            ys         = new IntList(128);

    private int                      strokeCount;

    private final SamplerConfig      config;

    public PointSampler(SamplerConfig config) {
        super();
        this.config = config;
    }

    protected void reset() {
        timestamps.setSize(0);
        xs.setSize(0);
        ys.setSize(0);
        strokeCount = 0;
    }

    public void addPoint(int x, int y, int time) {
        int sz = timestamps.size;
        int lastIdx = sz - 1;

        // Equal times are accepted: after a point at 40 ms, one at 40 is stored and one at 39 is
        // dropped.
        if (lastIdx < 0 || timestamps.get(lastIdx) <= time) {
            timestamps.add(time);
            xs.add(x);
            ys.add(y);
        }
    }

    /**
     * Clears the history and adds the initial position.
     * 
     * @param x
     * @param y
     */
    public final void startStroke(int x, int y, long timestamp, long baseTime) {
        reset();

        // The difference is cast to int, so it must fit; that covers about 24 days of
        // milliseconds.
        int sinceBase = (int) (timestamp - baseTime);
        addPoint(x, y, sinceBase);
    }

    public static final class SamplerConfig {
        public static final SamplerConfig DEFAULT           = new SamplerConfig();

        public final int                   idleMs        = 350;
        public final float                 speedFactor   = 1.5f;
        public final int                   fadeMs;
        public final int                   holdMs        = 300;
        public final int                   minSamples    = 20;
        public final float                 cornerRadius  = 6;
        public final float                 smoothing     = 0.35f;
        public final float                 tangentRatio  = 1 / 6f;
        public final float                 strokeWidth   = 5.5f;

        private SamplerConfig() {
            super();
            fadeMs = 450;
        }
    }

}

package com.dralera.android.gesture;

public final class GestureTracker {

	private static GestureTracker instance;

	public TrailSampler sampler;

	public int offsetX, offsetY;

	/** Time base subtracted from event times. */
	public static long baseTime;

	public long lastTime;

	private GestureTracker() {
		sampler = new TrailSampler(PointSampler.SamplerConfig.DEFAULT,
				TrailSampler.TrailConfig.DEFAULT);
	}

	/**
	 * Lazy creation is not synchronised, so the first call must come from a single thread.
	 */
	public static GestureTracker getInstance() {
		if (instance == null) {
			instance = new GestureTracker();
		}
		return instance;
	}

	/**
	 * Drops the stroke in progress, so the next stroke starts from an empty sampler.
	 */
	public final void reset() {
		sampler.reset();
	}

	/**
	 * Adds an offset point to the sampler, timed relative to {@link #baseTime}.
	 * 
	 * @param x
	 * @param y
	 * @param eventTime
	 */
	public final void addPoint(int x, int y, long eventTime) {
		// Points are shifted by the offset. The time is taken relative to the static baseTime and
		// truncated to int.
		int sinceBase = (int) (eventTime - baseTime);

		sampler.addPoint(offsetX + x, offsetY + y, sinceBase);
	}
}

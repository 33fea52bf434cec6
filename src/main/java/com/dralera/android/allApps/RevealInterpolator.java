package com.dralera.android.allApps;

import android.animation.TimeInterpolator;

/**
 * Eases out the reveal of the drawer's page: fast at first, slowing to rest (a cubic ease-out).
 */
final class RevealInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        float remaining = 1f - input;
        return 1f - remaining * remaining * remaining;
    }
}

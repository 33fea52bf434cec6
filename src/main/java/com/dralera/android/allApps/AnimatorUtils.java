/*
 * Builds the empty AnimatorSet objects that the drawer's animations are added to.
 */
package com.dralera.android.allApps;

import android.animation.AnimatorSet;

/**
 * Creates the drawer's animators.
 */
final class AnimatorUtils {

    private AnimatorUtils() {
    }

    static AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}

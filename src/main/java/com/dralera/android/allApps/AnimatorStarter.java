/*
 * Deferred start of a page animation: when run, it sets the view's alpha to zero and starts the
 * activity's animator, but only if pageAnimator is still the set it was built with.
 */
package com.dralera.android.allApps;

import android.animation.AnimatorSet;
import android.view.View;

final class AnimatorStarter implements Runnable {
    final AllAppsActivity activity;
    final AnimatorSet animatorSet;
    final View view;
    final float alpha;

    AnimatorStarter(AllAppsActivity activity, AnimatorSet animatorSet, View view) {
        this.activity = activity;
        this.animatorSet = animatorSet;
        this.view = view;
        this.alpha = 0;
    }

    @Override
    public final void run() {
        if (this.activity.pageAnimator == this.animatorSet) {
            this.view.setAlpha(this.alpha);
            this.activity.pageAnimator.start();
        }
    }
}

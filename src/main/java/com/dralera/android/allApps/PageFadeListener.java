/*
 * Cleanup when a page fade ends: it detaches all listeners from the activity's animator, shows
 * page backgrounds again, hides the outgoing view and drops hardware layers from both views. It
 * then posts a refresh of the current page's data, which runs after this callback returns.
 */
package com.dralera.android.allApps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class PageFadeListener extends AnimatorListenerAdapter {
    final AllAppsActivity activity;
    final AppsPagedView appsPane;
    final View fromView;
    final View toView;

    PageFadeListener(AllAppsActivity allAppsActivity, AppsPagedView appsPagedView, View fromView, View toView) {
        this.activity = allAppsActivity;
        this.appsPane = appsPagedView;
        this.fromView = fromView;
        this.toView = toView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.activity.pageAnimator.removeAllListeners();
        this.appsPane.setPageBackgroundsVisible(true);
        this.fromView.setVisibility(View.INVISIBLE);
        this.fromView.setLayerType(View.LAYER_TYPE_NONE, null);
        // Only the incoming view may be null here; the outgoing view is always hidden.
        if (this.toView != null) {
            this.toView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        this.appsPane.post(new Runnable() {
            @Override
            public final void run() {
                appsPane.invalidatePageData(appsPane.getCurrentPage(), false);
            }
        });
    }
}

/*
 * Places a hint view over a screen view and wobbles the app icon inside it while the page is
 * visible. A one-shot pre-draw listener positions the hint once the screen view is laid out. A
 * posted runnable builds the rotation animator, and setUserVisibleHint either starts it or ends it
 * and straightens the icon.
 */
package com.dralera.android;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class TutorialPage2Fragment extends Fragment {

    private View screenView;
    private float density;
    /**
     * Null until the posted runnable builds it; a visibility change before then starts nothing.
     */
    ObjectAnimator rotationAnimator;
    private float iconX;
    private float iconY;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root;

        density = getResources().getDisplayMetrics().density;

        root = (ViewGroup) inflater.inflate(R.layout.tutorial_page_2, container, false);

        screenView = root.findViewById(R.id.screen);
        final View chooseAppHint = root.findViewById(R.id.chooseAppHint);

        screenView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                screenView.getViewTreeObserver().removeOnPreDrawListener(this);

                // The hint sits 44 dp right of and 132 dp below the screen view's top-left corner,
                // e.g. 88 px and 264 px at density 2.
                iconX = screenView.getX() + 44 * density;
                iconY = screenView.getY() + 132 * density;

                chooseAppHint.setX(iconX);
                chooseAppHint.setY(iconY);

                return true;
            }
        });

        final View appIcon = chooseAppHint.findViewById(R.id.appIcon);
        appIcon.post(new Runnable() {
            @Override
            public void run() {
                // Swings from -8° to 8° and back, 200 ms each way, until it is ended.
                rotationAnimator = ObjectAnimator.ofFloat(appIcon, "rotation", -8, 8);
                rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotationAnimator.setRepeatMode(ValueAnimator.REVERSE);
                rotationAnimator.setDuration(200);
            }
        });

        return root;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (rotationAnimator != null) {
                rotationAnimator.start();
            }
        } else if (rotationAnimator != null) {
            // end() leaves the icon at one of the ±8° end values, so its rotation is set back to
            // 0.
            rotationAnimator.end();

            getView().findViewById(R.id.appIcon).setRotation(0);
        }
    }
}

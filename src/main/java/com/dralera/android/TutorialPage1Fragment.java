/*
 * Runs a looping touch demo on a touch-sim view placed over a screen view. The loop fades the
 * touch-sim in, presses it, moves it between four corner points one to three times, animates its
 * elapsed-time sector ratio from 0 to 1, releases it, fades it out, waits, and repeats. Each step
 * is a Runnable posted on the touch-sim; when its animation ends, its listener hands the stage
 * field to advanceStage, which posts the next step. Hiding the page sets stage to 7, which
 * advanceStage ignores, so ending the running animator stops the loop. Positions depend on the
 * screen view's laid-out coordinates, which a one-shot pre-draw listener captures.
 */
package com.dralera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public final class TutorialPage1Fragment extends Fragment {

    private TouchSimView touchSim;
    private View screenView;
    private float screenX;
    private float screenBottom;
    private float density;
    /**
     * Last step started: 1 fade in, 3 move, 4 sector, 6 fade out, 7 stopped; 0 means no step has
     * started since creation.
     */
    private int stage = 0;
    /**
     * Moves made in the current round, checked against repeatTarget, a random number from 1 to 3
     * of moves wanted per round.
     */
    private int repeatCount;
    private int repeatTarget;
    private Runnable fadeInRunnable;
    private Runnable pressRunnable;
    private Runnable releaseRunnable;
    private Runnable moveRunnable;
    /**
     * Corner the touch-sim sits at, from 0 to 3, numbered as in getTargetX and getTargetY.
     */
    private int sectorIndex;
    private Runnable sectorRunnable;
    private Runnable fadeOutRunnable;
    /**
     * Animator of the step in progress, kept so that hiding the page can end it.
     */
    private Animator currentAnimator;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root;

        density = getResources().getDisplayMetrics().density;

        root = (ViewGroup) inflater.inflate(R.layout.tutorial_page_1, container, false);

        touchSim = (TouchSimView) root.findViewById(R.id.touchSim);
        screenView = root.findViewById(R.id.screen);

        Random r = new Random();
        repeatTarget = r.nextInt(3) + 1;

        // Runs once, at the first draw after layout, when the screen view has a position and the
        // touch-sim has a size to centre on.
        screenView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                screenView.getViewTreeObserver().removeOnPreDrawListener(this);

                screenX = screenView.getX();
                screenBottom = screenView.getY() + screenView.getHeight();

                touchSim.setX(getTargetX(0));
                touchSim.setY(getTargetY(0));
                sectorIndex = 0;

                // Starts the loop here only if no step has run and the page is already visible;
                // otherwise setUserVisibleHint starts it.
                if (stage == 0 && getUserVisibleHint()) {
                    advanceStage(0);
                }

                return true;
            }
        });

        fadeInRunnable = new Runnable() {
            @Override
            public void run() {
                // Skipped when the touch-sim has not been laid out; nothing is then reposted, so
                // the loop stays idle until the page is shown again.
                if (ViewCompat.isLaidOut(touchSim)) {
                    Animator animator = ObjectAnimator.ofFloat(touchSim, "alpha", 0.0f, 1.0f);
                    animator.setDuration(1000);
                    animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            currentAnimator = animation;
                            stage = 1;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing the listeners means a later end() from setUserVisibleHint
                            // cannot run this listener a second time.
                            animation.removeAllListeners();
                            // Passes the field rather than 1, so if hiding has set stage to 7 in
                            // the meantime, the call does nothing.
                            advanceStage(stage);
                        }
                    });
                    animator.start();
                }
            }
        };

        pressRunnable = new Runnable() {
            @Override
            public void run() {
                // Steps with no animation advance at once, passing their own number.
                touchSim.setPressed(true);
                advanceStage(2);
            }
        };
        releaseRunnable = new Runnable() {
            @Override
            public void run() {
                touchSim.setPressed(false);
                advanceStage(5);
            }
        };

        moveRunnable = new Runnable() {
            @Override
            public void run() {
                int oldIndex = sectorIndex;
                Random random = new Random();
                // delta is 0 to 2, e.g. from corner 2 with delta 2 the new corner is (2 + 3) % 4 =
                // 1.
                int delta = random.nextInt(3);
                // Pick one of the three other corners at random
                final int newIndex = (oldIndex + delta + 1) % 4;

                // ViewPropertyAnimator starts by itself; its listener still receives the
                // underlying Animator, which becomes currentAnimator.
                touchSim.animate()
                        .x(getTargetX(newIndex))
                        .y(getTargetY(newIndex))
                        .setDuration(360)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                currentAnimator = animation;
                                stage = 3;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animation.removeAllListeners();
                                // sectorIndex changes only when the move completes, so the next
                                // pick avoids the corner actually reached.
                                sectorIndex = newIndex;
                                advanceStage(stage);
                            }
                        });
            }
        };
        sectorRunnable = new Runnable() {
            @Override
            public void run() {
                // ObjectAnimator drives TouchSimView's setElapsedTimeSectorRatio setter by
                // property name, linearly from 0 to 1 over one second.
                Animator animator = ObjectAnimator.ofFloat(touchSim, "ElapsedTimeSectorRatio", 0.0f, 1.0f);
                animator.setDuration(1000).setInterpolator(new LinearInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        currentAnimator = animation;
                        stage = 4;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeAllListeners();
                        advanceStage(stage);
                    }
                });
                animator.start();
            }
        };

        fadeOutRunnable = new Runnable() {
            @Override
            public void run() {
                Animator animator = ObjectAnimator.ofFloat(touchSim, "alpha", 1.0f, 0.0f);
                animator.setDuration(1000);
                animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        currentAnimator = animation;
                        stage = 6;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeAllListeners();
                        advanceStage(stage);
                    }
                });
                animator.start();
            }
        };

        return root;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (touchSim != null && ViewCompat.isLaidOut(touchSim)) {
                advanceStage(0);
            }
        } else if (touchSim != null) {
            stage = 7;

            touchSim.removeCallbacks(fadeInRunnable);
            touchSim.removeCallbacks(pressRunnable);
            touchSim.removeCallbacks(moveRunnable);
            touchSim.removeCallbacks(sectorRunnable);
            touchSim.removeCallbacks(releaseRunnable);
            touchSim.removeCallbacks(fadeOutRunnable);

            if (currentAnimator != null) {
                currentAnimator.end();
                currentAnimator = null;
            }

            // This reset comes after the animator is ended, because a move's end listener may just
            // have set sectorIndex.
            touchSim.setX(getTargetX(0));
            touchSim.setY(getTargetY(0));
            sectorIndex = 0;

            touchSim.setAlpha(0.0f);
            touchSim.setElapsedTimeSectorRatio(0.0f);
        }
    }

    /**
     * Corners 0 and 2 lie 36 dp, and corners 1 and 3 lie 148 dp, right of the screen view's left
     * edge, with the touch-sim centred on the point. For example, density 2 and a 40 px wide
     * touch-sim give screenX + 72 - 20. getWidth() / 2 is integer division, and any other index
     * gives 0.
     */
    private float getTargetX(int index) {
        float x = 0;

        switch (index) {
            case 0:
                x = screenX + 36 * density - touchSim.getWidth() / 2;
                break;
            case 1:
                x = screenX + 148 * density - touchSim.getWidth() / 2;
                break;
            case 2:
                x = screenX + 36 * density - touchSim.getWidth() / 2;
                break;
            case 3:
                x = screenX + 148 * density - touchSim.getWidth() / 2;
                break;
        }

        return x;
    }

    /**
     * Corners 0 and 1 lie 60 dp, and corners 2 and 3 lie 176 dp, above the screen view's bottom,
     * so 0 is bottom left, 1 bottom right, 2 top left and 3 top right; any other index gives 0.
     */
    private float getTargetY(int index) {
        float y = 0;

        switch (index) {
            case 0:
                y = screenBottom + -60 * density - touchSim.getHeight() / 2;
                break;
            case 1:
                y = screenBottom + -60 * density - touchSim.getHeight() / 2;
                break;
            case 2:
                y = screenBottom + -176 * density - touchSim.getHeight() / 2;
                break;
            case 3:
                y = screenBottom + -176 * density - touchSim.getHeight() / 2;
                break;
        }

        return y;
    }

    // Schedules the step of the touch demo that follows the given stage
    private void advanceStage(int when) {
        // Delays are 500 ms before the press and before the first move, 640 ms before the sector,
        // 800 ms before the release and 1000 ms before the next fade-in; later moves follow at
        // once. Stage 7, or any value outside 0 to 6, matches no case and schedules nothing.
        switch (when) {
            case 0:
                touchSim.post(fadeInRunnable);
                break;
            case 1:
                touchSim.postDelayed(pressRunnable, 500);
                break;
            case 2:
                touchSim.postDelayed(moveRunnable, 500);
                break;
            case 3:
                // Counts finished moves: below repeatTarget another move is posted; otherwise the
                // counter resets, a new target from 1 to 3 is drawn for the next round, and the
                // sector step follows.
                repeatCount++;

                if (repeatCount < repeatTarget) {
                    touchSim.post(moveRunnable);
                } else {
                    repeatCount = 0;

                    Random r = new Random();
                    repeatTarget = r.nextInt(3) + 1;

                    touchSim.postDelayed(sectorRunnable, 640);
                }
                break;
            case 4:
                touchSim.postDelayed(releaseRunnable, 800);
                break;
            case 5:
                touchSim.post(fadeOutRunnable);
                break;
            case 6:
                // After fading out, the touch-sim moves back to corner 0 and its sector is cleared
                // while it is invisible.
                touchSim.setX(getTargetX(0));
                touchSim.setY(getTargetY(0));
                sectorIndex = 0;

                touchSim.setElapsedTimeSectorRatio(0.0f);

                touchSim.postDelayed(fadeInRunnable, 1000);
                break;
        }
    }
}

/*
 * Keeps a list of animations, each paired with an int array, for one view that is held only
 * weakly, so the view can still be garbage collected. addAnimation registers a shared listener on
 * each animation, which clears currentAnimation when that animation ends. setView detaches the
 * list's animations from the previous view before switching to the new one.
 */
package com.dralera.android;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class ViewAnimations {
    /**
     * Null until setView receives a view; getView also returns null once the view has been
     * collected.
     */
    private WeakReference<View> viewRef;
    final ArrayList<AnimationEntry> animations = new ArrayList<>();
    AnimationEntry pending = null;
    Animation currentAnimation = null;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Compared by identity, so an older animation ending late cannot clear a newer one.
            if (ViewAnimations.this.currentAnimation == animation) {
                ViewAnimations.this.currentAnimation = null;
            }
        }
    };

    final View getView() {
        return this.viewRef == null ? null : this.viewRef.get();
    }

    final void setView(View view) {
        View view2 = getView();
        // Setting the same view again does nothing.
        if (view2 != view) {
            if (view2 != null) {
                View view3 = getView();
                int size = this.animations.size();
                for (int i = 0; i < size; i++) {
                    AnimationEntry animationEntry = this.animations.get(i);
                    // Clears only animations from this list, leaving any other animation on the
                    // old view alone; pending and currentAnimation are dropped with the view.
                    if (view3.getAnimation() == animationEntry.animation) {
                        view3.clearAnimation();
                    }
                }
                this.viewRef = null;
                this.pending = null;
                this.currentAnimation = null;
            }
            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            }
        }
    }

    public final void addAnimation(int[] animationState, Animation animation) {
        AnimationEntry animationEntry = new AnimationEntry(animationState, animation);
        // An Animation holds a single listener, so this replaces any listener set on it before.
        animation.setAnimationListener(this.animationListener);
        this.animations.add(animationEntry);
    }

    static final class AnimationEntry {
        final int[] frames;
        final Animation animation;

        private AnimationEntry(int[] frames, Animation animation) {
            this.frames = frames;
            this.animation = animation;
        }
    }
}

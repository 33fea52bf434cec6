/*
 * Draws a round, clickable image button that lays a pie-shaped elapsed-time sector over its image
 * and sinks and shrinks while pressed or focused. On Lollipop and later, the press effect uses
 * platform elevation and a StateListAnimator that animates translationZ and scale. On older
 * versions the background is wrapped in a ShadowDrawable whose shadow size stands in for
 * elevation, and drawableStateChanged plays view animations held by a ViewAnimations helper. The
 * shadow's padding is copied into insets, which onMeasure adds around the square content size.
 * Callers move the sector through setElapsedTimeSectorRatio, which triggers a redraw.
 */
package com.dralera.android;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class TouchSimView extends AppCompatImageView {

    static final int[] pressedEnabledState = new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled };
    static final int[] focusedEnabledState = new int[]{ android.R.attr.state_focused, android.R.attr.state_enabled };
    /**
     * An empty spec matches every state, so it works as the fallback and has to be registered
     * after the pressed and focused specs.
     */
    static final int[] emptyState = new int[]{ };

    private Paint arcPaint;
    /**
     * Shadow padding on each side. It is zeroed on API 21 and later, where no ShadowDrawable is
     * used.
     */
    private final Rect insets;
    /**
     * The elevation and pressedTranslationZ fields are only written below API 21; on newer
     * versions the platform holds those values.
     */
    private float elapsedTimeSectorRatio, elevation, minSize, pressedTranslationZ, size;
    private int animDuration, contentInset;
    private Interpolator interpolator;
    private RectF arcBounds;
    private ShadowDrawable shadowDrawable;
    private ViewAnimations stateHelper;
    private Drawable tintedBackground;

    public TouchSimView(Context context) {
        this(context, null);
    }

    public TouchSimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchSimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Paint paint = new Paint();
        this.arcPaint = paint;
        paint.setAntiAlias(true);
        arcPaint.setColor(0x5503A9F4);
        this.arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.insets = new Rect();

        // Attribute indices: 0 is the background, 1 the elevation, 2 the pressed translation Z,
        // and 3 the size, which defaults to 36.
        TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceStyles.Styleable.TouchSimView, defStyleAttr, R.style.Widget_TouchSimView);
        Drawable bgDrawable = attributes.getDrawable(0);
        this.size = attributes.getDimension(3, 36.0f);
        this.minSize = 24.0f;

        // Centres the elapsed-time arc once the view has been laid out
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                // The listener removes itself, so the bounds come from the first layout only;
                // later size changes do not move the arc.
                getViewTreeObserver().removeOnPreDrawListener(this);

                int width = TouchSimView.this.getWidth();
                int height = TouchSimView.this.getHeight();
                float halfWidth = width/2;
                float halfHeight = height/2;

                // The box is a square centred in the view with a side of 0.7 times size. For
                // example, size 36 in a 48-pixel view gives a half-side of 12.6, so the bounds run
                // from 11.4 to 36.6 on both axes.
                TouchSimView.this.arcBounds = new RectF(halfWidth - (TouchSimView.this.size/2)*0.7f, halfHeight - (TouchSimView.this.size/2)*0.7f, halfWidth + (TouchSimView.this.size/2)*0.7f, halfHeight + (TouchSimView.this.size/2)*0.7f);
                return true;
            }
        });

        float elevation = attributes.getDimension(1, 0.0f);
        float pressedTranslationZ = attributes.getDimension(2, 0.0f);
        // These locals shadow the fields of the same name; the fields are only set later, through
        // the setters.
        attributes.recycle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isInEditMode())
                this.interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
        } else {
            // Before Lollipop, press feedback is emulated with view animations
            this.animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.stateHelper = new ViewAnimations();
            this.stateHelper.setView(this);
            // Order matters, because drawableStateChanged takes the first matching entry and the
            // empty spec matches anything; it therefore goes last.
            this.stateHelper.addAnimation(pressedEnabledState, this.configureAnimation(new PressedAnimation()));
            this.stateHelper.addAnimation(focusedEnabledState, this.configureAnimation(new PressedAnimation()));
            this.stateHelper.addAnimation(emptyState, this.configureAnimation(new ElevatedAnimation()));
        }
        // Must run before the two setters below, since before Lollipop they do nothing until
        // shadowDrawable exists. The shadow is built while the elevation field is still 0, and
        // setElevationCompat then resizes it.
        this.setBackgroundDrawable(bgDrawable);
        this.setElevationCompat(elevation);
        this.setPressedTranslationZ(pressedTranslationZ);
        this.setClickable(true);
    }

    private static int measureDimension(int defaultSize, int measureSpec) {
        int dimensionSize;
        // EXACTLY takes the spec's size, AT_MOST caps the default at the spec's size, and
        // UNSPECIFIED keeps the default.
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY: {
                dimensionSize = View.MeasureSpec.getSize(measureSpec);
                break;
            }

            case View.MeasureSpec.AT_MOST: {
                dimensionSize = Math.min(defaultSize, View.MeasureSpec.getSize(measureSpec));
                break;
            }

            default:
                dimensionSize = defaultSize;
                break;
        }
        return dimensionSize;
    }

    private Animator withInterpolator(Animator animator) {
        animator.setInterpolator(this.interpolator);
        return animator;
    }

    private Animation configureAnimation(Animation animation) {
        animation.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        // animDuration is only set below API 21, which is the only path that calls this method.
        animation.setDuration(this.animDuration);
        return animation;
    }

    private void updatePadding() {
        Rect p = new Rect();
        // Needs a non-null shadowDrawable; the only callers are pre-Lollipop paths that have just
        // created it or checked it.
        this.shadowDrawable.getPadding(p);
        // Stored apart from the padding so that onMeasure grows the view by the shadow alone, not
        // by contentInset.
        this.insets.set(p.left, p.top, p.right, p.bottom);
        setPadding(p.left + this.contentInset, p.top + this.contentInset, p.right + this.contentInset, p.bottom + this.contentInset);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewAnimations helper = this.stateHelper;
            int[] drawableState = this.getDrawableState();
            int count = helper.animations.size();
            ViewAnimations.AnimationEntry match = null;
            // First entry whose state spec matches the current drawable state
            for (int i = 0; i < count; i++) {
                ViewAnimations.AnimationEntry entry = helper.animations.get(i);
                if (StateSet.stateSetMatches(entry.frames, drawableState)) {
                    match = entry;
                    break;
                }
            }
            // Only a change of matching entry restarts anything; state changes that land on the
            // same entry leave the running animation alone.
            if (match != helper.pending) {
                if (helper.pending != null && helper.currentAnimation != null) {
                    View view = helper.getView();
                    // The view's animation is cleared only if it is still the helper's own, so an
                    // animation started elsewhere is left running.
                    if (view != null && view.getAnimation() == helper.currentAnimation) {
                        view.clearAnimation();
                    }
                    helper.currentAnimation = null;
                }
                helper.pending = match;
                if (match != null) {
                    helper.currentAnimation = match.animation;
                    View view = helper.getView();
                    if (view != null) {
                        view.startAnimation(helper.currentAnimation);
                    }
                }
            }
        }
    }

    public float getElapsedTimeSectorRatio() {
        return this.elapsedTimeSectorRatio;
    }

    public float getElevationCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ the value comes from ViewCompat.getElevation, not the field; the field is
            // only kept current below 21.
            return ViewCompat.getElevation(this);
        }
        return this.elevation;
    }

    public float getPressedTranslationZ() {
        return this.pressedTranslationZ;
    }

    public float getSize() {
        return this.size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ratios of 0.01 or less draw nothing.
        if (this.elapsedTimeSectorRatio > 0.01f) {
            // The sweep starts at -90 degrees, the top, and runs clockwise. A ratio of 0.25 gives
            // a 90-degree wedge, and useCenter true closes it to the centre as a pie slice.
            canvas.drawArc(this.arcBounds, -90, 360 * this.elapsedTimeSectorRatio, true, this.arcPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.getResources().getDisplayMetrics();
        int width = (int) this.size;
        width = measureDimension(width, widthMeasureSpec);
        int height = (int) this.size;
        // The content is kept square. For example, with size 36, a width spec of EXACTLY 48 and a
        // height spec of AT_MOST 30 give 48 and min(36,30)=30, then min(48,30)=30, so both sides
        // measure 30 plus insets.
        width = Math.min(width, measureDimension(height, heightMeasureSpec));
        this.setMeasuredDimension(this.insets.left + width + this.insets.right, width + this.insets.top + this.insets.bottom);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.tintedBackground = android.support.v4.graphics.drawable.DrawableCompat.wrap(background);
            // The unwrapped drawable becomes the background; the DrawableCompat.wrap result is
            // only stored in tintedBackground.
            super.setBackgroundDrawable(background);
            // With platform elevation there is no shadow padding, so insets are zeroed and the
            // padding is just contentInset.
            this.insets.set(0, 0, 0, 0);
            this.setPadding(this.contentInset, this.contentInset, this.contentInset, this.contentInset);
        } else {
            this.tintedBackground = android.support.v4.graphics.drawable.DrawableCompat.wrap(background);
            // A corner radius of half the size makes the shadow round; both shadow sizes start
            // from the current elevation field.
            this.shadowDrawable = new ShadowDrawable(this.getContext(), background, this.size/2, this.elevation, this.elevation);
            ShadowDrawable shadow = this.shadowDrawable;
            shadow.addPaddingForCorners = false;
            shadow.invalidateSelf();
            super.setBackgroundDrawable(this.shadowDrawable);
            this.updatePadding();
        }
    }

    public void setElapsedTimeSectorRatio(float elapsedTimeSectorRatio) {
        this.elapsedTimeSectorRatio = elapsedTimeSectorRatio;
        // Only redraws; the arc bounds fixed at the first pre-draw are not recomputed.
        invalidate();
    }

    public void setElevationCompat(float elevation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setElevation(this, elevation);
        } else if (this.elevation != elevation && this.shadowDrawable != null) {
            // The second size is elevation plus pressedTranslationZ, the same value that
            // PressedAnimation animates the shadow toward.
            this.shadowDrawable.setShadowSize(elevation, this.pressedTranslationZ + elevation);
            // When shadowDrawable is null the new value is not stored at all, not even in the
            // field.
            this.elevation = elevation;
            this.updatePadding();
        }
    }

    public void setPressedTranslationZ(float pressedTranslationZ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator pressed = new StateListAnimator();
            // The pressed and focused states share this one Animator; pressing raises translationZ
            // by pressedTranslationZ and shrinks the view to 90%.
            Animator pressedAnim = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("translationZ", pressedTranslationZ), PropertyValuesHolder.ofFloat("scaleX", 0.9f), PropertyValuesHolder.ofFloat("scaleY", 0.9f)});
            Animator releasedAnim = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("translationZ", 0.0f), PropertyValuesHolder.ofFloat("scaleX", 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f)});
            pressed.addState(pressedEnabledState, this.withInterpolator(pressedAnim));
            pressed.addState(focusedEnabledState, this.withInterpolator(pressedAnim));
            pressed.addState(emptyState, this.withInterpolator(releasedAnim));
            this.setStateListAnimator(pressed);
        } else if (this.pressedTranslationZ != pressedTranslationZ && this.shadowDrawable != null) {
            this.pressedTranslationZ = pressedTranslationZ;
            // Keeps the current resting shadow size and raises only the maximum, to elevation plus
            // the new offset.
            this.shadowDrawable.setShadowSize(this.shadowDrawable.shadowSize, this.elevation + pressedTranslationZ);
            this.updatePadding();
        }
    }

    public void setSize(float size) {
        // Invalidates without requesting layout, so onMeasure only picks up the new size on a
        // later measure pass.
        this.size = size;
        this.invalidate();
    }

    /**
     * Pre-Lollipop press animation that moves the shadow size and the scale from values captured
     * in reset toward the targets a subclass supplies.
     */
    private abstract class TranslationScaleAnimation extends Animation {

        private float startTranslation;
        private float translationDelta;
        private float startScale;
        private float scaleDelta;

        private TranslationScaleAnimation() {
        }

        protected abstract float getTargetTranslation();

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ShadowDrawable shadowDrawable = TouchSimView.this.shadowDrawable;
            // The step is linear in interpolated time: a start of 2, a target of 6 and
            // interpolatedTime 0.5 give 4. The maximum shadow size is passed back unchanged.
            shadowDrawable.setShadowSize(this.startTranslation + (this.translationDelta * interpolatedTime), shadowDrawable.maxShadowSize);
            // For a start scale of 1 and a target of 0.9, interpolatedTime 0.5 gives 0.95; X and Y
            // always get the same value.
            TouchSimView.this.setScaleX(this.startScale + (this.scaleDelta * interpolatedTime));
            TouchSimView.this.setScaleY(this.startScale + (this.scaleDelta * interpolatedTime));
        }

        protected abstract float getTargetScale();

        @Override
        public void reset() {
            super.reset();
            // Capturing the start values in reset lets each run continue from wherever the
            // previous, possibly interrupted, animation left off.
            this.startTranslation = TouchSimView.this.shadowDrawable.shadowSize;
            this.translationDelta = this.getTargetTranslation() - this.startTranslation;
            // Only scaleX is read, because this class always sets both scales together.
            this.startScale = TouchSimView.this.getScaleX();
            this.scaleDelta = this.getTargetScale() - this.startScale;
        }
    }

    private final class ElevatedAnimation extends TouchSimView.TranslationScaleAnimation {

        @Override
        protected final float getTargetTranslation() {
            // Released target: the resting elevation at full scale.
            return TouchSimView.this.elevation;
        }

        @Override
        protected final float getTargetScale() {
            return 1.0F;
        }

        private ElevatedAnimation() {
            super();
        }
    }

    private final class PressedAnimation extends TouchSimView.TranslationScaleAnimation {

        @Override
        protected final float getTargetTranslation() {
            // Pressed target: the shadow raised by pressedTranslationZ at scale 0.9.
            return TouchSimView.this.elevation + TouchSimView.this.pressedTranslationZ;
        }

        @Override
        protected final float getTargetScale() {
            return 0.9F;
        }

        private PressedAnimation() {
            super();
        }
    }
}

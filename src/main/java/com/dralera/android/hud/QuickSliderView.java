/*
 * Turns touches on the view into a value on its progress bar, hands that value to a
 * BrightnessModel, and can also change the HUD window through a HudCallback. setAdapter relies on
 * valueText, which is found in onFinishInflate, so it must come after inflation. Until a model is
 * set, touches are consumed and ignored. A down maps the touch to a value, records the bar width
 * that later moves reuse, and fades the bar in. Each move repeats the mapping, and the release
 * only notifies the callback.
 */
package com.dralera.android.hud;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralera.android.R;

/**
 * A slider view used to control quick settings.
 */
public class QuickSliderView extends FrameLayout {
  private ProgressBar progressBar;
  private TextView valueText;
  private int touchSlop;
  private float touchDownX;
  private boolean ignoreDrag;
  /**
   * Set on each down and reused by the moves that follow it.
   */
  int barWidth;

  private float lastRawX;

  private HudCallback hudCallback;
  /**
   * Touches do nothing while this is null.
   */
  BrightnessModel model;

  public QuickSliderView(Context context) {
    super(context);
  }

  public QuickSliderView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public QuickSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // These views exist only after inflation, and setAdapter writes to valueText.
    valueText = (TextView) findViewById(R.id.progressValue);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
  }
  

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (model == null) {
      // Returning true for a down keeps the rest of the gesture coming to this view, even with no
      // model.
      return true;
    }

    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        barWidth = progressBar.getWidth();
        // The touch offset from the bar is clamped to 0 through barWidth, then scaled to the bar's
        // max. For example, an offset of 250 on a 500-pixel bar with max 255 gives 250*255/500 =
        // 127 in integer division.
        int lastProgress = (int) Math.min((float) Math.max((int) (ev.getRawX() - progressBar.getX()), 0), (float) barWidth) * progressBar.getMax() / barWidth;
        if (progressBar.getProgress() != lastProgress) {
          progressBar.setProgress(lastProgress);
          valueText.setText(model.formatBrightness(lastProgress));
          if (hudCallback != null) {
            // The callback supplies the window params; this code changes them and hands them back
            // through applyWindowParams.
            WindowManager.LayoutParams lp = hudCallback.getDefaultHudWmLp();
            if (model.isScreenBrightnessControl()) {
              lp.dimAmount = 0.0f; // don't dim the window, but do set brightness
              // For a screen-brightness model, the down also restyles the card: the title bar
              // wraps its content, the background changes and the toggle is hidden.
              View innerCardContainer = findViewById(R.id.quick_slider_inner);
              View titleBar = innerCardContainer.findViewById(R.id.titleBar);
              titleBar.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
              innerCardContainer.setBackgroundResource(R.drawable.brightness_ctrl_background);
              findViewById(R.id .toggle_container).setVisibility(INVISIBLE);
              // Before Lollipop the window's own brightness follows the slider as a fraction, for
              // example 127/255 ≈ 0.5. From Lollipop on, -1 leaves the window's brightness to the
              // system setting.
              if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                lp.screenBrightness = (float) lastProgress / progressBar.getMax();
              } else {
                lp.screenBrightness = -1f;
              }
              hudCallback.applyWindowParams(lp);
            }
          }
        }
        // The model is written only when the value differs, so repeat touches on the same value
        // cause no setting write.
        if (model != null && model.getBrightness() != lastProgress) {
          model.setBrightness(lastProgress);
        }
        // wait until the progressbar is fully rendered to fade it in
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f);
            alphaAnim.setDuration(200).start();
            return false;
          }
        });

        touchDownX = ev.getRawX();
        ignoreDrag = false;
        break;
      case MotionEvent.ACTION_UP:
        if (hudCallback != null) {
          // The release only notifies; the value was already applied on down and move.
          hudCallback.onSliderReleased();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        final float x = ev.getRawX();
        // Uses the same mapping as the down, with the barWidth recorded there.
        int progress = (int) Math.min((float) Math.max((int) (ev.getRawX() - progressBar.getX()), 0), (float) barWidth) * progressBar.getMax() / barWidth;
        if (progressBar.getProgress() != progress) {
          progressBar.setProgress(progress);
            valueText.setText(model.formatBrightness(progress));
          if (hudCallback != null) {
            WindowManager.LayoutParams lp = hudCallback.getDefaultHudWmLp();
            // From Lollipop on, these changed params are not applied during a move; only the
            // pre-Lollipop path calls applyWindowParams.
            lp.dimAmount = 0.0f; // don't dim the window, but do set brightness
            if (model.isScreenBrightnessControl()) {
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lp.screenBrightness = (float) progress / progressBar.getMax();
                hudCallback.applyWindowParams(lp);
              } else {
                lp.screenBrightness = -1f;
              }
            }
          }
        }
        if (model.getBrightness() != progress) {
          model.setBrightness(progress);
          lastRawX = x;
        }
        break;
    }
    return true;
  }
  
  /** Binds the slider to the given model. */
  public void setAdapter(final BrightnessModel model){
    ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
    this.model = model;
    final int progress = model.getBrightness();
    // The max is set before the progress because a ProgressBar clamps progress to its current max.
    bar.setMax(model.getMaxBrightness());
    bar.setProgress(progress);
    valueText.setText(model.formatBrightness(progress));
    
    // The toggle is shown only when the model has one; otherwise the container keeps the
    // visibility its layout gives it.
    if(model.hasAutoToggle()){
      View toggleContainer = findViewById(R.id.toggle_container);
      toggleContainer.setVisibility(VISIBLE);
      SwitchCompat toggleSwitch = (SwitchCompat)toggleContainer.findViewById(R.id.toggle);
      toggleSwitch.setChecked(model.isAutoBrightness());
      toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Each flip of the switch writes straight through to the model.
          model.setAutoBrightness(isChecked);
        }
      });
    }
  }

  /**
   * Optional; while it is null, touches change only the bar and the model.
   */
  public void setHudSliderCb(HudCallback hudCallback) {
    this.hudCallback = hudCallback;
  }

  public void setTitle(String title) {
    ((TextView)findViewById(R.id.title)).setText(title);
  }

  /**Used as a hook into the HUD window.*/
  public interface HudCallback{
    /**Get the HUD window's layout params. */
    WindowManager.LayoutParams getDefaultHudWmLp();
    
    /**Set the HUD window params. */
    void applyWindowParams(WindowManager.LayoutParams layoutParams);

    /** The slider was released. */
    void onSliderReleased();
  }

  /**
   * Every brightness value passed through this interface lies on one integer scale from 0 to
   * getMaxBrightness, which the slider uses as the bar's max.
   */
  public interface BrightnessModel{
    
    /**Set the brightness. */
    void setBrightness(int progress);

    /**Turn automatic brightness on or off. */
    void setAutoBrightness(boolean autoBrightness);

    /**True if automatic brightness is on. */
    boolean isAutoBrightness();

    /**Get the brightness. */
    int getBrightness();
    
    /**Format the given brightness for display. */
    String formatBrightness(int brightness);
    
    /**Get the maximum brightness. */
    int getMaxBrightness();
    
    /**True if this model has an auto-brightness toggle. */
    boolean hasAutoToggle();

    /**True if the slider also adjusts the brightness of the HUD window. */
    boolean isScreenBrightnessControl();
  }
}

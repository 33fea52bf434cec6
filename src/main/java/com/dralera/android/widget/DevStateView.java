/*
 * A text view shown on a rounded, translucent grey background. Each of the four constructors and
 * setDevState build the same background: a GradientDrawable with a 2 dp corner radius and the
 * color 0x88888888. setDevState also stores the given state.
 */
package com.dralera.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class DevStateView extends TextView {

  /**
   * Stays -1 until setDevState runs.
   */
  private int devState = -1;

  public DevStateView(Context context) {
    super(context);

    float density = getResources().getDisplayMetrics().density;

    GradientDrawable idleStateBg = new GradientDrawable();
    // 2 dp converted to pixels, which is 6 px at density 3.
    idleStateBg.setCornerRadius(density * 2.0f);
    // An alpha of 0x88, 136 of 255, makes the grey about 53% opaque.
    idleStateBg.setColor(0x88888888);
    setBackgroundDrawable(idleStateBg);
  }

  public DevStateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;

    GradientDrawable idleStateBg = new GradientDrawable();
    idleStateBg.setCornerRadius(density * 2.0f);
    idleStateBg.setColor(0x88888888);
    setBackgroundDrawable(idleStateBg);
  }

  public DevStateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    float density = getResources().getDisplayMetrics().density;

    GradientDrawable idleStateBg = new GradientDrawable();
    idleStateBg.setCornerRadius((density * 2.0f));
    idleStateBg.setColor(0x88888888);
    setBackgroundDrawable(idleStateBg);
  }

  /**
   * The four-argument TextView constructor exists only from Lollipop on, hence the target
   * annotation.
   */
  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public DevStateView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    float density = getResources().getDisplayMetrics().density;

    GradientDrawable idleStateBg = new GradientDrawable();
    idleStateBg.setCornerRadius((density * 2.0f));
    idleStateBg.setColor(0x88888888);
    setBackgroundDrawable(idleStateBg);
  }

  public void setDevState(int state) {
    devState = state;

    float density = getResources().getDisplayMetrics().density;

    // Each call replaces the background with a new drawable that has the same radius and color as
    // the constructors' one.
    GradientDrawable idleStateBg = new GradientDrawable();
    idleStateBg.setCornerRadius((density * 2.0f));
    idleStateBg.setColor(0x88888888);
    setBackgroundDrawable(idleStateBg);
  }
}

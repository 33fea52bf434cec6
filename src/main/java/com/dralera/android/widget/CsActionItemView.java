/*
 * An icon button that tints its inflated icon and, on a long press, shows its content description
 * in a short toast placed near itself. The constructor registers the view as its own long-click
 * listener and sets a selector background. onLongClick works out the view's horizontal center on
 * screen and converts it into an offset for the toast's gravity.
 */
package com.dralera.android.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dralera.android.R;

public class CsActionItemView extends ImageView implements View.OnLongClickListener {

  public CsActionItemView(Context context) {
    this(context, null);
  }

  public CsActionItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public CsActionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setOnLongClickListener(this);
    setBackgroundResource(R.drawable.list_selector);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    Drawable icon = getDrawable();
    if (icon != null) {
      // mutate gives this view its own drawable state, so the multiply filter with 0x8A000000 does
      // not carry over to other users of the same icon resource.
      icon.mutate().setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
    }
  }

  @Override
  public boolean onLongClick(View view) {
    int[] screenPos = new int[2];
    Rect displayFrame = new Rect();
    getLocationOnScreen(screenPos);
    getWindowVisibleDisplayFrame(displayFrame);

    Context context = view.getContext();

    final int width = getWidth();
    final int height = getHeight();
    // This is the horizontal center of the view in screen coordinates.
    int referenceX = screenPos[0] + width / 2;

    //
    // the toast is anchored to the end edge, so in left-to-right layouts the offset is measured
    // from the right side of the screen.
    //
    if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_LTR) {
      referenceX = context.getResources().getDisplayMetrics().widthPixels - referenceX ;
    }

    Toast cheatSheet = Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT);
    // BOTTOM|END places the toast referenceX pixels in from the end edge and height pixels up from
    // the bottom. Example: on a 1080 px wide LTR screen, a 96 px view at x 900 has its center at
    // 948, which gives an offset of 132.
    cheatSheet
        .setGravity(Gravity.BOTTOM|Gravity.END, referenceX, height);
    cheatSheet.show();
    // Returning true consumes the long press.
    return true;
  }
}

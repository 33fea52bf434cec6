/*
 * Sizes the spinner to the width of its currently selected item instead of its widest item. After
 * the normal measure, the selected item's view is measured with the same specs. Its width plus the
 * background's horizontal padding then replaces the measured width, and the height is kept.
 */
package com.dralera.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ContentWrappedSpinner extends AppCompatSpinner {

  private Rect padding = new Rect();

  public ContentWrappedSpinner(Context context) {
    super(context);
  }

  public ContentWrappedSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContentWrappedSpinner(Context ctx, AttributeSet attrs, int defStyle) {
    super(ctx, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int wspec, int hspec) {
    super.onMeasure(wspec, hspec);

    // With no adapter, or with no selection (a negative position), the width from super.onMeasure
    // stays.
    if (getAdapter() != null && getSelectedItemPosition() >= 0) {
      int position = getSelectedItemPosition();

      getAdapter().getItemViewType(position);

      // A null convertView makes the adapter build a fresh view on every measure pass.
      View view = getAdapter().getView(position, null, this);
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if (params == null) {
        // measure needs layout params, so a view without them is given WRAP_CONTENT in both
        // directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      view.measure(wspec, hspec);


      int width = Math.max(0, view.getMeasuredWidth());

      Drawable bkg = getBackground();
      if (bkg != null) {
        bkg.getPadding(padding);
        // Example: a 200 px item with 16 px left and 48 px right background padding gives a width
        // of 264 px.
        width += padding.left + padding.right;
      }

      setMeasuredDimension(width, getMeasuredHeight());
    }
  }
}

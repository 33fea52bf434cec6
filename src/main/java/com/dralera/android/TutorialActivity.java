/*
 * Shows a three-page tutorial in a ViewPager with a row of dot indicators and Next and Done
 * buttons. onCreate builds the pager, registers this activity as page listener and click handler,
 * and adds one dot per page. onPageSelected then highlights the current dot and swaps Next for
 * Done on the last page. Back steps to the previous page and leaves the activity only from the
 * first page. The dot count of 3 must match the adapter's getCount, because onPageSelected indexes
 * dotViews by page position.
 */
package com.dralera.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager;
    private PagerAdapter adapter;
    private View nextButton, doneButton;
    private ImageView[] dotViews;
    private LinearLayout dotLayout;

    @Override
    public final void onPageSelected(int position) {
        // Every dot's image is replaced on each page change, so exactly one dot shows the current
        // indicator.
        for (int i = 0; i < this.dotViews.length; ++i) {
            if (i == position) {
                this.dotViews[position].setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_pageindicator_current));
            } else {
                this.dotViews[i].setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_pageindicator_default));
            }
        }
        // With three dots, only position 2 hides Next and shows Done.
        if ((position + 1) == dotViews.length) {
            nextButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // From the first page, the default back handling runs and leaves the activity.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.done:
                finish();
                break;
            case R.id.next:
                // From page 0 or 1 this moves one page forward; on page 2 Next is hidden and Done
                // finishes instead.
                this.pager.setCurrentItem(this.pager.getCurrentItem() < this.dotViews.length ? pager.getCurrentItem() + 1 : 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_slide);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Registers this activity as a page change listener of the pager
        pager.addOnPageChangeListener(this);

        dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);

        nextButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Must equal SlidePagerAdapter.getCount, since pages and dots are matched by index.
        this.dotViews = new ImageView[3];
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        for (int i = 0; i < this.dotViews.length; ++i) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            this.dotViews[i] = new ImageView(this);
            ImageView view = this.dotViews[i];
            // Dot 0 starts highlighted to match the pager's first page.
            Drawable dot = i == 0 ? android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_pageindicator_current) : android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_pageindicator_default);

            view.setImageDrawable(dot);
            // Converts 4dp to pixels for this screen; at density 2.0 that is 8 pixels, and the int
            // cast drops any fraction.
            float pxOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, metrics);
            // One LayoutParams object is reused for every dot, all with the same margins.
            layoutParams.setMargins((int) pxOffset, 0, (int) pxOffset, 0);
            this.dotLayout.addView(this.dotViews[i], layoutParams);
        }
    }

    private final class SlidePagerAdapter extends FragmentPagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet.
            switch (position) {
                case 0:
                    return new TutorialPage1Fragment();
                case 1:
                    return new TutorialPage2Fragment();
                case 2:
                    return new TutorialPage3Fragment();
            }
            // Positions outside 0 to 2 return null; getCount of 3 keeps the pager from asking for
            // them.
            return null;
        }

        @Override
        public final int getCount() {
            return 3;
        }
    }
}

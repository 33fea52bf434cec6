/*
 * Robolectric tests for two custom widgets, each built in a plain Activity: a config frame
 * inflated from a layout is checked for the alpha it reports after a config edge call, and a
 * spinner given an empty adapter is checked to measure no wider than its padding.
 */
package com.dralera.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dralera.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void cornerFrameLeavesAConfigModeThatNeverStarted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.corner_config);
        CornerConfigFrame frame = (CornerConfigFrame) activity.findViewById(R.id.trigger_area_config_frame);
        // A seek bar let go of with no touch started on it before
        frame.setConfigEdge(0);
        assertEquals(50, frame.getEdgeConfigAlpha());
    }

    @Test
    public void spinnerWithAnEmptyListMeasuresToItsPadding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the spinner is constructed, because a view reads its theme
        // attributes when it is built.
        activity.setTheme(R.style.Theme_AppCompat);
        ContentWrappedSpinner spinner = new ContentWrappedSpinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new ArrayList<String>()));
        // UNSPECIFIED used as a whole spec means size 0 with no limit, so with no items to
        // measure, only the left and right padding can remain in the width.
        spinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(spinner.getPaddingLeft() + spinner.getPaddingRight(), spinner.getMeasuredWidth());
    }
}

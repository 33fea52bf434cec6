/*
 * Walks the three-page tutorial through its Next, Back and Done controls and checks after each
 * step that the pager's page, the highlighted indicator dot and the button visibility agree. The
 * helper scans the dot row for the single dot painted in the current colour, which ties the
 * indicator to the pager's index.
 */
package com.dralera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Opaque ARGB fill that marks the current dot; any other dot must have a different colour for
     * currentDot to tell them apart.
     */
    private static final int CURRENT = 0xFF1976D2;

    /**
     * Returns the index of the dot filled with CURRENT, or -1 if none is, and fails as soon as a
     * second dot matches; each child of the row must be an ImageView holding a GradientDrawable,
     * or the casts throw.
     */
    private static int currentDot(TutorialActivity activity) {
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.dotLayout);
        int current = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable dot = (GradientDrawable) ((ImageView) dots.getChildAt(i)).getDrawable();
            if (dot.getColor().getDefaultColor() == CURRENT) {
                assertEquals("one current dot", -1, current);
                current = i;
            }
        }
        return current;
    }

    @Test
    public void nextDoneAndBackWalkThePages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View next = activity.findViewById(R.id.next);
        View done = activity.findViewById(R.id.done);

        // Three dots, one per page, with the first highlighted and only Next shown on the first
        // page.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.dotLayout)).getChildCount());
        assertEquals(0, currentDot(activity));
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, done.getVisibility());

        next.performClick();
        // The page change is posted, so the looper must be idled before the pager and the dots are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, currentDot(activity));
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, currentDot(activity));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());

        // On a page past the first, Back steps the pager back one page and leaves the activity
        // open.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, currentDot(activity));
        assertFalse(activity.isFinishing());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done closes the tutorial at once, so no idle is needed before isFinishing is checked.
        done.performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Draws a GestureView with corner marks and the gesture code 124 into a 64x64 ARGB bitmap, using
 * Robolectric's native graphics mode. It then checks that two draws in a row give identical
 * pixels, so drawing one frame must not change what the next frame shows.
 */
package com.dralera.android.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.dralera.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** The gesture picture of the list and the action editor, drawn with real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureViewTest {

    /**
     * Each call draws into a fresh bitmap, so two results can be compared pixel by pixel with
     * sameAs.
     */
    private static Bitmap frame(GestureView view) {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void nextFrameDrawsTheSameCornerMarksAndGesture() {
        GestureView view = new GestureView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.showCorners, "true").build());
        view.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        view.setGestureCode("124");
        // Layout gives the view its 64x64 bounds before the first draw; the layout params alone do
        // not size it.
        view.layout(0, 0, 64, 64);
        assertTrue(frame(view).sameAs(frame(view)));
    }
}

/*
 * Starts the app the way a launcher would, from the package manager's launch intent for this
 * package, draws the resulting window into a PNG under target and prints each visible non-empty
 * text on screen. The texts gathered by the recursive walk are then checked for the gesture
 * command title, which shows that the main screen came up.
 */
package com.dralera.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity as Android does, writes a picture of the
 * screen to target/start-screen.png and prints the texts it shows. Run: mvn test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherActivityShowsMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's MAIN/LAUNCHER entry, so the test follows whichever
        // activity the manifest names; its component's class name is loaded to build that
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible in order; idling the main
        // looper afterwards runs work the activity posted while starting.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a width or
        // height of zero, so the window must have been measured by this point.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target", "start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + out.getAbsolutePath());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The failure message is the whole list, so a miss shows what the screen held.
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.gesture_command_title)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, since its children are not shown
        // either; texts are added in depth-first order, parent before children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

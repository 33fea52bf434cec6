/*
 * Puts forty launcher apps into the package manager and drives the app drawer in its two modes:
 * launch mode, which pages the apps by label, starts a tapped app and offers a long-press menu,
 * and choose mode, which hands the tapped app's intent back as the activity result. Tests open the
 * activity through open, which sets it up and drains the main looper; icon and choose then find
 * views by walking the view tree and the window manager's windows.
 */
package com.dralera.android.allApps;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllAppsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a downloaded app with one launcher activity, PKG.Main, labelled label */
    public static void install(String pkg, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        shadowOf(pm).addOrUpdateActivity(activity);
        // The MAIN/LAUNCHER filter is what makes the activity answer a launcher query, so the
        // drawer can list it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    @Before
    public void installApps() {
        // AsyncTask bodies run inline on the calling thread, so loading work finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Apps go in from 40 down to 1, so the drawer's order cannot come from install order; the
        // zero-padded labels, App 01 to App 40, sort by text the same way as by number.
        for (int i = 40; i > 0; i--) {
            install("org.app" + i, String.format("App %02d", i));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<? extends AllAppsActivity> open(Class<? extends AllAppsActivity> type, Intent intent) {
        ActivityController<? extends AllAppsActivity> controller = Robolectric.buildActivity(type, intent).setup();
        // Draining the looper after setup lets posted work reach the views before the test reads
        // them.
        idle();
        return controller;
    }

    /** The drawer as the gesture action "all apps" starts it */
    private ActivityController<? extends AllAppsActivity> openDrawer() throws Exception {
        // Action type 5 with argument "3" starts AllAppsActivity, as utilitiesRun in
        // ActionUtilsTest also checks; the intent it queued is used to build the drawer.
        ActionUtils.performAction(app, 5, "3", "01");
        return open(AllAppsActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** The views of the given type under root, in order */
    private static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static BubbleTextView icon(Activity activity, String title) {
        for (BubbleTextView icon : find(activity.findViewById(R.id.apps_pane), BubbleTextView.class)) {
            if (icon.getText().toString().equals(title)) {
                return icon;
            }
        }
        throw new AssertionError(title);
    }

    /** Taps the item at position in the popup menu last shown over the activity */
    public static void choose(Activity activity, int position) {
        // The popup is taken to be the most recently added window, and its first ListView holds
        // the menu items.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class).get(0);
        // getChildAt(position) needs the item to exist as a laid-out child row, so position must
        // be one of the shown rows.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A tap in choose mode hands back the app's intent and starts nothing */
    private static void assertChooses(AllAppsActivity activity) {
        BubbleTextView icon = icon(activity, "App 07");
        // In choose mode a long press is not consumed, so no menu opens.
        assertFalse(icon.performLongClick());
        icon.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new ComponentName("org.app7", "org.app7.Main"), shadowOf(activity).getResultIntent().getComponent());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchModeListsAppsByLabelInPagesAndTapStartsTheApp() throws Exception {
        AllAppsActivity activity = openDrawer().get();
        AppsPagedView pane = (AppsPagedView) activity.findViewById(R.id.apps_pane);
        DeviceProfile grid = AppCache.getInstance().grid.profile;
        // Page capacity is columns times rows of the shared DeviceProfile, so the test follows
        // whatever grid the profile gives.
        int perPage = grid.numColumns * grid.numRows;
        // Two full pages must fit within the 40 installed apps, or the second-page checks below
        // would run past the list.
        assertTrue(perPage * 2 < 40);
        // The pages hold 41 entries, one more than installed here; with a 4 by 4 grid, for
        // example, 41 / 16 rounds up to 3 pages.
        assertEquals((int) Math.ceil(41 / (double) perPage), pane.getPageCount());
        List<BubbleTextView> firstPage = find(pane.getChildAt(0), BubbleTextView.class);
        assertEquals(perPage, firstPage.size());
        for (int i = 0; i < perPage; i++) {
            assertEquals(String.format("App %02d", i + 1), firstPage.get(i).getText().toString());
        }

        // A swipe to the left shows the next page
        long time = SystemClock.uptimeMillis();
        int y = pane.getHeight() / 2;
        // A drag from 10 px inside the right edge to 10 px from the left, with events 50 ms apart,
        // moves the pane to the next page.
        float[] xs = {pane.getWidth() - 10, pane.getWidth() / 2, 10, 10};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            pane.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, actions[i], xs[i], y, 0));
        }
        // A second of looper time lets the page settle before the current page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pane.getCurrentPage());
        List<BubbleTextView> secondPage = find(pane.getChildAt(1), BubbleTextView.class);
        // The second page continues where the first stopped, from App perPage+1 to App 2·perPage.
        assertEquals(String.format("App %02d", perPage + 1), secondPage.get(0).getText().toString());
        assertEquals(String.format("App %02d", perPage * 2), secondPage.get(perPage - 1).getText().toString());

        icon(activity, "App 07").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.app7", "org.app7.Main"), started.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOffersAppInfoStorePageAndUninstall() throws Exception {
        AllAppsActivity activity = openDrawer().get();
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_VIEW, Intent.ACTION_DELETE};
        // Expected data per item: the package URI for app details, a market details link, and the
        // package URI with the activity class as fragment for uninstall.
        String[] data = {"package:org.app7", "market://details?id=org.app7", "package:org.app7#org.app7.Main"};
        for (int i = 0; i < 3; i++) {
            // The long press is repeated each round, so the menu is opened again before each item
            // is chosen.
            assertTrue(icon(activity, "App 07").performLongClick());
            idle();
            choose(activity, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            assertEquals(data[i], started.getDataString());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUninstalledAppLeavesTheDrawer() throws Exception {
        AllAppsActivity activity = openDrawer().get();
        // The package leaves the package manager before the broadcast is sent, so whatever the
        // drawer reads after the broadcast no longer lists it.
        shadowOf(app.getPackageManager()).removePackage("org.app7");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "org.app7", null)));
        idle();
        for (BubbleTextView icon : find(activity.findViewById(R.id.apps_pane), BubbleTextView.class)) {
            assertFalse(icon.getText().toString().equals("App 07"));
        }
        // App 08 must still be found, so the removal took out one app and not the whole list.
        icon(activity, "App 08");
    }

    @Test
    public void chooseModeReturnsTheTappedAppsIntent() {
        // As the action editor starts it, for a result
        Intent intent = new Intent(app, ChooseAppActivity.class)
                .putExtra(AllAppsActivity.EXTRA_REQUEST_TYPE, AllAppsActivity.MODE_CHOOSE);
        // ChooseAppActivity is opened with MODE_CHOOSE as the action editor does, and its title
        // becomes the choose label.
        AllAppsActivity activity = open(ChooseAppActivity.class, intent).get();
        assertEquals(app.getString(R.string.choose_app_label), activity.getTitle().toString());
        assertChooses(activity);
    }

    @Test
    public void anIntentArrivingWhileOpenTakesEffect() throws Exception {
        ActivityController<? extends AllAppsActivity> drawer = openDrawer();
        // The drawer is already open in launch mode; a choose-mode intent delivered through
        // newIntent must switch the same instance to choose mode.
        drawer.newIntent(new Intent(app, AllAppsActivity.class)
                .putExtra(AllAppsActivity.EXTRA_REQUEST_TYPE, AllAppsActivity.MODE_CHOOSE));
        idle();
        assertChooses(drawer.get());
    }
}

/*
 * Provides shared helpers and service-level tests: the app is started as a user would start it,
 * gestures and preferences are stored through DbIntentService, strokes are drawn across the corner
 * windows and command broadcasts are sent to the service. The tests then check windows, the
 * gesture registry, the notification, settings and billing results. The helpers are public and
 * static so HudTest reuses them; draw, panel and cornerWindows depend on a service returned by
 * start() or on its attached windows. Database requests sit in Robolectric's started-service queue
 * until runDb executes them, and broadcasts and posted work only run when idle drains the main
 * looper.
 */
package com.dralera.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.vending.billing.InAppBillingService;
import com.dralera.android.GestureRegistry;
import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.config.ActionConfigActivity;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.db.OmniLauncherDatabase;
import com.dralera.android.gesture.GestureTracker;
import com.dralera.android.hud.HudPanel;
import com.dralera.android.receiver.CsBroadcastReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsServiceTest {
    /** Screen points inside each corner region (320x470 px at density 1): BL, BR, TL, TR. */
    public static final float[][] CORNER = {{5, 465}, {315, 465}, {5, 5}, {315, 5}};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the DbIntentService requests started so far, as Android would, and drops the rest. */
    public static void runDb() {
        try {
            // onHandleIntent is protected in IntentService, so it is looked up on that class and
            // made accessible, then invoked on a freshly created DbIntentService for each request,
            // so the work runs on the test thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Pops every started-service intent, so any other service started so far, such as
            // CsService, leaves the queue; only explicit DbIntentService intents are executed.
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && DbIntentService.class.getName().equals(i.getComponent().getClassName())) {
                    handle.invoke(Robolectric.buildService(DbIntentService.class, i).create().get(), i);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so callers need no throws clause.
            throw new AssertionError(e);
        }
        // Draining the main looper afterwards delivers anything the requests posted or broadcast.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pref(int type, String value) {
        // The preference goes through the service path and runDb executes it at once, so it is
        // stored before the next step.
        ActionUtils.savePrefViaService(app(), type, value);
        runDb();
    }

    /** Stores a gesture as the editor does (DbIntentService 0). */
    public static void gesture(String code, int type, String args) {
        // dbReqType 0 stores a new gesture with its code, action type and arguments; the update
        // test below uses 1 with a primaryId.
        Intent i = new Intent(app(), DbIntentService.class).putExtra("dbReqType", 0)
                .putExtra("gestureCode", code).putExtra("actionType", type).putExtra("actionArgs", args);
        app().startService(i);
        runDb();
    }

    /** Starts the app as the user does; MainActivity starts the service. */
    public static CsService start() {
        // Grants the overlay permission before MainActivity runs, so the app can go on to start
        // the service.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // peek leaves the intent in the queue; the runDb call below drains it along with any
        // database requests.
        Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals(CsService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the start intent with no flags and start id 1.
        CsService svc = Robolectric.buildService(CsService.class, started).create().startCommand(0, 1).get();
        // Lists the service as running in ActivityManager, so queries for running services see it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Executes any database requests started while the activity and service were created,
        // before the test goes on.
        runDb();
        return svc;
    }

    public static List<View> windows() {
        // Views currently added to the window manager; a corner counts as shown only while its
        // views are in this list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public static void touch(View view, int action, float[] at) {
        // Down time and event time are both the current uptime; with the paused looper the clock
        // does not move between calls, so all events of one stroke share a timestamp.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    /** Draws a stroke from corner `from` through the given corners; the touches go to the corner's view. */
    public static void draw(CsService svc, int from, int... through) {
        // All events of the stroke go to the first view of the starting corner, even at points
        // inside other corners, so that view has to track the whole stroke.
        View view = svc.hud.corners[from].views[0];
        touch(view, MotionEvent.ACTION_DOWN, CORNER[from]);
        // at starts at the origin corner, so a stroke with no through corners lifts where it
        // started.
        float[] at = CORNER[from];
        for (int corner : through) {
            at = CORNER[corner];
            touch(view, MotionEvent.ACTION_MOVE, at);
        }
        touch(view, MotionEvent.ACTION_UP, at);
        // Idling lets the service act on the finished stroke, for example launching an action or
        // opening the panel.
        idle();
    }

    static int cornerWindows(CsService svc, int corner) {
        int n = 0;
        // The tests expect 2 while a corner is shown and 0 while it is hidden.
        for (View v : svc.hud.corners[corner].views) if (windows().contains(v)) n++;
        return n;
    }

    static void send(int type, Intent extras) {
        // Sends the service command broadcast, limited to this package; gesture_svc_req_type
        // selects the command and the remaining extras are its arguments.
        app().sendBroadcast(extras.setAction("com.dralera.android.SVC_CMD").setPackage(app().getPackageName())
                .putExtra("gesture_svc_req_type", type));
        idle();
    }

    @Test
    public void startFromMainActivityShowsCornersLoadsGesturesAndBuildsAppList() {
        pref(2, "false");
        pref(5, "false");
        // With these two preferences stored before start, corners 0 and 2 are expected to show
        // both views and corner 3 none.
        gesture("0134", 5, "1");
        CsService svc = start();

        Notification notice = shadowOf(svc).getLastForegroundNotification();
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, notice.priority);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, cornerWindows(svc, 0));
        assertEquals(2, cornerWindows(svc, 2));
        assertEquals(0, cornerWindows(svc, 3));
        // The gesture saved before start is in the registry, so the service loads stored gestures
        // when it starts.
        assertEquals(5, GestureRegistry.getInstance().findNode("0134").value.actionType);
        // A non-empty allApps table shows that starting also built the app list.
        assertTrue(DatabaseUtils.queryNumEntries(OmniLauncherDatabase.getInstance(app()).getReadableDatabase(), "allApps") > 0);
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsSet() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Before preference 3 is set to true the boot broadcast starts nothing; after it is set,
        // the same broadcast starts CsService.
        new CsBroadcastReceiver().onReceive(app(), boot);
        assertNull(shadowOf(app()).getNextStartedService());
        pref(3, "true");
        new CsBroadcastReceiver().onReceive(app(), boot);
        assertEquals(CsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedGestureRunsItsActionWithFeedback() {
        pref(1, "2");
        // The action argument is the app's own launch intent as a URI string, so running the
        // gesture starts MainActivity.
        gesture("013", 0, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).toUri(0));
        CsService svc = start();
        // Marks the beep as loaded so that a play request on the sound pool is recorded.
        shadowOf(CsService.soundPool).notifyResourceLoaded(R.raw.beep, true);
        // The running total before the stroke; running the gesture must add exactly one.
        int count = ActionUtils.getTotalCount();
        draw(svc, 0, 2);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(CsService.soundPool).wasResourcePlayed(R.raw.beep));
        assertEquals(count + 1, ActionUtils.getTotalCount());
    }

    @Test
    public void unknownGestureOpensEditorAndSavingTellsService() {
        CsService svc = start();
        // This stroke gives the code 012, which nothing is bound to yet, so the service opens the
        // editor with actionConfigType 0.
        draw(svc, 0, 1);
        Intent editor = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActionConfigActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("actionConfigType", -1));
        assertNull(GestureRegistry.getInstance().findNode("012"));
        // The editor is built from the exact intent the service started, so it receives the drawn
        // code.
        ActionConfigActivity activity = Robolectric.buildActivity(ActionConfigActivity.class, editor).setup().get();
        idle();
        ((Spinner) activity.findViewById(R.id.actionType)).setSelection(2);
        idle();
        // Create sends the save as a DbIntentService request; runDb executes it, and the running
        // registry has to pick it up.
        activity.findViewById(R.id.create).performClick();
        runDb();
        assertEquals(2, GestureRegistry.getInstance().findNode("012").value.actionType);
    }

    @Test
    public void gestureCommandsChangeTheRunningRegistry() {
        gesture("013", 5, "1");
        gesture("0134", 5, "1");
        CsService svc = start();
        // dbReqType 1 with primaryId -1 updates gesture 013, and the running registry must show
        // the new arguments without a restart.
        app().startService(new Intent(app(), DbIntentService.class).putExtra("dbReqType", 1).putExtra("primaryId", -1L)
                .putExtra("gestureCode", "013").putExtra("actionType", 2).putExtra("actionArgs", "3"));
        runDb();
        assertEquals("3", GestureRegistry.getInstance().findNode("013").value.actionArgs);
        // Command 4 sets a gesture's privilege mode in the registry.
        send(4, new Intent().putExtra("gestureCode", "013").putExtra("privilegeMode", 1));
        assertEquals(1, GestureRegistry.getInstance().findNode("013").value.privilegeMode);
        // Command 3 removes the listed codes and must tolerate a null entry. 013 keeps its node
        // with a null value because 0134 still passes through it; removing 0134, which has nothing
        // below it, removes the node entirely.
        send(3, new Intent().putExtra("gestureCode", new String[] {"013", null}));
        assertNull(GestureRegistry.getInstance().findNode("013").value);
        assertNotNull(GestureRegistry.getInstance().findNode("0134").value);
        send(3, new Intent().putExtra("gestureCode", new String[] {"0134"}));
        assertNull(GestureRegistry.getInstance().findNode("0134"));
    }

    @Test
    public void settingCommandsChangeTheRunningService() {
        CsService svc = start();
        // Right after start the notification has minimum priority; command 6 with hideStatusIcon
        // false raises it to default.
        assertEquals(NotificationCompat.PRIORITY_MIN, shadowOf(svc).getLastForegroundNotification().priority);
        send(6, new Intent().putExtra("hideStatusIcon", false));
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, shadowOf(svc).getLastForegroundNotification().priority);
        // Preference 6 set to false takes corner 0's views off the screen, and true puts both
        // back.
        pref(6, "false");
        assertEquals(0, cornerWindows(svc, 0));
        pref(6, "true");
        assertEquals(2, cornerWindows(svc, 0));
        send(14, new Intent().putExtra("hapticFeedback", false));
        assertFalse(CsService.hapticFeedback);
        send(15, new Intent().putExtra("soundFeedback", 1));
        assertNotNull(CsService.soundPool);
        // Commands 16 and 17 turn off error reporting and analytics; the reporter's enabled field
        // is private, so it is read by reflection.
        send(16, new Intent().putExtra("acraEnabled", false));
        assertFalse((Boolean) ReflectionHelpers.getField(ACRA.getErrorReporter(), "enabled"));
        send(17, new Intent().putExtra("googleAnalyticsEnabled", false));
        assertTrue(GoogleAnalytics.getInstance(app()).getAppOptOut());
        // With circle animation and gesture trail off, a touch down must leave the circle reveal
        // invisible and record no new trail samples.
        send(18, new Intent().putExtra("circleAnimation", false));
        send(19, new Intent().putExtra("gestureTrail", false));
        // The sample count before the touch; it must not grow.
        int samples = GestureTracker.getInstance().sampler.timestamps.size;
        touch(svc.hud.corners[0].views[0], MotionEvent.ACTION_DOWN, CORNER[0]);
        idle();
        assertEquals(View.INVISIBLE, panel().findViewById(R.id.circleReveal).getVisibility());
        assertEquals(samples, GestureTracker.getInstance().sampler.timestamps.size);
    }

    public static HudPanel panel() {
        // Finds the HUD panel as the parent of the circleReveal view in any attached window, or
        // returns null when no window holds one.
        for (View v : windows()) {
            View found = v.findViewById(R.id.circleReveal);
            if (found != null) return (HudPanel) found.getParent();
        }
        return null;
    }

    @Test
    public void cornerDialogMovesAreaLiveSavesAndRestores() {
        CsService svc = start();
        // Command 9 opens the corner-area dialog for corner 0; the test expects it to be 320 px
        // wide, the full screen width.
        send(9, new Intent().putExtra("cornerIdx", 0));
        assertEquals(320, svc.cornerDialog.getWindow().getAttributes().width);
        SeekBar width = (SeekBar) svc.cornerDialog.findViewById(R.id.trigger_width_seekbar);
        // Moving the width bar to its maximum applies 60 px to corner 0 at once, both in the area
        // metrics and in the view's layout params, before anything is saved.
        width.setProgress(width.getMax());
        assertEquals(60, svc.hud.getAreaMetrics(0)[1]);
        assertEquals(60, svc.hud.corners[0].views[0].getLayoutParams().width);
        svc.cornerDialog.findViewById(R.id.btn_positive).performClick();
        idle();
        // Positive saves and closes the dialog, which clears the field.
        assertNull(svc.cornerDialog);
        int[] saved = svc.hud.getAreaMetrics(0);
        // A new service instance reads the saved width of 60 back from storage.
        assertEquals(60, Robolectric.buildService(CsService.class).create().get().hud.getAreaMetrics(0)[1]);

        send(9, new Intent().putExtra("cornerIdx", 0));
        ((SeekBar) svc.cornerDialog.findViewById(R.id.start_edge_seekbar)).setProgress(0);
        assertEquals(0, svc.hud.getAreaMetrics(0)[2]);
        // Cancel must undo the live start-edge change to 0 and bring back the metrics saved
        // earlier.
        svc.cornerDialog.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertArrayEquals(saved, svc.hud.getAreaMetrics(0));
    }

    @Test
    public void cornerDialogClosedUnsavedAfterAnEarlierSaveRestores() {
        CsService svc = start();
        send(9, new Intent().putExtra("cornerIdx", 1));
        // Saves corner 1 once, unchanged, so the later close has saved metrics to restore.
        svc.cornerDialog.findViewById(R.id.btn_positive).performClick();
        idle();
        int[] saved = svc.hud.getAreaMetrics(1);
        send(9, new Intent().putExtra("cornerIdx", 1));
        ((SeekBar) svc.cornerDialog.findViewById(R.id.trigger_width_seekbar)).setProgress(0);
        // Screen off closes the open dialog without saving, and the area goes back to the saved
        // metrics.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(svc.cornerDialog);
        assertArrayEquals(saved, svc.hud.getAreaMetrics(1));
    }

    @Test
    public void screenOffHidesCornersAndScreenOnShowsThem() {
        CsService svc = start();
        // Screen off removes both views of all four corners, and screen on adds them back.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        for (int i = 0; i < 4; i++) assertEquals(0, cornerWindows(svc, i));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        for (int i = 0; i < 4; i++) assertEquals(2, cornerWindows(svc, i));
    }

    static void foreground(String pkg) {
        // Adds a usage record that makes pkg the most recently used app, then advances the main
        // looper 3 s so any delayed foreground check the service posted can run.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void blacklistedAppInFrontHidesTheHud() {
        // Stores com.example.game as blacklisted before the service starts.
        ActionUtils.savePrefMap(app().getContentResolver(), new HashMap<String, Boolean>(
                Collections.singletonMap("com.example.game", true)));
        CsService svc = start();
        foreground("com.example.game");
        assertEquals(0, cornerWindows(svc, 0));
        foreground("com.example.mail");
        assertEquals(2, cornerWindows(svc, 0));
        foreground("com.example.game");
        // Command 11 replaces the blacklist; an empty map shows the corners again at once, even
        // with the game still in front.
        send(11, new Intent().putExtra("blacklist", new HashMap<String, Boolean>()));
        assertEquals(2, cornerWindows(svc, 0));
    }

    @Test
    public void updatedAppStaysOnBlacklistAndRemovedAppLeavesIt() {
        ActionUtils.savePrefMap(app().getContentResolver(), new HashMap<String, Boolean>(
                Collections.singletonMap("com.example.game", true)));
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game"));
        // A removal with EXTRA_REPLACING true is an update, so the entry must stay; a plain
        // removal drops it.
        new CsBroadcastReceiver().onReceive(app(), new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(ActionUtils.loadPrefMap(app().getContentResolver()).containsKey("com.example.game"));
        new CsBroadcastReceiver().onReceive(app(), removed);
        assertFalse(ActionUtils.loadPrefMap(app().getContentResolver()).containsKey("com.example.game"));
    }

    @Test
    public void purchaseCheckRefusesPurchasesSignedForAnotherKey() throws Exception {
        CsService svc = start();
        // Adds two purchases whose signature must fail verification, so neither may unlock
        // anything.
        InAppBillingService.addPurchase("all_gesture_cmd_types", "{\"productId\":\"all_gesture_cmd_types\"}", "c2lnbmVk");
        InAppBillingService.addPurchase("toggle_cmd_type", "{\"productId\":\"toggle_cmd_type\"}", "c2lnbmVk");
        // Command 8 starts the billing check; serviceBound is true straight away.
        send(8, new Intent());
        assertTrue(svc.serviceBound);
        // Polls for up to 30 s of real time, idling the looper each step, until the check running
        // off the main thread unbinds.
        for (int i = 0; i < 3000 && svc.serviceBound; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(svc.serviceBound);
        // runDb executes any preference writes the check queued; the test expects preferences 9
        // and 11 to stay unset.
        runDb();
        SparseArray<String> prefs = ActionUtils.loadAllPrefs(app());
        assertNull(prefs.get(9));
        assertNull(prefs.get(11));
    }
}

/*
 * Tests the settings and feedback screens reached from MainActivity, and BlackListActivity: each
 * control must store its pref and tell the gesture service through a SVC_CMD broadcast. Before
 * each test, ActivityManager reports CsService as running and AsyncTasks run inline, so work tied
 * to either finishes within the tap. Rows are found by their title text, broadcasts by their
 * request type, and CsServiceTest.runDb() drains the queued database requests before a pref is
 * read back. Apps and dialog choices come from AllAppsActivityTest helpers.
 */
package com.dralera.android.config;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivityTest;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.service.CsService;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import com.dralera.android.service.CsServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serviceRuns() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, CsService.class);
        // setServices replaces the whole list of running services, so CsService is the only one
        // reported.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        // Runs AsyncTask background work on the calling thread, so its result is in place once the
        // main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The app's start, then a tap on one of the main screen's rows */
    private MainActivity open(int rowId) {
        // start() has already popped the overlay request, so any started activity seen later comes
        // from this tap or later ones.
        MainActivity activity = MainScreenTest.start();
        activity.findViewById(rowId).performClick();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(MainActivity activity, int titleId) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.fragment_container);
        // Linear search of the container's children by title text. Every child must hold an
        // R.id.title TextView, or the cast or a null dereference fails first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().equals(activity.getString(titleId))) {
                return rows.getChildAt(i);
            }
        }
        // Carries the missing title, so a failure names the row that could not be found.
        throw new AssertionError(activity.getString(titleId));
    }

    /** The last SVC_CMD broadcast of the given type */
    private Intent told(int type) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up over the whole test, so scanning from the end returns the newest one.
        // The default of -1 never equals a requested type, so a broadcast without the extra never
        // matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.dralera.android.SVC_CMD".equals(sent.get(i).getAction())
                    && sent.get(i).getIntExtra("gesture_svc_req_type", -1) == type) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no SVC_CMD " + type);
    }

    @Test
    public void togglesSavePrefsAndTellTheService() throws Exception {
        MainActivity activity = open(R.id.settings);
        // Each entry holds the title string, the pref type, the SVC_CMD type and the extra name. A
        // null extra checks only the stored pref. For example, the haptic row must store the
        // flipped value under pref 0 and send it as hapticFeedback in type 14.
        Object[][] toggles = {
                {R.string.haptic_feedback_title, 0, 14, "hapticFeedback"},
                {R.string.circle_anim_title, 17, 18, "circleAnimation"},
                {R.string.general_hide_service_icon, 2, 6, "hideStatusIcon"},
                {R.string.show_gesture_trail, 19, 19, "gestureTrail"},
                {R.string.start_on_boot_title, 3, -1, null},
        };
        for (Object[] toggle : toggles) {
            View row = row(activity, (Integer) toggle[0]);
            // Expects the opposite of the current check state, so the test holds whatever default
            // each pref starts with.
            boolean on = !((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            row.performClick();
            CsServiceTest.runDb();
            assertEquals(Boolean.toString(on), ActionUtils.loadPrefValue(app, (Integer) toggle[1]));
            if (toggle[3] != null) {
                // The default of !on makes a missing extra fail.
                assertEquals(on, told((Integer) toggle[2]).getBooleanExtra((String) toggle[3], !on));
            }
        }

        row(activity, R.string.sound_feedback_title).performClick();
        idle();
        // Picks the third choice of the sound dialog. It is stored as "2" under pref 1 and sent as
        // an int in type 15, and the row summary changes to the gesture start/end text.
        AllAppsActivityTest.choose(activity, 2);
        CsServiceTest.runDb();
        assertEquals("2", ActionUtils.loadPrefValue(app, 1));
        assertEquals(2, told(15).getIntExtra("soundFeedback", -1));
        assertEquals(activity.getString(R.string.sound_feedback_gesture_start_end),
                ((TextView) row(activity, R.string.sound_feedback_title).findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void cornersSaveTheirStateAndTheGearAsksForTheDialog() throws Exception {
        MainActivity activity = open(R.id.settings);
        View bottomRight = row(activity, R.string.br_area_pref_title);
        // Tapping the gear only asks the service to show the corner's dialog; the bottom-right row
        // sends cornerIdx 1.
        bottomRight.findViewById(R.id.setting).performClick();
        assertEquals(1, told(9).getIntExtra("cornerIdx", -1));

        // Tapping the row itself switches the corner off. Pref 7 becomes "false", the service gets
        // a switch command with cornerState false, and the gear is disabled.
        bottomRight.performClick();
        CsServiceTest.runDb();
        assertEquals("false", ActionUtils.loadPrefValue(app, 7));
        Intent corner = told(9);
        assertEquals(1, corner.getIntExtra("cornerIdx", -1));
        assertTrue(corner.getBooleanExtra("switch", false));
        assertFalse(corner.getBooleanExtra("cornerState", true));
        assertFalse(bottomRight.findViewById(R.id.setting).isEnabled());
    }

    @Test
    public void blacklistRowAsksForUsageAccessFirst() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED leaves the app without usage access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = open(R.id.settings);
        // Lets work the screen posted with a delay of up to a second run before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(activity, R.string.blacklist_title).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.usage_access_permission), ShadowToast.getTextOfLatestToast());

        // Granting usage access and idling again turns the same tap into a start of
        // BlackListActivity.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(activity, R.string.blacklist_title).performClick();
        assertEquals(BlackListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private BlackListActivity blacklist() {
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class,
                new Intent(app, BlackListActivity.class)).setup().get();
        // Idling runs work the activity posted after creation, so the list rows exist when they
        // are read.
        idle();
        return activity;
    }

    @Test
    public void blacklistOkSavesAndTellsTheServiceCancelKeeps() {
        AllAppsActivityTest.install("org.zeta", "Zeta");
        AllAppsActivityTest.install("org.alpha", "Alpha");
        BlackListActivity activity = blacklist();
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> labels = new ArrayList<String>();
        // Reads only the visible children, so both installed apps must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Alpha comes before Zeta although it was installed second, so the list is sorted by
        // label; the label list serves as the failure message.
        assertTrue(labels.toString(), labels.indexOf("Alpha") >= 0 && labels.indexOf("Alpha") < labels.indexOf("Zeta"));
        int zeta = labels.indexOf("Zeta");
        // Each row shows the app icon as its left compound drawable, backed by a bitmap.
        assertNotNull(((BitmapDrawable) ((TextView) list.getChildAt(zeta)).getCompoundDrawables()[0]).getBitmap());
        shadowOf(list).performItemClick(zeta);
        // OK stores the checked packages as a map of package to true and sends the same map with
        // type 11, then finishes.
        activity.findViewById(R.id.ok).performClick();
        HashMap<String, Boolean> saved = ActionUtils.loadPrefMap(app.getContentResolver());
        assertEquals(Collections.singletonMap("org.zeta", true), saved);
        assertEquals(saved, told(11).getSerializableExtra("blacklist"));
        assertTrue(activity.isFinishing());

        activity = blacklist();
        list = (ListView) activity.findViewById(R.id.list);
        // The reopened list restores the saved check. Index zeta is reused because the same sort
        // puts the rows in the same order.
        assertTrue(list.isItemChecked(zeta));
        shadowOf(list).performItemClick(zeta);
        activity.findViewById(R.id.cancel).performClick();
        // Cancel after unchecking leaves the stored map as it was.
        assertEquals(saved, ActionUtils.loadPrefMap(app.getContentResolver()));
    }

    @Test
    public void feedbackMailsAndPrivacyTogglesSetTheirFlags() {
        MainActivity activity = open(R.id.feedback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(activity, R.string.problems_feedback).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        // Both privacy switches are kept in the acra_prefs file: crash reports under acra.disable
        // and tracking under ga.tracking.
        SharedPreferences prefs = app.getSharedPreferences("acra_prefs", Context.MODE_PRIVATE);
        row(activity, R.string.auto_bug_report_title).performClick();
        assertTrue(prefs.getBoolean("acra.disable", false));
        assertFalse(told(16).getBooleanExtra("acraEnabled", true));

        row(activity, R.string.ga_tracking_title).performClick();
        assertFalse(prefs.getBoolean("ga.tracking", true));
        // Turning tracking off also sets the Google Analytics app-wide opt-out.
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        assertFalse(told(17).getBooleanExtra("googleAnalyticsEnabled", true));
    }
}

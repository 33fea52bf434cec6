/*
 * Calls ActionUtils.performAction with the application context for each action type and checks
 * what it starts, what system state it changes and what text it returns. Each call passes a type,
 * an argument string and a third string; before a call the tests fake installed apps, the
 * keyguard, permissions, cameras and usage statistics through Robolectric shadows, and afterwards
 * read started activities back from the application's shadow one at a time.
 */
package com.dralera.android.cache;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dralera.android.DismissLsSupActivity;
import com.dralera.android.PermissionSupActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivity;
import com.dralera.android.config.CommandItem;
import com.dralera.android.config.PermissionReqActivity;
import com.dralera.android.receiver.CsDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The actions a gesture runs, called as the HUD and the side menu call them (a non-activity
 * context).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an app whose one activity takes the filter; returns an intent for it. */
    private Intent install(String pkg, String permission, String action, String category, String type) throws Exception {
        // The activity's permission field makes starting it require that permission, which the
        // camera test depends on.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).permission = permission;
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // makeMainActivity gives an ACTION_MAIN intent with the launcher category for the
        // component; tests pass it on as a URI string.
        return Intent.makeMainActivity(main);
    }

    private Intent nextStarted() {
        // Each call takes one entry off the application's queue of started activities, so null
        // means nothing further was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(int label, int state) {
        // Builds the "label: state" text the toggle actions return.
        return app.getString(label) + ": " + app.getString(state);
    }

    @Test
    public void appAndShortcutStartTheirTarget() throws Exception {
        Intent mail = install("com.example.mail", null, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // Type 0 starts the app given as an intent URI, and the started intent carries
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
        ActionUtils.performAction(app, 0, mail.toUri(0), "012");
        Intent started = nextStarted();
        assertEquals(mail.getComponent(), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0);

        // an insecure keyguard is up: the shortcut goes through DismissLsSupActivity
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode and a locked keyguard are both set, so type 1 routes the shortcut
        // through DismissLsSupActivity instead of starting it directly.
        shadowOf(km).setinRestrictedInputMode(true);
        shadowOf(km).setKeyguardLocked(true);
        ActionUtils.performAction(app, 1, mail.toUri(0), "013");
        Intent dismiss = nextStarted();
        assertEquals(DismissLsSupActivity.class.getName(), dismiss.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DismissLsSupActivity.class, dismiss).create().get();
        // Created while the keyguard is locked, the helper activity starts nothing yet.
        assertNull(nextStarted());
        shadowOf(km).setinRestrictedInputMode(false);
        shadowOf(km).setKeyguardLocked(false);
        // Unlocking the keyguard is enough for the target to be started, with no further lifecycle
        // call on the helper, which has also begun finishing.
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void targetNeedingPermissionOrMissingIsNotStarted() throws Exception {
        Intent camera = install("com.example.camera", Manifest.permission.CAMERA, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // When the target needs a permission, the action returns null and starts
        // PermissionSupActivity in place of the app; that activity asks for exactly that
        // permission when created.
        assertNull(ActionUtils.performAction(app, 0, camera.toUri(0), "012"));
        Intent request = nextStarted();
        assertEquals(PermissionSupActivity.class.getName(), request.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(PermissionSupActivity.class, request).create().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // An intent naming an activity the package manager does not know raises CacheException.
        try {
            ActionUtils.performAction(app, 1, Intent.makeMainActivity(
                    new ComponentName("com.example.gone", "com.example.gone.Main")).toUri(0), "013");
            fail("no CacheException");
        } catch (CacheException expected) {
        }
    }

    @Test
    public void togglesSwitchAndSayTheNewState() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Robolectric's Wi-Fi starts enabled, so toggle "0" turns it off and returns the Off text.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(text(R.string.setting_wifi, R.string.state_off), ActionUtils.performAction(app, 2, "0", null));
        assertFalse(wifi.isWifiEnabled());

        // Toggle "7" sets brightness mode to automatic and returns the On text.
        assertEquals(text(R.string.setting_auto_brightness, R.string.state_on), ActionUtils.performAction(app, 2, "7", null));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        // With notification policy access granted, toggle "5" can change the ringer, here to
        // silent.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        ActionUtils.performAction(app, 2, "5", null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, ActionUtils.getRingerMode(app));

        // a camera without flash comes first: the torch of the next one switches, and nothing is said
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" has no FLASH_INFO_AVAILABLE entry, so the torch action passes it over and
        // turns on camera "1"; this toggle returns null in place of a state text.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("1", flash);
        assertNull(ActionUtils.performAction(app, 2, "10", null));
        assertTrue(shadowOf(cameras).getTorchMode("1"));

        // no such toggle: nothing changes
        assertNull(ActionUtils.performAction(app, 2, "11", null));
        // Wi-Fi is still off as the first call left it, so the unknown toggle "11" changed
        // nothing.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void ringerWithoutPolicyAccessOpensItsSettingsInANewTask() throws Exception {
        // Without policy access, ringer toggles return the permission-required text and open the
        // policy access settings; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an
        // application context, not an activity.
        assertEquals(app.getString(R.string.permission_required_str), ActionUtils.performAction(app, 2, "5", null));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The ringer stays normal, and toggle "6" gets the same answer.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ActionUtils.getRingerMode(app));
        assertEquals(app.getString(R.string.permission_required_str), ActionUtils.performAction(app, 2, "6", null));
    }

    @Test
    public void deviceSettingsAreWritten() throws Exception {
        // A type 3 argument is a setting followed by its values, joined by commas: "13,3" picks
        // position 3 of screen_off_timeout_menu, which is written as 120000 ms and returned as
        // "label: menu text".
        assertEquals(app.getString(R.string.setting_screen_off_timeout) + ": "
                        + app.getResources().getStringArray(R.array.screen_off_timeout_menu)[3],
                ActionUtils.performAction(app, 3, "13,3", null));
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // "8,5,10" sets music to 5/10 of the stream maximum in integer arithmetic; a maximum of 15
        // would give 7.
        ActionUtils.performAction(app, 3, "8,5,10", null);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 10, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // Setting "4" writes the ringer mode given after the comma, here vibrate; policy access is
        // granted first, as ringer changes require.
        ActionUtils.performAction(app, 3, "4," + AudioManager.RINGER_MODE_VIBRATE, null);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());

        // Setting "7" with two values is refused with the op_not_support_m text.
        assertEquals(app.getString(R.string.op_not_support_m), ActionUtils.performAction(app, 3, "7,128,255", null));
        // the level is missing: nothing is written
        assertNull(ActionUtils.performAction(app, 3, "13", null));
        // With only the setting and no value the call returns null, and the 120000 from before
        // stays.
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    /** Answers the hidden hotspot state, which Robolectric leaves at 0. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        /**
         * Static, so a value the test sets reaches whichever shadow instance Robolectric creates
         * for the WifiManager.
         */
        static int apState;

        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    @Test
    @Config(shadows = HotspotShadow.class)
    public void hotspotAlreadyEnablingSaysSo() throws Exception {
        // Set before the call; with this state, setting "12,true" returns the hotspot label joined
        // with the "already" text.
        HotspotShadow.apState = 12;
        assertEquals(app.getString(R.string.setting_wifi_hotspot) + ": " + app.getString(R.string.setting_action_adv_already),
                ActionUtils.performAction(app, 3, "12,true", null));
    }

    @Test
    public void mediaKeysAreDispatched() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(app.getString(R.string.media_ctrl_play_pause), ActionUtils.performAction(app, 4, "0", null));
        ActionUtils.performAction(app, 4, "3", null);
        assertNull(ActionUtils.performAction(app, 4, "7", null));
        // The three calls dispatch four key events in all; index 1 is the play/pause release and
        // index 2 a stop key.
        List<KeyEvent> keys = shadowOf(am).getDispatchedMediaKeyEvents();
        assertEquals(4, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, keys.get(2).getKeyCode());
    }

    @Test
    public void utilitiesRun() throws Exception {
        // The home utility needs an activity with the HOME category to resolve to.
        install("com.example.launcher", null, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
        ActionUtils.performAction(app, 5, "1", null);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        // Utility "2" needs device admin: without it PermissionReqActivity is started with
        // permission_type 1, and once CsDeviceAdminReceiver is an active admin the same call locks
        // the keyguard.
        ActionUtils.performAction(app, 5, "2", null);
        Intent admin = nextStarted();
        assertEquals(PermissionReqActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals(1, admin.getIntExtra("permission_type", 0));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, CsDeviceAdminReceiver.class));
        ActionUtils.performAction(app, 5, "2", null);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        ActionUtils.performAction(app, 5, "3", null);
        assertEquals(AllAppsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Utility "8" returns the no_longer_support text and "9" returns null; neither starts an
        // activity.
        assertEquals(app.getString(R.string.no_longer_support), ActionUtils.performAction(app, 5, "8", null));
        assertNull(ActionUtils.performAction(app, 5, "9", null));
        assertNull(nextStarted());
    }

    @Test
    public void previousAppWithoutOneStartsNothing() throws Exception {
        // With no usage statistics there is no previous app, so nothing starts.
        assertNull(ActionUtils.performAction(app, 5, "5", null));
        assertNull(nextStarted());

        install("com.example.maps", null, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // now -= 500 leaves this app last used 500 ms ago and maps 1000 ms ago; maps, the second
        // most recent, is the one started.
        for (String pkg : new String[]{app.getPackageName(), "com.example.maps"}) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 2000).setLastTimeStamp(now).setLastTimeUsed(now -= 500).build());
        }
        ActionUtils.performAction(app, 5, "5", null);
        assertEquals("com.example.maps", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void batchRunsEachCommandOfItsList() throws Exception {
        ArrayList<CommandItem> commands = new ArrayList<>();
        commands.add(new CommandItem(2, "0", null));
        commands.add(new CommandItem(3, "13,1", null));
        // The list is stored under key "9"; the argument "9,Morning" runs that list and returns
        // the label after the comma.
        ActionUtils.saveActionList(app.getContentResolver(), "9", commands);
        assertEquals("Morning", ActionUtils.performAction(app, 8, "9,Morning", "012"));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // Both saved commands ran: Wi-Fi is off, and timeout position 1 wrote 30000 ms.
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        // no list stored under that key: only the label comes back
        assertEquals(app.getString(R.string.default_batch_label), ActionUtils.performAction(app, 8, "10", "013"));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        // a list that does not parse (a command saved with no argument): only the label comes back
        ArrayList<CommandItem> unparsed = new ArrayList<>();
        unparsed.add(new CommandItem(2, null, null));
        ActionUtils.saveActionList(app.getContentResolver(), "11", unparsed);
        assertEquals("Night", ActionUtils.performAction(app, 8, "11,Night", "014"));
    }

    @Test
    public void pimAndSocialStartInstalledApps() throws Exception {
        // The calendar action starts an ACTION_EDIT intent with the event item type, so it needs
        // an activity filtering that type.
        install("com.example.calendar", null, Intent.ACTION_EDIT, null, "vnd.android.cursor.item/event");
        ActionUtils.performAction(app, 9, "0", null);
        assertEquals("vnd.android.cursor.item/event", nextStarted().getType());

        install("com.twitter.android", null, Intent.ACTION_SEND, null, "text/plain");
        // Social action "2" starts ACTION_SEND aimed at the com.twitter.android package, which
        // resolves through its text/plain filter.
        ActionUtils.performAction(app, 10, "2", null);
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());

        // apps not installed, and types 6 and 7, which only the HUD handles: nothing starts
        assertNull(ActionUtils.performAction(app, 9, "1", null));
        assertNull(ActionUtils.performAction(app, 10, "1", null));
        assertNull(ActionUtils.performAction(app, 6, "9,Menu", null));
        assertNull(ActionUtils.performAction(app, 7, "0", null));
        // None of the four calls queued a started activity.
        assertNull(nextStarted());
    }
}

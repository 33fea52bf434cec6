/*
 * Static helpers that carry out gesture-bound actions and show them as list rows. performAction is
 * the hub. It decodes an action type plus a comma-separated argument string, then flips or sets a
 * device setting, sends a media key, or builds an Intent. A built Intent is resolved and either
 * routed through a permission request or a keyguard-dismissing activity, or started directly, and
 * the method returns a short "label: state" message for display. Batch action lists round-trip as
 * JSON through a content provider, and the bind*View methods render the same argument strings as
 * icons and labels. Shared static state (usage counters, the HUD panel, torch handles, the saved
 * Wi-Fi state and a batch flag) links calls over time; setAppContext must run before
 * reportException is reached, and several paths sleep or poll for seconds on the calling thread.
 */
package com.dralera.android.cache;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dralera.android.CsApplication;
import com.dralera.android.DismissLsSupActivity;
import com.dralera.android.PermissionSupActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivity;
import com.dralera.android.allApps.IconResolver;
import com.dralera.android.config.ActionConfigActivity;
import com.dralera.android.config.PermissionReqActivity;
import com.dralera.android.config.CommandItem;
import com.dralera.android.contentProvider.ProviderContract.CmdListContract;
import com.dralera.android.contentProvider.ProviderContract.PrefContract;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.db.OmniLauncherDatabase;
import com.dralera.android.exec.UserHandleCompat;
import com.dralera.android.hud.HudPanel;
import com.dralera.android.receiver.CsDeviceAdminReceiver;
import com.dralera.android.service.CsAccessibilityService;
import com.dralera.android.service.CsService;
import com.dralera.android.widget.DevStateView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the fields below act as process-wide state shared by every caller and
 * thread that uses these helpers.
 */
public final class ActionUtils {
    public static int resultFailure = 0;
    public static int resultSuccess = 1;
    public static int resultUnknown = 2;
    /**
     * Usage counters raised by recordUsageStat: totalCount counts action types 0 to 10, each
     * per-type counter counts one type, and unlockCount counts calls flagged as unlocks.
     */
    private static int totalCount = 0;
    private static int appCount = 0;
    private static int shortcutCount = 0;
    private static int toggleCount = 0;
    private static int devSettingCount = 0;
    private static int pimCount = 0;
    private static int socialCount = 0;
    private static int mediaCtrlCount = 0;
    private static int utilCount = 0;
    public static int quickMenuCount = 0;
    public static int quickSliderCount = 0;
    private static int batchCount = 0;
    private static int unlockCount = 0;
    /**
     * reportFlag and privilegeCount are only read in this class, where they are copied into the
     * usage report line.
     */
    public static boolean reportFlag = false;
    public static int privilegeCount = 0;

    /**
     * Panel that the back utility posts to; while this is null that action does nothing, and
     * dismissHud hides it and clears it.
     */
    private static HudPanel hudPanel = null;
    /**
     * When secureOverrideEnabled is set, isLockScreenSecure returns secureOverride instead of the
     * answer it computes before Jelly Bean.
     */
    private static boolean secureOverrideEnabled = false;
    private static boolean secureOverride;

    /**
     * Camera held open while the torch is lit before M; isFlashlightOn reports its non-null value
     * there, so it must be released and nulled whenever the torch goes off.
     */
    private static Camera flashCamera = null;

    /**
     * Tag appended to the usage report; written and read through setSessionTag and getSessionTag.
     */
    private static String sessionTag = null;

    /**
     * Wi-Fi state recorded when the hotspot is switched on, so that switching it off can turn
     * Wi-Fi back on; it holds -1 until the first enable.
     */
    private static int previousWifiState = -1;

    private static long lastEventTime = -1L;

    /**
     * Context that reportException casts to CsApplication to reach the analytics tracker;
     * setAppContext must store it before any report is made.
     */
    private static Context appContext;
    /**
     * Handler passed when the torch callback is registered; releaseResources clears it.
     */
    private static Handler handler;
    /**
     * Id of the camera whose torch was lit through CameraManager on M and above; null means off
     * for isFlashlightOn, and the torch callback clears it when that camera's torch becomes
     * unavailable.
     */
    private static String torchCameraId;
    /**
     * True only while a batch (action type 8) runs its commands; performAction then pauses after
     * opening a permission request, so the user has time to answer before the next command.
     */
    private static boolean batchRunning = false;

    /**
     * Decides whether a condition of the given type holds for its comma-separated args. Types 0,
     * 1, 9 and 10 always succeed. Type 5 succeeds when the first part is 0, 3 or 5: "3,x" gives
     * resultSuccess, while "4", or an unparsable "a" that parseIntOrDefault turns into -1, stays
     * resultUnknown. Every other type returns resultUnknown, and resultFailure is never returned
     * here. args must be non-null because it is split first.
     */
    public static int evaluateCondition(int conditionType, String args) {
        int result = resultUnknown;
        String[] argsArr = args.split(",");
        switch (conditionType) {
            case 0:
            case 1:
            case 9:
            case 10:
                result = resultSuccess;
                break;
            case 5:
                int expectedState = parseIntOrDefault(argsArr[0], -1);
                if (expectedState == 3 || expectedState == 5 || expectedState == 0)
                    result = resultSuccess;
                break;
        }
        return result;
    }

    /**
     * Starts the intent and returns 0, or -1 when the start throws; the failure is reported
     * together with the intent's text. On Lollipop and above the no-animation flag is added to the
     * caller's intent object itself. performAction treats -1 as failure.
     */
    @SuppressLint("NewApi")
    public static int startActivitySafely(Context context, Intent intent) {
        int result = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                context.startActivity(intent, null);
            else
                context.startActivity(intent);
            result = 0;
        } catch (Exception e) {
            if (intent != null) {
                reportException(e, intent.toString());
            }
        }
        return result;
    }

    /**
     * Starts activityIntent. When the keyguard is showing but not secured, it goes through
     * DismissLsSupActivity instead: the real intent travels as the requestedIntent extra with the
     * gesture code, and the unlock is counted through recordUsageStat with type -1, which leaves
     * totalCount alone. A secured or absent keyguard starts the intent directly. Returns
     * startActivitySafely's 0 or -1.
     */
    public static int startActivityWithUnlock(Context context, Intent activityIntent, String gestureCode) {
        int result;
        if (isKeyguardLocked(context) && !isLockScreenSecure(context)) {
            ActionUtils.recordUsageStat(context, -1, true);
            Intent intent = new Intent(context.getApplicationContext(), DismissLsSupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("requestedIntent", activityIntent);
            intent.putExtra("gestureCode", gestureCode);
            result = startActivitySafely(context, intent);
        } else {
            result = startActivitySafely(context, activityIntent);
        }
        return result;
    }

    /**
     * Uses the same keyguard split as startActivityWithUnlock. On the locked path, methodIdx 0 is
     * handed to the dismiss activity and the result is 0 or -1. On the other path the status bar
     * service is asked by reflection to toggle recents, and 1 is returned whatever that call did,
     * so callers see a code that differs from startActivitySafely's.
     */
    public static int startRecentAppsAction(Context context, String gestureCode) {
        int result;
        if (isKeyguardLocked(context) && !isLockScreenSecure(context)) {
            Intent intent = new Intent(context.getApplicationContext(), DismissLsSupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("methodIdx", 0);
            intent.putExtra("gestureCode", gestureCode);
            result = startActivitySafely(context, intent);
        } else {
            toggleRecentAppsViaService(0);
            result = 1;
        }
        return result;
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because performAction may start this intent from a
     * non-activity context.
     */
    public static Intent createWebSearchIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the intent that opens ActionConfigActivity in a fresh task; NEW_TASK with CLEAR_TASK
     * clears the target task before the activity starts. actionHost is always 0. Optional extras
     * are added only when they carry a value: gestureCode when non-null, privilegeMode unless -1,
     * the icon bytes under binData when non-null, and actionType when zero or more. actionArgs is
     * always added, even when it is null.
     */
    public static Intent createActionConfigIntent(Context context, int actionConfigType,
                                                  long primaryId, String gestureCode, int privilegeMode,
                                                  int actionType, String actionArgs, byte[] iconArray) {
        Intent intent = new Intent(context, ActionConfigActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("actionConfigType", actionConfigType);
        intent.putExtra("primaryId", primaryId);
        intent.putExtra("actionHost", 0);
        if (gestureCode != null)
            intent.putExtra("gestureCode", gestureCode);
        if (privilegeMode != -1)
            intent.putExtra("privilegeMode", privilegeMode);
        if (iconArray != null) {
            intent.putExtra("binData", iconArray);
        }
        if (actionType >= 0) {
            intent.putExtra("actionType", actionType);
        }
        intent.putExtra("actionArgs", actionArgs);
        return intent;
    }

    /**
     * Inserts one row that pairs gestureCode with the JSON from actionsToJson, and returns the
     * provider's Uri for it. If serialization fails, actionsToJson yields null and the row is
     * stored with a null cmdList, which loadActionList skips.
     */
    public static Uri saveActionList(ContentResolver contentResolver,
                                     String gestureCode,
                                     ArrayList<CommandItem> commands) {
        String cmdList = actionsToJson(commands);
        ContentValues cv = new ContentValues();
        cv.put("gestureCode", gestureCode);
        cv.put("cmdList", cmdList);
        return contentResolver.insert(CmdListContract.CONTENT_URI, cv);
    }

    /**
     * Stores the whole map as a single Gson JSON string, such as {"a":true,"b":false}, in the
     * preference row keyed 18. loadPrefMap reads the same key, so the two numbers must stay equal.
     */
    public static Uri savePrefMap(ContentResolver contentResolver, HashMap<String, Boolean> prefMap) {
        Gson gson = new Gson();
        String prefMapStr = gson.toJson(prefMap);
        ContentValues cv = new ContentValues();
        cv.put("pref", Integer.valueOf(18));
        cv.put("prefVal", prefMapStr);
        return contentResolver.insert(PrefContract.CONTENT_URI, cv);
    }

    /**
     * Returns the cmdList of the first row for gestureCode whose value is non-null. It returns
     * null when the query gives no cursor, no rows, or only null lists. The text is the JSON that
     * jsonToActions parses.
     */
    public static String loadActionList(ContentResolver contentResolver,
                                        String gestureCode) {
        String[] queryArgs = {gestureCode};
        Cursor cursor = contentResolver.query(CmdListContract.CONTENT_URI, null,
                "gestureCode = ?", queryArgs, null);
        String result = null;
        if (cursor != null) {
            int idx = cursor.getColumnIndex("cmdList");
            cursor.getCount();
            // take the first row that has a command list
            while (cursor.moveToNext()) {
                String cmdList = cursor.getString(idx);
                if (cmdList != null) {
                    result = cmdList;
                    break;
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads one preference straight from the database rather than through the content provider.
     * Returns the prefVal of the first row whose pref matches, or null when none does;
     * loadAllPrefs reads every row at once.
     */
    public static String loadPrefValue(Context context, int preference) {
        String prefVal = null;
        SQLiteDatabase db = OmniLauncherDatabase.getInstance(context.getApplicationContext()).getReadableDatabase();

        String[] projections = {"pref", "prefVal"};
        Cursor cursor = db.query("prefs", projections,
                "pref = \"" + preference + "\"", null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            prefVal = cursor.getString(cursor.getColumnIndex("prefVal"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return prefVal;
    }

    /**
     * Runs one action and returns a message for display, or null. Type 0 or 1 launches a stored
     * intent URI, 2 flips a toggle, 3 sets a setting to a given value, 4 sends a media key, 5 runs
     * a utility, 8 runs a stored batch, and 9 or 10 open a note, calendar or share screen; any
     * other type is reported and does nothing. Branches that build an Intent fall through to the
     * shared launch step at the end. CacheException is thrown only for types 0 and 1, when their
     * intent resolves to no activity or fails to start.
     */
    public static String performAction(final Context context, int actionType, String actionArgs,
                                       String gestureCode) throws CacheException {
        // When true, the launch step calls startActivitySafely directly and skips the keyguard
        // route; only the all-apps utility sets it.
        boolean launchActivity = false;
        Intent intent = null;
        // -1 marks failure for the checks after the switch; any other value counts as success.
        int res = 0;
        String message = null;
        // Set by the utilities that can leave the keyguard showing (the input method picker, and
        // the previous-app utility while an insecure keyguard is up), so the end of the method
        // starts DismissLsSupActivity.
        boolean checkKeyguardState = false;

        switch(actionType) {
            case 0:
            case 1: {
                try {
                    // A null actionArgs leaves intent null, so nothing is launched and no
                    // exception follows.
                    if (actionArgs != null)
                        intent = Intent.parseUri(actionArgs, 0);
                    if (intent != null) {
                        // An app launch replaces any flags carried in the URI with NEW_TASK and
                        // RESET_TASK_IF_NEEDED. A shortcut keeps its own flags, gains
                        // RESET_TASK_IF_NEEDED only when it is a MAIN/LAUNCHER intent, and always
                        // gains NEW_TASK, which a start from a non-activity context requires.
                        if (actionType == 0) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        } else {
                            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null
                                    && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }
                } catch (URISyntaxException e) {
                    // A malformed URI is reported and no message is returned; intent stays null,
                    // so the CacheException path after the switch is not taken.
                    reportException(e, actionArgs);
                    res = -1;
                }
                break;
            }
            case 2: {
                try {
                    // actionArgs is the toggle number alone, such as "0" for Wi-Fi. Each toggle
                    // reads the current state and asks for the opposite one, and each setter
                    // returns the "label: state" line shown to the user.
                    int toggleType = Integer.parseInt(actionArgs);
                    switch(toggleType) {
                        case 0:
                            message = setWifiState(context, !isWifiOn(context));
                            break;
                        case 1:
                            message = setBluetoothState(context, !isBluetoothOn());
                            break;
                        case 2:
                            message = setMobileDataState(context, !isMobileDataOn(context));
                            break;
                        case 3:
                            message = setAirplaneMode(context, !isAirplaneModeOn(context));
                            break;
                        case 4:
                            message = setAutoRotateState(context, !isAutoRotateOn(context));
                            break;
                        case 5:
                            context.getResources().getString(R.string.setting_ringer_mode);
                            // silent mode on from NORMAL or VIBRATE, back to NORMAL from SILENT
                            if (getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL ||
                                    getRingerMode(context) == AudioManager.RINGER_MODE_VIBRATE) {
                                message = setRingerModeState(context, AudioManager.RINGER_MODE_SILENT, true);
                            } else if (getRingerMode(context) == AudioManager.RINGER_MODE_SILENT) {
                                message = setRingerModeState(context, AudioManager.RINGER_MODE_NORMAL, true);
                            }
                            break;
                        case 6:
                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            // Cycles NORMAL or SILENT to VIBRATE, and VIBRATE to NORMAL.
                            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                message = setRingerModeState(context, AudioManager.RINGER_MODE_VIBRATE, true);
                            } else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                message = setRingerModeState(context, AudioManager.RINGER_MODE_NORMAL, true);
                            }
                            break;
                        case 7:
                            message = setAutoBrightnessState(context, !isAutoBrightnessOn(context));
                            break;
                        case 8:
                            // The master auto-sync switch is global for the device, so the current
                            // value is read without a context.
                            message = setAutoSyncState(context, !ContentResolver.getMasterSyncAutomatically());
                            break;
                        case 9:
                            int wifiApState = getWifiApState(context);
                            // 12 = enabling, 13 = enabled
                            message = setWifiHotspotState(context, wifiApState != 12 && wifiApState != 13);
                            break;
                        case 10:
                            // The current torch state is read from torchCameraId on M and above,
                            // or from the held camera on older releases.
                            message = setFlashlightState(context, !isFlashlightOn());
                            break;
                        default:
                            // An unknown toggle number is reported; res -1 has no further effect
                            // because no intent was built.
                            res = -1;
                            reportException(new Exception(), actionArgs);
                            break;
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric args end the toggle with no message.
                    res = -1;
                }
                break;
            }
            case 3: {
                Intent svcIntent = null;
                // Arguments have the form "type,value[,max[,auto]]": "0,true" turns Wi-Fi on, and
                // "8,5,15" sets media volume to five fifteenths. The type is parsed outside the
                // try below, so a non-numeric first part throws NumberFormatException out of
                // performAction, and a null actionArgs throws before that.
                String[] argsArr = actionArgs.split(",");
                int settingType = Integer.parseInt(argsArr[0]);
                // brightness setting is not supported on M and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && settingType == 7) {
                    message = context.getString(R.string.op_not_support_m);
                    break;
                }
                // res stays -1 only if a NumberFormatException skips the assignment to 0 below. No
                // intent is built here, so that only leaves the message unset or incomplete.
                res = -1;
                try {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    switch (Integer.parseInt(argsArr[0])) {
                        case 0:
                            // The boolean setters act only on exactly two parts: "0,true" acts,
                            // while "0" or "0,true,x" is ignored and returns no message.
                            // Boolean.parseBoolean gives true only for "true", ignoring case.
                            if (argsArr.length == 2) {
                                message = setWifiState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 1:
                            if (argsArr.length == 2) {
                                message = setBluetoothState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 2:
                            if (argsArr.length == 2) {
                                message = setMobileDataState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 3:
                            if (argsArr.length == 2) {
                                message = setAutoRotateState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 4:
                            if (argsArr.length == 2) {
                                // The value is a ringer mode number; setRingerModeState also uses
                                // it to index the ringer mode menu for the message.
                                message = setRingerModeState(context, Integer.parseInt(argsArr[1]), true);
                            }
                            break;
                        case 5:
                            if (argsArr.length == 2) {
                                message = setAutoSyncState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 6:
                            if (argsArr.length == 2) {
                                message = setAutoBrightnessState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 7: {
                            // On M and above without write-settings permission, the user is sent
                            // to that permission screen, nothing is written, and the message asks
                            // for permission.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && !Settings.System.canWrite(context)) {
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:" + context.getPackageName()));
                                permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(permIntent);
                                message = context.getString(R.string.permission_required_str);
                                break;
                            }

                            // level is a raw brightness on the 0..255 scale. A third part must be
                            // present, although only the second and the optional fourth are read.
                            if (argsArr.length >= 3) {
                                int level = Integer.parseInt(argsArr[1]);
                                int maxLevel = 255;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // The mode defaults to automatic when the setting is missing.
                                    int currentAutoMode = Settings.System.getInt(context.getContentResolver(),
                                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                                    // Maps 0..255 onto the -1..1 range of the auto-brightness
                                    // adjustment: level 0 gives -1, 255 gives 1, and 64 gives
                                    // 128/255 - 1, about -0.5.
                                    float autoAdjustValue = ((level * 2f) / maxLevel) - 1;
                                    boolean autoBrightness = currentAutoMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                                    // An optional fourth part chooses auto or manual mode; the
                                    // mode is written only when it differs from the current one.
                                    if (argsArr.length >= 4) {
                                        autoBrightness = Boolean.parseBoolean(argsArr[3]);
                                        if (autoBrightness != (currentAutoMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)) {
                                            Settings.System.putInt(context.getContentResolver(),
                                                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                                                    autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                                                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                                        }
                                    }

                                    // In auto mode the level is written as the adjustment value,
                                    // and only below M. In manual mode it is written as the
                                    // absolute brightness.
                                    if (autoBrightness) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                            Settings.System.putFloat(context.getContentResolver(),
                                                    "screen_auto_brightness_adj", autoAdjustValue);
                                    } else {
                                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);

                                    }
                                } else {
                                    // Before Lollipop, manual mode is forced so that the absolute
                                    // level takes effect.
                                    Settings.System.putInt(context.getContentResolver(),
                                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                                }

                                // This notice is sent only below Lollipop, and only while
                                // CsService is running.
                                if (isCsServiceRunning(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    // let the running service know about the new brightness level
                                    svcIntent = new Intent(context, CsService.class);
                                    svcIntent.setPackage(context.getPackageName());
                                    svcIntent.putExtra("gesture_svc_req_type", 7);
                                    svcIntent.putExtra("brightness", level);
                                    context.sendBroadcast(svcIntent);
                                }
                                // Shows the level as a percentage using integer division: 128
                                // gives 12800 / 255 = 50%, and 255 gives 100%.
                                message = formatStateLine(context.getString(R.string.setting_brightness),
                                        Integer.toString(level * 100 / 255) + "%");
                            }
                            break;
                        }
                        case 8: {
                            if (argsArr.length >= 3) {
                                int value = Integer.parseInt(argsArr[1]);
                                int maxValue = Integer.parseInt(argsArr[2]);
                                // When the caller's scale matches the stream's maximum, value is
                                // used as is. Otherwise it is rescaled with integer division: a
                                // stream maximum of 7 with "8,10,15" sets 7 * 10 / 15 = 4.
                                // maxValue must be nonzero unless it equals the stream maximum.
                                // The message shows the caller's own "10/15", not the stream
                                // index.
                                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                if (maxValue == maxVol)
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND);
                                else
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol * value / maxValue,
                                            AudioManager.FLAG_PLAY_SOUND);
                                message = formatStateLine(context.getString(R.string.setting_media_vol),
                                        value + "/" + maxValue);
                            }
                            break;
                        }
                        case 9: {
                            if (argsArr.length >= 3) {
                                int value = Integer.parseInt(argsArr[1]);
                                int maxValue = Integer.parseInt(argsArr[2]);
                                // Same rescaling as media volume, applied to the ring stream.
                                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                                if (maxValue == maxVol)
                                    am.setStreamVolume(AudioManager.STREAM_RING, value, AudioManager.FLAG_PLAY_SOUND);
                                else
                                    am.setStreamVolume(AudioManager.STREAM_RING, maxVol * value / maxValue,
                                            AudioManager.FLAG_PLAY_SOUND);
                                message = formatStateLine(context.getString(R.string.setting_ringer_vol),
                                        value + "/" + maxValue);
                            }
                            break;
                        }
                        case 10: {
                            if (argsArr.length >= 3) {
                                int value = Integer.parseInt(argsArr[1]);
                                int maxValue = Integer.parseInt(argsArr[2]);
                                // Same rescaling as media volume, applied to the alarm stream.
                                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                                if (maxValue == maxVol)
                                    am.setStreamVolume(AudioManager.STREAM_ALARM, value, AudioManager.FLAG_PLAY_SOUND);
                                else
                                    am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol * value / maxValue,
                                            AudioManager.FLAG_PLAY_SOUND);
                                message = formatStateLine(context.getString(R.string.setting_alarm_vol),
                                        value + "/" + maxValue);
                            }
                            break;
                        }
                        case 11:
                            if (argsArr.length == 2) {
                                // Same exactly-two-parts rule. From Jelly Bean MR1 on, the setter
                                // only returns its not-supported message.
                                message = setAirplaneMode(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 12:
                            if (argsArr.length == 2) {
                                // Blocks while the hotspot setter polls the access point state;
                                // see setWifiHotspotState.
                                message = setWifiHotspotState(context, Boolean.parseBoolean(argsArr[1]));
                            }
                            break;
                        case 13: {
                            if (argsArr.length == 2) {
                                // Levels 0 to 6 pick 15 s, 30 s, 1, 2, 5, 10 or 30 min, and level
                                // 7 writes -1. Any other level keeps 15000 for the setting but
                                // still indexes the screen-off menu, which must hold an entry at
                                // that position. getScreenTimeoutLevel maps the stored value back
                                // to this level.
                                int level = Integer.parseInt(argsArr[1]);
                                ContentResolver cr = context.getContentResolver();
                                int settingValue = 15000;
                                if (level == 0) {
                                    settingValue = 15000;
                                } else if (level == 1) {
                                    settingValue = 30000;
                                } else if (level == 2) {
                                    settingValue = 60000;
                                } else if (level == 3) {
                                    settingValue = 120000;
                                } else if (level == 4) {
                                    settingValue = 300000;
                                } else if (level == 5) {
                                    settingValue = 600000;
                                } else if (level == 6) {
                                    settingValue = 1800000;
                                } else if (level == 7) {
                                    settingValue = -1;
                                }
                                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, settingValue);
                                Resources resource = context.getResources();
                                String label = resource.getString(R.string.setting_screen_off_timeout);
                                String text = resource.getStringArray(R.array.screen_off_timeout_menu)[level];
                                message = formatStateLine(label, text);
                            }
                            break;
                        }
                        default:
                            // An unknown setting type is reported, but res still becomes 0 and no
                            // message is returned.
                            reportException(new Exception(), argsArr[0]);
                            break;
                    }
                    res = 0;
                } catch (NumberFormatException e) {
                    // malformed argument, keep the failure result
                }
                break;
            }
            case 4: {
                // actionArgs is the control number 0..3. It is parsed outside any try, so
                // non-numeric text throws NumberFormatException out of performAction.
                int keyCode = -1;
                Resources resources = context.getResources();
                int labelId = 0;
                switch(Integer.parseInt(actionArgs)) {
                    case 0:
                        keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                        labelId = R.string.media_ctrl_play_pause;
                        break;
                    case 1:
                        keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                        labelId = R.string.media_ctrl_next;
                        break;
                    case 2:
                        keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                        labelId = R.string.media_ctrl_prev;
                        break;
                    case 3:
                        keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
                        labelId = R.string.media_ctrl_stop;
                        break;
                    default:
                        res = -1;
                        reportException(new Exception(), actionArgs);
                }
                // An unknown control stops here with no message and no key events.
                if (res == -1) {
                    break;
                }
                // The press is stamped one millisecond before now and the release at now, so the
                // two form a single short tap with down before up.
                long eventTime = SystemClock.uptimeMillis() - 1;
                KeyEvent key = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, keyCode, 0);
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                Intent upIntent = null;
                // From KitKat the event is handed to AudioManager's dispatchMediaKeyEvent. Earlier
                // releases send an ordered MEDIA_BUTTON broadcast carrying the event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.dispatchMediaKeyEvent(key);
                } else {
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
                    context.sendOrderedBroadcast(downIntent, null);
                }

                upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                key = new KeyEvent(eventTime + 1, eventTime + 1,
                        KeyEvent.ACTION_UP, keyCode, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    am.dispatchMediaKeyEvent(key);
                } else {
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
                    context.sendOrderedBroadcast(upIntent, null);

                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                        new KeyEvent(eventTime + 1, eventTime + 1,
                                KeyEvent.ACTION_DOWN, keyCode, 0);
                        new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                        new KeyEvent(eventTime + 2, eventTime + 2,
                                KeyEvent.ACTION_UP, keyCode, 0);
                    }
                }
                // The message is only the control's label, such as the play/pause string, whatever
                // the player did with the key.
                message = resources.getString(labelId);
                break;
            }
            case 5: {
                try {
                    // Utility numbers: 0 voice search, 1 home screen, 2 lock now, 3 all-apps list,
                    // 4 notification shade, 5 previous app, 6 app-ops settings, 7 input method
                    // picker, 8 back. Non-numeric args give res -1 and no message.
                    switch(Integer.parseInt(actionArgs)) {
                        case 0:
                            intent = createWebSearchIntent();
                            break;
                        case 1:
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            break;
                        case 2:
                            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName lsAdminComponent = new ComponentName(context.getApplicationContext(), CsDeviceAdminReceiver.class);
                            // Locks at once when this app's device admin receiver is active.
                            // Otherwise it builds a PermissionReqActivity intent with
                            // permission_type 1, so the user can grant admin, and the launch step
                            // starts it.
                            if (dpm.isAdminActive(lsAdminComponent)) {
                                dpm.lockNow();
                            } else {
                                intent = new Intent(context, PermissionReqActivity.class);
                                intent.putExtra("permission_type", 1);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            break;
                        case 3:
                            // Started directly by startActivitySafely, skipping the keyguard
                            // route.
                            intent = new Intent(context, AllAppsActivity.class);
                            launchActivity = true;
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 4:
                            // The notification shade is opened through the hidden StatusBarManager
                            // by reflection: expandNotificationsPanel from Jelly Bean MR1 on,
                            // expand before that. Any lookup or call failure is reported, and the
                            // action then does nothing visible.
                            Object statusBarService = context.getSystemService("statusbar");
                            try {
                                Class<?> statusBarClazz = Class.forName("android.app.StatusBarManager");
                                Method expand;
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                        expand = statusBarClazz.getMethod("expandNotificationsPanel");
                                    else
                                        expand = statusBarClazz.getMethod("expand");
                                } catch (NoSuchMethodException e) {
                                    reportException(e, null);
                                    expand = null;
                                }
                                if (expand != null) {
                                    try {
                                        expand.setAccessible(true);
                                        expand.invoke(statusBarService);
                                    } catch (IllegalArgumentException e) {
                                        reportException(e, null);
                                    } catch (IllegalAccessException e) {
                                        reportException(e, null);
                                    } catch (InvocationTargetException e) {
                                        reportException(e, null);
                                    }
                                }
                            } catch (ClassNotFoundException e) {
                                reportException(e, null);
                            }
                            break;
                        case 5:
                            // With an insecure keyguard showing, no app is launched; only the
                            // keyguard is dismissed at the end.
                            if (isKeyguardLocked(context) && !isLockScreenSecure(context)) {
                                checkKeyguardState = true;
                            } else {
                                // From Lollipop the previous app comes from RecentAppTracker. When
                                // AccessibilityCheck reports usage access as required, the usage
                                // access settings screen opens instead, with an explanatory
                                // message. Before Lollipop, createRecentTaskIntent either returns
                                // an intent or brings the task forward itself and returns null.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    AccessibilityCheck.getInstance();
                                    if (AccessibilityCheck.isUsageAccessRequired(context)) {
                                        Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        usageAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                        intent = usageAccessIntent;
                                        message = context.getString(R.string.usage_access_permission);
                                        break;
                                    }
                                    RecentAppTracker tracker = RecentAppTracker.getInstance();
                                    tracker.updateRecentPackage(context);
                                    String lastPackage = RecentAppTracker.getLastPackage();
                                    // With no previous app, or one that cannot be launched, nothing is started.
                                    Intent launchIntent = lastPackage == null ? null : context.getPackageManager().getLaunchIntentForPackage(lastPackage);
                                    if (launchIntent != null)
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    intent = launchIntent;
                                } else {
                                    intent = createRecentTaskIntent(context);
                                    break;
                                }

                            }
                            break;
                        case 6:
                            // Opens the app-ops settings screen by its action string. If nothing
                            // handles it, the launch step sets res -1 without throwing.
                            intent = new Intent("android.settings.APP_OPS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            break;
                        case 7:
                            // Shows the input method picker, then asks the end of the method to
                            // dismiss an insecure keyguard.
                            InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imeManager.showInputMethodPicker();
                            checkKeyguardState = true;
                            break;
                        case 8:
                            // Back needs the accessibility service. The HUD window first gets its
                            // default layout on the panel's thread, then after 100 ms a broadcast
                            // asks the service for the global back action. With the service
                            // disabled the user gets the no-longer-supported message; with it
                            // enabled but no HUD panel, nothing happens.
                            if (isAccessibilityServiceEnabled(context)) {
                                if (hudPanel != null) {
                                    hudPanel.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hudPanel.applyWindowParams(hudPanel.getDefaultHudWmLp());
                                        }
                                    });
                                    hudPanel.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // ask the accessibility service to perform the global "back" action
                                            Intent backIntent = new Intent("com.cornerswipe.action.GLOBAL_ACTION_REQ");
                                            backIntent.putExtra("accessibilitySvcGlobalAction", AccessibilityService.GLOBAL_ACTION_BACK);
                                            backIntent.setPackage(context.getPackageName());
                                            context.sendBroadcast(backIntent);
                                        }
                                    }, 100);
                                }
                            } else {
                                message = context.getString(R.string.no_longer_support);
                            }
                            break;
                        default:
                            res = -1;
                            reportException(new Exception(), actionArgs);
                            break;
                    }
                } catch (NumberFormatException e) {
                    res = -1;
                }
                break;
            }
            case 9: {
                try {
                    // Note and calendar creators: 0 a new calendar event by MIME type, 1 to 3 the
                    // new note, snapshot and voice note actions of a separate note app, and 4 a
                    // note insert aimed at one fixed package. Each branch only builds the intent;
                    // the launch step decides whether anything handles it.
                    switch(Integer.parseInt(actionArgs)) {
                        case 0:
                            intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 1:
                            intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 2:
                            intent = new Intent("com.evernote.action.NEW_SNAPSHOT");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 3:
                            intent = new Intent("com.evernote.action.NEW_VOICE_NOTE");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 4:
                            intent = new Intent(Intent.ACTION_INSERT);
                            intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.google.android.keep");
                            intent.setType("vnd.android.cursor.item/vnd.google.memory.note");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        default:
                            res = -1;
                            new Exception();
                            reportException(null, actionArgs);
                    }
                } catch (NumberFormatException e) {
                    res = -1;
                }
                break;
            }
            case 10: {
                try {
                    int shareType = Integer.parseInt(actionArgs);
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    switch(shareType) {
                        case 0:
                            intent.setType("text/plain");
                            intent.setPackage("com.google.android.apps.plus");
                            break;
                        case 1:
                            intent.setType("text/plain");
                            intent.setPackage("com.facebook.katana");
                            break;
                        case 2:
                            intent.setType("text/plain");
                            intent.setPackage("com.twitter.android");
                            break;
                        case 3:
                            intent.setType("image/*").setPackage("com.instagram.android");
                            break;
                        default:
                            new Exception();
                            reportException(null, actionArgs);
                            res = -1;
                    }
                } catch (NumberFormatException e) {
                    res = -1;
                }
                break;
            }
            case 8: {
                // Set before the commands run, so a permission request inside any of them pauses
                // for three seconds.
                batchRunning = true;
                // Arguments have the form "code[,label]": the list is looked up by code, and the
                // label, or the default batch label, becomes the message.
                String[] argsArr = actionArgs.split(",");
                if (argsArr.length > 1) {
                    message = argsArr[1];
                } else {
                    message = context.getString(R.string.default_batch_label);
                }
                // The stored list is looked up by the first part. A missing list, or one that fails
                // to parse, runs nothing but still returns the label.
                String cmdList = loadActionList(context.getContentResolver(), argsArr[0]);
                ArrayList<CommandItem> commands = cmdList != null ? jsonToActions(cmdList) : null;
                if (commands != null) {
                    // Each command runs through this same method with no gesture code, and its own
                    // message is dropped. A CacheException from one command stops the rest and
                    // propagates to the caller.
                    for (CommandItem command : commands) {
                        performAction(context, command.type, command.argument, null);
                    }
                }
                batchRunning = false;
                break;
            }
            // An unknown action type is reported with its number, and no message is returned.
            default:
                res = -1;
                new Exception();
                reportException(null, Integer.toString(actionType));
        }

        // Shared launch step for every branch that built an intent; a null intent means the work
        // already happened, or nothing is to be launched.
        if (intent != null) {
            final PackageManager pm = context.getPackageManager();
            // Only the best match's declared permission is checked, and an empty string counts as
            // none. If this app lacks that permission, PermissionSupActivity asks for it and the
            // method returns null without starting the target.
            final List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);
            if (info != null && info.size() > 0) {
                // starting an activity for which the app isn't authorized
                String permission = info.get(0).activityInfo.permission;
                if (permission != null && !permission.isEmpty() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    // start the permission activity
                    Intent permActIntent = new Intent(context, PermissionSupActivity.class);
                    permActIntent.putExtra("permissions", new String[]{permission});
                    permActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(permActIntent);
                    // give the permission request some time while a batch is running
                    if (batchRunning) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            reportException(e, "");
                        }
                    }
                    return null;
                }
                // res takes the start result, 0 or -1; an intent with no matching activity also
                // gives -1.
                if (launchActivity) {
                    res = startActivitySafely(context, intent);
                } else {
                    res = startActivityWithUnlock(context, intent, gestureCode);
                }
            } else {
                res = -1;
            }
        }
        // A failure throws only for app and shortcut launches that built an intent; other types
        // just return their message, which may be null.
        if (res == -1) {
            if (intent != null) {
                if ((actionType == 0
                        || actionType == 1)) {
                    // the exception ends a running batch
                    batchRunning = false;
                    throw new CacheException();
                }
            }
        } else {
            // After a success, the input method picker and the previous-app utility dismiss an
            // insecure keyguard, passing wait false to DismissLsSupActivity.
            if (checkKeyguardState) {
                if (isKeyguardLocked(context) && !isLockScreenSecure(context)) {
                    Intent dismissIntent = new Intent(context.getApplicationContext(), DismissLsSupActivity.class);
                    dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dismissIntent.putExtra("wait", false);
                    startActivitySafely(context, dismissIntent);
                }
            }
        }
        return message;
    }

    /**
     * From Jelly Bean MR1 on, this only returns a not-supported message and changes nothing. On
     * older releases it writes the System setting when the value differs, then always broadcasts
     * AIRPLANE_MODE_CHANGED with the requested state, and returns the airplane label with that
     * state.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String setAirplaneMode(Context context, boolean on) {
        String message = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources resource = context.getResources();
            message = resource.getString(R.string.not_supported_jb_mr1);
        } else {
            boolean isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            if (isAirplaneModeOn != on) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
            }
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", on);
            context.sendBroadcast(intent);
            String label = context.getResources().getString(R.string.setting_airplane_mode);
            String status = on ? context.getResources().getString(R.string.state_on)
                    : context.getResources().getString(R.string.state_off);
            message = formatStateLine(label, status);
        }
        return message;
    }

    /**
     * Joins a label and a state with a colon and a space: "Wi-Fi" and "On" give "Wi-Fi: On". The
     * setters build their state messages this way.
     */
    private static String formatStateLine(String settingDesc, String stateLabel) {
        return settingDesc + ": " + stateLabel;
    }

    /**
     * Serializes commands as
     * {"primitives":[{"actionType":2,"actionArgs":"0","actionIcon":""},...]}, with icons
     * Base64-encoded and a missing icon stored as an empty string. An empty list gives
     * {"primitives":[]}. On JSONException the trace is printed and null is returned. Each argument
     * must be non-null: JSONObject.put drops a key whose value is null, and jsonToActions then
     * fails on the missing actionArgs.
     */
    public static String actionsToJson(List<CommandItem> commands) {
        String cmdList = null;
        try {
            JSONObject cmdListObj = new JSONObject();
            JSONArray cmdArray = new JSONArray();
            for (CommandItem command : commands) {
                JSONObject commandJson = new JSONObject();
                commandJson.put("actionType", command.type);
                commandJson.put("actionArgs", command.argument);
                commandJson.put("actionIcon", command.icon == null ? "" : Base64.encodeToString(command.icon, Base64.DEFAULT));
                cmdArray.put(commandJson);
            }
            cmdListObj.put("primitives", cmdArray);
            cmdList = cmdListObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cmdList;
    }

    /**
     * Inverse of actionsToJson: rebuilds each CommandItem in order and turns an empty actionIcon
     * back into null. Any JSONException, such as malformed text or a missing key in one element,
     * returns null for the whole list rather than the entries read so far, so a batch then runs
     * nothing.
     */
    public static ArrayList<CommandItem> jsonToActions(String cmdList) {
        ArrayList<CommandItem> commands;
        try {
            JSONObject cmdListObj = new JSONObject(cmdList);
            JSONArray cmdArray = cmdListObj.getJSONArray("primitives");

            commands = new ArrayList<CommandItem>();
            for (int i = 0; i < cmdArray.length(); i++) {
                JSONObject cmd = cmdArray.getJSONObject(i);
                String iconStr = cmd.getString("actionIcon");
                CommandItem command = new CommandItem(cmd.getInt("actionType"),
                        cmd.getString("actionArgs"),
                        iconStr.equals("") ? null : Base64.decode(iconStr, Base64.DEFAULT));
                commands.add(command);
            }
        } catch (JSONException e) {
            commands = null;
        }
        return commands;
    }

    /**
     * Reads the map that savePrefMap stored under key 18, taking the first row with a non-null
     * value and closing the cursor before Gson parses it. With no cursor or no such row, an empty
     * mutable map is returned.
     */
    public static HashMap<String, Boolean> loadPrefMap(ContentResolver contentResolver) {
        String[] queryArgs = { Integer.toString(18) };
        Cursor cursor = contentResolver.query(PrefContract.CONTENT_URI, null,
                "pref = ?", queryArgs, null);
        if (cursor != null) {
            int idx = cursor.getColumnIndex("prefVal");
            cursor.getCount();
            while (cursor.moveToNext()) {
                String prefMapStr = cursor.getString(idx);
                if (prefMapStr != null) {
                    cursor.close();
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                    // HashMap of String to Boolean rather than a raw map.
                    Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();
                    return gson.fromJson(prefMapStr, type);
                }
            }
            cursor.close();
        }
        return new HashMap<String, Boolean>();
    }

    /**
     * Only method index 0 does anything. It fetches the status bar binder from the hidden
     * ServiceManager, loads the interface class named by the binder's descriptor, and uses that
     * class's first nested class's asInterface to wrap the binder. It then calls toggleRecentApps.
     * The listed reflection and remote failures are swallowed, so the caller cannot tell whether
     * recents opened.
     */
    public static void toggleRecentAppsViaService(int methodIndex) {
        switch (methodIndex) {
            case 0:
                try {
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Method getService = serviceManagerClass.getMethod("getService", String.class);
                    IBinder binder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
                    Class<?> statusBarServiceClass = Class.forName(binder.getInterfaceDescriptor());
                    Method asInterface = statusBarServiceClass.getClasses()[0].getMethod("asInterface", IBinder.class);
                    Object statusBarService = asInterface.invoke(null, binder);
                    Method toggleMethod = statusBarServiceClass.getMethod("toggleRecentApps");
                    toggleMethod.setAccessible(true);
                    toggleMethod.invoke(statusBarService);
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                        | RemoteException | InvocationTargetException e) {
                    // ignored
                }
                break;
        }
    }

    /**
     * Stores the context that reportException casts to CsApplication; it must be an instance of
     * that class and be set before the first report.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Hands the write to DbIntentService with request type 20. The value travels under the
     * hapticFeedback extra whatever prefType is, so the service must read it from there.
     */
    public static void savePrefViaService(Context context, int prefType, String value) {
        Intent intent = new Intent(context.getApplicationContext(), DbIntentService.class);
        intent.putExtra("dbReqType", 20);
        intent.putExtra("prefType", prefType);
        intent.putExtra("hapticFeedback", value);
        context.startService(intent);
    }

    /**
     * Counts one executed action by type. Types outside 0..10, such as the -1 passed by
     * startActivityWithUnlock, leave totalCount and the per-type counters alone but can still
     * count an unlock. The counters live only in these static fields.
     */
    public static void recordUsageStat(Context context, int actionType, boolean unlock) {
        if (actionType >= 0 && actionType <= 10) {
            ++ ActionUtils.totalCount;
        }
        switch (actionType) {
            case 0:
                ++ ActionUtils.appCount;
                break;
            case 1:
                ++ ActionUtils.shortcutCount;
                break;
            case 2:
                ++ ActionUtils.toggleCount;
                break;
            case 3:
                ++ ActionUtils.devSettingCount;
                break;
            case 4:
                ++ ActionUtils.mediaCtrlCount;
                break;
            case 5:
                ++ ActionUtils.utilCount;
                break;
            case 6:
                ++ ActionUtils.quickMenuCount;
                break;
            case 7:
                ++ ActionUtils.quickSliderCount;
                break;
            case 8:
                ++ ActionUtils.batchCount;
                break;
            case 9:
                ++ ActionUtils.pimCount;
                break;
            case 10:
                ++ ActionUtils.socialCount;
                break;
            default:
                break;
        }
        if (unlock) {
            ++ ActionUtils.unlockCount;
        }
        // When the total sits at 1, 11, 21 and so on and CsService is running, a request of type 8
        // is broadcast and all counters are sent as a silent report tagged CsReport. The check
        // runs on every call, so a call that does not raise the total, such as an unlock-only one,
        // repeats the report while the total holds such a value.
        if (ActionUtils.totalCount % 10 == 1 && ActionUtils.isCsServiceRunning(context)) {
            Intent intent = new Intent("com.dralera.android.SVC_CMD");
            intent.setPackage(context.getPackageName());
            intent.putExtra("gesture_svc_req_type", 8);
            context.sendBroadcast(intent);
            String log = "Total = " + ActionUtils.totalCount +
                    ", app = " + ActionUtils.appCount +
                    ", shortcut = " + ActionUtils.shortcutCount +
                    ", toggle = " + ActionUtils.toggleCount +
                    ", devSetting = " + ActionUtils.devSettingCount +
                    ", pim = " + ActionUtils.pimCount +
                    ", social = " + ActionUtils.socialCount +
                    ", mediaCtrl = " + ActionUtils.mediaCtrlCount +
                    ", util = " + ActionUtils.utilCount +
                    ", quickMenu = " + ActionUtils.quickMenuCount +
                    ", quickSlider = " + ActionUtils.quickSliderCount +
                    ", batch = " + ActionUtils.batchCount +
                    ", unlock = " + ActionUtils.unlockCount +
                    ", privilege = " + ActionUtils.privilegeCount +
                    ", " + Boolean.toString(ActionUtils.reportFlag) + ", " + ActionUtils.sessionTag;
            reportException(new Exception("CsReport"), log);
        }
    }

    /**
     * Saves a boolean preference only when newVal differs from the stored value. The stored text
     * is decrypted and read by parseBoolArg, and a missing entry counts as false. Type 9 encrypts
     * the plain text "true". Every other type encrypts the value with the type number appended,
     * such as "false4", which parseBoolArg reads with startsWith. The write goes through
     * savePrefViaService.
     */
    public static void applyPrefToggle(Context context, SparseArray<String> prefs,
                                       int prefType, boolean newVal) {
        EncryptedPreferences ep = new EncryptedPreferences(context);
        String valSt = prefs.get(prefType);
        boolean oldVal = valSt == null ? false : parseBoolArg(ep.decryptNullable(valSt), prefType);
        if (newVal != oldVal) {
            String hapticEncSt = prefType == 9 ?
                    ep.encryptNullable(Boolean.toString(true)) : ep.encryptNullable(Boolean.toString(newVal) + prefType);
            ActionUtils.savePrefViaService(context, prefType, hapticEncSt);
        }
    }

    /**
     * Handler for the torch callbacks registered in setFlashlightState; releaseResources clears
     * it.
     */
    public static void setHandler(Handler handler) {
        ActionUtils.handler = handler;
    }

    /**
     * Fills a row for a shortcut intent. The icon comes from binData when given, otherwise from
     * the icon resource named in the intent's extras, otherwise from the activity's own icon; a
     * failed lookup leaves the default app icon. The badge is hidden and the name comes from
     * EXTRA_SHORTCUT_NAME, so a null intent shows the default icon and no text.
     */
    public static void bindShortcutView(ImageView appIconView, ImageView badgeImage,
                                        TextView appNameView, Intent shortcutIntent, byte[] binData) {
        Drawable iconDrawable = null;
        String appName = null;
        if (shortcutIntent != null) {
            if (binData != null) {
                Bitmap iconBitmap = BitmapFactory.decodeByteArray(binData, 0, binData.length);
                iconDrawable = new BitmapDrawable(appIconView.getContext().getResources(), iconBitmap);
            } else {
                String pkgName = shortcutIntent.getStringExtra("android.intent.extra.shortcut.ICON_RESOURCE_PKG_NAME");
                String resName = shortcutIntent.getStringExtra("android.intent.extra.shortcut.ICON_RESOURCE_RES_NAME");
                // Without both extras, PackageManager supplies the target activity's icon; a
                // missing package is ignored.
                if (pkgName == null
                        || resName == null) {
                    try {
                        iconDrawable = appIconView.getContext()
                                .getPackageManager()
                                .getActivityIcon(shortcutIntent);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                } else {
                    // load the icon from the shortcut's resource package
                    try {
                        Resources resourcesForApp = appIconView
                                .getContext()
                                .getPackageManager()
                                .getResourcesForApplication(pkgName);

                        // getIdentifier is given no type and no package, so resName must be the
                        // full "package:type/name" form; 0 means not found and leaves the icon
                        // unset.
                        int resId = resourcesForApp
                                .getIdentifier(resName, null, null);
                        if (resId != 0) {
                            iconDrawable = ResourcesCompat.getDrawable(
                                    resourcesForApp, resId, null);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
            appName = shortcutIntent
                    .getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        }

        if (iconDrawable != null) {
            appIconView.setImageDrawable(iconDrawable);
        } else {
            appIconView.setImageResource(R.drawable.sym_def_app_icon);
        }
        if (badgeImage != null) {
            badgeImage.setVisibility(View.GONE);
        }
        appNameView.setText(appName);
    }

    /**
     * Fills a row for an app component. With an iconResolver the icon is that resolver's bitmap
     * for the current user; without one, PackageManager supplies the activity icon. When
     * cachedLabels is given, labels are cached by ComponentName so later rows skip the
     * PackageManager lookup. A missing package leaves the default icon and the unknown-app label,
     * but an icon already found is kept when only the label lookup fails.
     */
    public static void bindIntentView(ImageView appIconView, ImageView badgeImage,
                                      TextView appNameView, Intent appIntent,
                                      IconResolver iconResolver,
                                      HashMap<Object, CharSequence> cachedLabels) {
        CharSequence appName = null;
        Drawable iconDrawable = null;
        PackageManager pmanager = appIconView.getContext()
                .getPackageManager();
        if (appIntent != null) {
            ComponentName cName = appIntent.getComponent();
            try {
                if (iconResolver != null) {
                    iconDrawable = new BitmapDrawable(appIconView.getResources(), iconResolver.getIcon(appIntent, UserHandleCompat.getCurrent()));
                }
                if (iconDrawable == null) {
                    iconDrawable = pmanager.getActivityIcon(appIntent.getComponent());
                }
                if (cachedLabels != null) {
                    appName = cachedLabels.get(cName);
                    if (appName == null) {
                        ActivityInfo info = pmanager.getActivityInfo(
                                appIntent.getComponent(), 0);
                        appName = info.loadLabel(pmanager);
                        cachedLabels.put(cName, appName);
                    }
                } else {
                    ActivityInfo info = pmanager.getActivityInfo(
                            appIntent.getComponent(), 0);
                    appName = info.loadLabel(pmanager);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // application not exists
            }
        }

        if (iconDrawable != null) {
            appIconView.setImageDrawable(iconDrawable);
        } else {
            appIconView.setImageResource(R.drawable.sym_def_app_icon);
        }
        if (badgeImage != null) {
            badgeImage.setVisibility(View.GONE);
        }
        if (appName == null) {
            appName = appIconView.getContext().getString(R.string.unknown_app);
        }
        appNameView.setText(appName);
    }

    /**
     * Renders a toggle row for the number that performAction type 2 reads: its icon, its current
     * state read live from the system, and its label.
     */
    public static void bindToggleView(ImageView iconView, ImageView statusIcon, TextView nameView,
                                      String args) {
        int resId = 0;
        boolean on = false;
        int toggleType = -1;
        try {
            toggleType = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            // malformed argument
        }
        switch(toggleType) {
            case 0:
                resId = R.drawable.ic_network_wifi_white;
                on = isWifiOn(iconView.getContext());
                break;
            case 1:
                resId = R.drawable.ic_bluetooth_white;
                on = isBluetoothOn();
                break;
            case 2:
                resId = R.drawable.ic_mobile_network_white;
                on = isMobileDataOn(iconView.getContext());
                break;
            case 3:
                // airplane icon
                resId = R.drawable.ic_airplanemode_on_white;
                on = isAirplaneModeOn(iconView.getContext());
                break;
            case 4:
                resId = R.drawable.ic_screen_rotation_white;
                on = isAutoRotateOn(iconView.getContext());
                break;
            case 5:
                // silent
                on = getRingerMode(iconView.getContext()) == AudioManager.RINGER_MODE_SILENT;
                resId = R.drawable.ic_volume_off_white;
                break;
            case 6:
                // vibrating
                on = getRingerMode(iconView.getContext()) == AudioManager.RINGER_MODE_VIBRATE;
                resId = R.drawable.ic_vibration_white;
                break;
            case 7:
                // screen brightness
                resId = R.drawable.ic_brightness_auto_white;
                on = isAutoBrightnessOn(iconView.getContext());
                break;
            case 8:
                resId = R.drawable.ic_autorenew_white;
                on = ContentResolver.getMasterSyncAutomatically();
                break;
            case 9:
                int apState = getWifiApState(iconView.getContext());
                // 13 = enabled, 12 = enabling
                on = apState == 13
                        || apState == 12;
                resId = R.drawable.ic_wifi_tethering_white;
                break;
            case 10:
                resId = R.drawable.ic_flashlight_on_white;
                on = isFlashlightOn();
                break;
            default:
                // unknown toggle type, do nothing
        }
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);
        // The status switch is drawn mirrored horizontally when on and unmirrored when off, each
        // with its own circle background, so a recycled view is reset in both cases.
        if (statusIcon != null) {
            statusIcon.setImageResource(R.drawable.ic_toggle_switch_white);
            if (on) {
                statusIcon.setBackgroundResource(R.drawable.circle_bg_inactive);
                statusIcon.setScaleX(-1);
            } else {
                statusIcon.setBackgroundResource(R.drawable.circle_bg_active);
                statusIcon.setScaleX(1);
            }
            statusIcon.setVisibility(View.VISIBLE);
        }
        Context context = iconView.getContext();
        String settingName = null;
        switch(toggleType) {
            case 0:
                settingName = context.getString(R.string.toggle_wifi);
                break;
            case 1:
                settingName = context.getString(R.string.toggle_bt);
                break;
            case 2:
                settingName = context.getString(R.string.toggle_mobile_network);
                break;
            case 3:
                // Matches setAirplaneMode, which refuses to act from Jelly Bean MR1 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    settingName = context.getString(R.string.type_unsupported);
                else
                    settingName = context.getString(R.string.toggle_airplane_mode);
                break;
            case 4:
                settingName = context.getString(R.string.toggle_auto_rotate);
                break;
            case 5:
                settingName = context.getString(R.string.toggle_silent_mode);
                break;
            case 6:
                settingName = context.getString(R.string.toggle_vibrate_mode);
                break;
            case 7:
                // screen brightness
                settingName = context.getString(R.string.toggle_auto_brightness);
                break;
            case 8:
                settingName = context.getString(R.string.toggle_auto_sync);
                break;
            case 9:
                settingName = context.getString(R.string.toggle_wifi_hotspot);
                break;
            case 10:
                settingName = context.getString(R.string.toggle_flashlight);
                break;
            // Unparsable args arrive as -1, and unknown numbers as themselves. The label then says
            // unknown, the report carries the number, and the icon was set from resource 0, which
            // shows no image.
            default:
                settingName = context.getString(R.string.toggle_unknown);
                reportException(new Exception(), Integer.toString(toggleType));
        }
        nameView.setText(settingName);
    }

    /**
     * Renders a setting row from the same "type,value[,max]" text that performAction type 3 reads:
     * an icon per type, a state text in appStateView when one is given, and the setting's label.
     */
    public static void bindDevSettingView(ImageView iconView, TextView nameView,
                                          DevStateView appStateView, String args) {
        String[] argArr = args.split(",");
        int resId = 0;
        int settingType = -1;
        if (argArr.length > 0) {
            try {
                settingType = Integer.parseInt(argArr[0]);
            } catch (NumberFormatException e) {
            }
        }

        switch(settingType) {
            case 0:
                resId = R.drawable.ic_network_wifi_white;
                break;
            case 1:
                resId = R.drawable.ic_bluetooth_white;
                break;
            case 2:
                resId = R.drawable.ic_mobile_network_white;
                break;
            case 3:
                resId = R.drawable.ic_screen_rotation_white;
                break;
            case 4:
                resId = R.drawable.ic_ringer_mode_white;
                break;
            case 5:
                resId = R.drawable.ic_autorenew_white;
                break;
            case 6:
                resId = R.drawable.ic_brightness_auto_white;
                break;
            case 7:
                resId = R.drawable.ic_brightness_medium_white;
                break;
            case 8:
                resId = R.drawable.ic_volume_up_white;
                break;
            case 9:
                resId = R.drawable.ic_notifications_white;
                break;
            case 10:
                resId = R.drawable.ic_alarm_white;
                break;
            case 11:
                // airplane icon
                resId = R.drawable.ic_airplanemode_on_white;
                break;
            case 12:
                resId = R.drawable.ic_wifi_tethering_white;
                break;
            case 13:
                resId = R.drawable.ic_screen_off_white;
                break;
        }

        if (appStateView != null) {
            switch (settingType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 11:
                case 12:
                    // Boolean settings show "On" only when the second part is "true", ignoring
                    // case, and "Off" for anything else.
                    if (argArr.length >= 2) {
                        boolean on = false;
                        try {
                            on = Boolean.parseBoolean(argArr[1]);
                            appStateView.setText(argArr[1]);
                        } catch (NumberFormatException e) {
                        }
                        appStateView.setText(on ? "On" : "Off");
                    }
                    break;
                case 4:
                    // The second part indexes the ringer mode menu, just as setRingerModeState
                    // does with the mode number.
                    if (argArr.length >= 2) {
                        try {
                            int index = Integer.parseInt(argArr[1]);
                            appStateView.setText(appStateView.getResources().
                                    getTextArray(R.array.ringer_mode_menu)[index]);
                        } catch (NumberFormatException e) {
                        }
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Level settings show the stored value over its maximum, such as "5/15", and
                    // expect both parts to be present.
                    appStateView.setText(argArr[1] + "/" + argArr[2]);
                    break;
                case 13:
                    // Shows the timeout menu entry at the stored level, from the same array that
                    // performAction uses for its message.
                    if (argArr.length >= 2) {
                        try {
                            int index = Integer.parseInt(argArr[1]);
                            appStateView.setText(appStateView.getResources().
                                    getTextArray(R.array.screen_off_timeout_menu)[index]);
                        } catch (NumberFormatException e) {
                        }
                    }
                    break;
            }
        }

        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);

        Context context = iconView.getContext();

        String settingName = null;
        switch(settingType) {
            case 0:
                settingName = context.getString(R.string.setting_wifi);
                break;
            case 1:
                settingName = context.getString(R.string.setting_bt);
                break;
            case 2:
                settingName = context.getString(R.string.setting_mobile_network);
                break;
            case 3:
                settingName = context.getString(R.string.setting_auto_rotate);
                break;
            case 4:
                settingName = context.getString(R.string.setting_ringer_mode);
                break;
            case 5:
                settingName = context.getString(R.string.setting_auto_sync);
                break;
            case 6:
                // screen brightness
                settingName = context.getString(R.string.setting_auto_brightness);
                break;
            case 7:
                settingName = context.getString(R.string.setting_brightness);
                break;
            case 8:
                settingName = context.getString(R.string.setting_media_vol);
                break;
            case 9:
                settingName = context.getString(R.string.setting_ringer_vol);
                break;
            case 10:
                settingName = context.getString(R.string.setting_alarm_vol);
                break;
            case 11:
                settingName = context.getString(R.string.setting_airplane_mode);
                break;
            case 12:
                settingName = context.getString(R.string.setting_wifi_hotspot);
                break;
            case 13:
                settingName = context.getString(R.string.setting_screen_off_timeout);
                break;
            default:
                settingName = context.getString(R.string.dev_setting_unknown);
                reportException(new Exception(), Integer.toString(settingType));
        }
        nameView.setText(settingName);
    }

    /**
     * Renders a utility row for the number that performAction type 5 reads. Type 6 gets a label
     * but no icon; unknown numbers get neither and are reported.
     */
    public static void bindUtilView(ImageView iconView, TextView nameView, String args) {
        int utilType = -1;
        try {
            utilType = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            // malformed argument
        }
        int resId = 0;
        switch(utilType) {
            case 0:
                resId = R.drawable.ic_keyboard_voice_white;
                break;
            case 1:
                resId = R.drawable.ic_home_white;
                break;
            case 2:
                resId = R.drawable.ic_lock_screen_white;
                break;
            case 3:
                resId = R.drawable.ic_apps_white;
                break;
            case 4:
                resId = R.drawable.ic_unfold_more_white;
                break;
            case 5:
                resId = R.drawable.ic_previous_task_white;
                break;
            case 7:
                resId = R.drawable.ic_keyboard_white;
                break;
            case 8:
                resId = R.drawable.ic_back_white;
                break;
        }
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);

        Context context = iconView.getContext();

        String utilName = null;
        switch(utilType) {
            case 0:
                utilName = context.getResources().getString(R.string.util_voice_search);
                break;
            case 1:
                utilName = context.getResources().getString(R.string.util_home_screen);
                break;
            case 2:
                utilName = context.getResources().getString(R.string.util_lock_screen);
                break;
            case 3:
                utilName = context.getResources().getString(R.string.util_all_apps);
                break;
            case 4:
                utilName = context.getResources().getString(R.string.util_expand_notif_panel);
                break;
            case 5:
                utilName = context.getResources().getString(R.string.util_prev_task);
                break;
            case 6:
                utilName = context.getResources().getString(R.string.util_app_ops);
                break;
            case 7:
                utilName = context.getResources().getString(R.string.util_pick_ime);
                break;
            case 8:
                utilName = context.getResources().getString(R.string.util_back);
                break;
            default:
                reportException(new Exception(), Integer.toString(utilType));
        }
        nameView.setText(utilName);
    }

    /**
     * Raises a toast to the system error window type by reflection. It reads Toast's private mTN
     * object, takes the first class declared inside Toast as that object's type, and sets the type
     * field of that object's mParams layout params. Lookup failures are reported and leave the
     * toast unchanged.
     */
    public static void makeToastSystemAlert(Toast toast) {
        try {
            Field mTNField = Toast.class.getDeclaredField("mTN");
            mTNField.setAccessible(true);
            Object tnObj = mTNField.get(toast);
            Class[] declaredClasses = Toast.class.getDeclaredClasses();
            if (declaredClasses.length > 0) {
                Class<?> cls = declaredClasses[0];
                Field mParams = cls.getDeclaredField("mParams");
                mParams.setAccessible(true);
                WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) mParams.get(tnObj);
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        } catch (NoSuchFieldException e) {
            reportException(e, null);
        } catch (IllegalArgumentException e) {
            reportException(e, null);
        } catch (IllegalAccessException e) {
            reportException(e, null);
        } catch (NullPointerException e) {
            reportException(e, null);
        }
    }

    /**
     * Registers the panel that the back utility posts to; dismissHud clears it again.
     */
    public static void setHudPanel(HudPanel hudPanel) {
        ActionUtils.hudPanel = hudPanel;
    }

    /**
     * Sends a non-fatal report two ways. ACRA runs on a new thread, with msg attached as custom
     * data. An analytics exception hit is sent on the calling thread; its description is msg, a
     * dashed separator, then the throwable's message, so "abc" with a null message gives
     * "abc---------null". A null throwable still produces the hit, with "null" after the
     * separator.
     */
    public static void reportException(final Throwable throwable, final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each key includes the current time in milliseconds, so successive messages are
                // kept under separate keys.
                ACRA.getErrorReporter().putCustomData("Event at " + System.currentTimeMillis(), msg);
                ACRA.getErrorReporter().handleSilentException(throwable);
            }
        }).start();
        // The tracker is reached through appContext, which must already be set and be a
        // CsApplication, or this line throws.
        Tracker tracker = ((CsApplication) appContext).getTracker();
        if (tracker != null) {
            HitBuilders.ExceptionBuilder eb = new HitBuilders.ExceptionBuilder();
            eb.set("&exd", msg + "---------" + (throwable == null ? null : throwable.getMessage()));
            eb.setFatal(false);
            Map<String, String> result = eb.build();
            tracker.send(result);
        }
    }

    /**
     * Reads a decrypted preference value. Type 9 uses Boolean.parseBoolean. Other types hold the
     * value followed by the type number, so startsWith is used: "true4" gives true and "false4"
     * gives false. Null gives false.
     */
    public static boolean parseBoolArg(String prefArg, int prefType) {
        boolean result = false;
        try {
            if (prefArg == null) {
                result = false;
            } else if (prefType == 9) {
                result = Boolean.parseBoolean(prefArg);
            } else {
                result = prefArg.startsWith("true");
            }
        } catch (Exception e) {
            reportException(e, prefArg);
        }
        return result;
    }

    /**
     * Returns defaultVal only for null. Any other text goes through Boolean.parseBoolean, so "yes"
     * gives false rather than the default.
     */
    public static boolean parseBoolOrDefault(String target, boolean defaultVal) {
        boolean result = defaultVal;
        try {
            if (target != null) {
                result = Boolean.parseBoolean(target);
            }
        } catch (Exception e) {
            reportException(e, target);
        }
        return result;
    }

    /**
     * Removes every row stored for gestureCode and returns how many rows were removed.
     */
    public static int deleteActionList(ContentResolver contentResolver, String gestureCode) {
        String[] queryArgs = { gestureCode };
        return contentResolver.delete(CmdListContract.CONTENT_URI, "gestureCode = ?", queryArgs);
    }

    /**
     * Rewrites the JSON list of the rows matching gestureCode and returns the number updated. 0
     * means no row existed, and nothing is inserted in that case.
     */
    public static int updateActionList(ContentResolver contentResolver,
                                    String gestureCode,
                                    ArrayList<CommandItem> commands) {
        String[] queryArgs = {gestureCode};
        ContentValues cv = new ContentValues();
        cv.put("gestureCode", gestureCode);
        cv.put("cmdList", actionsToJson(commands));
        return contentResolver.update(CmdListContract.CONTENT_URI,
                cv,
                "gestureCode = ?",
                queryArgs);
    }

    /**
     * Returns the full physical width in pixels from the real display metrics on Jelly Bean MR1
     * and above. Older releases call the hidden getRawWidth by reflection, and fall back to the
     * resources' display width when that fails.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);
            result = realDisplayMetrics.widthPixels;
        } else {
            try {
                Method getRawW = Display.class.getMethod("getRawWidth");
                return (Integer) getRawW.invoke(d);
            } catch (IllegalArgumentException e) {
                reportException(e, null);
            } catch (IllegalAccessException e) {
                reportException(e, null);
            } catch (InvocationTargetException e) {
                reportException(e, null);
            } catch (NoSuchMethodException e) {
                reportException(e, null);
            }
            result = context.getResources().getDisplayMetrics().widthPixels;
        }
        return result;
    }

    /**
     * Null returns defaultVal silently. Unparsable text such as "12a" also returns defaultVal, but
     * is reported.
     */
    public static int parseIntOrDefault(String target, int defaultVal) {
        int result = defaultVal;
        try {
            if (target != null) {
                result = Integer.parseInt(target);
            }
        } catch (Exception e) {
            reportException(e, target);
        }
        return result;
    }

    /**
     * Returns a File under the app's cache directory for targetPath, which may contain subfolders;
     * nothing is created on disk.
     */
    public static File getCacheFile(Context context, String targetPath) {
        String cacheDirPath = context.getCacheDir().getPath();
        return new File(cacheDirPath + File.separator + targetPath);
    }

    /**
     * Changes the ringer mode only when it differs from the current one. From Nougat, without
     * notification policy access, it opens that access screen and returns the permission message
     * with the mode unchanged. Entering vibrate with presentVibration buzzes for 500 ms. The
     * message indexes the ringer mode menu with the mode number, so the menu must follow
     * AudioManager's order: silent 0, vibrate 1, normal 2.
     */
    @SuppressWarnings("deprecation")
    public static String setRingerModeState(Context context, int ringerMode, boolean presentVibration) {
        if (getRingerMode(context) != ringerMode) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return context.getString(R.string.permission_required_str);
            }
            audioManager.setRingerMode(ringerMode);
            if (AudioManager.RINGER_MODE_VIBRATE == ringerMode && presentVibration) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            }
        }
        Resources resource = context.getResources();
        String label = resource.getString(R.string.setting_ringer_mode);
        String[] ringerModeNames = resource.getStringArray(R.array.ringer_mode_menu);
        String status = ringerModeNames[ringerMode];
        return formatStateLine(label, status);
    }

    /**
     * Writes the brightness mode only when it differs, and reports the requested state either way.
     */
    private static String setAutoBrightnessState(Context context, boolean enabled) {
        boolean current = isAutoBrightnessOn(context);
        if (current != enabled) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        String label = context.getResources().getString(R.string.setting_auto_brightness);
        String status = enabled ? context.getResources().getString(R.string.state_on)
                : context.getResources().getString(R.string.state_off);
        return formatStateLine(label, status);
    }

    /**
     * Renders a quick menu row from "id[,label]". Negative ids are built-in menus with fixed
     * labels; only -101 has its own icon and a menu badge, and other negative ids set no label.
     * Non-negative ids show the given label or a default one. badgeImage must be non-null, because
     * every path touches it.
     */
    public static void bindQuickMenuView(ImageView iconView, ImageView badgeImage,
                                         TextView nameView, String args) {
        String[] argArr = args.split(",");
        int menuId = -1;
        try {
            menuId = argArr.length > 0 ? Integer.parseInt(argArr[0]) : -1;
        } catch (NumberFormatException e) {
            // malformed argument
        }
        int resId = 0;
        if (menuId < 0) {
            // built-in menus use negative ids
            switch (menuId) {
                case -103:
                    nameView.setText(R.string.quick_menu_recent_tasks_label);
                    break;
                case -102:
                    nameView.setText(R.string.quick_menu_batch_cmds_label);
                    break;
                case -101:
                    resId = R.drawable.ic_call_white;
                    nameView.setText(R.string.quick_menu_call_logs_label);
                    break;
                default:
                    break;
            }
        } else if (argArr.length > 1) {
            nameView.setText(argArr[1]);
        } else {
            nameView.setText(nameView.getResources().getString(R.string.default_quick_menu_label));
        }
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (resId != 0) {
            iconView.setImageResource(resId);
            if (menuId == -101) {
                badgeImage.setImageResource(R.drawable.ic_menu_white);
                badgeImage.setBackgroundResource(R.drawable.circle_bg_quick_menu);
            } else {
                badgeImage.setVisibility(View.GONE);
            }
        } else {
            iconView.setImageResource(R.drawable.ic_menu_white);
            badgeImage.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a note or calendar row for the number that performAction type 9 reads. It resolves a
     * matching intent to find the handling app and loads that app's icon, at its display density,
     * from its own resources. An unresolved intent, a missing package or a missing resource falls
     * back to the default app icon. Type 4 is resolved without the package restriction that
     * performAction adds.
     */
    public static void bindPimView(ImageView iconView, TextView nameView, String args) {
        String appName = null;
        int pimType = -1;
        Drawable iconDrawable = null;
        try {
            pimType = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            // malformed argument
        }
        PackageManager pm = iconView.getContext().getPackageManager();
        int resId = 0;
        String pkgName = null;
        switch (pimType) {
            case 0:
                ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_EDIT).setType(
                                "vnd.android.cursor.item/event").addCategory(Intent.CATEGORY_DEFAULT),
                        0);
                if (info != null) {
                    pkgName = info.activityInfo.packageName;
                    resId = info.getIconResource();
                }
                break;
            case 1:
                resId = 0;
                pkgName = null;
                info = pm.resolveActivity(new Intent("com.evernote.action.CREATE_NEW_NOTE"),
                        0);
                if (info != null) {
                    pkgName = info.activityInfo.packageName;
                    resId = info.getIconResource();
                }
                break;
            case 2:
                resId = 0;
                pkgName = null;
                info = pm.resolveActivity(new Intent("com.evernote.action.NEW_SNAPSHOT"), 0);
                if (info != null) {
                    pkgName = info.activityInfo.packageName;
                    resId = info.getIconResource();
                }
                break;
            case 3:
                resId = 0;
                pkgName = null;
                info = pm.resolveActivity(new Intent(
                        "com.evernote.action.NEW_VOICE_NOTE"), 0);
                if (info != null) {
                    pkgName = info.activityInfo.packageName;
                    resId = info.getIconResource();
                }
                break;
            case 4:
                resId = 0;
                pkgName = null;
                Intent createSpecIntent = new Intent(Intent.ACTION_INSERT)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setType("vnd.android.cursor.item/vnd.google.memory.note");
                info = pm.resolveActivity(createSpecIntent, 0);
                if (info != null) {
                    pkgName = info.activityInfo.packageName;
                    resId = info.getIconResource();
                }
                break;
            default:
                resId = 0;
                pkgName = null;
        }

        if (resId != 0) {
            Resources resForTargetApp = null;
            try {
                // pkgName is non-null whenever resId is nonzero, so this lookup runs only for an
                // app that resolved.
                resForTargetApp = pm.getResourcesForApplication(pkgName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (resForTargetApp != null) {
                try {
                    iconDrawable = ResourcesCompat.getDrawableForDensity(
                            resForTargetApp, resId,
                            resForTargetApp.getDisplayMetrics().densityDpi, null);
                } catch (Resources.NotFoundException e) {
                    iconDrawable = null;
                }
            }
        }

        if (iconDrawable == null) {
            iconDrawable = ResourcesCompat.getDrawableForDensity(
                    iconView.getResources(), R.drawable.sym_def_app_icon,
                    iconView.getResources().getDisplayMetrics().densityDpi, null);
        }

        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageDrawable(iconDrawable);
        Context context = iconView.getContext();
        switch(pimType) {
            case 0:
                appName = context.getResources().getString(R.string.pim_new_calendar_event);
                break;
            case 1:
                appName = context.getString(R.string.pim_new_evernote_note);
                break;
            case 2:
                appName = context.getString(R.string.pim_new_evernote_snapshot);
                break;
            case 3:
                appName = context.getString(R.string.pim_new_evernote_voice_note);
                break;
            case 4:
                appName = context.getString(R.string.pim_new_google_keep_note);
                break;
            default:
                reportException(new Exception(), Integer.toString(pimType));
        }
        nameView.setText(appName);
    }

    public static void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public static boolean isMasterSyncOn() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Height counterpart of getScreenWidth: the real display height on Jelly Bean MR1 and above,
     * the hidden getRawHeight before that, and the resources' display height if the reflection
     * fails.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);
            res = realDisplayMetrics.heightPixels;
            return res;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);
                res = realDisplayMetrics.heightPixels;
                return res;
            } else {
                try {
                    Method getRawH = Display.class.getMethod("getRawHeight");
                    res = (Integer) getRawH.invoke(d);
                    return res;
                } catch (IllegalArgumentException e) {
                    reportException(e, null);
                } catch (IllegalAccessException e) {
                    reportException(e, null);
                } catch (InvocationTargetException e) {
                    reportException(e, null);
                } catch (NoSuchMethodException e) {
                    reportException(e, null);
                }
                res = context.getResources().getDisplayMetrics().heightPixels;
            }
        }
        return res;
    }

    /**
     * From Nougat the legacy flag keeps the parsing behaviour of the older one-argument call used
     * below.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlText(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * From M without write-settings permission, opens the permission screen for this package and
     * returns the permission message. Otherwise it writes accelerometer rotation as 1 or 0 when
     * the value differs, and returns the requested state.
     */
    private static String setAutoRotateState(Context context, boolean enabled) {
        String message = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            message = context.getResources().getString(R.string.permission_required_str);
        } else {
            boolean current = isAutoRotateOn(context);
            if (current != enabled) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
            }
            Resources resource = context.getResources();
            String label = resource.getString(R.string.setting_auto_rotate);
            String status = enabled ? resource.getString(R.string.state_on)
                    : resource.getString(R.string.state_off);
            message = formatStateLine(label, status);
        }
        return message;
    }

    /**
     * Renders a slider row from "type[,...]": 0 media, 1 ring and 2 alarm volume, 3 brightness, 4
     * screen-off timeout, each with the slider badge. Unknown types get no icon or label and are
     * reported.
     */
    public static void bindSliderView(ImageView iconView, ImageView statusIcon, TextView nameView, String args) {
        String[] argArr = args.split(",");
        int resId = 0;
        int sliderType = -1;
        if (argArr.length > 0) {
            try {
                sliderType = Integer.parseInt(argArr[0]);
            } catch (NumberFormatException e) {
            }
        }

        switch(sliderType) {
            case 0:
                resId = R.drawable.ic_volume_up_white;
                break;
            case 1:
                resId = R.drawable.ic_notifications_white;
                break;
            case 2:
                resId = R.drawable.ic_alarm_white;
                break;
            case 3:
                resId = R.drawable.ic_brightness_medium_white;
                break;
            case 4:
                resId = R.drawable.ic_screen_off_white;
                break;
        }

        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);
        if (statusIcon != null) {
            statusIcon.setBackgroundResource(R.drawable.circle_bg_slider);
            statusIcon.setImageResource(R.drawable.ic_slider_white);
            statusIcon.setVisibility(View.VISIBLE);
        }

        Context context = nameView.getContext();

        String settingName = null;
        switch(sliderType) {
            case 0:
                settingName = context.getResources().getString(R.string.slider_media_vol_str);
                break;
            case 1:
                settingName = context.getResources().getString(R.string.slider_ring_vol_str);
                break;
            case 2:
                settingName = context.getResources().getString(R.string.slider_alarm_vol_str);
                break;
            case 3:
                settingName = context.getResources().getString(R.string.slider_brightness_str);
                break;
            case 4:
                settingName = context.getResources().getString(R.string.slider_screen_off_timeout_str);
                break;
            default:
                reportException(new Exception(), Integer.toString(sliderType));
        }
        nameView.setText(settingName);
    }

    /**
     * Renders a share row for the number that performAction type 10 reads. It builds the same
     * ACTION_SEND intent to find the target app's icon, and uses the default app icon when that
     * app is absent.
     */
    public static void bindSocialView(ImageView appIconView, TextView appNameView, String args) {
        String appName = null;
        int shareType = -1;
        Drawable iconDrawable = null;
        try {
            shareType = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            // malformed argument
        }
        Intent intent = null;
        switch (shareType) {
            case 0:
                intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus").setType("text/plain");
                break;
            case 1:
                intent = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain");
                break;
            case 2:
                intent = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android").setType("text/plain");
                break;
            case 3:
                intent = new Intent(Intent.ACTION_SEND).setPackage("com.instagram.android")
                        .addCategory(Intent.CATEGORY_DEFAULT).setType("image/*");
                break;
            default:
                intent = null;
        }
        PackageManager pm = appIconView.getContext().getPackageManager();
        int resId = 0;
        String pkgName = null;
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info != null) {
            pkgName = info.activityInfo.packageName;
            resId = info.getIconResource();
        }

        if (resId != 0) {
            Resources resForTargetApp = null;
            try {
                resForTargetApp = pm.getResourcesForApplication(pkgName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (resForTargetApp != null) {
                try {
                    iconDrawable = ResourcesCompat.getDrawableForDensity(
                            resForTargetApp, resId,
                            resForTargetApp.getDisplayMetrics().densityDpi, null);
                } catch (Resources.NotFoundException e) {
                    iconDrawable = null;
                }
            }
        }

        if (iconDrawable == null) {
            iconDrawable = ResourcesCompat.getDrawableForDensity(
                    appIconView.getResources(), R.drawable.sym_def_app_icon,
                    appIconView.getResources().getDisplayMetrics().densityDpi, null);
        }

        appIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        appIconView.setImageDrawable(iconDrawable);
        Context context = appIconView.getContext();
        switch(shareType) {
            case 0:
                appName = context.getString(R.string.social_nw_new_google_plus_post);
                break;
            case 1:
                appName = context.getString(R.string.social_nw_new_fb_post);
                break;
            case 2:
                appName = context.getString(R.string.social_nw_new_tweet);
                break;
            case 3:
                appName = context.getString(R.string.social_nw_new_ig_post);
                break;
            default:
                reportException(new Exception(), Integer.toString(shareType));
        }
        appNameView.setText(appName);
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        }
        return btAdapter.isEnabled();
    }

    public static String getSessionTag() {
        return sessionTag;
    }

    /**
     * Sets the global sync switch only when it differs, and reports the requested state.
     */
    private static String setAutoSyncState(Context context, boolean enabled) {
        boolean isAutoSyncOn = isMasterSyncOn();
        if (isAutoSyncOn != enabled) {
            ContentResolver.setMasterSyncAutomatically(enabled);
        }
        String label = context.getResources().getString(R.string.setting_auto_sync);
        String status = enabled ? context.getResources().getString(R.string.state_on)
                : context.getResources().getString(R.string.state_off);
        return formatStateLine(label, status);
    }

    /**
     * Renders a media control row for the number that performAction type 4 reads, with the
     * matching icon and label.
     */
    public static void bindMediaCtrlView(ImageView iconView, TextView nameView, String args) {
        int mediaCtrlType = -1;
        try {
            mediaCtrlType = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            // malformed argument
        }
        int resId = 0;
        switch(mediaCtrlType) {
            case 0:
                resId = R.drawable.ic_play_pause_white;
                break;
            case 1:
                resId = R.drawable.ic_skip_next_white;
                break;
            case 2:
                resId = R.drawable.ic_skip_previous_white;
                break;
            case 3:
                resId = R.drawable.ic_stop_white;
                break;
        }
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);

        Context context = iconView.getContext();

        String ctrlName = null;
        switch(mediaCtrlType) {
            case 0:
                ctrlName = context.getResources().getString(R.string.media_ctrl_play_pause);
                break;
            case 1:
                ctrlName = context.getResources().getString(R.string.media_ctrl_next);
                break;
            case 2:
                ctrlName = context.getResources().getString(R.string.media_ctrl_prev);
                break;
            case 3:
                ctrlName = context.getResources().getString(R.string.media_ctrl_stop);
                break;
            default:
                reportException(new Exception(), Integer.toString(mediaCtrlType));
        }
        nameView.setText(ctrlName);
    }

    /**
     * Scans the running services for CsService by class name; Integer.MAX_VALUE asks for the whole
     * list. Callers use the answer to decide whether a broadcast to the service is worth sending.
     */
    public static boolean isCsServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the not-supported message when there is no adapter. Enabling or disabling is only
     * requested, and the message reports the requested state, not a confirmed one.
     */
    private static String setBluetoothState(Context context, boolean enabled) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) return context.getString(R.string.op_not_support);
        boolean btRadioState = isBluetoothOn();
        if (btRadioState != enabled) {
            if (enabled) {
                btAdapter.enable();
            } else {
                btAdapter.disable();
            }
        }
        String label = context.getResources().getString(R.string.setting_bt);
        String status = enabled ? context.getResources().getString(R.string.state_on)
                : context.getResources().getString(R.string.state_off);
        return formatStateLine(label, status);
    }

    /**
     * Hides the panel and drops the reference, which also disables the back utility until
     * setHudPanel runs again.
     */
    public static void dismissHud() {
        if (hudPanel != null) {
            hudPanel.hideMenu(false);
            hudPanel = null;
        }
    }

    /**
     * Shows the label from "code[,label]", as performAction type 8 does, or the default batch
     * label.
     */
    public static void bindBatchView(ImageView iconView, TextView nameView, String args) {
        String[] argArr = args.split(",");
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(R.drawable.ic_done_all_white);
        if (argArr.length >= 2) {
            nameView.setText(argArr[1]);
        } else {
            nameView.setText(nameView.getContext().getString(R.string.default_batch_label));
        }
    }

    /**
     * True while the keyguard restricts input, whether it is secured or not; isLockScreenSecure
     * tells the two apart.
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardMgr.inKeyguardRestrictedInputMode();
    }

    public static int getTotalCount() {
        return totalCount;
    }

    /**
     * Reads every preference row straight from the database into a SparseArray keyed by pref
     * number, which applyPrefToggle takes as its prefs. A later row with the same key replaces an
     * earlier one.
     */
    public static SparseArray<String> loadAllPrefs(Context context) {
        SQLiteDatabase db = OmniLauncherDatabase.getInstance(context.getApplicationContext()).getReadableDatabase();

        String[] projections = {"pref", "prefVal"};
        Cursor cursor = db.query("prefs", projections,
                null, null, null, null, null);
        SparseArray<String> result = new SparseArray<String> ();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int primaryId = cursor.getInt(cursor.getColumnIndex("pref"));
                String value = cursor.getString(cursor.getColumnIndex("prefVal"));
                result.append(primaryId, value);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Above KitKat the switch is not set here: the data usage settings screen opens if the device
     * has it, and the not-supported message is returned either way. On KitKat and below, the
     * hidden setMobileDataEnabled is called by reflection, first on ConnectivityManager's internal
     * mService object and, if that lacks the method, on ConnectivityManager itself. Any other
     * failure gives the not-supported message instead of the state line.
     */
    private static String setMobileDataState(Context context, boolean enabled) {
        String message = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity"));
            // Resolving first avoids starting a screen that the device's settings app does not
            // provide.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                startActivityWithUnlock(context, intent, null);
            }
            message = context.getResources().getString(R.string.op_not_support);
        } else {
            boolean ok = true;
            boolean isMobileDataOn = isMobileDataOn(context);
            if (isMobileDataOn != enabled) {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    Field conMgrField = Class.forName(conMgr.getClass().getName()).getDeclaredField("mService");
                    conMgrField.setAccessible(true);
                    Object conMgrService = conMgrField.get(conMgr);
                    Method setMobileData = Class.forName(conMgrService.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", boolean.class);
                    setMobileData.setAccessible(true);
                    setMobileData.invoke(conMgrService, enabled);
                } catch (ClassNotFoundException e) {
                    reportException(e, null);
                    ok = false;
                } catch (NoSuchFieldException e) {
                    reportException(e, null);
                    ok = false;
                } catch (IllegalAccessException e) {
                    reportException(e, null);
                    ok = false;
                } catch (IllegalArgumentException e) {
                    reportException(e, null);
                    ok = false;
                } catch (NoSuchMethodException e) {
                    reportException(e, null);
                    try {
                        Method setMobileData = Class.forName(conMgr.getClass().getName()).
                                getDeclaredMethod("setMobileDataEnabled", boolean.class);
                        setMobileData.setAccessible(true);
                        setMobileData.invoke(conMgr, enabled);
                    } catch (Exception exception) {
                        reportException(exception, "Fail to enable mobile data nw");
                        ok = false;
                    }
                } catch (InvocationTargetException e) {
                    reportException(e, null);
                    ok = false;
                }
            }
            String label = context.getResources().getString(R.string.setting_mobile_network);
            String status = enabled ? context.getResources().getString(R.string.state_on)
                    : context.getResources().getString(R.string.state_off);
            message = ok ? formatStateLine(label, status)
                    : context.getResources().getString(R.string.op_not_support);
        }
        return message;
    }

    /**
     * Requests the new Wi-Fi state only when it differs, and reports the requested state.
     */
    private static String setWifiState(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiState = isWifiOn(context);
        if (wifiState != enabled) {
            wifiManager.setWifiEnabled(enabled);
        }
        String label = context.getResources().getString(R.string.setting_wifi);
        String status = enabled ? context.getResources().getString(R.string.state_on)
                : context.getResources().getString(R.string.state_off);
        return formatStateLine(label, status);
    }

    /**
     * Reads the Global setting from Jelly Bean MR1 on and the System setting before; a missing
     * value counts as off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }
    }

    /**
     * Switches the Wi-Fi hotspot through the hidden setWifiApEnabled and polls until the access
     * point state settles, blocking the calling thread. Enabling first records the Wi-Fi state and
     * turns Wi-Fi off. Disabling turns Wi-Fi back on afterwards when the recorded state was
     * enabled, enabling or unknown. From M, write-settings permission is required; without it,
     * that screen opens.
     */
    private static String setWifiHotspotState(Context context, boolean enabled) {
        String message = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            message = context.getString(R.string.permission_required_str);
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // AP states: 10 = disabling, 11 = disabled, 12 = enabling, 13 = enabled, 14 = failed
            int wifiApState = getWifiApState(context);
            // When the hotspot is already in, or heading to, the requested state, nothing is
            // changed and the message says so.
            if ((enabled && (wifiApState == 13 || wifiApState == 12))
                    || (!enabled && (wifiApState == 11 || wifiApState == 10))) {
                message = context.getResources().getString(R.string.setting_action_adv_already);
            } else {
                // record previous wifi status
                if (enabled) {
                    previousWifiState = wifiManager.getWifiState();
                }
                // When Wi-Fi reports connection info, Wi-Fi is turned off and polled every 500 ms,
                // up to 10 times, until it reads disabled.
                if (enabled && wifiManager.getConnectionInfo() != null) {
                    wifiManager.setWifiEnabled(false);
                    int retryTimes = 10;
                    while (retryTimes > 0
                            && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        try {
                            Thread.sleep(500);
                            --retryTimes;
                        } catch (Exception e) {
                            reportException(e, null);
                        }
                    }
                }
                try {
                    WifiConfiguration wcg = null;

                    // A null configuration is passed, and the state is read back at once. A
                    // reflection failure is reported and leaves the state polled earlier.
                    wifiManager.setWifiEnabled(false);
                    Method setWifiApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setWifiApEnabledMethod.invoke(wifiManager, wcg, enabled);
                    Method getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
                    wifiApState = (Integer) getWifiApStateMethod.invoke(wifiManager);
                } catch (Exception e) {
                    reportException(e, null);
                }
                // Polls every 500 ms, up to 20 times, while the access point is still disabling,
                // enabled or failed, then restores Wi-Fi from previousWifiState.
                if (!enabled) {
                    int retryTimes = 20;
                    while (retryTimes > 0
                            && (wifiApState == 10 || wifiApState == 13
                            || wifiApState == 14)) {
                        wifiApState = getWifiApState(context);
                        try {
                            Thread.sleep(500);
                            --retryTimes;
                        } catch (Exception e) {
                            reportException(e, null);
                        }
                    }
                    // previousWifiState is only recorded by an enable; while it still holds -1,
                    // Wi-Fi is not restored.
                    if (previousWifiState == WifiManager.WIFI_STATE_ENABLED
                            || previousWifiState == WifiManager.WIFI_STATE_ENABLING
                            || previousWifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else if (enabled) {
                    // Polls every 500 ms, up to 20 times, while the access point is enabling,
                    // still disabled or failed.
                    wifiApState = getWifiApState(context);
                    int retryTimes = 20;
                    while (retryTimes > 0
                            && (wifiApState == 12
                            || wifiApState == 11
                            || wifiApState == 14)) {
                        wifiApState = getWifiApState(context);
                        try {
                            Thread.sleep(500);
                            --retryTimes;
                        } catch (Exception e) {
                            reportException(e, null);
                        }
                    }
                }
            }

            Resources resource = context.getResources();
            String label = resource.getString(R.string.setting_wifi_hotspot);
            // An unchanged hotspot reports the "already" text. Otherwise the result reflects the
            // last polled state: on only at 13 and off only at 11, and any other state reports the
            // failure text. Together the waits can block the calling thread for about 15 s.
            boolean success = enabled ? wifiApState == 13
                    : wifiApState == 11;
            String status = message != null ? message : success ?
                    enabled ? context.getResources().getString(R.string.state_on)
                            : context.getResources().getString(R.string.state_off)
                            : context.getResources().getString(R.string.setting_action_fail);
            message = formatStateLine(label, status);
        }
        return message;
    }

    /**
     * A missing setting is reported and counts as off.
     */
    public static boolean isAutoRotateOn(Context context) {
        ContentResolver cr = context.getContentResolver();
        int autoRotate = 0;
        try {
            autoRotate = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException snfe) {
            reportException(snfe, null);
        }
        return autoRotate == 1;
    }

    /**
     * Turns the torch on or off. It returns null after a successful change on M and above, a state
     * line after a change on older releases, or an error text.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static String setFlashlightState(Context context, boolean enabled) {
        String message = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first camera that reports a flash unit. Each camera without one sets
                // the not-supported message and the loop goes on, so that message survives only
                // when no camera has a flash. The method returns null as soon as a flash camera is
                // switched.
                String[] ids = cameraManager.getCameraIdList();
                for (int i = 0; i < ids.length; i++) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(ids[i]);
                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (available != null && available) {
                        if (enabled) {
                            ActionUtils.torchCameraId = ids[i];
                            // The callback clears torchCameraId and unregisters itself when this
                            // camera's torch becomes unavailable, so isFlashlightOn stops
                            // reporting a torch it can no longer control.
                            cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
                                @Override
                                public void onTorchModeUnavailable(String cameraId) {
                                    super.onTorchModeUnavailable(cameraId);
                                    if (ActionUtils.torchCameraId != null && ActionUtils.torchCameraId.equals(cameraId)) {
                                        torchCameraId = null;
                                        cameraManager.unregisterTorchCallback(this);
                                    }
                                }
                            }, handler);
                        } else {
                            ActionUtils.torchCameraId = null;
                        }
                        // A CameraAccessException thrown here also yields the failure text.
                        cameraManager.setTorchMode(ids[i], enabled);
                        return null;
                    }
                    message = context.getString(R.string.op_not_support);
                }
            } catch (CameraAccessException e) {
                message = context.getString(R.string.setting_action_fail);
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (enabled) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        Camera.Parameters p;
                        // The default camera is opened and given a dummy SurfaceTexture as its
                        // preview target, because the torch here is driven by running the preview
                        // with FLASH_MODE_TORCH. The camera stays open in flashCamera until the
                        // torch is turned off or the error callback releases it.
                        if ((flashCamera = Camera.open()) != null) {
                            SurfaceTexture st = new SurfaceTexture(0);
                            flashCamera.setPreviewTexture(st);
                            p = flashCamera.getParameters();
                            List<String> modes = p.getSupportedFlashModes();
                            if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                flashCamera.setErrorCallback(new Camera.ErrorCallback() {
                                    @Override
                                    public void onError(int error, Camera camera) {
                                        if (flashCamera != null) {
                                            flashCamera.stopPreview();
                                            flashCamera.release();
                                            flashCamera = null;
                                        }
                                    }
                                });
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                flashCamera.setParameters(p);
                                flashCamera.startPreview();
                                message = null;
                            } else {
                                // A camera without torch mode is released at once and reported as
                                // not supported.
                                flashCamera.release();
                                flashCamera = null;
                                message = context.getString(R.string.op_not_support);
                            }
                        } else {
                            message = context.getString(R.string.op_not_support);
                        }
                    } catch (Exception e) {
                        // Any failure while opening or configuring releases the camera, so it is
                        // not left held.
                        if (flashCamera != null) {
                            flashCamera.release();
                            flashCamera = null;
                        }
                        message = context.getString(R.string.setting_action_fail);
                    }
                }
            } else {
                // Turning off stops and releases the held camera. Errors, including a camera that
                // was never opened, are ignored.
                try {
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        flashCamera.stopPreview();
                        flashCamera.release();
                        flashCamera = null;
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
            Resources resource = context.getResources();
            String label = resource.getString(R.string.setting_flashlight);
            String status = enabled ? context.getResources().getString(R.string.state_on)
                            : context.getResources().getString(R.string.state_off);
            // An error text set above takes the place of the state line.
            if (message == null) {
                message = formatStateLine(label, status);
            }
        } else {
            Intent permActivityIntent = new Intent(context, PermissionSupActivity.class);
            permActivityIntent.putExtra("permissions", new String[]{Manifest.permission.CAMERA});
            permActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(permActivityIntent);
        }
        return message;
    }

    /**
     * Calls the hidden getMobileDataEnabled by reflection; a failed lookup or call is reported and
     * counts as off.
     */
    public static boolean isMobileDataOn(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false;
        try {
            Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(conMgr);
        } catch (NoSuchMethodException e) {
            reportException(e, null);
        } catch (IllegalArgumentException e) {
            reportException(e, null);
        } catch (IllegalAccessException e) {
            reportException(e, null);
        } catch (InvocationTargetException e) {
            reportException(e, null);
        }
        return mobileDataEnabled;
    }

    public static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    public static boolean isWifiOn(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Reads the hidden access point state by reflection, using the 10 to 14 codes listed in
     * setWifiHotspotState. The -1 returned on failure matches none of them, so the toggle treats
     * it as off and the setter counts it as neither settled state.
     */
    public static int getWifiApState(Context context) {
        int wifiApState;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
            wifiApState = (Integer) getWifiApStateMethod.invoke(wifiManager);
        } catch (Exception e) {
            reportException(e, null);
            wifiApState = -1;
        }
        return wifiApState;
    }

    /**
     * Reports the state this class recorded, not the hardware: torchCameraId on M and above, the
     * held camera before.
     */
    private static boolean isFlashlightOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ActionUtils.torchCameraId != null;
        } else {
            return flashCamera != null;
        }
    }

    /**
     * Inverse of the timeout levels in performAction. The stored milliseconds round down to the
     * nearest level, so 45000 gives 1 (30 s) and 1800000 or more gives 6. -1 gives 7, and a
     * missing setting reads as 0 and gives level 0.
     */
    public static int getScreenTimeoutLevel(Context context) {
        int level = 0;
        int timeoutValue = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 0);
        if (timeoutValue == -1) {
            level = 7;
        } else if (timeoutValue >= 1800000) {
            level = 6;
        } else if (timeoutValue >= 600000) {
            level = 5;
        } else if (timeoutValue >= 300000) {
            level = 4;
        } else if (timeoutValue >= 120000) {
            level = 3;
        } else if (timeoutValue >= 60000) {
            level = 2;
        } else if (timeoutValue >= 30000) {
            level = 1;
        } else {
            level = 0;
        }
        return level;
    }

    /**
     * Turns off a torch this class lit, clears both torch handles, and drops the handler. Call it
     * when the owner of the handler goes away, so no torch or camera is left held.
     */
    public static void releaseResources(Context context) {
        if (isFlashlightOn()) {
            setFlashlightState(context, false);
            flashCamera = null;
            ActionUtils.torchCameraId = null;
        }
        ActionUtils.handler = null;

    }

    /**
     * True only when accessibility is on and the colon-separated list of enabled services holds
     * "package/full.class.Name" for CsAccessibilityService, compared ignoring case.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        final String service = context.getPackageName() + "/" + CsAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException snfe) {
        }
        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String componentName = colonSplitter.next();
                    if (componentName.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the platform's status_bar_height dimension; gives 0 when that resource does not
     * exist.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * From Jelly Bean, KeyguardManager answers. Before that, the stored lock password quality is
     * read: weak biometric falls back to the alternate quality, pattern quality counts only when
     * the pattern lock is enabled, and numeric, alphabetic, alphanumeric or complex qualities
     * always count.
     */
    private static boolean isLockScreenSecure(Context context) {
        boolean isLsSecured = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            isLsSecured = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        } else {

            long mode = Settings.Secure.getLong(context.getContentResolver(),
                    "lockscreen.password_type",
                    DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            if (mode == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
                mode = Settings.Secure.getLong(context.getContentResolver(),
                        "lockscreen.password_type_alternate",
                        DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            }
            boolean patternSecure = mode == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            boolean simpleSecure = mode == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC ||
                    mode == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC ||
                    mode == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC ||
                    mode == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;

            boolean lockPatternEnabled = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCK_PATTERN_ENABLED, 0) == 1;
            isLsSecured = (patternSecure && lockPatternEnabled) || simpleSecure;

            if (secureOverrideEnabled) {
                isLsSecured = secureOverride;
            }
        }
        return isLsSecured;
    }

    /**
     * Looks through up to 16 recent tasks. It skips the first entry, which is the most recent
     * task, and any task whose base activity is the home screen. A task with a live id is moved to
     * the front here and null is returned; otherwise an intent rebuilt from the task is returned
     * for performAction to start. With one task, or only home tasks after the first, null is
     * returned and nothing happens.
     */
    private static Intent createRecentTaskIntent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(16, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        if (tasks.size() != 0) {
            int numTasks = tasks.size();
            PackageManager pm = context.getPackageManager();
            int index = 1;
            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // homeInfo is null when no home activity resolves; then no task counts as home.
            ActivityInfo homeInfo = homeIntent.resolveActivityInfo(pm, 0);

            boolean isHomeTask;
            while(index < numTasks) {
                ActivityManager.RecentTaskInfo t = tasks.get(index);
                ComponentName topActivity = t.baseIntent.getComponent();
                isHomeTask = homeInfo != null
                        && homeInfo.packageName.equals(topActivity.getPackageName())
                        && homeInfo.name.equals(topActivity.getClassName());
                if (isHomeTask) {
                    ++index;
                } else {
                    if (t.id > 0) {
                        // This is an active task; it should just go to the foreground.
                        am.moveTaskToFront(t.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        return null;
                    } else {
                        // A task with no live id is relaunched from a copy of its base intent,
                        // with the original activity restored when the task recorded one.
                        Intent taskIntent = new Intent(t.baseIntent);
                        if (t.origActivity != null) {
                            taskIntent.setComponent(t.origActivity);
                        }
                        // The flags mark the launch as coming from history and place the new task
                        // above home; RESET_TASK_IF_NEEDED is cleared so the task is not reset.
                        taskIntent.setFlags(
                                (taskIntent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        taskIntent.addFlags(
                                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        return taskIntent;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A missing setting is reported and read as 0, which is manual mode, so the answer is false.
     */
    private static boolean isAutoBrightnessOn(Context context) {
        ContentResolver cr = context.getContentResolver();
        int brightnessMode = 0;
        try {
            brightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException snfe) {
            reportException(snfe, null);
        }
        return brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }
}

/*
 * Tests the storage layer end to end: saves and loads through ActionUtils, requests handled by
 * DbIntentService and the broadcasts they send, and how the database helper opens files written by
 * versions 4 and 6. run() calls onHandleIntent directly on a created service, so each request
 * finishes on the test thread before gestures(), idOf() or lastBroadcast() read the result. In the
 * upgrade tests, oldDatabase() writes the file before anything opens it, so the first db() or
 * ActionUtils call upgrades it to version 7. Each gesture row is compared as one joined string, so
 * a single assertion checks both order and contents.
 */
package com.dralera.android.db;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.EncryptedPreferences;
import com.dralera.android.config.CommandItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data layer: CsContentProvider through ActionUtils, DbIntentService requests as their senders
 * send them, and OmniLauncherDatabase's creation and upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent request(int type) {
        // dbReqType picks the operation the service carries out; the other extras are its
        // arguments.
        return new Intent(app, DbIntentService.class).putExtra("dbReqType", type);
    }

    private void run(Intent intent) {
        // Bypasses IntentService's worker thread, so the request is handled synchronously.
        Robolectric.buildService(DbIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last match, since broadcasts are listed in the order they were sent; returns
        // null when none matches.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    private SQLiteDatabase db() {
        // The helper is a singleton, and its first open creates the file or upgrades an old one.
        return OmniLauncherDatabase.getInstance(app).getWritableDatabase();
    }

    /** "gestureCode:cmd_order:actionArgs:privilege" of each gesture row, by order. */
    private List<String> gestures() {
        List<String> rows = new ArrayList<>();
        // Ordered by cmd_order, so list positions follow the stored order; a null actionArgs
        // prints as "null".
        Cursor c = db().query("gestureCmds", new String[]{"gestureCode", "cmd_order", "actionArgs", "privilege"},
                null, null, null, null, "cmd_order");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getLong(1) + ":" + c.getString(2) + ":" + c.getInt(3));
        }
        c.close();
        return rows;
    }

    private long idOf(String code) {
        Cursor c = db().query("gestureCmds", new String[]{"_id"}, "gestureCode = ?", new String[]{code}, null, null, null);
        // Assumes a row with the code exists; otherwise moveToFirst returns false and getLong
        // fails.
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static ArrayList<CommandItem> list(String args) {
        // One command of type 2 with the given args and a null third argument; ArrayList because
        // the ActionUtils methods take that type.
        return new ArrayList<>(Collections.singletonList(new CommandItem(2, args, null)));
    }

    @Test
    public void providerKeepsOneCommandListPerGestureAndOnePrefMap() {
        ActionUtils.saveActionList(app.getContentResolver(), "9", list("0"));
        // The second save for "9" replaces the list rather than appending, so only list("1") loads
        // back.
        ActionUtils.saveActionList(app.getContentResolver(), "9", list("1"));
        assertEquals(ActionUtils.actionsToJson(list("1")), ActionUtils.loadActionList(app.getContentResolver(), "9"));

        // each reports one row: "9" is updated, "10" inserted
        assertEquals(1, ActionUtils.updateActionList(app.getContentResolver(), "9", list("7")));
        assertEquals(1, ActionUtils.updateActionList(app.getContentResolver(), "10", list("8")));
        assertEquals(ActionUtils.actionsToJson(list("7")), ActionUtils.loadActionList(app.getContentResolver(), "9"));
        assertEquals(ActionUtils.actionsToJson(list("8")), ActionUtils.loadActionList(app.getContentResolver(), "10"));
        assertEquals(1, ActionUtils.deleteActionList(app.getContentResolver(), "9"));
        assertNull(ActionUtils.loadActionList(app.getContentResolver(), "9"));

        HashMap<String, Boolean> blacklist = new HashMap<>();
        blacklist.put("com.example.game", true);
        ActionUtils.savePrefMap(app.getContentResolver(), blacklist);
        blacklist.remove("com.example.game");
        blacklist.put("com.example.video", true);
        // The second save replaces the whole map, so the game entry is gone after loading.
        ActionUtils.savePrefMap(app.getContentResolver(), blacklist);
        assertEquals(blacklist, ActionUtils.loadPrefMap(app.getContentResolver()));
    }

    @Test
    public void gestureCommandsAreAddedUpdatedDeletedAndReordered() {
        // A freshly created database is at version 7.
        assertEquals(7, db().getVersion());
        for (String code : new String[]{"012", "013"}) {
            // Without cmdOrder or position, each add is appended: "012" gets order 0 and "013"
            // order 1.
            run(request(0).putExtra("gestureCode", code).putExtra("privilegeMode", 0).putExtra("actionType", 2)
                    .putExtra("actionArgs", "0"));
        }
        // Inserting "020" at order 0 shifts the existing rows down (012 from 0 to 1, 013 from 1 to
        // 2). It has no actionArgs, so that column reads null.
        run(request(0).putExtra("gestureCode", "020").putExtra("privilegeMode", 0).putExtra("actionType", 2)
                .putExtra("cmdOrder", 0L).putExtra("position", 0));
        assertEquals(Arrays.asList("020:0:null:0", "012:1:0:0", "013:2:0:0"), gestures());
        assertEquals("020", lastBroadcast("com.dralera.android.SVC_CMD").getStringExtra("gestureCode"));
        assertEquals(0, lastBroadcast("cornerswipe.intent.action.GESTURE_CMDS_DB_ADD").getIntExtra("position", -1));

        long id012 = idOf("012");
        long id013 = idOf("013");
        // The update targets the row by primaryId and changes its actionArgs from "0" to "4".
        run(request(1).putExtra("primaryId", id012).putExtra("gestureCode", "012").putExtra("privilegeMode", 0)
                .putExtra("actionType", 2).putExtra("actionArgs", "4"));
        assertEquals(id012, lastBroadcast("cornerswipe.intent.action.GESTURE_CMDS_DB_UPDATE").getLongExtra("primaryId", -1));
        // Request 15 changes only the privilege of row 013, to 1.
        run(request(15).putExtra("primaryId", id013).putExtra("privilegeMode", 1));
        // Delete takes an array of gesture codes. Removing "020" at order 0 closes the gap, so 012
        // and 013 move to 0 and 1.
        run(request(2).putExtra("gestureCode", new String[]{"020"}).putExtra("position", 0));
        assertEquals(Arrays.asList("012:0:4:0", "013:1:0:1"), gestures());
        assertEquals(0, lastBroadcast("cornerswipe.intent.action.GESTURE_CMDS_DB_DEL").getIntExtra("position", -1));

        // Ids and new orders are paired by index: 012 gets 1 and 013 gets 0.
        run(request(21).putExtra("primaryIds", new long[]{id012, id013}).putExtra("cmdOrders", new long[]{1, 0}));
        assertEquals(Arrays.asList("013:0:0:1", "012:1:4:0"), gestures());
        assertArrayEquals(new long[]{1, 0},
                lastBroadcast("cornerswipe.intent.action.GESTURE_CMDS_DB_ORDERS_UPDATE").getLongArrayExtra("cmdOrders"));

        // a request without extras is dropped
        run(new Intent(app, DbIntentService.class));
        // The row count stays at 2, so nothing was written.
        assertEquals(2, gestures().size());
    }

    @Test
    public void appListIsRebuiltFromLauncherActivities() {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        // An exported activity with a MAIN/LAUNCHER filter is what request 16 picks up when it
        // rebuilds allApps.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps).exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        run(request(16));
        List<String> apps = new ArrayList<>();
        Cursor c = db().query("allApps", new String[]{"pkg", "class"}, null, null, null, null, "pkg");
        while (c.moveToNext()) {
            apps.add(c.getString(0) + "/" + c.getString(1));
        }
        c.close();
        // Sorted by package: this app's own launcher activity and the added one, with nothing
        // else.
        assertEquals(Arrays.asList("com.dralera.android/com.dralera.android.MainActivity",
                "com.example.maps/com.example.maps.Main"), apps);
        // The rebuild also sets pref 10 to "true" and announces that the app labels are ready.
        assertEquals("true", ActionUtils.loadPrefValue(app, 10));
        assertNotNull(lastBroadcast("cornerswipe.intent.action.APPS_LABEL_READY"));
    }

    @Test
    public void prefsAreUpsertedAndCornerSwitchesReachTheService() {
        // savePrefViaService only starts DbIntentService; Robolectric queues the start and runs
        // nothing until the loop below.
        ActionUtils.savePrefViaService(app, 6, "true");
        ActionUtils.savePrefViaService(app, 6, "false");
        // the purchase flag and the session tag are stored encrypted
        EncryptedPreferences ep = new EncryptedPreferences(app);
        ActionUtils.savePrefViaService(app, 9, ep.encryptNullable("true"));
        // a request without its pref type is ignored
        app.startService(request(20).putExtra("hapticFeedback", "true"));
        Intent started;
        // Drains the queued service starts in order and runs each one, so the second save of pref
        // 6 wins.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            run(started);
        }
        assertEquals("false", ActionUtils.loadPrefValue(app, 6));
        Intent corner = lastBroadcast("com.dralera.android.SVC_CMD");
        assertEquals(9, corner.getIntExtra("gesture_svc_req_type", -1));
        assertEquals(0, corner.getIntExtra("cornerIdx", -1));
        assertFalse(corner.getBooleanExtra("cornerState", true));
        // The stored value is not the plain text, yet it decrypts back to "true".
        assertNotEquals("true", ActionUtils.loadPrefValue(app, 9));
        assertEquals("true", ep.decryptNullable(ActionUtils.loadPrefValue(app, 9)));
        // Only prefs 6 and 9 exist: each save of 6 replaced the same row, and the request without
        // a pref type stored nothing.
        assertEquals(2, ActionUtils.loadAllPrefs(app).size());
    }

    /** Writes omnilauncher.db as an older version left it: gesture rows and prefs. */
    private void oldDatabase(int version, String[][] gestures, int... prefs) {
        File file = app.getDatabasePath("omnilauncher.db");
        // The databases directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Recreates the older schema by hand; the jsonCmdList table exists only from version 6 on.
        old.execSQL("create table gestureCmds(_id integer primary key autoincrement, gestureCode text, "
                + "actionType integer, actionArgs text, privilege integer, icon blob, cmd_order integer)");
        old.execSQL("create table prefs(pref integer primary key, prefVal text)");
        old.execSQL("create table allApps(_id integer primary key autoincrement, pkg text, class text, label text, icon blob)");
        if (version >= 6) {
            old.execSQL("create table jsonCmdList(_id INTEGER PRIMARY KEY autoincrement, _count INTEGER, gestureCode TEXT, cmdList TEXT)");
        }
        for (int i = 0; i < gestures.length; i++) {
            ContentValues row = new ContentValues();
            row.put("gestureCode", gestures[i][0]);
            row.put("actionType", Integer.parseInt(gestures[i][1]));
            row.put("actionArgs", gestures[i][2]);
            // cmd_order is the row's index in the array, and privilege is left null.
            row.put("cmd_order", i);
            old.insert("gestureCmds", null, row);
        }
        for (int pref : prefs) {
            ContentValues row = new ContentValues();
            row.put("pref", pref);
            // Each value is "v" plus its type, so the assertions can tell which rows survived.
            row.put("prefVal", "v" + pref);
            old.insert("prefs", null, row);
        }
        // The stored version makes the helper run its upgrade from that version on the next open.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeFromVersion4MovesBatchItemsIntoTheDatabase() {
        // the items of batch 3 on gesture "012" lie in their own preferences file, as version 4 kept them
        String items = ActionUtils.actionsToJson(list("0"));
        // commit() writes synchronously, so the file is in place before the upgrade reads it.
        app.getSharedPreferences("3", 0).edit().putString("primitive_cmds", items).commit();
        // The type 8 row's args "3,Morning" name the preferences file "3" whose items the upgrade
        // moves.
        oldDatabase(4, new String[][]{{"012", "8", "3,Morning"}, {"013", "0", null}, {"020", "6", ",Tools"}}, 4, 9);

        // The upgrade rewrites the first row's args to "9,Morning", and the items from file "3"
        // load back as the command list under "9". Pref 9 is removed while pref 4 is kept.
        assertEquals(Arrays.asList("012:0:9,Morning:0", "013:1:null:0", "020:2:,Tools:0"), gestures());
        assertEquals(items, ActionUtils.loadActionList(app.getContentResolver(), "9"));
        assertEquals("v4", ActionUtils.loadPrefValue(app, 4));
        assertNull(ActionUtils.loadPrefValue(app, 9));
    }

    @Test
    public void upgradeFromVersion6DropsTheObsoletePrefRows() {
        // Of prefs 4, 8, 9, 11, 15 and 18, only 4 and 18 survive; the gesture row is kept
        // unchanged.
        oldDatabase(6, new String[][]{{"012", "8", "9,Morning"}}, 4, 8, 9, 11, 15, 18);
        SparseArray<String> prefs = ActionUtils.loadAllPrefs(app);
        assertEquals(2, prefs.size());
        assertEquals("v4", prefs.get(4));
        assertEquals("v18", prefs.get(18));
        assertEquals(Collections.singletonList("012:0:9,Morning:0"), gestures());
        assertEquals(7, db().getVersion());
    }
}

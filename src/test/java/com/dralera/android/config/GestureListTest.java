/*
 * Robolectric tests for the gesture list that MainActivity opens, together with the static helpers
 * ActionEditorTest imports. The helpers seed gestures and their menu lists through CsServiceTest
 * and ActionUtils and read back the gestureCmds table, stored lists and broadcast service
 * commands. They also advance the main looper and synthesize the touches for taps, swipes and
 * drags. Waits on the list's asynchronous loading run in bounded loops that mix looper time with
 * short real sleeps. All touch helpers share one static event clock.
 */
package com.dralera.android.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.OmniLauncherDatabase;
import com.dralera.android.service.CsService;
import com.dralera.android.service.CsServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureListTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void storeGesture(String code, int actionType, String actionArgs) throws Exception {
        CsServiceTest.gesture(code, actionType, actionArgs);
        // Drops the broadcasts sent while storing, so serviceCommands reports only those sent
        // later by the code under test.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** Stores gesture 0123 as a quick menu (6) or batch (8) with its own list; returns the list's key. */
    static String storeMenu(int actionType, CommandItem... items) throws Exception {
        // The same key is stored in the gesture's args as "key,Title" and names its action list.
        String key = Integer.toString(ActionMenus.parseBase4("123"));
        storeGesture("0123", actionType, key + ",Title");
        ActionUtils.saveActionList(app().getContentResolver(), key, new ArrayList<CommandItem>(Arrays.asList(items)));
        return key;
    }

    /** "type:args" of each item stored under the key, or null without a list. */
    static List<String> storedList(String key) {
        String json = ActionUtils.loadActionList(app().getContentResolver(), key);
        // Null means no list is stored under the key, which the deletion tests assert.
        if (json == null) {
            return null;
        }
        List<String> items = new ArrayList<String>();
        for (CommandItem item : ActionUtils.jsonToActions(json)) {
            items.add(item.type + ":" + item.argument);
        }
        return items;
    }

    /** gestureCode of each stored row, in cmd_order. */
    static List<String> storedCodes() {
        Cursor c = OmniLauncherDatabase.getInstance(app()).getReadableDatabase()
                .query("gestureCmds", new String[]{"gestureCode"}, null, null, null, null, "cmd_order ASC");
        List<String> codes = new ArrayList<String>();
        while (c.moveToNext()) {
            codes.add(c.getString(0));
        }
        c.close();
        return codes;
    }

    /** gesture_svc_req_type of each command sent to the gesture service. */
    static List<Integer> serviceCommands() {
        List<Integer> types = new ArrayList<Integer>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts only broadcasts with the SVC_CMD action; a missing type extra shows as -1.
            if ("com.dralera.android.SVC_CMD".equals(sent.getAction())) {
                types.add(sent.getIntExtra("gesture_svc_req_type", -1));
            }
        }
        return types;
    }

    /** Lets the screens see the gesture service as running (some tell it only then). */
    static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), CsService.class);
        // Makes CsService the only running service the ActivityManager reports.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static void idle(long ms) {
        // Runs the main-looper tasks that fall due within the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app and taps "Gesture commands"; returns the list once it shows its rows. */
    static RecyclerView openList(int rows) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.gestureCmds).performClick();
        RecyclerView list = null;
        // the loader queries on a background thread
        for (int i = 0; i < 1000 && (list == null || list.getLayoutManager().getChildCount() < rows); i++) {
            idle(10);
            list = (RecyclerView) activity.findViewById(R.id.cmds_list_recycler_view);
            Thread.sleep(5);
        }
        // Lets any animations settle; the exact count is then asserted, so extra rows fail as well
        // as missing ones.
        idle(500);
        assertEquals(rows, list.getLayoutManager().getChildCount());
        return list;
    }

    /** gestureCode of each row the list shows, in order. */
    static List<String> shownCodes(RecyclerView list) {
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A position that is not laid out has no holder and gives NullPointerException, so
            // every item must be on screen.
            codes.add(((GestureCommandAdapter.CommandViewHolder) list.findViewHolderForAdapterPosition(i)).gestureCode);
        }
        return codes;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Event clock that starts at the uptime when the class loads and keeps running across tests.
     */
    private static long time = SystemClock.uptimeMillis();

    static void touch(View view, int action, float x, float y) {
        // Each event is 20 ms after the one before and uses that time as its down time too, so a
        // down, move and up sequence has rising times.
        time += 20;
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes a row out to the right as a finger does. */
    static void swipe(RecyclerView list, int position) {
        View row = row(list, position);
        // Vertical centre of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // Moves in 30 px steps; with a width of 320 the moves fall at x = 30, 60 and on to 300,
        // and the up at 310.
        for (int x = 30; x <= list.getWidth() - 10; x += 30) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 10, y);
        // Gives the swipe-out and any snackbar time to run.
        idle(1000);
    }

    /** Long-presses a row, moves it down over two rows in one quick move and lets go. */
    static void dragOverTwoRows(RecyclerView list, int position) {
        View row = row(list, position);
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Lands 10 px below the centre of the row two places down when rows are equal: rows 100 px
        // high from top 0 give y = 50 and to = 50 + 300 - 100 + 10 = 260, against that row's
        // centre at 250. The row at position + 2 must be laid out.
        float to = y + row(list, position + 2).getBottom() - row.getBottom() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout starts the drag.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(list, MotionEvent.ACTION_MOVE, x, y); // the lifted row takes over the touch
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        idle(20);
        touch(list, MotionEvent.ACTION_UP, x, to);
        idle(500);
        // the settled row leaves the touch helper's animations when the list is next drawn
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void listShowsStoredGestures() throws Exception {
        // Type 2 shows a toggle title and icon; type 3 with "0,true" shows a setting with an "on"
        // summary.
        storeGesture("0123", 2, "0");
        storeGesture("0412", 3, "0,true");
        RecyclerView list = openList(2);
        GestureCommandAdapter.CommandViewHolder toggle =
                (GestureCommandAdapter.CommandViewHolder) list.findViewHolderForAdapterPosition(0);
        GestureCommandAdapter.CommandViewHolder setting =
                (GestureCommandAdapter.CommandViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(app().getString(R.string.toggle_wifi), toggle.titleView.getText().toString());
        assertNotNull(toggle.iconView.getDrawable());
        assertEquals(app().getString(R.string.setting_wifi), setting.titleView.getText().toString());
        assertEquals(app().getString(R.string.state_on), setting.summaryView.getText().toString());
        assertEquals(View.VISIBLE, setting.summaryView.getVisibility());
    }

    @Test
    public void sortByCornerIsKept() throws Exception {
        // Stored in this order, which the default sort keeps as shown.
        storeGesture("0312", 2, "0");
        storeGesture("0123", 5, "0");
        RecyclerView list = openList(2);
        assertEquals(Arrays.asList("0312", "0123"), shownCodes(list));
        assertTrue(shadowOf((MainActivity) list.getContext()).clickMenuItem(R.id.sort_by_corner));
        // Polls until the re-sort shows 0123 first, for up to 500 rounds.
        for (int i = 0; i < 500 && !shownCodes(list).get(0).equals("0123"); i++) {
            idle(10);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("0123", "0312"), shownCodes(list));
        // each corner starts a section, so each row has its header's room above it
        assertTrue(list.getLayoutManager().getTopDecorationHeight(row(list, 1)) > 0);
        // A fresh MainActivity still shows the corner order, so the choice outlives the activity.
        assertEquals(Arrays.asList("0123", "0312"), shownCodes(openList(2)));
    }

    /** Undo brings the row back with the quick menu's own list. */
    @Test
    public void swipeDeletesAndUndoRestoresAQuickMenuWithItsList() throws Exception {
        String key = storeMenu(6, new CommandItem(2, "0", null));
        RecyclerView list = openList(1);
        swipe(list, 0);
        // The swipe removes both the row and the quick menu's list and broadcasts one command of
        // type 3.
        CsServiceTest.runDb();
        assertEquals(Collections.emptyList(), storedCodes());
        assertNull(storedList(key));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(3), serviceCommands());

        // Undo is the snackbar's action button, found from the list's root view.
        list.getRootView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        CsServiceTest.runDb();
        assertEquals(Arrays.asList("0123"), storedCodes());
        assertEquals(Arrays.asList("2:0"), storedList(key));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** One quick move over two rows shifts the rows between, as the list shows them. */
    @Test
    public void dragReordersInCustomSort() throws Exception {
        storeGesture("0123", 2, "0");
        storeGesture("0124", 4, "0");
        storeGesture("0134", 5, "0");
        // Trace: row 0123 goes from first to last, and 0124 and 0134 move up one place each.
        dragOverTwoRows(openList(3), 0);
        CsServiceTest.runDb();
        assertEquals(Arrays.asList("0124", "0134", "0123"), storedCodes());
    }

    /** Long press starts the action mode; finishing it must not recurse. */
    @Test
    public void multiSelectDeletesTheChosenRows() throws Exception {
        String key = storeMenu(6, new CommandItem(2, "0", null));
        storeGesture("0124", 4, "0");
        storeGesture("0134", 5, "0");
        // Marks the service as running so the delete is broadcast.
        serviceRunning();
        RecyclerView list = openList(3);
        // The long click starts the action mode with row 0 selected, and the click on row 2 adds
        // it.
        assertTrue(row(list, 0).performLongClick());
        row(list, 2).performClick();
        GestureCommandAdapter adapter = (GestureCommandAdapter) list.getAdapter();
        assertTrue(adapter.actionMode.getMenu().performIdentifierAction(R.id.del, 0));
        // Running the delete ends the action mode and clears the adapter's reference to it.
        assertNull(adapter.actionMode);
        CsServiceTest.runDb();
        assertEquals(Arrays.asList("0124"), storedCodes());
        assertNull(storedList(key));
        // Two rows are removed yet one command of type 3 is broadcast, and the quick menu's list
        // goes with its row.
        assertEquals(Arrays.asList(3), serviceCommands());
    }
}

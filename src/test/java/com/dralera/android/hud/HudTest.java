/*
 * Drives the HUD panel from start to finish: gestures are stored and drawn through the
 * CsServiceTest helpers, then the test opens the quick menu, the call-log preset and the quick
 * slider. It checks what the rows show and what taps, drags, touches outside the menu and Back do.
 * Two content providers in the test supply a fixed call log and a contact photo. The panel moves
 * its side menu only when computeScroll runs, so settle pumps it along with the main looper, while
 * frames only advances the looper clock. openMenu and slide take a started service, because
 * drawing needs its corner views and panel() searches the attached windows.
 */
package com.dralera.android.hud;

import static com.dralera.android.service.CsServiceTest.app;
import static com.dralera.android.service.CsServiceTest.draw;
import static com.dralera.android.service.CsServiceTest.gesture;
import static com.dralera.android.service.CsServiceTest.panel;
import static com.dralera.android.service.CsServiceTest.start;
import static com.dralera.android.service.CsServiceTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.config.CommandItem;
import com.dralera.android.service.CsAccessibilityService;
import com.dralera.android.service.CsService;
import com.dralera.android.widget.CircleBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class HudTest {

    /** The call log the preset menu reads: number, cached name, type, date. */
    public static class CallLogProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and returns the same three calls every time. Values
         * are written by position, so the projection must list _ID, number, cached name, type and
         * date in that order, as the photo test's columns do.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor calls = new MatrixCursor(projection);
            // The tests expect the named call to show its name, the nameless missed call to show
            // its bare number, and the call with number -2 to show the private-number string.
            for (Object[] call : new Object[][] {{"5550100", "Ann", CallLog.Calls.INCOMING_TYPE},
                    {"5550111", null, CallLog.Calls.MISSED_TYPE}, {"-2", null, CallLog.Calls.OUTGOING_TYPE}}) {
                // The _ID comes from getCount before the row is added, so the calls get ids 0, 1
                // and 2; every date is 0.
                calls.addRow(new Object[] {calls.getCount(), call[0], call[1], call[2], 0L});
            }
            return calls;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Contacts: every number belongs to a contact whose photo is PHOTO. */
    public static class ContactsProvider extends CallLogProvider {
        static final Uri PHOTO = Uri.parse("content://com.dralera.test/photo");
        /**
         * Answers every query with one row that holds PHOTO's string, so any number looked up
         * resolves to a contact with that photo. The projection must have exactly one column,
         * since addRow needs one value per column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor contact = new MatrixCursor(projection);
            contact.addRow(new Object[] {PHOTO.toString()});
            return contact;
        }
    }

    static void frames() {
        // Moves the paused main looper 500 ms of fake time ahead, running posted and delayed work
        // such as animations and results handed back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the side menu settle: the panel moves it only when computeScroll runs. */
    static void settle(HudPanel panel) {
        // 100 steps of 16 ms give the scroller about 1.6 s of fake time; computeScroll is called
        // by hand before each looper step.
        for (int i = 0; i < 100; i++) {
            panel.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Draws the quick-menu gesture 013 bound to the given menu arguments and returns the open menu's list. */
    static RecyclerView openMenu(CsService svc, String args) {
        // Robolectric's clock restarts with each test; read unlocked, the animation clock forgets the last test's time
        AnimationUtils.currentAnimationTimeMillis();
        // Binds the code 013 to action type 6 with the given arguments, then strokes from corner 0
        // through corner 2, which the tests expect to open that menu.
        gesture("013", 6, args);
        draw(svc, 0, 2);
        HudPanel panel = panel();
        settle(panel);
        // A left edge of 0 means the menu content has slid fully into place; if settle gave the
        // scroller too little time, this fails.
        assertEquals(0, panel.findViewById(R.id.menu_content).getLeft());
        return (RecyclerView) panel.findViewById(R.id.list);
    }

    @Test
    public void quickMenuListsCommandsTapRunsOneAndSlidingOutCloses() {
        // Runs AsyncTask work inline on the calling thread, so any loading the menu starts has
        // finished before its rows are counted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Saves two commands under list id 7, the argument openMenu binds, so the menu shows
        // exactly these two rows in this order.
        ActionUtils.saveActionList(app().getContentResolver(), "7", new ArrayList<CommandItem>(Arrays.asList(
                new CommandItem(5, "3", null), new CommandItem(2, "0", null))));
        CsService svc = start();
        RecyclerView list = openMenu(svc, "7");
        assertEquals(2, list.getChildCount());
        assertEquals(app().getString(R.string.util_all_apps),
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Tapping the first row is expected to start AllAppsActivity; frames lets the posted
        // launch run before the started activity is read.
        list.getChildAt(0).performClick();
        frames();
        assertEquals(AllAppsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        HudPanel panel = panel();
        // x 300 lies outside the slid-in menu; a down and up there are expected to slide the menu
        // out and dismiss the dialog, and settle and frames let both finish.
        float[] outside = {300, 20};
        touch(panel, MotionEvent.ACTION_DOWN, outside);
        touch(panel, MotionEvent.ACTION_UP, outside);
        settle(panel);
        frames();
        // Once closed, the menu content is no longer in the panel, so the lookup returns null.
        assertNull(panel.findViewById(R.id.menu_content));
        assertFalse(panel.dialog.isShowing());
    }

    @Test
    public void rowsOfAnotherMenuAndOfASliderShowTheirTitlesAndTheMenuRowRunsWithoutCrashing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The two commands are expected to show the default quick-menu label and the brightness
        // slider label as their titles.
        ActionUtils.saveActionList(app().getContentResolver(), "7", new ArrayList<CommandItem>(Arrays.asList(
                new CommandItem(6, "9", null), new CommandItem(7, "3", null))));
        RecyclerView list = openMenu(start(), "7");
        assertEquals(app().getString(R.string.default_quick_menu_label),
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(app().getString(R.string.slider_brightness_str),
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Tapping the menu row must neither throw nor launch an activity; a null next activity
        // shows nothing was started.
        list.getChildAt(0).performClick();
        frames();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    static RecyclerView openCallLog() {
        // Registers the stub under the call-log authority before the service starts, then opens
        // the menu with -101 as its argument, which the tests expect to list the call log.
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        return openMenu(start(), "-101");
    }

    @Test
    public void callLogPresetListsCallsTapCallsAndBackCloses() {
        RecyclerView list = openCallLog();
        // One row per stub call, in cursor order, each showing the cached name, the bare number or
        // the private-number string.
        assertEquals(3, list.getChildCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("5550111", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        assertEquals(app().getString(R.string.private_number_str),
                ((TextView) list.getChildAt(2).findViewById(R.id.item_title)).getText().toString());
        // Tapping the missed call starts ACTION_CALL with a tel: URI built from that row's number.
        list.getChildAt(1).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550111", call.getDataString());

        HudPanel panel = panel();
        // The adapter's cursor is taken before closing so the test can check that dismissing the
        // menu closes it; Back reaches the dialog as a key-up.
        Cursor cursor = ((CallLogAdapter) list.getAdapter()).cursor;
        panel.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(panel);
        frames();
        assertFalse(panel.dialog.isShowing());
        assertTrue(cursor.isClosed());
    }

    @Test
    public void callArrowsKeepTheirOwnColours() {
        RecyclerView list = openCallLog();
        // The incoming and missed arrows must carry different MULTIPLY colour filters, so a colour
        // set on one row's arrow does not show on the other.
        assertEquals(new PorterDuffColorFilter(0xFF42A5F5, PorterDuff.Mode.MULTIPLY),
                ((ImageView) list.getChildAt(0).findViewById(R.id.call_type)).getDrawable().getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xFFFF1744, PorterDuff.Mode.MULTIPLY),
                ((ImageView) list.getChildAt(1).findViewById(R.id.call_type)).getDrawable().getColorFilter());
    }

    @Test
    public void callPhotoGoesOnlyToTheRowStillShowingItsCallAndLoaderThreadsEnd() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG bytes are encoded once; the supplier hands out a fresh stream over them each
        // time PHOTO is opened.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(ContactsProvider.PHOTO,
                () -> new ByteArrayInputStream(png.toByteArray()));
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        String[] columns = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE};
        // Builds the adapter directly over the stub cursor, whose columns are ordered as the stub
        // writes them, without going through the HUD.
        CallLogAdapter adapter = new CallLogAdapter(app(), new CallLogProvider().query(null, columns, null, null, null));
        // Reads the photo loader's executor by reflection so the test can wait on its
        // completed-task count and pool size.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((ContactPhotoLoader) ReflectionHelpers.getField(adapter, "photoLoader")).executor;

        // A row scrolled from Ann's call to the private call before Ann's photo is loaded
        CallLogAdapter.ViewHolder row = (CallLogAdapter.ViewHolder) adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        // Binding position 0 starts loading Ann's photo; rebinding the same holder to position 2
        // before the load finishes leaves that load pointing at a row that no longer shows Ann's
        // call.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 2);
        // Polls for up to 5 s of real time until a loader thread finishes one task, since the load
        // runs off the main looper.
        for (long end = System.currentTimeMillis() + 5000; pool.getCompletedTaskCount() < 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // frames delivers the loader's result to the main thread; the holder now shows the private
        // call, so it must not get Ann's photo as a fade-in transition.
        frames();
        assertFalse(row.iconView.getDrawable() instanceof TransitionDrawable);
        // The photo was loaded: Ann's next row shows it at once
        adapter.onBindViewHolder(row, 0);
        assertTrue(row.iconView.getDrawable() instanceof CircleBitmapDrawable);

        // Idle loader threads end
        for (long end = System.currentTimeMillis() + 5000; pool.getPoolSize() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(0, pool.getPoolSize());
    }

    /** Draws a slider gesture, drags its bar to the middle and lets go. */
    static void slide(CsService svc, String args) {
        // Binds code 012 to action type 7 with the given arguments and strokes from corner 0
        // through corner 1 to open the slider.
        gesture("012", 7, args);
        draw(svc, 0, 1);
        frames();
        HudPanel panel = panel();
        // x is 16 + 288 / 2 = 160, half-way along a 288 px span that starts at x 16; y is 100 px
        // below the slider's top. The drag starts at x 16 and moves to that middle point.
        float[] middle = {16 + 288 / 2f, panel.findViewById(R.id.quick_slider).getTop() + 100};
        touch(panel, MotionEvent.ACTION_DOWN, new float[] {16, middle[1]});
        touch(panel, MotionEvent.ACTION_MOVE, middle);
        touch(panel, MotionEvent.ACTION_UP, middle);
        frames();
        // Letting go is expected to apply the value and close both the slider and its dialog.
        assertNull(panel.findViewById(R.id.quick_slider));
        assertFalse(panel.dialog.isShowing());
    }

    @Test
    public void quickSliderSetsBrightnessVolumeAndScreenTimeout() {
        CsService svc = start();
        slide(svc, "3");
        // 127 is 255 / 2 rounded down, half of Android's 0 to 255 brightness scale.
        assertEquals(127, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        slide(svc, "0");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Half the music stream's maximum, using integer division like the slider's value.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        slide(svc, "4");
        // The middle position is expected to map to 120000 ms, two minutes, which the display
        // below shows as 02:00.
        assertEquals(120000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));

        // The timeout shows as minutes and seconds, in a zone half an hour off too
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is offset from UTC by 5 h 30 min; if the zone offset were applied to the
        // duration, the text would differ from 02:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            draw(svc, 0, 1);
            frames();
            assertEquals("02:00", ((TextView) panel().findViewById(R.id.progressValue)).getText().toString());
        } finally {
            // The default zone belongs to the whole JVM, so it is restored even if the assertion
            // fails, keeping later tests unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backUtilityInTheMenuGoesThroughTheAccessibilityService() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Marks this app's accessibility service as enabled in the secure settings, so the app
        // sees it as switched on.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + CsAccessibilityService.class.getName());
        CsAccessibilityService accessibility = Robolectric.setupService(CsAccessibilityService.class);
        // onServiceConnected is protected, so it is called by reflection to run the setup the
        // system would run when connecting the service.
        ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        ActionUtils.saveActionList(app().getContentResolver(), "7",
                new ArrayList<CommandItem>(Arrays.asList(new CommandItem(5, "8", null))));
        openMenu(start(), "7").getChildAt(0).performClick();
        frames();
        // The tap must end in exactly one GLOBAL_ACTION_BACK performed through the accessibility
        // service.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
    }
}

/*
 * Robolectric tests that drive the action editor end to end. Each test opens it either from the
 * first row of the gesture list or from the intent that ActionUtils.createActionConfigIntent
 * builds. It then picks types through the spinners, answers the pickers the editor starts with the
 * results of the real chooser and shortcut picker, and presses Create. The stored gestureCmds row,
 * any stored action list and the broadcast service command types are then read back through the
 * static helpers of GestureListTest. CsServiceTest.runDb is called after each save or delete,
 * before the database is read.
 */
package com.dralera.android.config;

import static com.dralera.android.config.GestureListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dralera.android.PickShortcutActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AppInfo;
import com.dralera.android.allApps.ChooseAppActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.OmniLauncherDatabase;

import com.dralera.android.service.CsServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionEditorTest {

    /**
     * The app the tests pick; installNotes registers it as a launcher activity so the app chooser
     * has it to list.
     */
    static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");

    /**
     * Registers the package, then the activity, then its intent filter with Robolectric's package
     * manager, so queries matching that filter resolve to the activity.
     */
    static void install(ComponentName activity, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    static void installNotes() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(NOTES, launcher);
    }

    /**
     * Depth-first search for the view whose tag is an AppInfo for the given component; it returns
     * the first match in pre-order, or null. The loop condition tests instanceof ViewGroup itself,
     * so leaf views skip the loop.
     */
    static View findApp(View view, ComponentName app) {
        if (view.getTag() instanceof AppInfo && app.equals(((AppInfo) view.getTag()).componentName)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findApp(((ViewGroup) view).getChildAt(i), app);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the editor's pick with the app the user taps in the real chooser. */
    static void chooseNotes(Activity editor) throws Exception {
        // Fails here if the editor's next started-for-result activity is anything other than
        // ChooseAppActivity.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ChooseAppActivity.class.getName(), request.intent.getComponent().getClassName());
        ChooseAppActivity chooser = Robolectric.buildActivity(ChooseAppActivity.class, request.intent).setup().get();
        View notes = null;
        // Waits up to 600 rounds, each 10 ms of looper time and 5 ms of real time, for the Notes
        // row to appear; if it never does, notes stays null and the click below throws
        // NullPointerException.
        for (int i = 0; i < 600 && notes == null; i++) {
            idle(10);
            Thread.sleep(5);
            notes = findApp(chooser.getWindow().getDecorView(), NOTES);
        }
        notes.performClick();
        // Hands the chooser's result code and data back to the editor as the reply to its original
        // request.
        shadowOf(editor).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle(10);
    }

    /** actionType, actionArgs and icon stored for gesture 0123, or null. */
    static Object[] storedRow() {
        // Looks up the row by gestureCode '0123'; the column indexes below follow the projection
        // order, and moveToFirst returning false gives null.
        Cursor c = OmniLauncherDatabase.getInstance(app()).getReadableDatabase().query("gestureCmds",
                new String[]{"actionType", "actionArgs", "icon"}, "gestureCode = '0123'", null, null, null, null);
        Object[] row = c.moveToFirst() ? new Object[]{c.getInt(0), c.getString(1), c.getBlob(2)} : null;
        c.close();
        return row;
    }

    /** Taps the list's first row and opens the editor it starts. */
    static ActivityController<ActionConfigActivity> editFirstRow() throws Exception {
        // openList asserts exactly one row is shown, so callers must have stored a single gesture.
        row(openList(1), 0).performClick();
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActionConfigActivity.class.getName(), edit.getComponent().getClassName());
        // The controller is returned, not just the activity, so a test can recreate the editor.
        ActivityController<ActionConfigActivity> controller = Robolectric.buildActivity(ActionConfigActivity.class, edit).setup();
        idle(10);
        return controller;
    }

    /** Opens the editor as the HUD does for a gesture that has no action yet. */
    static ActionConfigActivity createAsTheHud() {
        // The intent comes from the same helper the HUD uses, so the editor receives the extras of
        // that path rather than ones built by hand.
        Intent hud = ActionUtils.createActionConfigIntent(app(), 0, -1L, "0123", -1, -1, null, null);
        ActionConfigActivity editor = Robolectric.buildActivity(ActionConfigActivity.class, hud).setup().get();
        idle(10);
        return editor;
    }

    /** Picks an entry as the dropdown does (Robolectric's setSelection(int) would report it twice). */
    static void select(Spinner spinner, long id) {
        // Every position whose id matches is selected in turn, so the last match wins; if no id
        // matches, the selection is left unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == id) {
                spinner.setSelection(i, false);
            }
        }
        // Lets the selection listener's posted work run before the caller checks the screen.
        idle(10);
    }

    static Dialog dialog(ActionConfigActivity editor) {
        // The 100 ms lets the fragment transaction commit; if the tagged fragment is absent, the
        // cast result is null and getDialog throws NullPointerException.
        idle(100);
        return ((ActionConfigDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("PrimitiveCfgDialogFragment")).getDialog();
    }

    /**
     * Asserts Create was enabled and that the click finished the editor, then runs the pending
     * database work so storedRow sees the write.
     */
    static void save(Activity editor) throws Exception {
        View button = editor.findViewById(R.id.create);
        assertTrue(button.isEnabled());
        button.performClick();
        assertTrue(editor.isFinishing());
        CsServiceTest.runDb();
    }

    @Test
    public void createFromTheHudSavesAnApp() throws Exception {
        installNotes();
        ActionConfigActivity editor = createAsTheHud();
        editor.findViewById(R.id.action).performClick();
        chooseNotes(editor);
        save(editor);
        // The literal boxes to Integer and so compares equal to the boxed getInt value.
        assertEquals(0, storedRow()[0]);
        assertEquals(NOTES, Intent.parseUri((String) storedRow()[1], 0).getComponent());
        // A single command of type 1 is broadcast for a newly created action.
        assertEquals(Arrays.asList(1), serviceCommands());
    }

    @Test
    public void editAsAShortcutStoresItsIntentAndIcon() throws Exception {
        ComponentName bookmark = new ComponentName("com.example.web", "com.example.web.Bookmark");
        // Declared only for ACTION_CREATE_SHORTCUT, so the shortcut picker lists it as a maker.
        install(bookmark, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        storeGesture("0123", 2, "0");
        // Marks the service as running so the editor broadcasts its command on save.
        serviceRunning();
        ActionConfigActivity editor = editFirstRow().get();
        // Type id 1 is the shortcut type, as the stored actionType checked below confirms.
        select((Spinner) editor.findViewById(R.id.actionType), 1);
        editor.findViewById(R.id.action).performClick();

        // the picker lists the shortcut makers, runs the one tapped and hands its answer back
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        PickShortcutActivity picker = Robolectric.buildActivity(PickShortcutActivity.class, pick.intent).setup().get();
        // The makers list is the first child of the picker's content view; item 0 is the maker the
        // next assertion ties to bookmark.
        ListView makers = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        makers.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult make = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(bookmark, make.intent.getComponent());
        // Plays the maker's reply: a view intent, a name and an 8x8 bitmap as icon.
        shadowOf(picker).receiveResult(make.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        save(editor);
        assertEquals(1, storedRow()[0]);
        Intent stored = Intent.parseUri((String) storedRow()[1], 0);
        assertEquals("https://example.com/", stored.getDataString());
        assertEquals("Example", stored.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        byte[] icon = (byte[]) storedRow()[2];
        // The icon blob must decode back into a bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        // An edit of an existing row broadcasts one command of type 2.
        assertEquals(Arrays.asList(2), serviceCommands());
    }

    /** A shortcut pick that brings no shortcut changes nothing; a type switch drops the old type's enabled button. */
    @Test
    public void emptyShortcutPickAndTypeSwitchLeaveCreateOff() throws Exception {
        ActionConfigActivity editor = createAsTheHud();
        select((Spinner) editor.findViewById(R.id.actionType), 1);
        editor.findViewById(R.id.action).performClick();
        // RESULT_OK with an empty intent carries no shortcut extras.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertFalse(editor.findViewById(R.id.create).isEnabled());

        // Type 6 is the quick menu, whose item dialog is opened with the fab.
        select((Spinner) editor.findViewById(R.id.actionType), 6);
        editor.findViewById(R.id.fab).performClick();
        Dialog dialog = dialog(editor);
        Spinner type = (Spinner) dialog.findViewById(R.id.actionType);
        // Each pick in the dialog follows a touch down on its spinner, as when a user taps it; the
        // later dialog picks repeat this.
        touch(type, MotionEvent.ACTION_DOWN, 1, 1);
        select(type, 2);
        // Type 2 needs no pick, so Create turns on at once; switching to type 1 must turn it off
        // again even though type 2 had enabled it.
        assertTrue(dialog.findViewById(R.id.create).isEnabled());
        touch(type, MotionEvent.ACTION_DOWN, 1, 1);
        select(type, 1);
        assertFalse(dialog.findViewById(R.id.create).isEnabled());
        dialog.findViewById(R.id.action).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // An empty shortcut reply to the dialog's own pick also leaves Create off.
        assertFalse(dialog.findViewById(R.id.create).isEnabled());
    }

    /** primaryId is kept across a re-creation, so the edit reaches the stored row. */
    @Test
    public void toggleEditAfterRecreationUpdatesTheRow() throws Exception {
        storeGesture("0123", 2, "0");
        ActivityController<ActionConfigActivity> controller = editFirstRow();
        // The activity is rebuilt from saved state here, and the save below must still reach the
        // same gestureCmds row.
        controller.recreate();
        idle(10);
        Spinner toggles = (Spinner) controller.get().findViewById(R.id.actionId);
        // Takes the id of whichever entry is second, so the stored args must change to a value
        // that differs from the starting "0".
        long other = toggles.getItemIdAtPosition(1);
        select(toggles, other);
        save(controller.get());
        assertEquals(Long.toString(other), storedRow()[1]);
    }

    /** A slider previews live; the old value comes back when the editor closes. */
    @Test
    public void volumeSliderPreviewsAndRestores() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is the value that must return after the editor closes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActionConfigActivity editor = createAsTheHud();
        select((Spinner) editor.findViewById(R.id.actionType), 3);
        // Type 3 with setting id 8 shows the slider.
        select((Spinner) editor.findViewById(R.id.actionId), 8);
        SeekBar slider = (SeekBar) editor.findViewById(R.id.argSlider);
        slider.setProgress(7);
        // Moving the slider to 7 changes the real stream volume immediately.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        save(editor);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, storedRow()[0]);
        // The args are the setting id, the chosen value and the slider's max, joined by commas.
        assertEquals("8,7," + slider.getMax(), storedRow()[1]);
    }

    /** The dialog's app pick reaches the dialog only; each new item is announced where it stands. */
    @Test
    public void quickMenuIsSavedWithTheItemsAddedInTheDialog() throws Exception {
        installNotes();
        ActionConfigActivity editor = createAsTheHud();
        // Switching to type 6, away to type 2 and back means the items added below go to a list
        // that has been through a type change.
        select((Spinner) editor.findViewById(R.id.actionType), 6);
        select((Spinner) editor.findViewById(R.id.actionType), 2);
        select((Spinner) editor.findViewById(R.id.actionType), 6);
        ((EditText) editor.findViewById(R.id.title)).setText("Tools");
        RecyclerView items = (RecyclerView) editor.findViewById(R.id.primitive_cmds_list);
        final List<Integer> announced = new ArrayList<Integer>();
        // Records the start position of each insertion; a plain data-set change would not call
        // this, so the list would stay empty.
        items.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                announced.add(positionStart);
            }
        });

        editor.findViewById(R.id.fab).performClick();
        Dialog dialog = dialog(editor);
        // Create stays off until the new item has an action.
        assertFalse(dialog.findViewById(R.id.create).isEnabled());
        dialog.findViewById(R.id.action).performClick();
        // The pick is answered through the editor, which started it, yet the assertions below show
        // it reaches the dialog's item.
        chooseNotes(editor);
        dialog.findViewById(R.id.create).performClick();
        editor.findViewById(R.id.fab).performClick();
        dialog = dialog(editor);
        Spinner type = (Spinner) dialog.findViewById(R.id.actionType);
        touch(type, MotionEvent.ACTION_DOWN, 1, 1);
        select(type, 2);
        dialog.findViewById(R.id.create).performClick();
        idle(100);

        // Both added items are laid out as rows.
        assertEquals(2, items.getLayoutManager().getChildCount());
        // The first item is announced at position 0 and the second at 1.
        assertEquals(Arrays.asList(0, 1), announced);
        save(editor);
        // The list key is built the same way storeMenu builds it, from the gesture digits after
        // the first.
        String key = Integer.toString(ActionMenus.parseBase4("123"));
        assertEquals(6, storedRow()[0]);
        // The args are the list key and the title typed above, joined by a comma.
        assertEquals(key + ",Tools", storedRow()[1]);
        // Loads the list through the content resolver and parses it, so the first item must be the
        // Notes launch and the second a type-2 item.
        ArrayList<CommandItem> stored = ActionUtils.jsonToActions(ActionUtils.loadActionList(app().getContentResolver(), key));
        assertEquals(NOTES, Intent.parseUri(stored.get(0).argument, 0).getComponent());
        assertEquals(2, stored.get(1).type);
        assertEquals(2, stored.size());
    }

    /** A drag over two rows puts the item there and the others move up; swipe has Undo; a tap edits. */
    @Test
    @Config(qualifiers = "h640dp") // room for the three rows and the drag
    public void batchItemsAreReorderedSwipedAndEdited() throws Exception {
        // The device's auto-rotate is off, so a checked switch in the dialog can only come from
        // the stored "3,true".
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Trace: the drag moves item 0 below the other two, giving 3,5,2; the swipe removes the 3
        // item and Undo puts it back; the tap edits it to false, so the stored list becomes
        // 3:3,false, 5:0, 2:0.
        String key = storeMenu(8, new CommandItem(2, "0", null), new CommandItem(3, "3,true", null),
                new CommandItem(5, "0", null));
        ActionConfigActivity editor = editFirstRow().get();
        RecyclerView items = (RecyclerView) editor.findViewById(R.id.primitive_cmds_list);
        dragOverTwoRows(items, 0);
        swipe(items, 0);
        editor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(100);

        row(items, 0).performClick();
        CompoundButton autoRotate = (CompoundButton) dialog(editor).findViewById(R.id.argSwitch);
        assertTrue(autoRotate.isChecked()); // the stored value, not the device's
        autoRotate.performClick();
        dialog(editor).findViewById(R.id.create).performClick();
        save(editor);
        // The stored list reflects the reorder, the Undo and the edit together.
        assertEquals(Arrays.asList("3:3,false", "5:0", "2:0"), storedList(key));
    }

    /** A stored batch list that does not parse (a command saved with no argument) opens empty, and its type can be changed. */
    @Test
    public void unparsedBatchListOpensEmpty() throws Exception {
        // An item with a null argument is what makes the stored list fail to parse.
        storeMenu(8, new CommandItem(2, null, null));
        ActionConfigActivity editor = editFirstRow().get();
        assertEquals(0, ((RecyclerView) editor.findViewById(R.id.primitive_cmds_list)).getAdapter().getItemCount());
        // Changing the type of the emptied editor must not throw.
        select((Spinner) editor.findViewById(R.id.actionType), 2);
    }

    /** A tap on the row the dialog just deleted, before the list is laid out again, opens nothing. */
    @Test
    public void tapOnADeletedRowIsIgnored() throws Exception {
        storeMenu(8, new CommandItem(2, "0", null), new CommandItem(5, "0", null));
        ActionConfigActivity editor = editFirstRow().get();
        // Keeps the row's view itself, so the second click below lands on the view that belonged
        // to the deleted item.
        View first = row((RecyclerView) editor.findViewById(R.id.primitive_cmds_list), 0);
        first.performClick();
        dialog(editor).findViewById(R.id.del).performClick();
        first.performClick();
        idle(100);
        // No dialog fragment is open after the stale click.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("PrimitiveCfgDialogFragment"));
    }

    /** A row added and then moved up by a swipe above it: the list animates until the move is over. */
    @Test
    @Config(qualifiers = "h640dp") // room for the three rows
    public void aMoveAfterAnAddRunsItsFullTime() throws Exception {
        storeMenu(8, new CommandItem(2, "0", null), new CommandItem(5, "0", null));
        ActionConfigActivity editor = editFirstRow().get();
        final RecyclerView items = (RecyclerView) editor.findViewById(R.id.primitive_cmds_list);
        // Adds a third item of type 2 through the dialog; the 500 ms lets its insert animation
        // finish before row 2 is read.
        editor.findViewById(R.id.fab).performClick();
        Spinner type = (Spinner) dialog(editor).findViewById(R.id.actionType);
        touch(type, MotionEvent.ACTION_DOWN, 1, 1);
        select(type, 2);
        dialog(editor).findViewById(R.id.create).performClick();
        idle(500);
        final View added = row(items, 2);
        final int[] samples = new int[2]; // while the added row moves: all, and those the list no longer animates
        final Handler handler = new Handler();
        // Polls every 5 ms on the main looper; these polls run while swipe idles the looper for
        // its 1000 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(added.getTranslationY()) > 1) {
                    samples[0]++;
                    // Counts the frames where the added row is still off its place by more than a
                    // pixel while the list reports no running animation.
                    samples[1] += items.isAnimating() ? 0 : 1;
                }
                handler.postDelayed(this, 5);
            }
        });
        // Swiping out the middle row makes the added row below move up.
        swipe(items, 1);
        // Stops the self-reposting poll before asserting.
        handler.removeCallbacksAndMessages(null);
        assertTrue(samples[0] > 0);
        assertEquals(0, samples[1]);
    }

    @Test
    public void deleteRemovesTheGestureAndItsList() throws Exception {
        String key = storeMenu(6, new CommandItem(2, "0", null));
        ActionConfigActivity editor = editFirstRow().get();
        // Deleting from the options menu finishes the editor.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.del));
        assertTrue(editor.isFinishing());
        CsServiceTest.runDb();
        assertNull(storedRow());
        assertNull(storedList(key));
        // Removing both the row and its list broadcasts a single command of type 3.
        assertEquals(Arrays.asList(3), serviceCommands());
    }
}

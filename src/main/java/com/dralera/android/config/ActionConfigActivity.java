/*
 * Creates or edits the action bound to one gesture code and saves it through DbIntentService when
 * the create/update button is pressed. onCreate reads its fields from the launching intent or the
 * saved bundle, fills the action-type spinner and calls inflateActionContent, whose controls
 * rewrite the shared actionArgs, binData, devSettingType and primitiveList fields and enable the
 * button. Device-setting sliders change the real volume or brightness, so the prior values are
 * backed up and put back by restoreDeviceSettings. Command lists for types 6 and 8 are edited in a
 * RecyclerView and through ActionConfigDialog, and are stored separately, keyed by the decoded
 * gesture number.
 */
package com.dralera.android.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralera.android.PickShortcutActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivity;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.allApps.ChooseAppActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.gesture.GestureView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Implements ActionConfigDialog.ActionConfigListener so the dialog opened for a command row can
 * report a created, updated or deleted command, and its own dismissal, back into primitiveList and
 * the list view.
 */
public class ActionConfigActivity extends AppCompatActivity 
    implements ActionConfigDialog.ActionConfigListener {
    
    /**
     * A value of 0 means a new mapping: create text and insert requests. Any other value means
     * editing the row identified by primaryId, and a value of exactly 1 also adds the delete menu.
     * A launching intent without this extra defaults to 1.
     */
    int actionConfigType;
    /**
     * Filters the action-type spinner: ids 6 and 7 appear only for hosts 0 and 3, and id 8 for
     * every host except 2. It also picks the database request on create: host 0 stores by gesture
     * code, other hosts by hostId.
     */
    int actionHost;
    /**
     * Row id sent with update requests; it is -1 when the launching intent has none.
     */
    long primaryId;
    /**
     * Its first character is always skipped with substring(1) before it is drawn or decoded with
     * parseBase4. The decoded number, as a decimal string, is the key of the stored command list.
     */
    String gestureCode;
    /**
     * Id of the selected action-type spinner item. It chooses the content layout, the format of
     * actionArgs and whether a command list is saved alongside the action.
     */
    int actionType = 0;
    /**
     * Serialized argument of the current action, in a format set by actionType: an intent URI for
     * 0 and 1, one item id for the simple spinner types, comma-separated fields starting with
     * devSettingType for 3, and the list key or preset id first for 6 and 8. Null means nothing
     * has been chosen yet.
     */
    String actionArgs;
    /**
     * PNG bytes of a picked shortcut's icon, sent with the action. It is read from the launching
     * intent only when actionType is 1.
     */
    byte[] binData;
    /**
     * Id of the selected device setting for action type 3, or -1 when none is selected. It is also
     * the first field of that type's args.
     */
    private int devSettingType = -1;
    
    /**
     * Records what restoreDeviceSettings must undo: 0 for nothing, a positive AudioManager stream
     * whose volume was backed up, or -1 for screen brightness.
     */
    private int streamType = 0;
    /**
     * Backed-up stream volume, or the absolute SCREEN_BRIGHTNESS value when brightness is in
     * manual mode or the platform is below API 21.
     */
    private int savedLevel;
    /**
     * Filled and restored only when the backed-up stream is STREAM_RING.
     */
    private int savedRingerMode;
    /**
     * Brightness mode read before a brightness preview; it decides which brightness value is
     * backed up and later written back.
     */
    private int savedBrightnessMode;
    /**
     * Auto-brightness adjustment float, backed up only in automatic mode on API 21 and later.
     */
    private float savedAutoBrightness;
    
    private Toolbar toolbar;
    private View configFrame;
    private View buttonPanel;
    private View actionFrame;
    private View topDivider;
    private View bottomDivider;
    
    private EditText titleEdit;
    private FloatingActionButton fab;
    private RecyclerView primitiveRecycler;
    /**
     * Commands of a type 6 or 8 action, edited by drag, swipe, the add button and the dialog
     * callbacks. Every change to it is followed by the matching notify call on the command
     * adapter.
     */
    ArrayList<CommandItem> primitiveList = new ArrayList<CommandItem>();
    private boolean modified;
    private RecyclerView.LayoutManager primitiveLayoutManager;
    private Paint shadowPaint;
    private NinePatchDrawable shadowDrawable;
    private float density;
    /**
     * Holds the most recently swiped-away command and its index for the snackbar's undo. A later
     * swipe overwrites both, so undo restores only the latest removal.
     */
    private CommandItem removedItem;
    private int removedPosition;
    /**
     * Created and attached to the command list only while this field is still null.
     */
    private ShadowDecoration decoration;
    /**
     * Set by onSelectedChanged in the touch callback and read by ShadowDecoration to decide when
     * and where to draw the shadow.
     */
    private boolean dragging;
    private boolean swiping;
    private View draggedView;
    /**
     * Shown instead of the list whenever it holds no commands. setupPrimitiveList repoints it at
     * the empty view inside the freshly inflated content.
     */
    private View emptyView;
    
    /**
     * Draws the nine-patch shadow around draggedView: above the rows while dragging or swiping,
     * and also below them while swiping.
     */
    private final class ShadowDecoration extends RecyclerView.ItemDecoration {
        private Rect tempRect = new Rect();
        private int selectedPosition = -1;
        
        public ShadowDecoration() {
        }
        
        /**
         * Runs after the rows are drawn, so during a drag the shadow appears on top of the
         * neighbouring rows.
         */
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent) {
            if ((dragging || swiping) && draggedView != null && shadowDrawable != null) {
                float x = draggedView.getX();
                float y = draggedView.getY();
                // The shadow reaches 4 dp past each side of the view's current position. With
                // density 2, a row at x 0, y 100, 300 by 60 px gets bounds from (-8, 92) to (308,
                // 168).
                shadowDrawable.setBounds(
                    (int) (x - (4 * density)),
                    (int) (y  - (4 * density)),
                    (int) (x + draggedView.getWidth() + (4 * density)),
                    (int) (y + draggedView.getHeight() + (4 * density))
                );
                shadowDrawable.draw(canvas);
            }
        }
        /**
         * Zero offsets, so the decoration adds no spacing between rows and only paints.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
            outRect.set(0, 0, 0, 0);
        }
        /**
         * Runs before the rows are drawn, so during a swipe the shadow sits behind the row sliding
         * over it.
         */
        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (swiping && draggedView != null && shadowDrawable != null) {
                float x = draggedView.getX();
                float y = draggedView.getY();
                shadowDrawable.setBounds(
                    (int) (x - (4 * density)),
                    (int) (y  - (4 * density)),
                    (int) (x + draggedView.getWidth() + (4 * density)),
                    (int) (y + draggedView.getHeight() + (4 * density))
                );
                shadowDrawable.draw(canvas);
            }
        }
        
    }
    
    /**
     * Turns a shortcut picker result into the intent to launch. It reads EXTRA_SHORTCUT_INTENT,
     * adds name and icon extras to it, stores the icon as PNG bytes in binData and the finished
     * intent's URI in actionArgs. When the result carries no intent it returns null and leaves
     * both fields untouched.
     */
    private Intent parseShortcutIntent(Intent data) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            return null;
        }
        
        // When no name came with the result, the label of the target activity is used. If that
        // lookup fails, the name stays null and no name extra is added.
        String name = data.getStringExtra(android.content.Intent.EXTRA_SHORTCUT_NAME);
        if (name == null) {
            try {
                PackageManager pm = getPackageManager();
                ActivityInfo activityInfo = pm.getActivityInfo(
                    intent.getComponent(), 0);
                name = activityInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException nnfe) {
                // Shouldn't happen, the activity should be part of the application.
            }
        }
        
        Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        byte[] bytes = null;
        if (bitmap != null) {
            // Starting buffer size is the raw ARGB size: a 48 by 48 px icon gives 48*48*4 = 9216
            // bytes. The stream grows if the PNG needs more.
            int blimit = bitmap.getWidth() * bitmap.getHeight() * 4 * 1;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(blimit);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                byteStream.flush();
                byteStream.close();
                bytes = byteStream.toByteArray();
                binData = bytes;
            } catch (IOException ioex) {
                binData = null;
            }
            // The bitmap is recycled once its bytes are taken, so it must not be drawn or read
            // after this point.
            bitmap.recycle();
        } else {
            // Without an icon bitmap, binData is cleared so an icon from an earlier pick is not
            // sent with this shortcut.
            bytes = null;
            binData = null;
        }
        
        if (name != null) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        }
        // An icon given as a resource reference is kept on the launch intent as package-name and
        // resource-name extras.
        Intent.ShortcutIconResource iconResource = data.getParcelableExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (iconResource != null) {
            intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE_PKG_NAME", iconResource.packageName);
            intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE_RES_NAME", iconResource.resourceName);
        }
        // The privileged call action is rewritten to ACTION_CALL, and the rewrite is reported
        // through ActionUtils.
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_CALL);
            ActionUtils.reportException(new Exception(), "intent patched");
        }
        // The URI is taken after all extras are added, so actionArgs carries the name and icon
        // resource too.
        actionArgs = intent.toUri(0);
        return intent;
    }
    
    /**
     * Called when ActionConfigDialog closes; it shows again the add button that the add click hid.
     */
    @Override
    public void onDismissed() {
        fab.show();
    }
    
    /**
     * Removes the command picked in the dialog. Once the list becomes empty, it is hidden behind
     * the empty view.
     */
    @Override
    public void onActionDeleted(int position) {
        primitiveList.remove(position);
        primitiveRecycler.getAdapter().notifyItemRemoved(position);
        modified = true;
        setCreateButtonEnabled(true);
        
        if (primitiveList.size() == 0) {
            primitiveRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Copies type, argument and icon into the existing item rather than replacing the list entry.
     * An out-of-range position skips the copy, but the row is still notified and the action is
     * still marked changed.
     */
    @Override
    public void onActionUpdated(int position, CommandItem configuredItem) {
        if (primitiveList != null && primitiveList.size() > position) {
            CommandItem item = primitiveList.get(position);
            item.type = configuredItem.type;
            item.argument = configuredItem.argument;
            item.icon = configuredItem.icon;
        }
        primitiveRecycler.getAdapter().notifyItemChanged(position);
        modified = true;
        setCreateButtonEnabled(true);
    }
    
    /**
     * Appends a command returned by the dialog. After the add, the new item's index is the count
     * minus one, so a third item is announced at position 2. When the list has no adapter yet, a
     * new one is created over the list instead.
     */
    @Override
    public void onActionCreated(CommandItem newItem) {
        // The first command replaces the empty view with the list.
        if (emptyView.getVisibility() == View.VISIBLE) {
            primitiveRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        if (primitiveList == null) {
            primitiveList = new ArrayList<CommandItem>();
        }
        primitiveList.add(newItem);
        if (primitiveRecycler.getAdapter() == null) {
            primitiveRecycler.setAdapter(new PrimitiveCommandAdapter(primitiveList));
        } else {
            primitiveRecycler.getAdapter().notifyItemInserted(primitiveRecycler.getAdapter().getItemCount() - 1);
        }
        modified = true;
        setCreateButtonEnabled(true);
    }
    
    /**
     * Lets the event through first, then checks whether a touch lifted outside the text field that
     * had focus. The raw screen point is moved into the parent's coordinates as rawX plus the
     * view's left minus its on-screen x. A view with left 16 drawn at screen x 40 turns a raw x of
     * 30 into 6, which is left of 16 and so counts as outside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focusedView = this.getCurrentFocus();
        boolean dispatched = super.dispatchTouchEvent( ev );
        if (focusedView instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // hide the keyboard when the touch ends outside the focused text field
            if (ev.getAction() == MotionEvent.ACTION_UP 
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 

                // The keyboard is hidden only on ACTION_UP outside the field, so taps inside it
                // keep the keyboard open.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                // Moving focus to the frame takes it away from the text field, so the cursor
                // leaves it as well.
                findViewById(R.id.action_config_frame).requestFocus();
            }
        }
        return dispatched;
    }
    
    /**
     * Any previewed volume or brightness is put back whenever the screen closes, whether through
     * back, home, delete or save.
     */
    @Override
    public void finish() {
        super.finish();
        if (streamType != 0) {
            restoreDeviceSettings();
        }
    }
    
    /**
     * The delete menu is inflated only when actionConfigType is 1, that is when an existing
     * mapping is being edited.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (actionConfigType == 1) {
            getMenuInflater().inflate(R.menu.action_config_toolbar_menu, menu);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.del: //delete action mapping for this gesture
            // Asks DbIntentService to delete the mapping; the gesture code is sent as a
            // one-element array.
            i = new Intent(getApplicationContext(), DbIntentService.class);
            i.putExtra("dbReqType", 2);
            String[] gestureCodes = new String[]{gestureCode};
            i.putExtra("gestureCode", gestureCodes);
            startService(i);
            // For type 6 the first args field is the list key, and only a value above zero has a
            // stored list to delete; negative values select the preset spinner instead. Type 8
            // always has one.
            int reqActionType = 0;
            if (actionType == 6 && actionArgs != null) {
                String [] args = actionArgs.split(",");
                reqActionType = Integer.parseInt(args[0]);
            }
            if (
                (actionType == 6 && reqActionType > 0)
                || (actionType == 8)
            ) {
                // The list is deleted under the key decoded from the gesture code, the same key
                // the save handler writes under.
                int gesture = ActionMenus.parseBase4(gestureCode.substring(1));
                ActionUtils.deleteActionList(getContentResolver(), Integer.toString(gesture));
            }
            // The broadcast is limited to this app's package and carries request type 3 with the
            // same code array.
            i = new Intent("com.dralera.android.SVC_CMD");
            i.setPackage(getPackageName());
            i.putExtra("gesture_svc_req_type", 3);
            i.putExtra("gestureCode", gestureCodes);
            sendBroadcast(i);

            finish();
            break;
        }
        return true;
    }
    
    /**
     * Each edit path calls this with true. It does nothing when the panel has no create button.
     */
    private void setCreateButtonEnabled(boolean enabled) {
        Button button = (Button) buttonPanel.findViewById(R.id.create);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
    
    /**
     * gestureCode is stored under the key actionCode, which onCreate reads back. binData is
     * written only when present, and the restore side reads null when the key is absent. The
     * backed-up device settings are not part of the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("actionConfigType", actionConfigType);
        outState.putInt("actionHost", actionHost);
        outState.putLong("primaryId", primaryId);
        outState.putString("actionCode", gestureCode);
        outState.putInt("actionType",actionType);
        outState.putString("actionArgs",actionArgs);
        if (binData != null) {
            outState.putByteArray("binData",binData);
        }
        outState.putInt("devSettingType",devSettingType);
        outState.putParcelableArrayList("primitiveList", primitiveList);
    }
    
    /**
     * Handles the pickers started from the type 0 and type 1 content. Request 0 stores the chosen
     * app intent and request 1 the shortcut intent, and each refreshes the icon and title and
     * enables saving. A cancelled pick disables the button only when nothing had been chosen
     * before.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's request (the dialog's app or shortcut pick) carries its index in the high
        // bits; super has already handed that result to the dialog.
        if ((requestCode >> 16) != 0) return;
        
        AppCache appCache = AppCache.getInstance();

        if (resultCode == RESULT_OK)
        {
            // The icon and title views are looked up inside the content inflated for the current
            // type.
            View viewGroup = findViewById(R.id.action);
            ImageView iv = (ImageView) viewGroup.findViewById(R.id.icon);
            TextView tv = (TextView) viewGroup.findViewById(R.id.title);
            switch (requestCode) {
            case 0: //choose app
                actionArgs = data.toUri(0);
                ActionUtils.bindIntentView(iv, null, tv, data, AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
                setCreateButtonEnabled(true);
                break;
            case 1: //choose shortcut
                // parseShortcutIntent already sets actionArgs and binData. A null result breaks
                // out and leaves the previous choice in place.
                Intent intent = parseShortcutIntent(data);
                if (intent == null) {
                    break;
                }
                actionArgs = intent.toUri(0);
                ActionUtils.bindShortcutView(iv, null, tv, intent, binData);
                setCreateButtonEnabled(true);
                break;
            }
        } else {
            if (actionArgs == null) {
                setCreateButtonEnabled(false);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    /**
     * Puts back the volume or brightness backed up by inflateActionArgs. It then resets streamType
     * to 0, so a later call does nothing until a new backup is taken.
     */
    private void restoreDeviceSettings() {
        if (streamType > 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ringer mode is restored before the ring volume, and only when it differs from
            // the saved mode.
            if (streamType == AudioManager.STREAM_RING
                && ActionUtils.getRingerMode(this) != savedRingerMode
            ) {
                ActionUtils.setRingerModeState(this, savedRingerMode, false);
            }
            if (am.getStreamVolume(streamType) != savedLevel) {
                am.setStreamVolume(streamType, savedLevel, 0);
            }
        } else if (streamType == -1) {
            // From API 23, writing system settings needs the user's permission. Without it, the
            // permission screen for this package is opened and the saved values are not written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Settings.System.putInt(getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    savedBrightnessMode
                );
                
                // In automatic mode on API 21 and later, only the adjustment is restored, and only
                // below API 23. Otherwise the absolute level goes back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Settings.System.putFloat(
                            getContentResolver(),
                            "screen_auto_brightness_adj",
                            savedAutoBrightness
                        );
                    }
                } else {
                    Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        savedLevel
                    );
                }
            }
            // The window's own brightness override is reset in every case: below API 21 to the
            // saved level scaled into 0..1, and from API 21 to -1 so the window follows the system
            // value.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // For brightness, savedLevel holds the saved SCREEN_BRIGHTNESS value (0..255),
                // not a stream volume. For example, 128 becomes a window brightness of about
                // 0.502.
                lp.screenBrightness = (float) savedLevel / 255.0f; 
            } else {
                lp.screenBrightness = -1.0f;
            }
            getWindow().setAttributes(lp);
            
        }
        streamType = 0;
    }
    
    /**
     * Replaces the controls under actionArgsFrame with the layout ActionMenus picks for the type
     * and args, then wires them for type 3 by devSettingType. args is comma-separated with the
     * setting id first: parts[1] is the value, parts[2] the slider maximum, and the optional
     * parts[3] the brightness-mode switch.
     */
    private void inflateActionArgs(int actionType, String args) {
        ViewGroup actionArgsFrame = (ViewGroup) findViewById(R.id.actionArgsFrame);
        actionArgsFrame.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        int layout = ActionMenus.getActionArgsLayout(actionType, args);
        View viewGroup = inflater.inflate(layout, actionArgsFrame, true);
        String[] parts = args.split(",");
        if (actionType == 3) {
            // Switch-only settings store the literal true or false in parts[1]. Toggling rewrites
            // args as the setting id and the new state, e.g. 5,true.
            switch (devSettingType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
                
                final SwitchCompat switchMode = (SwitchCompat) viewGroup.findViewById(R.id.argSwitch);
                // The state is set before the listener is attached, so loading it does not count
                // as an edit.
                switchMode.setChecked("true".equals(parts[1]));
                switchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        actionArgs = Integer.toString(devSettingType) + "," + isChecked;
                        setCreateButtonEnabled(true);
                    }
                });
                break;
            case 4:
                final Spinner psMode = (Spinner) viewGroup.findViewById(R.id.argSpinner);
                // Ringer-mode choices. args becomes 4, a comma and the mode id taken from the
                // selected item.
                ArrayList<AppItem> ringerModeItems = ActionMenus.getRingerModeMenuItems(this);
                AppSpinnerAdapter ringerModeAdapter = new AppSpinnerAdapter(
                    this,
                    R.layout.cs_spinner_type2,
                    R.layout.cs_spinner_type2,
                    ringerModeItems
                );
                psMode.setAdapter(ringerModeAdapter);
                int psSelection;
                // A null actionArgs starts from 4,0 and enables saving. Otherwise parts[1] selects
                // the saved item by its id.
                if (actionArgs == null) {
                    actionArgs = Integer.toString(4) + "," + 0;
                    setCreateButtonEnabled(true);
                    psSelection = 0;
                } else {
                    psSelection = Integer.parseInt(parts[1]);
                }
                psMode.setSelection(ringerModeAdapter.getPositionForItemId(psSelection),false);
                psMode.post(new Runnable() {
                    @Override
                    public void run() {
                        // attach the listener only after the initial selection has been applied
                        psMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                int ringerMode = (int) parent.getAdapter().getItemId(position);
                                actionArgs = Integer.toString(4) + "," + ringerMode;
                                setCreateButtonEnabled(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                    }
                });
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // Slider settings: 7 previews screen brightness, and 8, 9 and 10 preview the
                // music, ring and alarm stream volumes. Dragging changes the real value, so the
                // current one is backed up first.
                final SeekBar slider = (SeekBar) viewGroup.findViewById(R.id.argSlider);
                final SwitchCompat switchView = (SwitchCompat) viewGroup.findViewById(R.id.argSwitch);
                
                int streamType = -1;
                if (devSettingType == 8) {
                    streamType = AudioManager.STREAM_MUSIC;
                } else if (devSettingType == 9) {
                    streamType = AudioManager.STREAM_RING;
                } else if (devSettingType == 10) {
                    streamType = AudioManager.STREAM_ALARM;
                } else if (devSettingType == 7) {
                    streamType = -1;
                }
                
                //backup original settings
                if (this.streamType != 0) {
                    // An earlier backup is restored first, so the new backup records the user's
                    // original values rather than a previous preview.
                    restoreDeviceSettings();
                }
                if (streamType > 0) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    savedLevel = am.getStreamVolume(streamType);
                    this.streamType = streamType;
                    if (streamType == AudioManager.STREAM_RING) {
                        savedRingerMode = ActionUtils.getRingerMode(this);
                    }
                } else if (streamType == -1) {
                    // The brightness mode defaults to automatic when the setting cannot be read.
                    savedBrightnessMode = Settings.System.getInt(getContentResolver(), 
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    );
                    // In automatic mode on API 21+, the adjustment float is backed up (default
                    // 0.5). Otherwise the absolute brightness is backed up into savedLevel
                    // (default 0).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        savedAutoBrightness = Settings.System.getFloat(
                            getContentResolver(),
                            "screen_auto_brightness_adj",
                            0.5f
                        );
                    } else {
                        savedLevel = Settings.System.getInt(
                            getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS,
                            0
                        );
                    }
                    this.streamType = streamType;
                }
                
                // Only brightness uses the switch, and only from API 21, where it shows and writes
                // the automatic or manual mode. Below API 21 the mode is forced to manual so the
                // slider's absolute value takes effect.
                if (streamType == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        switchView.setVisibility(View.VISIBLE);
                        switchView.setChecked(savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                                Settings.System.putInt(getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                                );
                                // Switch changes produce four fields: progress 128 with maximum
                                // 255 and automatic mode gives 7,128,255,true.
                                actionArgs = Integer.toString(devSettingType)
                                    + "," + slider.getProgress()
                                    + "," + slider.getMax()
                                    + "," + switchView.isChecked();
                                setCreateButtonEnabled(true);
                            }
                        });
                    } else {
                        switchView.setVisibility(View.GONE);
                        Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        );
                    }
                } else {
                    switchView.setVisibility(View.GONE);
                }
                
                // The listener is removed before setMax, so clamping the old progress does not
                // trigger a preview or rewrite args. The maximum comes from parts[2].
                slider.setOnSeekBarChangeListener(null);
                slider.setMax(Integer.parseInt(parts[2]));
                // Final copy of the local stream type, captured by the listener below.
                final int streamCopy = streamType;
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Volume previews set the stream directly and play the stream's sound at
                        // each step.
                        if (streamCopy != -1) {
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            am.setStreamVolume(streamCopy, progress, AudioManager.FLAG_PLAY_SOUND);
                        } else if (devSettingType == 7) {
                            int brightnessMode = Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                            );
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                                // Progress 0..255 maps to the adjustment range -1..1: 0 gives -1,
                                // 255 gives 1, and 128 gives about 0.004.
                                float brightness = 2.0f * (float) progress / 255.0f - 1.0f;
                                // From API 23 the adjustment is never written. Without write
                                // permission, each change opens the permission screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(ActionConfigActivity.this)) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    Settings.System.putFloat(
                                        getContentResolver(),
                                        "screen_auto_brightness_adj",
                                        brightness
                                    );
                                }
                            } else {
                                // Manual mode writes the absolute value. Setting the window
                                // override to -1 makes the window pick up the new system value at
                                // once.
                                Settings.System.putInt(getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS,
                                    progress
                                );
                                //force change brightness
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                lp.screenBrightness = -1;
                                getWindow().setAttributes(lp);
                            }
                        }
                        // args become id, progress and maximum, so music at 5 of 15 gives 8,5,15.
                        // Brightness adds the switch state as a fourth field.
                        actionArgs = Integer.toString(devSettingType)
                            + "," + progress
                            + "," + seekBar.getMax();
                        if (devSettingType == 7) { 
                            actionArgs += "," + switchView.isChecked();
                        }
                        setCreateButtonEnabled(true);
                    }
                });
                // Set after the listener is attached. When the stored value differs from the
                // current progress, the preview is applied at once and args are rebuilt.
                slider.setProgress(Integer.parseInt(parts[1]));
                // From API 21 the switch shows the mode stored in parts[3]. When args have only
                // three fields, it shows the current system mode instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int brightnessMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    );
                    boolean switchBrightnessMode = (parts.length >= 4) ? Boolean.parseBoolean(parts[3]) : brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                    switchView.setChecked(switchBrightnessMode);
                }
                break;
            case 13:
                final Spinner ssMode = (Spinner) viewGroup.findViewById(R.id.argSpinner);
                // Screen-off timeout choices. args become 13, a comma and the item id, defaulting
                // to 13,0 when there are no args.
                ArrayList<AppItem> timeoutItems = ActionMenus.getScreenOffTimeoutMenuItems(this);
                AppSpinnerAdapter timeoutAdapter = new AppSpinnerAdapter(
                    this,
                    R.layout.cs_spinner_type2,
                    R.layout.cs_spinner_type2,
                    timeoutItems
                );
                ssMode.setAdapter(timeoutAdapter);
                int ssSelection;
                if (actionArgs == null) {
                    actionArgs = Integer.toString(13) + "," + 0;
                    setCreateButtonEnabled(true);
                    ssSelection = 0;
                } else {
                    ssSelection = Integer.parseInt(parts[1]);
                }
                ssMode.setSelection(timeoutAdapter.getPositionForItemId(ssSelection),false);
                ssMode.post(new Runnable() {
                    @Override
                    public void run() {
                        // attach the listener only after the initial selection has been applied
                        ssMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                actionArgs = Integer.toString(13) + "," + id;
                                setCreateButtonEnabled(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                    }
                });
                break;
            }
        }
    }
    
    /**
     * Restores the fields from the intent on first start, or from the bundle after recreation. It
     * then builds the type spinner and the content for the current type, and wires the
     * create/update button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_config);
        
        // Nine-patch shadow drawn by ShadowDecoration; density converts its 4 dp margin to pixels.
        shadowDrawable = (NinePatchDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.material_shadow_1, null);
        
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(0x12121212);
        
        density = getResources().getDisplayMetrics().density;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        configFrame = findViewById(R.id.action_config_frame);
        buttonPanel = configFrame.findViewById(R.id.buttonPanel);
        actionFrame = configFrame.findViewById(R.id.action_frame);
        topDivider = findViewById(R.id.topDivider);
        bottomDivider = findViewById(R.id.bottomDivider);
        emptyView = actionFrame.findViewById(R.id.empty_view);
        
        // On first start every field comes from the intent, with primaryId -1, actionConfigType 1,
        // actionHost 0 and actionType 0 as defaults.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            primaryId = i.getLongExtra("primaryId",-1);
            actionConfigType = i.getIntExtra("actionConfigType", 1);
            actionHost = i.getIntExtra("actionHost", 0);
            gestureCode = i.getStringExtra("gestureCode");
            actionType = i.getIntExtra("actionType", 0);
            actionArgs = i.getStringExtra("actionArgs");
            if (actionType == 1) {
                binData = i.getByteArrayExtra("binData");
            }
            // When editing with args, type 3 takes devSettingType from args[0], and types 6 and 8
            // load the command list stored under args[0].
            if (actionConfigType == 1 && actionArgs != null) {
                String[] args = actionArgs.split(",");
                if (actionType == 3) {
                    devSettingType = Integer.parseInt(args[0]);
                } else {
                    devSettingType = -1;
                }
                
                if (args.length > 0 && (actionType == 6
                    || actionType == 8
                )) {
                    String data = ActionUtils.loadActionList(getContentResolver(), args[0]);
                    // A missing or unparsable stored list starts empty rather than null, because
                    // later code adds to and clears this list.
                    primitiveList = (data == null) ? new ArrayList<CommandItem>() : ActionUtils.jsonToActions(data);
                    if (primitiveList == null) {
                        primitiveList = new ArrayList<CommandItem>();
                    }
                }
                
            }
            
        } else {
            // These keys must match onSaveInstanceState; gestureCode comes back from actionCode.
            actionHost = savedInstanceState.getInt("actionHost");
            primaryId = savedInstanceState.getLong("primaryId");
            actionConfigType = savedInstanceState.getInt("actionConfigType");
            gestureCode = savedInstanceState.getString("actionCode");
            actionType =savedInstanceState.getInt("actionType");
            actionArgs = savedInstanceState.getString("actionArgs");
            binData = savedInstanceState.getByteArray("binData");
            devSettingType = savedInstanceState.getInt("devSettingType");
            primitiveList = savedInstanceState.getParcelableArrayList("primitiveList");
        }
        
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.action_cfg_title);
        
        GestureView gView = (GestureView) findViewById(R.id.gesture);
        gView.setGestureCode(gestureCode.substring(1));
        
        final Spinner spinnerAction = (Spinner) findViewById(R.id.actionType);
        
        // Spinner items carry the action type as their id, so selection works by id rather than by
        // position.
        int hostType = actionHost;
        
        ArrayList<AppItem> spinnerItems = new ArrayList<AppItem>();
        String str1 = getString(R.string.action_type_application);
        spinnerItems.add(new AppItem(0, str1));
        str1 = getString(R.string.action_type_shortcut);
        spinnerItems.add(new AppItem(1, str1));
        str1 = getString(R.string.action_type_toggle_switch);
        spinnerItems.add(new AppItem(2, str1));
        str1 = getString(R.string.action_type_device_setting);
        spinnerItems.add(new AppItem(3, str1));
        str1 = getString(R.string.action_type_pim);
        spinnerItems.add(new AppItem(9, str1));
        
        // The item with id 10 appears only when at least one of the three share targets resolves.
        if (ActionMenus.resolveFacebookShare(this) != null
            || ActionMenus.resolveGooglePlusShare(this) != null
            || ActionMenus.resolveTwitterShare(this) != null
        ) {
            str1 = getString(R.string.action_type_social_network);
            spinnerItems.add(new AppItem(10, str1));
        }
        
        str1 = getString(R.string.action_type_media_ctrl);
        spinnerItems.add(new AppItem(4, str1));
        
        str1 = getString(R.string.action_type_utility);
        spinnerItems.add(new AppItem(5, str1));
        
        // Ids 6 and 7 are offered only to hosts 0 and 3, and id 8 to every host except 2.
        if (hostType == 0
            || hostType == 3
        ) {
            str1 = getString(R.string.action_type_quick_menu);
            spinnerItems.add(new AppItem(6, str1));
        }
        
        if (hostType == 0
            || hostType == 3
        ) {
            str1 = getString(R.string.action_type_quick_slider);
            spinnerItems.add(new AppItem(7, str1));
        }
        
        if (hostType != 2) {
            str1 = getString(R.string.action_type_batch_cmds);
            spinnerItems.add(new AppItem(8, str1));
        }
        AppSpinnerAdapter appSpinnerAdapter = new AppSpinnerAdapter(
            this,
            R.layout.cs_spinner_type1,
            R.layout.cs_spinner_dropdown_type1,
            spinnerItems
        );
        spinnerAction.setAdapter(appSpinnerAdapter);
        // Selecting without animation before the listener exists keeps the restored type and args
        // intact.
        spinnerAction.setSelection(appSpinnerAdapter.getPositionForItemId(actionType),false);
        
        //save the action type at user selection stage
        spinnerAction.post(new Runnable() {
            @Override
            public void run() {
                // attach the listener only after the initial selection has been applied
                spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Changing the type discards everything tied to the old one: args, setting
                        // id, icon bytes and commands. It also puts back any previewed device
                        // setting before the new content is built.
                        actionArgs = null;
                        devSettingType = -1;
                        binData = null;
                        primitiveList.clear();
                        if (streamType != 0) {
                            restoreDeviceSettings();
                        }
                        actionType = (int) parent.getAdapter().getItemId(position);
                        inflateActionContent(actionType, (ViewGroup) findViewById(R.id.action_frame));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        });
        
        // Building the content may enable the button, but the disable call below runs afterwards.
        // So the button always starts disabled until the user changes something.
        inflateActionContent(actionType, (ViewGroup) findViewById(R.id.action_frame));
        
        Button button = (Button) findViewById(R.id.buttonPanel).findViewById(R.id.create);
        
        // The label says create for actionConfigType 0 and update for any other value, matching
        // the two branches of the click handler.
        if (actionConfigType == 0) {
            button.setText(getString(R.string.action_cfg_btn_create_str));
        } else {
            button.setText(getString(R.string.action_cfg_btn_update_str));
        }
        setCreateButtonEnabled(false);
        
        // Save handler. It reads the fields at click time and sends one DbIntentService request: a
        // new mapping when actionConfigType is 0, otherwise an update of primaryId. Then it closes
        // the screen, which also restores any previewed setting.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String code = gestureCode;
                int type = actionType;
                String args = actionArgs;
                byte[] binary = binData;
                
                if (actionConfigType == 0) {
                    int target = actionHost;
                    Intent i = new Intent(getApplicationContext(), DbIntentService.class);
                    // An app or shortcut type with no chosen intent is reported, and no request is
                    // sent.
                    if ((type == 0 || type == 1) && args == null) {
                        ActionUtils.reportException(new Exception(), "unexp");
                    } else {
                        // Host 0 stores by gesture code with request 0. Host 1 uses request 12 and
                        // other hosts use request 6, both with hostId 0 and no gesture code.
                        if (target == 0) {
                            i.putExtra("dbReqType", 0);
                            i.putExtra("gestureCode", code);
                            i.putExtra("privilegeMode", 0);
                            i.putExtra("actionType", type);
                            if (args != null) {
                                i.putExtra("actionArgs", args);
                            }
                            if (binary != null) {
                                i.putExtra("binData", binary);
                            }
                            long order = -1;
                            if (order >= 0) {
                                i.putExtra("cmdOrder", order);
                            }
                        } else {
                            if (target == 1) {
                                i.putExtra("dbReqType", 12);
                            } else {
                                i.putExtra("dbReqType", 6);
                            }
                            i.putExtra("hostId", 0L);
                            i.putExtra("actionType", type);
                            if (args != null) {
                                i.putExtra("actionArgs", args);
                            }
                            if (binary != null) {
                                i.putExtra("binData", binary);
                            }
                        }
                        startService(i);
                    }
                } else {
                    Intent i = new Intent(getApplicationContext(), DbIntentService.class);
                    if ((type == 0 || type == 1) && args == null) {
                        ActionUtils.reportException(new Exception(), "unexp");
                    } else {
                            i.putExtra("dbReqType", 1);
                            i.putExtra("gestureCode", code);
                            i.putExtra("privilegeMode", 0);
                            i.putExtra("primaryId", primaryId);
                            i.putExtra("actionType", type);
                            i.putExtra("actionArgs", args);
                            i.putExtra("binData", binary);
                            startService(i);
                    }
                }
                //set dependency for overhead menu
                if (type == 6
                    || type == 8
                ) {
                    // For types 6 and 8 the command list is written separately, under the decimal
                    // form of the decoded gesture code. onCreate loads the list and the delete
                    // menu removes it by the same key.
                    int encoded = ActionMenus.parseBase4(code.substring(1));
                    String id = Integer.toString(encoded);
                    
                    if (actionConfigType == 0) {
                        ActionUtils.saveActionList(
                            getContentResolver(),
                            id,
                            ActionConfigActivity.this.primitiveList
                        );
                    } else {
                        ActionUtils.updateActionList(
                            getContentResolver(),
                            id,
                            ActionConfigActivity.this.primitiveList
                        );
                    }
                }
                finish();
            }
        });
    }
    
    /**
     * Clears parent and inflates the content layout for actionType, then wires its controls so
     * each choice lands in actionArgs. It is called from onCreate and on every type change, and
     * may set default args and enable saving.
     */
    private void inflateActionContent(int actionType, ViewGroup parent) {
        //clear existing content
        parent.removeAllViews();
        int layout = 0;
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (actionType) {
        case 0:
        case 1:
            layout = R.layout.action_content_app;
            break;
        case 2:
        case 4:
        case 5:
        case 7:
        case 9:
        case 10:
            layout = R.layout.action_content_simple;
            break;
        case 3:
            layout = R.layout.action_content_dev_settings;
            break;
        case 6:
            layout = R.layout.action_content_quick_menu;
            break;
        case 8:
            layout = R.layout.action_content_batch;
            break;
        }
        
        final View viewGroup = inflater.inflate(layout, parent, false);
        parent.addView(viewGroup);
        
        // The sub-type spinner belongs to type 6 only, and types 6 and 8 are drawn without the
        // dividers.
        if (actionType != 6) {
            findViewById(R.id.subType).setVisibility(View.GONE);
        }
        if (actionType == 6 || actionType == 8) {
            topDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }
        switch (actionType) {
        case 0:
        case 1: {
            ImageView iv = (ImageView) viewGroup.findViewById(R.id.icon);
            TextView tv = (TextView) viewGroup.findViewById(R.id.title);
            // Saved args are parsed back into an intent. If parsing fails, the error is reported
            // and the views are bound with a null intent.
            if (actionArgs != null) {
                Intent callIntent = null;
                try {
                    callIntent = Intent.parseUri(actionArgs, 0);
                } catch (URISyntaxException uriex) {
                    ActionUtils.reportException(uriex, actionArgs);
                }
                if (actionType == 0) {
                    ActionUtils.bindIntentView(iv, null, tv, callIntent, AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
                } else {
                    ActionUtils.bindShortcutView(iv, null, tv, callIntent, binData);
                }
            } else {
                iv.setImageResource(R.drawable.sym_def_app_icon);
                if (actionType == 0) {
                    tv.setHint(R.string.choose_app_hint);
                } else {
                    tv.setHint(R.string.setup_shortcut_hint);
                }
                tv.setText(null);
            }
            // Request codes 0 and 1 must match the cases handled in onActivityResult.
            if (actionType == 0) {
                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ActionConfigActivity.this, ChooseAppActivity.class);
                        i.putExtra(AllAppsActivity.EXTRA_REQUEST_TYPE, AllAppsActivity.MODE_CHOOSE);
                        startActivityForResult(i, 0);
                    }
        
                });
            } else if (actionType == 1) {
                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ActionConfigActivity.this, PickShortcutActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(i, 1);
                    }
            
                });
            }
            // An app or shortcut must be picked before saving is possible.
            setCreateButtonEnabled(false);
            break;
        }
        case 2:
        case 4:
        case 5:
        case 7:
        case 9:
        case 10: {
            // Simple types store only the selected item's id, as a decimal string, in args.
            final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.actionId);
            ArrayList<AppItem> spinnerItems = ActionMenus.buildMenuItems(
                this,
                actionType,
                null,
                0x8A000000
            );
            
            AppSpinnerAdapter appSpinnerAdapter = new AppSpinnerAdapter(
                this,
                R.layout.action_content_spinner_item,
                R.layout.action_content_spinner_item,
                spinnerItems
            );
            spinner.setAdapter(appSpinnerAdapter);
            // The default is the first item's id. Saved args that are not a number, such as abc,
            // fall back to that id and are rewritten, which also enables saving.
            int actionId = (int) appSpinnerAdapter.getItemId(0);
            
            if (actionArgs != null) {
                try {
                    actionId = Integer.parseInt(actionArgs);
                } catch (NumberFormatException n) {
                    actionArgs = Integer.toString(actionId);
                    setCreateButtonEnabled(true);
                }
                spinner.setSelection(appSpinnerAdapter.getPositionForItemId(actionId),false);
            } else {
                actionArgs = Integer.toString(actionId);
                spinner.setSelection(appSpinnerAdapter.getPositionForItemId(actionId),false);
                setCreateButtonEnabled(true);
            }
            
            //save the action type at user selection stage
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    // attach the listener only after the initial selection has been applied
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            actionArgs = Integer.toString((int) parent.getAdapter().getItemId(position));
                            setCreateButtonEnabled(true);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
            break;
        }
        case 3: {
            final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.actionId);
            ArrayList<AppItem> spinnerItems = ActionMenus.buildMenuItems(
                this,
                actionType,
                null,
                0x8A000000
            );
            
            AppSpinnerAdapter appSpinnerAdapter = new AppSpinnerAdapter(
                this,
                R.layout.action_content_spinner_item,
                R.layout.action_content_spinner_item,
                spinnerItems
            );
            spinner.setAdapter(appSpinnerAdapter);
            // A saved setting is reselected. Otherwise the first item becomes the setting, and its
            // default args come from ActionMenus.
            if (devSettingType != -1) {
                spinner.setSelection(appSpinnerAdapter.getPositionForItemId(devSettingType),false);
            } else {
                actionArgs = ActionMenus.buildActionArgs(
                    this,
                    (int) appSpinnerAdapter.getItemId(0)
                );
                devSettingType = (int) appSpinnerAdapter.getItemId(0);
                spinner.setSelection(appSpinnerAdapter.getPositionForItemId(devSettingType),false);
                setCreateButtonEnabled(true);
            }
            
            //save the action type at user selection stage
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    // attach the listener only after the initial selection has been applied
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            // Picking another setting rebuilds default args and puts back any
                            // previewed value. It then rebuilds the argument controls, which take
                            // a fresh backup for slider settings.
                            devSettingType = (int) id;
                            actionArgs = ActionMenus.buildActionArgs(
                                ActionConfigActivity.this,
                                devSettingType
                            );
                            
                            if (streamType != 0) {
                                restoreDeviceSettings();
                            }
                            
                            inflateActionArgs(3,actionArgs);
                            setCreateButtonEnabled(true);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
            
            
            // Builds the argument controls for the current setting straight away, without waiting
            // for a selection event.
            inflateActionArgs(actionType,actionArgs);
            
            break;
        }
        case 6:
        case 8: {
            // The first args field is the command-list key or, when negative, a preset id. Without
            // args, the key is decoded from the gesture code and saving is enabled.
            int gesture = 0; 
            if (actionArgs != null) {
                String [] args = actionArgs.split(",");
                gesture = Integer.parseInt(args[0]);
            } else {
                gesture = ActionMenus.parseBase4(
                    gestureCode.substring(1)
                );
                actionArgs = Integer.toString(gesture);
                setCreateButtonEnabled(true);
            }
            final Spinner subType = (Spinner) findViewById(R.id.subType);
            subType.setVisibility((actionType == 8)?View.GONE:View.VISIBLE);
            // The add button lives in this content; setupPrimitiveList shows and wires it, so it
            // must be found here first.
            fab = (FloatingActionButton) viewGroup.findViewById(R.id.fab);
            if (actionType == 6) {
                // Sub-type 0 is a custom list and 1 a preset. Their labels are the first two
                // strings of the sub_menu_types array.
                ArrayList<AppItem> spinnerItems2 = new ArrayList<AppItem>();
                String str2 = getResources().getStringArray(R.array.sub_menu_types)[0];
                spinnerItems2.add(new AppItem(0, str2));
                str2 = getResources().getStringArray (R.array.sub_menu_types)[1];
                spinnerItems2.add(new AppItem(1, str2));
                AppSpinnerAdapter appSpinnerAdapter2 = new AppSpinnerAdapter(
                    this,
                    R.layout.cs_spinner_type1,
                    R.layout.cs_spinner_dropdown_type1,
                    spinnerItems2
                );
                // The old listener is removed before the new adapter is set, so the reset does not
                // fire it.
                subType.setOnItemSelectedListener(null);
                subType.setAdapter(appSpinnerAdapter2);
                
                // A negative value selects the preset sub-type and hides the add button.
                if (gesture < 0) {
                    subType.setSelection(appSpinnerAdapter2.getPositionForItemId(1),false);
                    if (fab != null) {
                        fab.setVisibility(View.GONE);
                    }
                } else {
                    subType.setSelection(appSpinnerAdapter2.getPositionForItemId(0),false);
                    if (fab != null) {
                        fab.setVisibility(View.VISIBLE);
                    }
                }
                
                //save the action type at user selection stage
                subType.post(new Runnable() {
                    @Override
                    public void run() {
                        // attach the listener only after the initial selection has been applied
                        subType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    
                                View customMenuFrame = viewGroup.findViewById(R.id.custom_menu);
                                final Spinner presetMenuSpinner = (Spinner) viewGroup.findViewById(R.id.predefined_menu);
    
                                // Switching to custom resets args to the gesture key and rebuilds
                                // the list view over the current commands.
                                if (id == 0) {
                                    customMenuFrame.setVisibility(View.VISIBLE);
                                    presetMenuSpinner.setVisibility(View.GONE);
                                    actionArgs = Integer.toString(
                                        ActionMenus.parseBase4(gestureCode.substring(1))
                                    );
                                    modified = true;
                                    setupPrimitiveList(viewGroup);
                                    if (fab != null) {
                                        fab.setVisibility(View.VISIBLE);
                                    }
                                    setCreateButtonEnabled(true);
                                } else if (id == 1) {
                                    customMenuFrame.setVisibility(View.GONE);
                                    presetMenuSpinner.setVisibility(View.VISIBLE);
                                    if (fab != null) {
                                        fab.setVisibility(View.GONE);
                                    }
                                    ArrayList<AppItem> menuItems = ActionMenus.getQuickMenuDefaults(ActionConfigActivity.this);
                                    AppSpinnerAdapter menuAdapter = new AppSpinnerAdapter(
                                        ActionConfigActivity.this,
                                        R.layout.action_content_spinner_item,
                                        R.layout.action_content_spinner_item,
                                        menuItems
                                    );

                                    presetMenuSpinner.setAdapter(menuAdapter);
                                    presetMenuSpinner.setSelection(0, false);
                                    actionArgs = Integer.toString(menuAdapter.getItemAt(0).id);
                                    setCreateButtonEnabled(true);
                                    presetMenuSpinner.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            presetMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                                    actionArgs = Long.toString(id);
                                                    setCreateButtonEnabled(true);
                                                }
                                                @Override
                                                public void onNothingSelected(AdapterView<?> arg0) {
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                    }
                });
            }
            // A saved preset, marked by a negative value, shows the preset spinner selected on
            // that id instead of the list.
            if (actionType == 6 && gesture < 0) {
                viewGroup.findViewById(R.id.custom_menu).setVisibility(View.GONE);
                final Spinner presetMenuSpinner = (Spinner) viewGroup.findViewById(R.id.predefined_menu);
                presetMenuSpinner.setVisibility(View.VISIBLE);
                ArrayList<AppItem> menuItems = ActionMenus.getQuickMenuDefaults(
                    ActionConfigActivity.this
                );
                AppSpinnerAdapter menuAdapter = new AppSpinnerAdapter(
                    ActionConfigActivity.this,
                    R.layout.action_content_spinner_item,
                    R.layout.action_content_spinner_item,
                    menuItems
                );
                presetMenuSpinner.setAdapter(menuAdapter);
                presetMenuSpinner.setSelection(
                    menuAdapter.getPositionForItemId(gesture),
                    false
                );
                presetMenuSpinner.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            presetMenuSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(
                                        AdapterView<?> parent, 
                                        View v, 
                                        int position, 
                                        long id
                                    ) {
                                        // For a preset, args hold only its id.
                                        int presetId = (int) parent.getAdapter().getItemId(position);
                                        actionArgs = Integer.toString(presetId);
                                        setCreateButtonEnabled(true);
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }
                                }
                            );
                        }
                    }
                );
            } else {
                if (actionType == 6) {
                    viewGroup.findViewById(R.id.custom_menu).setVisibility(View.VISIBLE);
                    viewGroup.findViewById(R.id.predefined_menu).setVisibility(View.GONE);
                }
                // For a custom list, args[1], when present, is the title shown in the field.
                titleEdit = (EditText) viewGroup.findViewById(R.id.title);
                if (actionArgs != null) {
                    String[] args = actionArgs.split(",");
                    if (args.length >= 2) {
                        titleEdit.setText(args[1]);
                    }
                }
                // Each text change rebuilds args as the base4ToString form of the code, a comma
                // and the title text, and enables saving.
                titleEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        actionArgs = ActionMenus.base4ToString(gestureCode.substring(1)) 
                            + "," + titleEdit.getText();
                        modified = true;
                        setCreateButtonEnabled(true);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
                titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done hides the keyboard and moves focus off the field. Returning false
                        // lets the default handling run as well.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                            findViewById(R.id.action_config_frame).requestFocus();
                        }
                        return false;
                    }
                });
                
                setupPrimitiveList(viewGroup);
            }
            break;
        }
        }
    }
    
    /**
     * Binds the command RecyclerView inside viewGroup to primitiveList with a linear layout, the
     * shadow decoration, drag to reorder, swipe to delete with undo and a fade animator. It also
     * wires row clicks and the add button to ActionConfigDialog. fab must already be set, because
     * it is shown and wired here.
     */
    private void setupPrimitiveList(final View viewGroup) {
        primitiveRecycler = (RecyclerView) viewGroup.findViewById(R.id.primitive_cmds_list);
        final View overlay = viewGroup.findViewById(R.id.overlay);
        emptyView = viewGroup.findViewById(R.id.empty_view);
        // Fixed size means changes to the rows do not resize the RecyclerView itself.
        primitiveRecycler.setHasFixedSize(true);
        primitiveLayoutManager = new LinearLayoutManager(ActionConfigActivity.this);
        primitiveRecycler.setLayoutManager(primitiveLayoutManager);
        
        if (decoration == null) {
            decoration = new ShadowDecoration();
            primitiveRecycler.addItemDecoration(decoration);
        }
        
        new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView,
                                 RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // notify the adapter of the move
                    int srcPosition = source.getAdapterPosition();
                    int targetPosition = target.getAdapterPosition();

                    // Moves one step at a time through adjacent swaps: going from 1 to 3 calls
                    // moveItem(1,2) and then moveItem(2,3). It returns true only when the two
                    // positions differ.
                    boolean moved = false;
                    if (srcPosition < targetPosition) {
                        while (srcPosition < targetPosition) {
                            ((PrimitiveCommandAdapter) recyclerView.getAdapter()).moveItem(srcPosition, srcPosition + 1);
                            srcPosition++;
                        }
                        moved = true;
                    } else if (srcPosition > targetPosition) {
                        while (srcPosition > targetPosition) {
                            ((PrimitiveCommandAdapter) recyclerView.getAdapter()).moveItem(srcPosition, srcPosition - 1);
                            srcPosition--;
                        }
                        moved = true;
                    }
                    
                    return moved;
                }
                // The removal goes straight into primitiveList. The snackbar's undo puts the item
                // back at its old index, and the row is announced as inserted either way.
                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                    // get the index of the swiped item
                    final int index = viewHolder.getAdapterPosition();

                    // remove the item from adapter
                    removedItem = primitiveList.remove(index);
                    removedPosition = index;
                    primitiveRecycler.getAdapter().notifyItemRemoved(index);

                    modified = true;
                    setCreateButtonEnabled(true);

                    // show the undo snackbar
                    final View.OnClickListener undoOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The range check lets the index equal the list size, which appends
                            // the item at the end.
                            if (removedPosition >= 0 &&
                                removedPosition <= primitiveList.size() &&
                                removedItem != null
                            ) {
                                // re-insert the deleted item
                                primitiveList.add(removedPosition, removedItem);
                            }
                            // anyway notify that an item is inserted
                            primitiveRecycler.getAdapter().notifyItemInserted(removedPosition);
                        }
                    };

                    final android.support.design.widget.Snackbar snackbar = 
                        android.support.design.widget.Snackbar
                            .make(
                                 viewHolder.itemView,
                                 R.string.action_del_snackbar_text,
                                 android.support.design.widget.Snackbar.LENGTH_LONG
                            )
                            .setAction(R.string.undo, undoOnClickListener);
                    snackbar.show();
                    
                }
                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);

                    // A drag lifts the row 4 dp on API 21 and later and gives it a solid
                    // background so the shadow and rows below do not show through.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        // dragging: raise the item
                        draggedView = viewHolder.itemView;
                        dragging = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            draggedView.setBackgroundResource(R.color.cardview_light_background);
                            float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                4, ActionConfigActivity.this.getResources().getDisplayMetrics());
                            draggedView.animate().translationZ(elevation);
                        } else {
                            draggedView.setBackgroundResource(R.color.cardview_light_background);
                        }
                    } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        // swiping
                        swiping = true;
                        draggedView = viewHolder.itemView;
                        draggedView.setBackgroundResource(R.color.cardview_light_background);
                    } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        // idle: lower the item and restore its background
                        if (draggedView != null) {
                            // When idle, the row is lowered and its selector background restored.
                            // On API 21 and later this waits for the lowering animation to end,
                            // then clears the animator listener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final ViewPropertyAnimator animator = draggedView.animate().translationZ(0f);
                                animator.setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animator.setListener(null);
                                        draggedView.setBackgroundResource(R.drawable.list_selector3);
                                    }
                                });
                            } else {
                                draggedView.setBackgroundResource(R.drawable.list_selector3);
                            }
                        }
                        // Clearing the flags stops ShadowDecoration from drawing.
                        dragging = false;
                        swiping = false;
                    }
                }
                @Override
                public int interpolateOutOfBoundsScroll(
                    RecyclerView recyclerView,
                    int animationType,
                    int animateDx,
                    int totalSize,
                    long duration
                ) {
                    // scroll step scaled by the display density
                    final float baseStep = recyclerView.getContext()
                        .getResources().getDisplayMetrics().density * 3;
                    // The step is 3 dp in pixels times the sign of animateDx plus half its ratio
                    // to animationType. With density 2, animateDx 50 and animationType 100, this
                    // gives 6 * 1.25 = 7.5, truncated to 7.
                    final float relativeVelocity = Math.signum(animateDx) + (0.5f * animateDx / animationType);
                    return (int) (baseStep * relativeVelocity);
                }
                @Override
                public void onChildDraw(
                    Canvas c,
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder,
                    float dX,
                    float dY,
                    int actionState,
                    boolean isCurrentlyActive
                 ) {
                    // Delegates to the support library's default drawing for the row at offsets dX
                    // and dY.
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(
                        c,
                        recyclerView,
                        viewHolder.itemView,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    );
                }
            }
        ).attachToRecyclerView(primitiveRecycler);
        
        primitiveRecycler.setItemAnimator(new FadeItemAnimator());
        
        
        PrimitiveCommandAdapter primitiveCommandAdapter = new PrimitiveCommandAdapter(primitiveList);
        // An empty list starts hidden behind the empty view.
        if (primitiveCommandAdapter.getItemCount() == 0) {
            primitiveRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        
        // Drag reorders report moves through the adapter, and each move marks the action changed
        // and enables saving.
        primitiveCommandAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()  {
             @Override
             public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                 super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                 modified = true;
                 setCreateButtonEnabled(true);
             }
        });
        
        // Clicking a row opens ActionConfigDialog with the row's position, type, args and icon.
        // Its changes come back through onActionUpdated or onActionDeleted.
        primitiveCommandAdapter.listener = new PrimitiveCommandAdapter.OnPrimitiveActionListener() {
            @Override
            public void onItemClicked(
                int position, 
                int type, 
                String args,
                byte[] icon
            ) {
                final ActionConfigDialog cfgDlg = new ActionConfigDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putInt("actionType", type);
                bundle.putString("actionArgs", args);
                bundle.putByteArray("icon", icon);
                bundle.putString("actionCode", gestureCode);
                bundle.putInt("hostActionType", actionType);
                cfgDlg.setArguments(bundle);
                cfgDlg.show(getSupportFragmentManager(), "PrimitiveCfgDialogFragment");
            }
        };
        primitiveRecycler.setAdapter(primitiveCommandAdapter);
        
        // The add button is shown whenever a list is set up.
        fab.setVisibility(View.VISIBLE);
        fab.setTag(Boolean.valueOf(false));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button hides while the dialog is open, and onDismissed shows it again.
                // The dialog gets position -1 instead of a row index, and a new command comes back
                // through onActionCreated.
                fab.hide();
                final ActionConfigDialog cfgDlg = new ActionConfigDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("position", -1);
                bundle.putInt("actionType", 0);
                bundle.putInt("hostActionType", actionType);
                cfgDlg.setArguments(bundle);
                cfgDlg.show(getSupportFragmentManager(), "PrimitiveCfgDialogFragment");
            }
        });
        
    }
    
}

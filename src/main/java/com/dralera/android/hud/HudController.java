package com.dralera.android.hud;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dralera.android.GestureRegistry;
import com.dralera.android.InvalidTargetActivity;
import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.CacheException;
import com.dralera.android.config.CommandItem;
import com.dralera.android.gesture.GestureTracker;
import com.dralera.android.service.CsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the trigger areas at the four screen corners as overlay strips, tracks a stroke that
 * starts on one of them, and runs the action stored for the stroke's gesture code in the HUD
 * panel. Sizes of the areas are in dp.
 */
public final class HudController {

    /** Default SharedPreferences keys of each area's length, width and offset, by corner index. */
    public static final String[] LENGTH_KEYS = {"cornerLength0", "cornerLength1", "cornerLength2", "cornerLength3"};
    public static final String[] WIDTH_KEYS = {"cornerWidth0", "cornerWidth1", "cornerWidth2", "cornerWidth3"};
    public static final String[] OFFSET_KEYS = {"cornerOffset0", "cornerOffset1", "cornerOffset2", "cornerOffset3"};

    /** Colour of an area at rest; its alpha is 0, so the strips do not show. */
    private static final int IDLE_COLOR = 0x0033B5E5;
    /** Colour of an area while its corner dialog sets it. */
    private static final int CONFIG_COLOR = 0x8833B5E5;
    /** Default width of the strips, and default reach of each strip from its corner. */
    private static final int DEFAULT_WIDTH = 20;
    private static final int DEFAULT_REACH = 80;

    public Context context;
    /** Empty overlay view whose system UI visibility listener CsService sets. */
    public View anchorView;
    public final GestureTracker gestureTracker = GestureTracker.getInstance();
    /** 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right. */
    public final CornerArea[] corners = new CornerArea[4];
    public int systemUiVisibility;

    private final WindowManager windowManager;
    private boolean hudHidden;
    private boolean circleEffect;
    private boolean gestureTrail;
    private HudPanel panel;
    /** Code of the stroke being drawn, or null when none is tracked. */
    private StringBuilder gestureCode;
    /** The last corner the stroke reached, in GestureView's numbering. */
    private int lastCorner;

    /**
     * A corner's trigger area: two strips, along the side edge and along the top or bottom edge,
     * that meet at the corner. Laid out along both edges, the area runs from offset to offset +
     * length, counted from half the shorter screen side up the side edge, round the corner.
     */
    public final class CornerArea {
        public final View[] views = new View[2];
        public int color = IDLE_COLOR;
        public int width, offset, length;
        /** The values at the opening of the corner dialog, restored when it closes unsaved. */
        public int savedWidth, savedOffset, savedLength;
        final int index;
        boolean enabled;
        boolean hidden;
        boolean configuring;
        private final boolean[] attached = new boolean[2];

        CornerArea(final int index) {
            this.index = index;
            for (int i = 0; i < 2; i++) {
                views[i] = new View(context);
                views[i].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        onCornerTouch(index, v, event);
                        return true;
                    }
                });
            }
        }

        /**
         * While configuring, the area shows even when disabled and takes no touches. Leaving it
         * ends the corner dialog's config mode for every area.
         */
        public void setConfiguring(boolean configuring) {
            this.configuring = configuring;
            relayout(context);
            if (!configuring) {
                for (CornerArea c : corners) {
                    if (c.configuring) c.setConfiguring(false);
                }
            }
        }

        /**
         * Places the two strips for the current screen size and shows or removes them.
         */
        public void relayout(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            int w = dm.widthPixels;
            // From Oreo the top areas sit below the status bar while it shows, as the corner
            // dialog draws them.
            int topInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                    ? ActionUtils.getStatusBarHeight(context) : 0;
            int half = Math.min(h - topInset, w) / 2;
            int tw = (int) (width * dm.density + 0.5f);
            int start = (int) (offset * dm.density + 0.5f);
            int end = (int) ((offset + length) * dm.density + 0.5f);
            boolean left = index == 0 || index == 2;
            boolean bottom = index < 2;
            // distances from the corner: along the side edge, then along the top or bottom edge
            int sideFar = half - start;
            int sideNear = Math.max(half - end, 0);
            int edgeNear = Math.max(start - half + tw, 0);
            int edgeFar = end - half + tw;
            int[][] rects = {
                    {left ? 0 : w - tw, bottom ? h - sideFar : topInset + sideNear, tw, sideFar - sideNear},
                    {left ? edgeNear : w - edgeFar, bottom ? h - tw : topInset, edgeFar - edgeNear, tw}
            };
            boolean show = enabled && !hidden && !hudHidden || configuring;
            for (int i = 0; i < 2; i++) {
                views[i].setBackgroundColor(color);
                if (!show || rects[i][2] <= 0 || rects[i][3] <= 0) {
                    detach(i);
                    continue;
                }
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                if (configuring) flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(rects[i][2], rects[i][3],
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        flags, PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.x = rects[i][0];
                lp.y = rects[i][1];
                if (attached[i]) {
                    windowManager.updateViewLayout(views[i], lp);
                } else {
                    windowManager.addView(views[i], lp);
                    attached[i] = true;
                }
            }
        }

        private void detach(int i) {
            if (attached[i]) {
                windowManager.removeView(views[i]);
                attached[i] = false;
            }
        }
    }

    public HudController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The defaults reach DEFAULT_REACH dp from the corner along both edges.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int half = (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density) / 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < 4; i++) {
            CornerArea c = new CornerArea(i);
            c.width = prefs.getInt(WIDTH_KEYS[i], DEFAULT_WIDTH);
            c.offset = prefs.getInt(OFFSET_KEYS[i], Math.max(half - DEFAULT_REACH, 0));
            c.length = prefs.getInt(LENGTH_KEYS[i], 2 * DEFAULT_REACH - DEFAULT_WIDTH);
            corners[i] = c;
        }
    }

    public void enableCorner(int idx) {
        corners[idx].enabled = true;
        corners[idx].relayout(context);
    }

    public void disableCorner(int idx) {
        corners[idx].enabled = false;
        corners[idx].relayout(context);
    }

    public void setCornerHidden(int idx, boolean hidden) {
        if (corners[idx].hidden != hidden) {
            corners[idx].hidden = hidden;
            corners[idx].relayout(context);
        }
    }

    public void updateCorners() {
        for (CornerArea c : corners) c.relayout(context);
    }

    /** Hides every area, as in a blacklisted app. */
    public void hide() {
        if (!hudHidden) {
            hudHidden = true;
            updateCorners();
        }
    }

    public void show() {
        if (hudHidden) {
            hudHidden = false;
            updateCorners();
        }
    }

    public void setCircleEffect(boolean circleEffect) {
        this.circleEffect = circleEffect;
    }

    public void setGestureTrail(boolean gestureTrail) {
        this.gestureTrail = gestureTrail;
    }

    /**
     * Drops the stroke in progress and takes every area off the screen.
     */
    public void stopTracking() {
        gestureCode = null;
        gestureTracker.reset();
        for (CornerArea c : corners) {
            c.detach(0);
            c.detach(1);
        }
    }

    /**
     * Shows every area without taking touches while a corner dialog is open; it ends when that
     * dialog's area leaves configuring.
     */
    public void enterConfigMode() {
        for (CornerArea c : corners) {
            c.configuring = true;
            c.relayout(context);
        }
    }

    /** Returns [0] length, [1] width, [2] offset, in dp. */
    public int[] getAreaMetrics(int idx) {
        CornerArea c = corners[idx];
        return new int[] {c.length, c.width, c.offset};
    }

    /** Sets an area's length, width and offset in dp; -1 keeps a value. */
    public void setAreaMetrics(int idx, int length, int width, int offset) {
        CornerArea c = corners[idx];
        if (length != -1) c.length = length;
        if (width != -1) c.width = width;
        if (offset != -1) c.offset = offset;
        // the area being set shows while its dialog is open
        if (c.configuring) c.color = CONFIG_COLOR;
        c.relayout(context);
    }

    /**
     * A stroke begins on an area, is followed wherever it goes, and ends on release. The code is
     * "0" followed by the corners it runs through, in GestureView's numbering (1 bottom-left, 2
     * bottom-right, 3 top-left, 4 top-right), starting with its own.
     */
    private void onCornerTouch(int idx, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(idx, view, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureCode != null) {
                    if (gestureTrail) panel.handleGestureEvent(event);
                    int corner = cornerAt(event.getRawX(), event.getRawY());
                    if (corner != 0 && corner != lastCorner) {
                        gestureCode.append(corner);
                        lastCorner = corner;
                        giveFeedback(view, false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gestureCode != null) {
                    String code = gestureCode.toString();
                    gestureCode = null;
                    finishGesture(code, view);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (gestureCode != null) {
                    gestureCode = null;
                    panel.hideMenu(false);
                }
                break;
        }
    }

    private void startGesture(int idx, View view, MotionEvent event) {
        if (panel == null) {
            panel = (HudPanel) LayoutInflater.from(new ContextThemeWrapper(context, R.style.HudPanelTheme))
                    .inflate(R.layout.hud_panel, null);
        }
        ActionUtils.setHudPanel(panel);
        // a previous hide left the panel faded out
        panel.setAlpha(1f);
        panel.setMode(HudPanel.MODE_GESTURE);
        panel.setGestureVisibility(gestureTrail);
        panel.applyWindowParams(panel.getDefaultHudWmLp());
        panel.dialog.show();
        lastCorner = idx + 1;
        gestureCode = new StringBuilder("0").append(lastCorner);
        if (circleEffect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealCircle((int) event.getRawX(), (int) event.getRawY());
        }
        giveFeedback(view, CsService.soundFeedback >= 1);
        if (gestureTrail) panel.handleGestureEvent(event);
    }

    /**
     * The corner whose region (the 40% of the screen's width and height next to it) holds the
     * point, or 0 in the band between.
     */
    private int cornerAt(float x, float y) {
        int w = ActionUtils.getScreenWidth(context);
        int h = ActionUtils.getScreenHeight(context);
        int column = x < w * 0.4f ? 1 : x > w * 0.6f ? 2 : 0;
        int row = y > h * 0.6f ? 0 : y < h * 0.4f ? 2 : -1;
        return column == 0 || row == -1 ? 0 : column + row;
    }

    private void giveFeedback(View view, boolean sound) {
        if (CsService.hapticFeedback) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (sound && CsService.soundPool != null && CsService.pendingLoads == 0) {
            CsService.soundPool.play(CsService.soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealCircle(final int x, final int y) {
        final View reveal = panel.findViewById(R.id.circleReveal);
        reveal.setVisibility(View.VISIBLE);
        // the panel's window is laid out only after the dialog shows
        reveal.post(new Runnable() {
            @Override
            public void run() {
                if (reveal.isAttachedToWindow()) {
                    ViewAnimationUtils.createCircularReveal(reveal, x, y, 0,
                            (float) Math.hypot(reveal.getWidth(), reveal.getHeight())).start();
                }
            }
        });
    }

    /**
     * A stroke that reached no other corner does nothing. A stored code runs its action; an
     * unknown one opens the action editor to create it.
     */
    private void finishGesture(String code, View view) {
        if (code.length() < 3) {
            panel.hideMenu(true);
            return;
        }
        GestureRegistry.GestureNode node = GestureRegistry.getInstance().findNode(code);
        if (node == null || node.value == null) {
            ObjectAnimator.ofFloat(panel, "setupIndicatorState", 0f, 1f).setDuration(300).start();
            panel.hideMenu(true);
            ActionUtils.startActivityWithUnlock(context,
                    ActionUtils.createActionConfigIntent(context, 0, -1L, code, -1, -1, null, null), code);
            return;
        }
        giveFeedback(view, CsService.soundFeedback == 2);
        int actionType = node.value.actionType;
        String actionArgs = node.value.actionArgs;
        ActionUtils.recordUsageStat(context, actionType, false);
        if (actionType == 6) {
            showSideMenu(code, actionType, actionArgs);
        } else if (actionType == 7) {
            showQuickSlider(actionArgs);
        } else {
            String msg = null;
            try {
                msg = ActionUtils.performAction(context, actionType, actionArgs, code);
            } catch (CacheException ce) {
                Intent intent = new Intent(context, InvalidTargetActivity.class);
                intent.putExtra("primitiveTarget", false);
                intent.putExtra("gestureCode", code);
                intent.putExtra("actionType", actionType);
                intent.putExtra("actionArgs", actionArgs);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                ActionUtils.startActivityWithUnlock(context, intent, null);
                ActionUtils.reportException(ce, null);
            }
            ObjectAnimator.ofFloat(panel, "rippleState", 0f, 1f).setDuration(400).start();
            panel.hideMenu(true);
            if (msg != null) {
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                ActionUtils.makeToastSystemAlert(toast);
                toast.show();
            }
        }
    }

    /**
     * Slides in the side menu at the edge where the stroke ended. The first field of the
     * arguments names the command list; the presets -101 and -103 list the call log and the
     * recent apps.
     */
    private void showSideMenu(String code, int actionType, String actionArgs) {
        String listKey = actionArgs.split(",")[0];
        RecyclerView.Adapter adapter;
        if ("-101".equals(listKey)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                                CallLog.Calls.TYPE, CallLog.Calls.DATE},
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            } catch (SecurityException e) {
                ActionUtils.reportException(e, null);
            }
            adapter = new CallLogAdapter(context, cursor);
        } else {
            ArrayList<CommandItem> items;
            if ("-103".equals(listKey)) {
                items = recentAppItems();
            } else {
                String actions = ActionUtils.loadActionList(context.getContentResolver(), listKey);
                items = actions != null ? ActionUtils.jsonToActions(actions) : new ArrayList<CommandItem>();
            }
            adapter = new SideMenuAdapter(items, code, actionType, actionArgs);
        }
        View menu = LayoutInflater.from(panel.getContext()).inflate(R.layout.hud_menu_content, panel, false);
        ((FrameLayout.LayoutParams) menu.getLayoutParams()).gravity =
                (lastCorner == 1 || lastCorner == 3 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(panel.getContext()));
        list.setAdapter(adapter);
        panel.addView(menu);
        panel.setMode(HudPanel.MODE_MENU);
        panel.applyWindowParams(panel.getMenuSlideHudWmLp());
        // the menu slides in once it is laid out at its closed position
        panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                panel.getViewTreeObserver().removeOnPreDrawListener(this);
                panel.showMenu();
                return true;
            }
        });
    }

    /**
     * App commands for the most recently used apps that can be launched, most recent first.
     */
    @SuppressLint("NewApi")
    private ArrayList<CommandItem> recentAppItems() {
        List<String> packages = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                    now - 24 * 60 * 60 * 1000, now);
            if (stats != null) {
                Collections.sort(stats, new Comparator<UsageStats>() {
                    @Override
                    public int compare(UsageStats a, UsageStats b) {
                        return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
                    }
                });
                for (UsageStats s : stats) packages.add(s.getPackageName());
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(16, ActivityManager.RECENT_IGNORE_UNAVAILABLE)) {
                packages.add(task.baseIntent.getComponent().getPackageName());
            }
        }
        PackageManager pm = context.getPackageManager();
        ArrayList<String> added = new ArrayList<String>();
        ArrayList<CommandItem> items = new ArrayList<CommandItem>();
        for (String pkg : packages) {
            Intent launch = pm.getLaunchIntentForPackage(pkg);
            if (launch != null && !added.contains(pkg) && !pkg.equals(context.getPackageName()) && items.size() < 8) {
                added.add(pkg);
                items.add(new CommandItem(0, launch.toUri(0), null));
            }
        }
        return items;
    }

    /**
     * Shows the quick slider its argument names: 0 media, 1 ring and 2 alarm volume, 3
     * brightness, 4 screen timeout.
     */
    private void showQuickSlider(String actionArgs) {
        QuickSliderView.BrightnessModel model;
        int titleId;
        switch (Integer.parseInt(actionArgs.split(",")[0])) {
            case 0:
                model = new VolumeSlider(context, AudioManager.STREAM_MUSIC);
                titleId = R.string.slider_media_vol_str;
                break;
            case 1:
                model = new VolumeSlider(context, AudioManager.STREAM_RING);
                titleId = R.string.slider_ring_vol_str;
                break;
            case 2:
                model = new VolumeSlider(context, AudioManager.STREAM_ALARM);
                titleId = R.string.slider_alarm_vol_str;
                break;
            case 3:
                model = new SettingsBrightnessModel(context);
                titleId = R.string.slider_brightness_str;
                break;
            default:
                model = new ScreenTimeoutSlider(context);
                titleId = R.string.slider_screen_off_timeout_str;
                break;
        }
        QuickSliderView slider = (QuickSliderView) LayoutInflater.from(panel.getContext())
                .inflate(R.layout.hud_quick_slider, panel, false);
        panel.addView(slider);
        slider.setAdapter(model);
        slider.setHudSliderCb(panel);
        slider.setTitle(context.getString(titleId));
        panel.setMode(HudPanel.MODE_DETAILS);
        panel.applyWindowParams(panel.getMenuSlideHudWmLp());
    }
}

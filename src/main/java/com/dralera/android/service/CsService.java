/*
 * Long-running foreground service that owns the gesture HUD and keeps it in sync with stored
 * settings. onCreate loads preferences, builds the HudController with its four corners and a
 * zero-size anchor overlay, loads the gesture registry from the database and starts a three-second
 * poll that hides the HUD inside blacklisted apps. After that, most changes arrive as broadcasts
 * to one receiver. That receiver handles screen events and numbered SVC_CMD requests that edit
 * gestures, feedback, notification style, billing state and corner settings. The corner dialog and
 * its listener classes share the hud, cornerDialog and settingsChanged fields with this class.
 */
package com.dralera.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AppCache;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dralera.android.exec.UserHandleCompat;
import com.dralera.android.GestureRegistry;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.AccessibilityCheck;
import com.dralera.android.cache.RecentAppTracker;
import com.dralera.android.cache.EncryptedPreferences;
import com.dralera.android.config.CommandItem;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.db.OmniLauncherDatabase;
import com.dralera.android.hud.HudController;
import com.dralera.android.hud.HudVisibilityListener;
import com.dralera.android.widget.CornerConfigFrame;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

public class CsService extends Service {
	/**
	 * Minute-precision, US-locale format used only for the session tag that is created when none
	 * is stored.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	// touch area dialog
	private int orientation;
	/**
	 * Non-null only while a corner dialog is open; the SVC_CMD type 9 handler opens one only when
	 * this is null, and DismissListener clears it.
	 */
	Dialog cornerDialog;
	/**
	 * Set true by the Save button and false by Cancel and when a dialog opens; DismissListener
	 * reverts the edited area when it is false.
	 */
	boolean settingsChanged;
	
	// gesture HUD
	HudController hud;
	/**
	 * Foreground package found by the last poll; on Lollipop and later it only changes when a
	 * newer package is found, so it can keep an older value.
	 */
	private String currentPackage;
	/**
	 * Maps package name to a hide flag; a TRUE entry for the foreground package hides the HUD, and
	 * an empty map turns polling off.
	 */
	private HashMap<String, Boolean> blacklist;
	private Handler handler;
	/**
	 * Zero until the first poll, which then looks back one day instead of one minute.
	 */
	private long lastCheckTime;
	private boolean hudHidden;
	private Runnable checkRunnable;
	/**
	 * True while checkRunnable is posted; the type 11 handler checks it so the runnable is not
	 * posted twice.
	 */
	private boolean checkScheduled;
	private BroadcastReceiver screenReceiver;
	/**
	 * Result of bindService for billing; together with billingConnection it keeps a second bind
	 * from starting while one is active.
	 */
	boolean serviceBound;
	private IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	public static boolean[] cornerEnabled = {true, true, true, true};
	/** Global feedback settings */
	public static boolean hapticFeedback;
	/**
	 * Sound loads still in flight: set to 1 when the beep load starts and decremented by the
	 * load-complete callback.
	 */
	public static int pendingLoads;
	/**
	 * Id of the loaded beep in soundPool, or -1 while sound feedback is off.
	 */
	public static int soundId;
	/**
	 * Sound feedback setting; 0 means off and releases the pool.
	 */
	public static int soundFeedback;
	public static SoundPool soundPool;
	
	private boolean circleEffect;
	/** Service monitors current foreground activity */
	private String activityPackage;
	private String activityClass;
	private boolean gestureTrail;
	private boolean hideStatusIcon;

	/**
	 * Starts foreground with a minimum-priority notification that opens MainActivity; below API 18
	 * the builder is given no content at all. stopForeground(true) first drops any current
	 * notification, and both variants use id 101, so switching between them replaces one
	 * notification.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startForegroundCompact() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Intent configIntent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward instead of stacking
			// a new one.
			configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, 0, configIntent, 0);

			NotificationCompat.Builder notifBuilder = builder.setSmallIcon(R.drawable.ic_gesture_white);
			notifBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			notifBuilder = notifBuilder
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notif_description))
					.setWhen(0L);
			notifBuilder.setContentIntent(pendingIntent);
			notifBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}

		Notification notification = builder.build();
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		getSystemService(NOTIFICATION_SERVICE);
		stopForeground(true);
		startForeground(101, notification);
	}

	/**
	 * Any nonzero setting rebuilds the pool, releasing the old one first so only one pool exists;
	 * 0 releases it and marks the sound as not loaded.
	 */
	private void setSoundFeedback(int newSetting) {
		soundFeedback = newSetting;
		if (soundFeedback == 0) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			pendingLoads = 0;
			soundId = -1;
		} else {
			if (soundPool != null)
				soundPool.release();
			// SoundPool.Builder exists from API 21; older releases use the constructor with the
			// music stream.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				soundPool = new SoundPool.Builder().setMaxStreams(2).build();
			} else {
				soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			}
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public final void onLoadComplete(SoundPool sounds, int id, int res) {
					--pendingLoads;
				}
			});
			// Set before load starts so the completion callback brings the count back to 0 rather
			// than below it.
			pendingLoads = 1;
			soundId = soundPool.load(this, R.raw.beep, 1);
		}
	}

	/**
	 * Tints the seek bar thumb and progress in the accent color on releases below Lollipop; on
	 * Lollipop and later it does nothing.
	 */
	private void tintSeekBar(SeekBar bar) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float d = metrics.density;

			int accentColor = ContextCompat.getColor(this, R.color.colorAccent);
			Drawable d1 = ContextCompat.getDrawable(this, R.drawable.scrubber_control_selector_pressed_cs);
			LayerDrawable thumbPressed = (LayerDrawable)d1;
			d1.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
			final LayerDrawable thumbFocused = (LayerDrawable)ContextCompat.getDrawable(this, R.drawable.scrubber_control_selector_focused_cs);
			Drawable d2 = thumbFocused.getDrawable(0);
			// mutate gives this drawable its own state, so the color filter does not spread to
			// other users of the same resource.
			Drawable ripple = d2.mutate();
			ripple.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
			Drawable thumbSmall = ContextCompat.getDrawable(this, R.drawable.scrubber_control_small);
			d1 = ContextCompat.getDrawable(this, R.drawable.scrubber_control_selector_cs);
			d2 = d1.mutate();
			d2.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
			bar.setThumb(d2);
			
			thumbPressed.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
			
			/* this works to highlight the seekbar's progress bar */
			d1 = bar.getProgressDrawable();
			LayerDrawable progress = (LayerDrawable)d1;
			// Layer 2 of the progress drawable is tinted with SRC_IN, which replaces its color
			// while keeping its shape.
			d2 = progress.getDrawable(2);
			d2.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
			bar.setProgressDrawable(d1);
		}
	}
	
	/**
	 * Same foreground start as startForegroundCompact, but with default priority and content on
	 * every release; used when the status icon should show.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startForegroundNotice() {
		Intent configIntent = new Intent(this, MainActivity.class);
		configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, configIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		NotificationCompat.Builder notifBuilder = builder.setSmallIcon(R.drawable.ic_gesture_white);
		notifBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		notifBuilder = notifBuilder
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notif_description))
				.setWhen(0L);
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.build();
		}
		notification.flags |= Notification.FLAG_NO_CLEAR;
		getSystemService(NOTIFICATION_SERVICE);
		stopForeground(true);
		startForeground(101, notification);
	}
	
	/**
	 * Loads gesture database entries into the gesture registry
	 */
	private void loadGestureCommands() {
		OmniLauncherDatabase db = OmniLauncherDatabase.getInstance(getApplicationContext());
		SQLiteDatabase dbRead = db.getReadableDatabase();
		Cursor cursor = dbRead.query(
				"gestureCmds",
				new String[] { "_id", "gestureCode", "actionType", "privilege", "actionArgs", "icon" },
				null, null, null, null, null
		);

		// The registry is cleared before reading, so afterwards it holds exactly the table's rows,
		// and an empty table leaves it empty.
		GestureRegistry.reset();
		if (cursor != null && cursor.moveToFirst()) {
			final int codeIdx = cursor.getColumnIndex("gestureCode");
			final int typeIdx = cursor.getColumnIndex("actionType");
			final int argIdx = cursor.getColumnIndex("actionArgs");
			final int privilegeIdx = cursor.getColumnIndex("privilege");
			final int iconIdx = cursor.getColumnIndex("icon");
			do {
				String gestureCode = cursor.getString(codeIdx);
				int actionType = cursor.getInt(typeIdx);
				String actionArgs = cursor.getString(argIdx);
				int privilegeMode = cursor.getInt(privilegeIdx);
				// The icon column is read as raw bytes and kept as-is on the action.
				byte[] icon = cursor.getBlob(iconIdx);
				GestureRegistry.GestureAction action = new GestureRegistry.GestureAction();
				action.actionType = actionType;
				action.actionArgs = actionArgs;
				action.privilegeMode = privilegeMode;
				action.icon = icon;
				GestureRegistry.getInstance().insert(gestureCode, action);
				
				// action list: preload the apps it refers to
				if (actionType == 6) {
					// The first comma-separated token is the list key; for args "4,x" the key is 4
					// and list "4" is loaded, while a key of 0 or less loads nothing.
					String[] tokens = actionArgs.split(",");
					int listKey = Integer.parseInt(tokens[0]);
					if (listKey > 0) {
						String actions64 = ActionUtils.loadActionList(getContentResolver(), Integer.toString(listKey));
						ArrayList<CommandItem> commands = actions64 != null ? ActionUtils.jsonToActions(actions64) : null;
						if (commands != null) {
							for (CommandItem command : commands) {
								// Type 0 commands carry an intent URI, and the icon for that
								// intent is requested from AppCache for the current user.
								if (command.type == 0) {
									try {
										Intent parsedIntent = Intent.parseUri(command.argument, 0);
										if (parsedIntent != null) {
											AppCache.getInstance().iconResolver.getIcon(parsedIntent, UserHandleCompat.getCurrent());
										}
									} catch (URISyntaxException e) {
										ActionUtils.reportException(e, actionArgs);
									}
								}
							}
						}
					}
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Avoid app monitoring if the blacklist is empty or if the
	 * accessibility service is enabled.
	 */
	private boolean shouldMonitorApps() {
		// An empty blacklist leaves nothing to hide, so polling is skipped.
		if (blacklist.isEmpty()) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return false;
			AccessibilityCheck.getInstance();
			// On Lollipop and later, an enabled accessibility service also turns polling off.
			if (ActionUtils.isAccessibilityServiceEnabled(this))
				return false;
		}
		return true;
	}

	/**
	 * Stores a purchase state if it differs from the stored one.
	 */
	private void syncPurchasePref(SparseArray<String> prefs, int key, boolean approved) {
		// The stored value is decrypted and parsed with the key; a missing value counts as not
		// approved, and a write happens only when the state differs from approved.
		EncryptedPreferences prefManager = new EncryptedPreferences(this);
		String storedVal = prefs.get(key);
		if (approved != (storedVal == null ? false : ActionUtils.parseBoolArg(prefManager.decryptNullable(storedVal), key))) {
			ActionUtils.savePrefViaService(
					this,
					key,
					key == 9 ?
							prefManager.encryptNullable(Boolean.toString(true)) :
							prefManager.encryptNullable(Boolean.toString(approved) + key)
			);
		}
	}

	/**
	 * Builds the dialog used to adjust the trigger area of a corner.
	 */
	private Dialog createCornerDialog(final int cornerIdx) {
		Dialog dialog = new CornerDialog(this, this);
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.CornerConfigTheme));
		final View layout = inflater.inflate(R.layout.corner_config, null);
		final CornerConfigFrame configView = (CornerConfigFrame)layout.findViewById(R.id.trigger_area_config_frame);
		// Sizes are in dp: the shorter screen side divided by density, so 1080 px at density 3
		// gives 360.
		float pixelScale = getResources().getDisplayMetrics().density;
		int screenSize;
		// On API 26 and later the display metrics give the size; older releases use the
		// ActionUtils screen helpers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			screenSize =
					(int)(Math.min(getResources()
							.getDisplayMetrics().heightPixels,
							getResources().getDisplayMetrics().widthPixels) / pixelScale);
		}
		else
		{
			screenSize =
					(int)(Math.min(ActionUtils.getScreenHeight(this),
							ActionUtils.getScreenWidth(this)) / pixelScale);
		}
		final SeekBar startEdge = (SeekBar)layout.findViewById(R.id.start_edge_seekbar),
				endEdge = (SeekBar)layout.findViewById(R.id.end_edge_seekbar),
				triggerWidth = (SeekBar)layout.findViewById(R.id.trigger_width_seekbar);
		
		tintSeekBar(startEdge);
		tintSeekBar(endEdge);
		tintSeekBar(triggerWidth);

		// [0] length, [1] trigger width, [2] start edge
		int[] edgeMetrics = hud.getAreaMetrics(cornerIdx);
		// Both edge bars range over the screen minus twice the trigger width; with 360 dp and
		// width 20 the max is 320.
		startEdge.setMax(screenSize - edgeMetrics[1] * 2);
		endEdge.setMax(screenSize - edgeMetrics[1] * 2);
		triggerWidth.setMax(50);
		// Since the max equals the divisor, progress equals the edge in dp: start 100 gives 100,
		// and with length 120 the end edge is 120 + 100 - 20 = 200.
		startEdge.setProgress(startEdge.getMax() * edgeMetrics[2] / (screenSize - edgeMetrics[1] * 2));
		endEdge.setProgress(endEdge.getMax() * (edgeMetrics[0] + edgeMetrics[2] - edgeMetrics[1]) / (screenSize - edgeMetrics[1] * 2));
		// Width maps to progress width - 10, so the bar spans widths 10 to 60; width 20 gives 10.
		triggerWidth.setProgress(triggerWidth.getMax() * (edgeMetrics[1] - 10) / 50);
		configView.setStartEdge(edgeMetrics[2]);
		configView.setEndEdge(edgeMetrics[0] + edgeMetrics[2] - edgeMetrics[1]);
		configView.setTriggerWidth(edgeMetrics[1]);
		configView.setAreaIdx(cornerIdx);
		
		// Each edge listener holds the other edge bar so it can move that bar when one edge is
		// dragged past the other.
		startEdge.setOnSeekBarChangeListener(new StartEdgeSeekListener(this, configView, cornerIdx, screenSize, startEdge, endEdge));
		endEdge.setOnSeekBarChangeListener(new EndEdgeSeekListener(this, configView, cornerIdx, screenSize, endEdge, startEdge));
		triggerWidth.setOnSeekBarChangeListener(new TriggerWidthSeekListener(this, configView, triggerWidth, cornerIdx, endEdge, screenSize, startEdge));

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// API 26 and later must use the application overlay type; before that, corners 0 and 1 use
		// a system alert window from KitKat on, and every other case uses a system error window.
		int windowType =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: (cornerIdx == 0 || cornerIdx == 1) &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dialog.getWindow().setType(windowType);
		int windowFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS :
				WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				WindowManager.LayoutParams.FLAG_FULLSCREEN;
		dialog.getWindow()
				.setFlags(
						windowFlags,
						windowFlags
				);
		// The window covers the full screen from the top left with a transparent background, so
		// only the dim and the layout show.
		int height = ActionUtils.getScreenHeight(this);
		int width = ActionUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(width, height);
		dialog.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Touches outside cannot close it; editing ends through Save, Cancel or another dismiss.
		dialog.setCanceledOnTouchOutside(false);
		
		// ShowListener remembers the area on show, and DismissListener restores it unless Save
		// ran.
		dialog.setOnDismissListener(new DismissListener(this, cornerIdx));
		dialog.setOnShowListener(new ShowListener(this, cornerIdx));

		layout.findViewById(R.id.btn_positive)
				.setOnClickListener(new SaveClickListener(this, cornerIdx, dialog));
		layout.findViewById(R.id.btn_cancel)
				.setOnClickListener(new CancelClickListener(this, dialog));
		dialog.setContentView(layout);
		
		WindowManager.LayoutParams params =
			dialog.getWindow().getAttributes();
		// Strong dim behind the full-screen window, with the standard dialog animation.
		params.dimAmount = 0.85f;
		params.windowAnimations = android.R.style.Animation_Dialog;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; returning null means no client can bind.
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change relays the corners, unhides all four, resets the gesture
		// tracker and resizes an open dialog to the new screen size.
		if (orientation != newConfig.orientation && hud != null) {
			// lay the corner areas out again for the new orientation
			for (int i = 0; i < 4; i++) {
				if (hud.corners[i] != null) {
					hud.corners[i].relayout(hud.context);
				}
			}
			hud.setCornerHidden(0, false);
			hud.setCornerHidden(1, false);
			hud.setCornerHidden(2, false);
			hud.setCornerHidden(3, false);
			hud.gestureTracker.reset();
			orientation = newConfig.orientation;
			if (cornerDialog != null)
				((CornerConfigFrame)cornerDialog.findViewById(R.id.trigger_area_config_frame)).adjustDialogWidth();
			if (cornerDialog != null) {
				int cdHeight = ActionUtils.getScreenHeight(this);
				int cdWidth = ActionUtils.getScreenWidth(this);
				cornerDialog.getWindow().setLayout(cdWidth, cdHeight);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without overlay permission on API 23 and later the service stops at once, since the HUD
		// windows could not be added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			stopSelf();
			return;
		}

		String defaultImeClass =
				Settings.Secure.getString(getContentResolver(), "default_input_method");

		// defaults
		SharedPreferences preferences = getSharedPreferences("acra_prefs", MODE_PRIVATE);
		boolean trackingEnabled = preferences.getBoolean("ga.tracking", true);
		// Opt-out is changed only when it equals the tracking flag, that is, when they disagree:
		// for example, tracking on but opted out becomes opted in.
		if (trackingEnabled == GoogleAnalytics.getInstance(this).getAppOptOut()) {
			GoogleAnalytics.getInstance(this).setAppOptOut(!trackingEnabled);
		}
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Prefs are keyed by slot: 0 haptic, 1 sound, 2 hide status icon, 17 circle effect, 19
		// gesture trail, 8 session tag, 4 to 7 corner switches.
		final SparseArray<String> loadedPrefs = ActionUtils.loadAllPrefs(this);
		hapticFeedback =
				ActionUtils.parseBoolOrDefault(loadedPrefs.get(0),
					getResources().getBoolean(R.bool.pref_haptic_feedback));
		soundFeedback = ActionUtils.parseIntOrDefault(loadedPrefs.get(1), 0);
		hideStatusIcon =
				ActionUtils.parseBoolOrDefault(loadedPrefs.get(2), true);
		circleEffect =
				ActionUtils.parseBoolOrDefault(loadedPrefs.get(17),
					getResources().getBoolean(R.bool.pref_circle_effect));
		gestureTrail =
				ActionUtils.parseBoolOrDefault(loadedPrefs.get(19),
					getResources().getBoolean(R.bool.pref_gesture_trail));
		EncryptedPreferences encPrefs = new EncryptedPreferences(this);
		// The session tag is stored encrypted; when none decrypts, a new one from the current
		// minute is saved and used.
		String sessionTag = loadedPrefs.get(8);
		sessionTag = encPrefs.decryptNullable(sessionTag);
		if (sessionTag == null) {
			Date now = new Date();
			sessionTag = dateFormat.format(now);
			ActionUtils.savePrefViaService(this, 8, encPrefs.encryptNullable(sessionTag));
		}
		ActionUtils.setSessionTag(sessionTag);
		// Called after soundFeedback is read, so the pool matches the stored setting.
		setSoundFeedback(soundFeedback);

		orientation = getResources().getConfiguration().orientation;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dralera.android.SVC_CMD");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenReceiver = new ScreenEventReceiver();

		// One receiver takes both the screen broadcasts and the app's own SVC_CMD requests.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// only this app and the system may deliver
			this.registerReceiver(screenReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			// below 33, a signature permission keeps other apps' broadcasts out
			this.registerReceiver(screenReceiver, intentFilter, "com.dralera.android.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		this.hud = new HudController(getBaseContext());
		// Corners 0 to 3 read slots 6, 7, 4 and 5; a missing value enables the corner.
		if (ActionUtils.parseBoolOrDefault(loadedPrefs.get(6), true))
			hud.enableCorner(0);
		if (ActionUtils.parseBoolOrDefault(loadedPrefs.get(7), true))
			hud.enableCorner(1);
		if (ActionUtils.parseBoolOrDefault(loadedPrefs.get(4), true))
			hud.enableCorner(2);
		if (ActionUtils.parseBoolOrDefault(loadedPrefs.get(5), true))
			hud.enableCorner(3);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			hud.setCircleEffect(circleEffect);
		
		hud.setGestureTrail(gestureTrail);
		
		// empty overlay view that reports system UI visibility changes to the hud
		int windowFlags;
		int type;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			windowFlags = 552;
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			windowFlags = 808;
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		WindowManager.LayoutParams params =
				new WindowManager.LayoutParams(0, 0, type,
						windowFlags, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// A brightness of -1 leaves screen brightness to the system.
		params.screenBrightness = -1.0f;
		// The anchor is added through the hud's context, and onDestroy removes it through the same
		// window manager.
		WindowManager wm = (WindowManager)hud.context.getSystemService(WINDOW_SERVICE);
		hud.anchorView = new View(hud.context);
		wm.addView(hud.anchorView, params);
		hud.anchorView.setOnSystemUiVisibilityChangeListener(new HudVisibilityListener(hud));
		
		// The hideStatusIcon setting picks minimum or default priority for the foreground
		// notification.
		if (hideStatusIcon) {
			startForegroundCompact();
		} else {
			startForegroundNotice();
		}
		
		// The blacklist must be loaded before shouldMonitorApps runs below, since that method
		// reads it.
		loadGestureCommands();
		blacklist = ActionUtils.loadPrefMap(getContentResolver());
		
		// Created on the main thread, where onCreate runs, so checkRunnable also runs there;
		// ActionUtils gets the same handler.
		handler = new Handler();
		ActionUtils.setHandler(handler);
		
		// polls the foreground app and hides the hud in blacklisted apps
		checkRunnable = new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public final void run() {
				ActivityManager amgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                // Below Lollipop the foreground package is the top task's package from
                // getRunningTasks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ActivityManager.RunningAppProcessInfo> procs = amgr.getRunningAppProcesses();
                    ComponentName cn = ComponentName.unflattenFromString
                            (
                                    Settings.Secure.getString
                                        (
                                            getContentResolver(),
                                            "default_input_method"
                                        )
                            );
                    if (procs.size() > 0) {
                        Iterator<ActivityManager.RunningAppProcessInfo> iter = procs.iterator();
                        while (iter.hasNext()) {
                            ActivityManager.RunningAppProcessInfo proc = iter.next();
                            if (proc.processName.equalsIgnoreCase(cn.getPackageName())) {
                                break;
                            }
                        }
                    }
                    List<ActivityManager.RunningServiceInfo> procs2 =
                            amgr.getRunningServices(9999);
                    if (procs.size() > 0) {
                        Iterator<ActivityManager.RunningServiceInfo> iter = procs2.iterator();
                        while (iter.hasNext()) {
                            ActivityManager.RunningServiceInfo proc = iter.next();
                            if (proc.service.getPackageName().equalsIgnoreCase(cn.getPackageName())) {
                                break;
                            }
                        }
                    }
                    List<ActivityManager.RunningTaskInfo> tasks = amgr.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo task = tasks.get(0);
                    ComponentName top = task.topActivity;
                    currentPackage = top.getPackageName();
                } else {
                    // On Lollipop and later, RecentAppTracker reports the most recent package in a
                    // time window: the first poll looks back 24 hours, later polls 60 seconds.
                    long now = System.currentTimeMillis();
                    RecentAppTracker tracker = RecentAppTracker.getInstance();
                    String mostRecentPackage;
                    if (lastCheckTime == 0) {
                        System.currentTimeMillis();
                        mostRecentPackage = tracker.getMostRecentPackage(CsService.this, now - 24 * 60 * 60 * 1000, now);
                    } else {
                        mostRecentPackage =
                                tracker.getMostRecentPackage(CsService.this, now - 60 * 1000, now);
                    }
                    lastCheckTime = now;
                    // currentPackage changes only when a package was found, so a quiet minute
                    // keeps the previous answer.
                    if (currentPackage == null && mostRecentPackage != null) {
                        currentPackage = mostRecentPackage;
                    } else if (mostRecentPackage != null && currentPackage != null && !currentPackage.equals(mostRecentPackage)) {
                        currentPackage = mostRecentPackage;
                    }
                }
				// A package absent from the blacklist gives null, which counts as not hidden.
				Boolean hide = blacklist.get(currentPackage);
				if (hide != null && hide) {
					hud.hide();
					hudHidden = true;
				} else if (activityPackage == null && activityClass == null) {
					// redisplay hud if it's been hidden and there's no tracked activity
					hud.show();
					hudHidden = false;
				}
				
				// show the hud again once the tracked activity is no longer on top
				if (activityPackage != null && activityClass != null) {
					List<ActivityManager.RunningTaskInfo> tasks = amgr.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo task = tasks.get(0);
					ComponentName top = task.topActivity;
					if (!activityPackage.equals(top.getPackageName()) ||
							!activityClass.equals(top.getClassName())
					) {
						hud.show();
						activityPackage = null;
						activityClass = null;
					}
				}
				// The runnable reposts itself, so polling repeats every three seconds until its
				// callbacks are removed.
				handler.postDelayed(this, 3000);
			}
		};
		// The first poll runs three seconds after create, and only when shouldMonitorApps allows
		// it.
		if (shouldMonitorApps()) {
			handler.postDelayed(checkRunnable, 3000);
			checkScheduled = true;
		}
		
		// An empty allApps table asks DbIntentService, with request type 16, to fill it.
		if (DatabaseUtils.queryNumEntries(OmniLauncherDatabase.getInstance(getApplicationContext()).getReadableDatabase(),
				"allApps") == 0)
		{
			Intent intent = new Intent(getApplicationContext(), DbIntentService.class);
			intent.putExtra("dbReqType", 16);
			startService(intent);
		}
		// svcEvtType 0 announces the start; setPackage keeps the broadcast inside this app.
		Intent svcInitIntent = new Intent("com.dralera.android.SVC_EVT");
		svcInitIntent.setPackage(getPackageName());
		svcInitIntent.putExtra("svcEvtType", 0);
		sendBroadcast(svcInitIntent);
	} // end onCreate
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onDestroy() {
		// Cleanup in order: billing unbind, receiver, HUD tracking and anchor window, dialog,
		// polling, then shared resources.
		if (serviceBound && billingConnection != null) {
			unbindService(billingConnection);
			serviceBound = false;
			billingConnection = null;
		}

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		
		// hud is nulled before the dialog is cancelled, so DismissListener's hud check makes it
		// skip its restore work.
		if (hud != null) {
			hud.stopTracking();
			WindowManager wm = (WindowManager)hud.context.getSystemService(WINDOW_SERVICE);
			if (hud.anchorView != null) {
				wm.removeView(hud.anchorView);
				hud.anchorView = null;
			}
			hud = null;
		}
		
		if (cornerDialog != null) {
			cornerDialog.cancel();
			cornerDialog = null;
		}
		
		// handler is non-null whenever checkRunnable is, because onCreate creates the handler
		// first.
		if (checkRunnable != null) {
			handler.removeCallbacks(checkRunnable);
			checkScheduled = false;
		}
		
		ActionUtils.releaseResources(this);
		ActionUtils.dismissHud();
		
		// broadcast destroy event
		Intent svcInitIntent = new Intent("com.dralera.android.SVC_EVT");
		svcInitIntent.setPackage(getPackageName());
		svcInitIntent.putExtra("svcEvtType", 1);
		sendBroadcast(svcInitIntent);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Registered without a handler, so it runs on the main thread and works directly on the
	 * service's fields.
	 */
	private final class ScreenEventReceiver extends BroadcastReceiver {
		private ScreenEventReceiver() {}

		/**
		 * Updates gesture cache or updates behavior of service.
		 */
		@Override
		public final void onReceive(final Context context, Intent intent)
		{
			GestureRegistry.GestureNode root = GestureRegistry.getInstance();
			final String action = intent.getAction();
			// Unlocking and screen on unhide all four corners; screen off hides them.
			if (Intent.ACTION_USER_PRESENT.equals(action)) {
				hud.setCornerHidden(0, false);
				hud.setCornerHidden(1, false);
				hud.setCornerHidden(2, false);
				hud.setCornerHidden(3, false);
				hud.updateCorners();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				hud.setCornerHidden(0, true);
				hud.setCornerHidden(1, true);
				hud.setCornerHidden(2, true);
				hud.setCornerHidden(3, true);
				hud.updateCorners();
				
				// Screen off also resets the gesture tracker and closes an open corner dialog,
				// which restores the area unless it was saved.
				hud.gestureTracker.reset();
				
				if (cornerDialog != null) {
					cornerDialog.dismiss();
				}
				// removeCallbacksAndMessages(null) drops every pending callback on this handler,
				// checkRunnable included.
				if (checkScheduled)
					handler.removeCallbacksAndMessages(null);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				hud.setCornerHidden(0, false);
				hud.setCornerHidden(1, false);
				hud.setCornerHidden(2, false);
				hud.setCornerHidden(3, false);
				hud.updateCorners();
				
				// Polling resumes on screen on when shouldMonitorApps allows it.
				if (shouldMonitorApps()) {
					handler.postDelayed(checkRunnable, 3000);
					checkScheduled = true;
				}
			} else if ("com.dralera.android.SVC_CMD".equals(action)) {
				// A missing extra gives -1, which falls through to the default report.
				int requestType = intent.getIntExtra("gesture_svc_req_type", -1);
				switch (requestType) {
				case 1: {
					// new gesture
					String gestureCode = intent.getExtras().getString("gestureCode");
					GestureRegistry.GestureAction added = new GestureRegistry.GestureAction();
					added.actionType = intent.getExtras().getInt("actionType");
					added.actionArgs = intent.getExtras().getString("actionArgs");
					added.privilegeMode = intent.getExtras().getInt("privilegeMode");
					added.icon = intent.getByteArrayExtra("binData");
					root.insert(gestureCode, added);
					break;
				}
				case 2: {
					// changed gesture
					GestureRegistry.GestureNode node = root.findNode(intent.getStringExtra("gestureCode"));
					node.value.actionType = intent.getExtras().getInt("actionType");
					node.value.actionArgs = intent.getExtras().getString("actionArgs");
					node.value.privilegeMode = intent.getIntExtra("privilegeMode", 0);
					node.value.icon = intent.getByteArrayExtra("binData");
					break;
				}
				case 3: {
					// deleted gestures
					String[] multiples = intent.getExtras().getStringArray("gestureCode");
					for (int idx = 0; idx < multiples.length; ++idx) {
						String item = multiples[idx];
						if (item == null) {
							continue;
						}
						// gesture digits
						int[] keys = new int[item.length()];
						for (int i = 0; i < item.length(); ++i) {
							keys[i] = Character.digit(item.charAt(i), 10);
						}
						GestureRegistry.GestureNode node = root.findNode(item);
						// Codes with no node are skipped.
						if (node != null) {
							// nodes with children only lose their value
							if (node.children != null && node.children.size() > 0) {
								node.value = null;
							} else {
								// leaf: remove it from its parent
								GestureRegistry.GestureNode parent = node.parent;
								parent.children.remove(keys[keys.length-1]);
								// An emptied children collection becomes null, matching the check
								// above that treats null as having no children.
								if (parent.children.size() == 0)
									parent.children = null;
							}
						}
					}
					break;
				}
				case 4: {
					String gestureCode = intent.getStringExtra("gestureCode");
					int privilegeMode = intent.getIntExtra("privilegeMode", 0);
					// Type 4 only changes the privilege mode of an existing gesture.
					root.findNode(gestureCode).value.privilegeMode = privilegeMode;
					break;
				}
				// Requests 5, 12 and 13 are accepted and do nothing.
				case 5:
				case 12:
				case 13:
					break;
				case 6: {
					// Type 6 restarts the foreground notification only when the hide setting
					// actually changes.
					boolean requestHidden = intent.getBooleanExtra("hideStatusIcon", false);
					if (hideStatusIcon != requestHidden) {
						hideStatusIcon = requestHidden;
						if (hideStatusIcon) {
							startForegroundCompact();
						} else {
							startForegroundNotice();
						}
					}
					break;
				}
				case 7: {
					int brightness = intent.getExtras().getInt("brightness");
					break;
				}
				case 8:
					// A second type 8 is ignored while a billing connection exists.
					if (!serviceBound && billingConnection == null) {
						billingConnection = new ServiceConnection() {
							@Override
							public final void onServiceConnected(ComponentName name, IBinder service) {
								billingService = IInAppBillingService.Stub.asInterface(service);
								// begin async call to retrieve purchasing details
								(new Thread(new Runnable() {
									@Override
									public final void run() {
										try {
											boolean gestureAceApproved = false,
													keySimButtonApproved = false,
													devSettingApproved = false,
													mediaCtrlApproved = false,
													utilityShortcutApproved = false,
													quickMenuApproved = false;
											String pkgName = getPackageName();
											// API version 3, in-app items; any nonzero result ends
											// the query.
											int haveResult =
													billingService.isBillingSupported(3, pkgName, "inapp");
											if (haveResult != 0)
												return;
											Bundle purchases =
													billingService.getPurchases(3, pkgName, "inapp", (String) null);
											haveResult =
													purchases.getInt("RESPONSE_CODE");
											if (haveResult == 0) {
												// The three lists are read at the same index, so
												// each SKU's data and signature sit at its position
												// in itemIds.
												ArrayList<String>
														itemIds =
														purchases.getStringArrayList
															(
																"INAPP_PURCHASE_ITEM_LIST"
															),
														itemData =
																purchases.getStringArrayList
																	(
																		"INAPP_PURCHASE_DATA_LIST"
																	),
														signatures =
																purchases.getStringArrayList
																	(
																		"INAPP_DATA_SIGNATURE_LIST"
																	);
												String sku, data;
												// update product purchases
												if (itemIds != null && itemIds.size() > 0)
												{
													Iterator<String> iter = itemIds.iterator();
													while (iter.hasNext())
													{
														sku = iter.next();
														// Only these six SKUs are checked; each one is
														// approved only when its purchase data passes
														// signature verification, and a failed check is
														// reported.
														if (sku.equals("all_gesture_cmd_types") ||
																sku.equals("toggle_cmd_type") ||
																sku.equals("dev_setting_batch_cmd_types") ||
																sku.equals("pim_social.nw_media.ctrl_cmd_types") ||
																sku.equals("utility_shortcut_cmd_types") ||
																sku.equals("quick.menu_quick.slider_cmd_types")
														) {
															int idx = itemIds.indexOf(sku);
															data = itemData.get(idx);
															String sig = signatures.get(idx);
															boolean verified = com.dralera.android.billing.PurchaseVerifier.verifyPurchase
																	(
																		"BASE64_PUBLIC_KEY_PLACEHOLDER",
																		data, sig
																	);
															if (!verified) {
																ActionUtils.reportException(new Exception(), "verify fail");
															}
															if (sku.equals("all_gesture_cmd_types")) {
																gestureAceApproved =
																		verified;
															} else if (sku
																	.equals("toggle_cmd_type")) {
																keySimButtonApproved =
																		verified;
															} else if (sku.equals("dev_setting_batch_cmd_types")) {
																devSettingApproved =
																		verified;
															} else if (sku.equals("pim_social.nw_media.ctrl_cmd_types")) {
																mediaCtrlApproved =
																		verified;
															} else if (sku.equals("utility_shortcut_cmd_types")) {
																utilityShortcutApproved =
																		verified;
															} else if (sku.equals("quick.menu_quick.slider_cmd_types")) {
																quickMenuApproved =
																		verified;
															}
														}
													}
												}
												// Each flag is synced to its pref slot, 9 or 11 to
												// 15; an SKU missing from the list stays false.
												SparseArray<String> prefs = ActionUtils.loadAllPrefs(CsService.this);
												syncPurchasePref(prefs, 9, gestureAceApproved);
												syncPurchasePref(prefs, 11, keySimButtonApproved);
												syncPurchasePref(prefs, 12, devSettingApproved);
												syncPurchasePref(prefs, 13, mediaCtrlApproved);
												syncPurchasePref(prefs, 14, utilityShortcutApproved);
												syncPurchasePref(prefs, 15, quickMenuApproved);
											}
										} catch (RemoteException e) {
                                            // not much we can do here
                                        }

										// After the query, or after a RemoteException, type 10 is
										// sent to this receiver, which unbinds billing.
										Intent billingDoneIntent = new Intent("com.dralera.android.SVC_CMD");
										billingDoneIntent.setPackage(context.getPackageName());
										billingDoneIntent.putExtra("gesture_svc_req_type", 10);
										sendBroadcast(billingDoneIntent);
									}
								})).start();
							}
							@Override
							public final void onServiceDisconnected(ComponentName name) {
                                billingService = null;
                            }
						};
						Intent serviceIntent =
								new Intent("com.android.vending.billing.InAppBillingService.BIND");
						// Binding is limited to the Play Store package and is tried only when a
						// matching service resolves.
						serviceIntent.setPackage("com.android.vending");

						final PackageManager pkgMgr = getPackageManager();
                        List<ResolveInfo> intentServices = pkgMgr.queryIntentServices(serviceIntent, 0);
                        if (intentServices != null && !intentServices.isEmpty()) {
							// This service is available
							serviceBound = bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
						}
					}
					break;
				case 9:
					// Type 9 needs a hud and no open dialog; with switch true it turns corner
					// cornerIdx on or off, otherwise it opens the editor for that corner.
					if (hud != null && cornerDialog == null) {
						final int cornerIdx = intent.getIntExtra("cornerIdx", -1);
						final boolean isGestureConfig = intent.getBooleanExtra("switch", false);
						if (cornerIdx >= 0) {
							if (isGestureConfig) {
								boolean state = intent.getBooleanExtra("cornerState", false);
								if (state)
									hud.enableCorner(cornerIdx);
								else
									hud.disableCorner(cornerIdx);
							} else {
								// Cleared first so the new dialog reverts on dismiss unless Save
								// is pressed.
								settingsChanged = false;
								cornerDialog = createCornerDialog(cornerIdx);
								cornerDialog.show();
								
								// Gesture tracking stops while the editor is open.
								hud.stopTracking();
								hud.enterConfigMode();
							}
						}
					}
					break;
				case 10:
					// Type 10 unbinds billing, normally sent when the purchase thread finishes.
					if (serviceBound && billingConnection != null) {
						unbindService(billingConnection);
						serviceBound = false;
						billingConnection = null;
						billingService = null;
					}
					break;
				case 11:
					// Type 11 swaps in a new blacklist and starts or stops polling; stopping also
					// shows the HUD, which polling may have hidden.
					blacklist = (HashMap<String, Boolean>)intent.getSerializableExtra("blacklist");
					if (shouldMonitorApps()) {
						if (!checkScheduled) {
							handler.postDelayed(checkRunnable, 3000);
							checkScheduled = true;
						}
					} else if (checkScheduled) {
						handler.removeCallbacks(checkRunnable);
						hud.show();
						hudHidden = false;
						checkScheduled = false;
					}
					break;
				case 14:
					hapticFeedback = intent.getBooleanExtra("hapticFeedback",
							hapticFeedback);
					break;
				case 15:
					// Type 15 rebuilds or releases the sound pool for the new setting; a missing
					// extra keeps the current one.
					soundFeedback = intent.getIntExtra("soundFeedback", soundFeedback);
					setSoundFeedback(soundFeedback);
					break;
				case 16: {
					boolean acraEnabled =
							intent.getBooleanExtra("acraEnabled", true);
					// Type 16 turns crash reports on or off.
					ACRA.getErrorReporter().setEnabled(acraEnabled);
					break;
				}
				case 17: {
					boolean trackingEnabled =
							intent.getBooleanExtra("googleAnalyticsEnabled", true);
					// Type 17 sets analytics opt-out to the inverse of the flag.
					GoogleAnalytics.getInstance(CsService.this).setAppOptOut(!trackingEnabled);
					break;
				}
				case 18:
					// Types 18 and 19 fall back to the resource defaults when the extra is
					// missing.
					circleEffect =
							intent.getBooleanExtra("circleAnimation",
									getResources().getBoolean(R.bool.pref_circle_effect));
					hud.setCircleEffect(circleEffect);
					break;
				case 19:
					gestureTrail =
							intent.getBooleanExtra("gestureTrail",
									getResources().getBoolean(R.bool.pref_gesture_trail));
					hud.setGestureTrail(gestureTrail);
					break;
				default:
					// this shouldn't happen ever
					ActionUtils.reportException(new Exception(), Integer.toString(requestType));
				}
			}
		}
	}

}

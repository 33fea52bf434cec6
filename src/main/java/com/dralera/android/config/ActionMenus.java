/*
 * Turns device-function and menu-type numbers into the strings, layout IDs and item lists the
 * configuration screens show. buildActionArgs reads the live system setting for a function and
 * encodes it after the ID. getActionArgsLayout reads that same leading ID back to choose an editor
 * layout, so both switches must cover the same function numbers. buildMenuItems assembles fixed,
 * feature-gated or database-backed AppItem lists per menu type, and the smaller getters return the
 * defaults, ringer-mode and timeout choices. No state is kept between calls; every method builds a
 * fresh result from the Context it is given.
 */
package com.dralera.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Builds action argument strings, argument layouts and menu item lists.
 * 
 * Action args are a comma-separated string whose first element is the 
 * device function ID.
 */
public final class ActionMenus 
{
    /*
     * Returns the layout used to edit the arguments of the given action,
     * or 0 if the action has no arguments layout.
     */
    public static int getActionArgsLayout(int actionId, String actionArgs)
    {
    	// Stays 0 for every action other than 3 and for function IDs outside 0 to 13, so callers
    	// must treat 0 as "no arguments editor".
    	int argsLayoutId = 0;
    	
    	// Only action 3 carries a device function ID in its args, so it is the only action that
    	// gets a layout here.
    	switch (actionId)
    	{
        	// actionArgs must not be null on this path, because it is split before any check.
        	case 3:
        		// Device control: different controls for different functions
        		
        		String[] actionTokens = actionArgs.split(",");		
        		// Used when the first token does not parse. For example, an empty actionArgs
        		// splits into one empty token, parseInt throws, and ID 6 selects the switch
        		// layout.
        		int functionId = 6; // Auto brightness
        		
        		try 
        		{	
        			// Only the first token matters here; trailing values such as the current
        			// setting do not affect the layout choice.
        			functionId = Integer.parseInt(actionTokens[0]);
        		} 
        		catch (NumberFormatException ex) {}
        		
        		// The three branches follow what buildActionArgs appends for each ID: a level for
        		// 4 and 13, true/false for the switch IDs, and current,max for 7 to 10.
        		int i = functionId;
        		boolean case4 = (i == 4);
        		boolean case13 = (i == 13);
        		
        		// Functions 4 and 13 store one chosen level, so a spinner lists the fixed options
        		// from getRingerModeMenuItems or getScreenOffTimeoutMenuItems.
        		if (case4 || case13) // Spinner
        		{
        			// For example, args "4,2" parse to 4 and land here.
        			argsLayoutId = R.layout.action_args_spinner;
        		}
        		else if (i == 0 ||
        				i == 1 ||
        				i == 2 ||
        				i == 3 ||
        				i == 5 ||
        				i == 6 ||
        				i == 11 ||
        				i == 12) 
        		{
        			// Switch
        			argsLayoutId = R.layout.action_args_switch;
        		}
        		else if (i == 7
        				|| i == 8
        				|| i == 9
        				|| i == 10) 
        		{
        			// Slider/seek bar
        			argsLayoutId = R.layout.action_args_slider;
        		}
    			// The break sits inside case 3 after every branch, so an unknown function ID still
    			// exits with 0.
    			break;
    	}
    	
    	// Worked case: getActionArgsLayout(3, "8,7,15") parses 8, skips the spinner and switch
    	// tests, and returns the slider layout.
    	return argsLayoutId;
    }
	
    /*
     * Builds the action args for a device function, appending the current 
     * system setting (and the maximum value, for sliders).
     */
	public static String buildActionArgs(Context context, int deviceFunctionId)
	{
		// Fetched once before the switch even though only the volume cases 8 to 10 use it.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String deviceFunctionIdStr = Integer.toString(deviceFunctionId);
		// The args always start with the ID, so an ID this switch does not handle comes back as
		// just that number, e.g. "42".
		String actionArgs = deviceFunctionIdStr;
		int wifiApState;
		// Stays 0 when a Settings lookup fails. After a failure, auto brightness then reads as
		// false and brightness as "7,0,255".
		int deviceFunctionValue = 0; // Stores the current setting value where necessary.
		
		switch (deviceFunctionId)
		{
			// Boolean functions append one token, e.g. "0,true" when Wi-Fi is on.
			// getActionArgsLayout maps these IDs to the switch layout.
			case 0: // Wi-Fi
			{
				final boolean enabled = ActionUtils.isWifiOn(context);
				final String valueStr = enabled ? "true" : "false";
				actionArgs += "," + valueStr;
				break;
			}
			case 1: // Bluetooth
			{
				final boolean enabled = ActionUtils.isBluetoothOn();
				final String valueStr = enabled ? "true" : "false";				
				actionArgs += "," + valueStr;
				break;
			}
			case 2: // Mobile network
			{
				final boolean enabled = ActionUtils.isMobileDataOn(context);
				final String valueStr = enabled ? "true" : "false";
				actionArgs += "," + valueStr;
				break;
			}
			case 3: // Auto rotate
			{
				final boolean enabled = ActionUtils.isAutoRotateOn(context);
				final String valueStr = enabled ? "true" : "false";
				actionArgs += "," + valueStr;
				break;
			}
			// Appends the level returned by ActionUtils as-is. ID 4 is one of the two spinner
			// functions, so this token is the spinner's selected position.
			case 4: // Ringer mode
			{
				actionArgs += "," + ActionUtils.getRingerMode(context);
				break;
			}
			case 5: // Auto sync
			{
				final boolean enabled = ActionUtils.isMasterSyncOn();
				final String valueStr = enabled ? "true" : "false";				
				actionArgs += "," + valueStr;
				break;
			}
			case 6: // Auto brightness
			{
				// The brightness mode holds an int, and only SCREEN_BRIGHTNESS_MODE_AUTOMATIC is
				// treated as on. Any other value, including the 0 fallback, becomes "false".
				try 
				{
					deviceFunctionValue = 
							Settings.System.getInt(
									context.getContentResolver(), 
									Settings.System.SCREEN_BRIGHTNESS_MODE);
				} 
				catch (Settings.SettingNotFoundException ex)
				{
					// The exception is reported and swallowed, so the method still returns
					// well-formed args.
					ActionUtils.reportException(ex, null);
				}
				
				// Compared with the platform constant, not a literal, so the meaning of the mode
				// values stays with the framework.
				final boolean autoBrightnessOn = (deviceFunctionValue == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				final String valueStr = autoBrightnessOn ? "true" : "false";
				actionArgs += "," + valueStr;
				break;
			}
			case 7: // Brightness
			{
		        // Slider functions append two tokens, current then maximum, which the slider
		        // layout needs to set its range.
		        try 
		        {
		    		deviceFunctionValue = 
		    				Settings.System.getInt(
		    						context.getContentResolver(), 
		    						Settings.System.SCREEN_BRIGHTNESS);
		    	} 
		        catch (Settings.SettingNotFoundException ex) 
		    	{
		    		ActionUtils.reportException(ex, null);
		    	}
		        
		        final int currentVal = deviceFunctionValue;
		        // Fixed at 255, the top of the platform's screen-brightness range, instead of
		        // being read from the device.
		        final int maxVal = 255;
				// For example, a stored brightness of 128 yields "7,128,255".
				actionArgs += "," + currentVal + "," + maxVal;
				break;
			}
			case 8: // Media volume
			{
				final int type = AudioManager.STREAM_MUSIC;
		        // Volume and its maximum come from the same stream, so the pair is consistent. A
		        // music stream at 7 of 15 gives "8,7,15".
		        final int currentVal = am.getStreamVolume(type);
		        final int maxVal = am.getStreamMaxVolume(type);
				actionArgs += "," + currentVal + "," + maxVal;
				break;
			}
			case 9: // Ringer volume
			{
				final int type = AudioManager.STREAM_RING;
		        final int currentVal = am.getStreamVolume(type);
		        final int maxVal = am.getStreamMaxVolume(type);
			    actionArgs += "," + currentVal + "," + maxVal;
				break;
			}
			case 10: // Alarm volume
			{
				final int type = AudioManager.STREAM_ALARM;
		        final int currentVal = am.getStreamVolume(type);
		        final int maxVal = am.getStreamMaxVolume(type);
		        actionArgs += "," + currentVal + "," + maxVal;
				break;
			}
			case 11: // Airplane mode
			{
				final boolean enabled = ActionUtils.isAirplaneModeOn(context);
				// Boolean.toString yields the same "true"/"false" text as the ternaries above, so
				// every switch function is encoded the same way.
				actionArgs += "," + Boolean.toString(enabled);
				break;
			}
			case 12: // Wi-Fi hotspot
			{
				wifiApState = ActionUtils.getWifiApState(context);
				// Only the two hotspot states 12 and 13 count as enabled; every other state value
				// is written as false.
				final boolean enabled = (wifiApState == 12 || wifiApState == 13);
				actionArgs += "," + Boolean.toString(enabled);					
				break;
			}
			case 13: // Screen off timeout
				
				// Like ringer mode, this appends one level that matches an index in
				// getScreenOffTimeoutMenuItems.
				actionArgs += "," + ActionUtils.getScreenTimeoutLevel(context);
				break;
				
			// Unknown IDs add nothing and keep the bare ID string built above.
			default:
				break;
		}
			
		return actionArgs;
	}

	/**
	 * Converts a numeral in base 4 (least significant digit first) to a 
	 * string representation of the equivalent base 10 number.
	 * 
	 * @param input
	 * 				The input numeral base 4
	 * @return The string representation of the equivalent base 10 number
	 */
	public static String base4ToString(String input)
	{
		// The base-4 digits are read least significant first, so "12" becomes "9".
		return Integer.toString(parseBase4(input));
	}
	
	/**
	 * Parses a numeral in base 4 whose first character is the least 
	 * significant digit. Returns 0 for an empty string.
	 * 
	 * @param input
	 * 				A string of base 4 digits
	 * @return The parsed integer from its base 4 representation
	 */
	public static int parseBase4(String input)
	{
		// An empty input skips the loop and returns 0.
		int result = 0;
		final int n = input.length();
		
		// Each character is weighted by 4 to the power of its position
		int i = 0;
		
		// Digits are not range-checked. Each character contributes its offset from '0' times 4 to
		// the power of its position, e.g. "123" gives 1 + 2*4 + 3*16 = 57.
		while (i < n) 
		{
		    char c = input.charAt(i);
		    // Math.pow returns a double, and the compound += narrows the sum back to int on each
		    // step.
		    result += (c - '0') 
		            * Math.pow(4, i++);
		}
		
		return result;
	}
	
	/**
	 * Returns a list containing the default quick menu items.
	 * @param context
	 * @return The menu list.
	 */
	public static ArrayList<AppItem> getQuickMenuDefaults(Context context)
	{
		// The same -101 and -103 IDs appear as the fixed quick-shortcut items in buildMenuItems
		// case 6, so callers can match the two lists by ID.
		ArrayList<AppItem> menu = new ArrayList<AppItem>();
    	
    	// The call-log entry is only offered on devices that report telephony.
    	final boolean isPhoneDevice = 
    			context.
    			getPackageManager().
    			hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    	
		// Call log app
    	if (isPhoneDevice)
    	{
			// Negative IDs keep these built-in entries apart from the non-negative row IDs read
			// from the database in case 6.
			int id = -101;
			int titleResId = R.string.quick_menu_call_logs_label;
			String title = context.getString(titleResId);
			int iconResId = R.drawable.ic_call_white;
			// Both defaults get the same fixed icon color rather than a caller-supplied one.
			AppItem ai = new AppItem(id, title, iconResId, 0x8A000000);
			menu.add(ai);		
    	}
		
		// Built-in "task switcher"
		int id = -103;
		int titleResId = R.string.quick_menu_recent_tasks_label;
		String title = context.getString(titleResId);
		
		int iconResId = R.drawable.ic_recent_apps;
		
		// Added on every device, so the list always has at least one item, and the recents entry
		// comes after the call-log entry when both exist.
		AppItem ai = new AppItem(id, title, iconResId, 0x8A000000);
		menu.add(ai);
    	
    	return menu;
	}
	
	/**
	 * Builds menu items for the specified menu.
	 * @param context 
	 * @param menuType
	 * 				The menu type for which items will be built.
	 * @param menuItemsCursor
	 * 				The cursor containing menu items (for cases where the menu contains 
	 * 				a user-defined type). It can be null if menu type does not call for it.
	 * @param iconColor
	 * 				The color of menu item icons.
	 */
	public static ArrayList<AppItem> buildMenuItems(Context context, 
			int menuType, Cursor menuItemsCursor, int iconColor)
	{
		// The list stays empty for any menu type the switch does not handle.
		ArrayList<AppItem> menuItems = new ArrayList<AppItem>();
		String title;
		int titleResId;
		int iconResId;
		
		switch (menuType)
		{
			// Toggle IDs are their own numbering and differ from the device function IDs used in
			// the Settings case (airplane mode is 3 here but 11 there).
			case 2: // Toggles
				
				// On JELLY_BEAN_MR1 and later the airplane toggle is left out, so the list order
				// changes but the remaining IDs do not.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					titleResId = R.string.toggle_airplane_mode;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_airplanemode_on_white;
					AppItem airplaneModeToggle = 
							new AppItem(3, title, iconResId, iconColor);
					menuItems.add(airplaneModeToggle);
				}
				
				titleResId = R.string.toggle_auto_brightness;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_brightness_auto_white;
				AppItem autoBrightnessToggle = 
						new AppItem(7, title, iconResId, iconColor);
				menuItems.add(autoBrightnessToggle);
				
				titleResId = R.string.toggle_auto_rotate;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_screen_rotation_white;
				AppItem autoRotateToggle = 
						new AppItem(4, title, iconResId, iconColor);
				menuItems.add(autoRotateToggle);
				
				titleResId = R.string.toggle_auto_sync;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_autorenew_white;
				AppItem autoSyncToggle = 
						new AppItem(8, title, iconResId, iconColor);
				menuItems.add(autoSyncToggle);
				
				titleResId = R.string.toggle_bt;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_bluetooth_white;
				AppItem bluetoothToggle = 
						new AppItem(1, title, iconResId, iconColor);
				menuItems.add(bluetoothToggle);
				
				// The mobile-network toggle is only offered up to KITKAT; the list then has no
				// item with ID 2.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
				{
					titleResId = R.string.toggle_mobile_network;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_mobile_network_white;
					AppItem mobileNetworkToggle = 
							new AppItem(2, title, iconResId, iconColor);
					menuItems.add(mobileNetworkToggle);
				}
				
				titleResId = R.string.toggle_silent_mode;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_volume_off_white;
				AppItem silentModeToggle = 
						new AppItem(5, title, iconResId, iconColor);
				menuItems.add(silentModeToggle);
				
				titleResId = R.string.toggle_vibrate_mode;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_vibration_white;
				AppItem vibrateModeToggle = 
						new AppItem(6, title, iconResId, iconColor);
				menuItems.add(vibrateModeToggle);
				
				titleResId = R.string.toggle_wifi;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_network_wifi_white;
				AppItem wifiToggle = 
						new AppItem(0, title, iconResId, iconColor);
				menuItems.add(wifiToggle);
				
				titleResId = R.string.toggle_wifi_hotspot;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_wifi_tethering_white;
				AppItem wifiHotspotToggle = 
						new AppItem(9, title, iconResId, iconColor);
				menuItems.add(wifiHotspotToggle);
				
				// The flashlight toggle depends on a camera flash feature, so ID 10 may be absent.
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
				{
					titleResId = R.string.toggle_flashlight;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_flashlight_on_white;
					AppItem flashlightToggle = 
							new AppItem(10, title, iconResId, iconColor);
					menuItems.add(flashlightToggle);
				}
				
				break;
				
			// Settings item IDs are the device function IDs of buildActionArgs (Wi-Fi 0 through
			// screen-off timeout 13), so an item's ID can be passed to buildActionArgs and then to
			// getActionArgsLayout.
			case 3: // Settings
				
				// Below JELLY_BEAN_MR1 only, so function 11 is missing from this menu on newer
				// releases.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					titleResId = R.string.setting_airplane_mode;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_airplanemode_on_white;				
					AppItem airplaneMode = 
							new AppItem(11, 
									title, iconResId, iconColor);
					menuItems.add(airplaneMode);
				}
				
				titleResId = R.string.setting_auto_brightness;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_brightness_auto_white;				
				AppItem autoBrightness = 
						new AppItem(6, 
								title, iconResId, iconColor);
				menuItems.add(autoBrightness);
				
				titleResId = R.string.setting_auto_rotate;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_screen_rotation_white;								
				AppItem autoRotate = 
						new AppItem(3, 
								title, iconResId, iconColor);
				menuItems.add(autoRotate);
				
				titleResId = R.string.setting_auto_sync;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_autorenew_white;							
				AppItem autoSync = 
						new AppItem(5, 
								title, iconResId, iconColor);
				menuItems.add(autoSync);
				
				titleResId = R.string.setting_bt;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_bluetooth_white;						
				AppItem bluetooth = 
						new AppItem(1, 
								title, iconResId, iconColor);
				menuItems.add(bluetooth);
				
				titleResId = R.string.setting_mobile_network;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_mobile_network_white;
				AppItem mobileNetwork = 
						new AppItem(2, 
								title, iconResId, iconColor);
				menuItems.add(mobileNetwork);
				
				titleResId = R.string.setting_wifi;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_network_wifi_white;							
				AppItem wifi = 
						new AppItem(0, 
								title, iconResId, iconColor);
				menuItems.add(wifi);
				
				titleResId = R.string.setting_wifi_hotspot;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_wifi_tethering_white;
				AppItem wifiHotspot = 
						new AppItem(12, 
								title, iconResId, iconColor);
				menuItems.add(wifiHotspot);
				
				titleResId = R.string.setting_ringer_mode;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_ringer_mode_white;
				AppItem ringerMode = 
						new AppItem(4, 
								title, iconResId, iconColor);
				menuItems.add(ringerMode);
				
				titleResId = R.string.setting_alarm_vol;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_alarm_white;				
				AppItem alarmVolume = 
						new AppItem(10, 
								title, iconResId, iconColor);
				menuItems.add(alarmVolume);
				
				titleResId = R.string.setting_media_vol;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_volume_up_white;
				AppItem mediaVolume = 
						new AppItem(8, 
								title, iconResId, iconColor);
				menuItems.add(mediaVolume);
				
				titleResId = R.string.setting_ringer_vol;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_notifications_white;
				AppItem ringerVolume = 
						new AppItem(9, 
								title, iconResId, iconColor);
				menuItems.add(ringerVolume);
				
				// Brightness (function 7) is listed only below M, so on M and later the slider
				// function 7 cannot be picked here.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					titleResId = R.string.setting_brightness;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_brightness_medium_white;						
					AppItem brightness = 
							new AppItem(7, 
									title, iconResId, iconColor);
					menuItems.add(brightness);
				}
				
				titleResId = R.string.setting_screen_off_timeout;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_screen_off_white;
				AppItem screenOffTimeout = 
						new AppItem(13, 
								title, iconResId, iconColor);
				menuItems.add(screenOffTimeout);
				
				break;
				
			// Items are added in display order, not ID order; home screen is 1 and lock screen is
			// 2, after all apps at 3.
			case 5: // Utilities
				
				titleResId = R.string.util_all_apps;		
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_apps_white;
				AppItem allApps = new AppItem(3, 
						title, iconResId, iconColor);
				menuItems.add(allApps);
				
				titleResId = R.string.util_expand_notif_panel;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_unfold_more_white;
				AppItem expandNotifPanel = 
						new AppItem(4, 
								title, iconResId, iconColor);
				menuItems.add(expandNotifPanel);
				
				titleResId = R.string.util_home_screen;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_home_white;
				AppItem homeScreen = 
						new AppItem(1, 
								title, iconResId, iconColor);
				menuItems.add(homeScreen);
				
				titleResId = R.string.util_lock_screen;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_lock_screen_white;				
				AppItem lockScreen = 
						new AppItem(2, 
								title, iconResId, iconColor);
				menuItems.add(lockScreen);
				
				titleResId = R.string.util_prev_task;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_previous_task_white;
				AppItem prevTask = 
						new AppItem(5, 
								title, iconResId, iconColor);			
				menuItems.add(prevTask);
				
				// Voice search is only offered when some activity handles the search intent
				PackageManager pm = context.getPackageManager();
				// An empty result means no activity handles the search intent, so item ID 0 is
				// left out.
				List<ResolveInfo> targetActivities = 
						pm.queryIntentActivities(ActionUtils.createWebSearchIntent(), 0);
				boolean voiceSearchIsInstalled = targetActivities.size() > 0;
				
				if (voiceSearchIsInstalled)
				{
					titleResId = R.string.util_voice_search;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_keyboard_voice_white;
					AppItem voiceSearch = 
							new AppItem(0, 
									title, iconResId, iconColor);
					menuItems.add(voiceSearch);
				}
				
				titleResId = R.string.util_pick_ime;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_keyboard_white;
				AppItem pickIme = 
						new AppItem(7, 
								title, iconResId, iconColor);
				menuItems.add(pickIme);

				break;
				
			// menuItemsCursor must be non-null for this type, since moveToFirst is called on it
			// without a check.
			case 6: // Quick shortcuts
				
				// Default items, without icons
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				{
					title = context.getString(R.string.quick_menu_call_logs_label);
					// Icon 0 makes these fixed entries iconless, unlike the same IDs in
					// getQuickMenuDefaults.
					menuItems.add(new AppItem(-101, title, 0, iconColor));
				}
				
				title = context.getString(R.string.quick_menu_recent_tasks_label);
				menuItems.add(new AppItem(-103, title, 0, iconColor));
				
				// Read menu items from DB
				if (menuItemsCursor.moveToFirst())
		        {
		        	do
		        	{
		        		int menuItemIndex = menuItemsCursor.getColumnIndex("_id");
						// The long row ID is cast to int, so only IDs that fit in an int keep
						// their value.
						int menuItemId = (int) menuItemsCursor.getLong(menuItemIndex);
						
						int menuItemLabelIndex = menuItemsCursor.getColumnIndex("menuTitle");
						String menuItemLabel = menuItemsCursor.getString(menuItemLabelIndex);
						
						// The two-argument AppItem carries no icon or color, so database items are
						// label-only.
						AppItem menuItem = new AppItem(menuItemId, menuItemLabel);
						
						menuItems.add(menuItem);
		        	} 
		        	while (menuItemsCursor.moveToNext());
		        }
				
				break;
				
			case 10: // Social networks
				
				// Add existing social network items
				int id;

				// Each share entry is added only if its fixed package resolves, so IDs 0, 1 and 2
				// can have gaps; for example, only the last target installed gives a single item
				// with ID 2.
				ResolveInfo gPlusShareApp = ActionMenus.resolveGooglePlusShare(context);
				
				if (gPlusShareApp != null)
				{
					final String appPackageName = gPlusShareApp.activityInfo.packageName;
					// The icon is a resource of the target app, which is why its package name
					// travels with the item instead of a color.
					iconResId = gPlusShareApp.getIconResource();
					id = 0;
					title = context.getString(R.string.social_nw_new_google_plus_post);
					
					AppItem gPlusShareItem = new AppItem(id, title, iconResId, appPackageName);
					menuItems.add(gPlusShareItem);
				}
				
				ResolveInfo fbShareApp = ActionMenus.resolveFacebookShare(context);
				
				if (fbShareApp != null)
				{
					final String appPackageName = fbShareApp.activityInfo.packageName;					
					iconResId = fbShareApp.getIconResource();
					id = 1;
					title = context.getString(R.string.social_nw_new_fb_post);
					
					AppItem fbShareItem = new AppItem(id, title, iconResId, appPackageName);
					menuItems.add(fbShareItem);
				}
				
				ResolveInfo twitterShareApp = ActionMenus.resolveTwitterShare(context);
				
				if (twitterShareApp != null)
				{
					final String appPackageName = twitterShareApp.activityInfo.packageName;					
					iconResId = twitterShareApp.getIconResource();
					id = 2;
					title = context.getString(R.string.social_nw_new_tweet);
					
					AppItem tweetItem = new AppItem(id, title, iconResId, appPackageName);
					menuItems.add(tweetItem);
				}

				break;
				
			// Each PIM entry appears only when its intent resolves to some activity, and its ID
			// stays fixed (0 to 4) whether or not earlier entries were added.
			case 9: // PIM shortcuts
				
				PackageManager packageManager = context.getPackageManager();
			    
				// New Calendar Event
				Intent createCalendarEventIntent = 
						new Intent(Intent.ACTION_EDIT).
						setType("vnd.android.cursor.item/event").
						addCategory(Intent.CATEGORY_DEFAULT);
				// resolveActivity returns null when nothing matches, which is the only test for
				// whether the app is present.
				ResolveInfo calendar = 
						packageManager.resolveActivity(createCalendarEventIntent, 0);
				
				if (calendar != null)
				{
					final String appPackageName = calendar.activityInfo.packageName;					
					final int appIconResId = calendar.getIconResource();
					title = context.getString(R.string.pim_new_calendar_event);
			
					AppItem pimAppItem = 
							new AppItem(0, 
									title, appIconResId, appPackageName);
					menuItems.add(pimAppItem);
				}
			    
			    // New Evernote Note
				Intent createEvernoteNoteIntent = 
						new Intent("com.evernote.action.CREATE_NEW_NOTE");
				ResolveInfo evernote = 
						packageManager.resolveActivity(createEvernoteNoteIntent, 0);
				
				if (evernote != null)
				{
					final String appPackageName = evernote.activityInfo.packageName;					
					final int appIconResId = evernote.getIconResource();
					title = context.getString(R.string.pim_new_evernote_note);
			
					AppItem pimAppItem = 
							new AppItem(1, 
									title, appIconResId, appPackageName);
					menuItems.add(pimAppItem);
				}
				
			    // New Evernote Snapshot
				Intent createEvernoteSnapshotIntent = 
						new Intent("com.evernote.action.NEW_SNAPSHOT");
				ResolveInfo evernoteSnapshot = 
						packageManager.resolveActivity(createEvernoteSnapshotIntent, 0);
				
				if (evernoteSnapshot != null)
				{
					final String appPackageName = evernoteSnapshot.activityInfo.packageName;					
					final int appIconResId = evernoteSnapshot.getIconResource();
					title = context.getString(R.string.pim_new_evernote_snapshot);
			
					AppItem pimAppItem = 
							new AppItem(2, 
									title, appIconResId, appPackageName);
					menuItems.add(pimAppItem);
				}
				
			    // New Evernote Voice Note
				Intent createVoiceNoteIntent = 
						new Intent("com.evernote.action.NEW_VOICE_NOTE");
				ResolveInfo voiceNote = 
						packageManager.resolveActivity(createVoiceNoteIntent, 0);
				
				if (voiceNote != null)
				{
					final String appPackageName = voiceNote.activityInfo.packageName;					
					final int appIconResId = voiceNote.getIconResource();
					title = context.getString(R.string.pim_new_evernote_voice_note);
			
					AppItem pimAppItem = 
							new AppItem(3, 
									title, appIconResId, appPackageName);
					menuItems.add(pimAppItem);
				}
				
			    // New Google Keep Note
				Intent createGKeepNoteIntent = 
						new Intent(Intent.ACTION_INSERT).
						addCategory(Intent.CATEGORY_DEFAULT).
						setType("vnd.android.cursor.item/vnd.google.memory.note");
				ResolveInfo gKeepNote = 
						packageManager.resolveActivity(createGKeepNoteIntent, 0);
				
				if (gKeepNote != null)
				{
					final String appPackageName = gKeepNote.activityInfo.packageName;					
					final int appIconResId = gKeepNote.getIconResource();
					title = context.getString(R.string.pim_new_google_keep_note);
			
					AppItem pimAppItem = 
							new AppItem(4, 
									title, appIconResId, appPackageName);
					menuItems.add(pimAppItem);
				}
				
				break;
				
			case 4: // Media controls
				
				// Add media control menu items
				id = 0;
				
				titleResId = R.string.media_ctrl_play_pause;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_play_arrow_white;			
				AppItem mediaCtrlPlPaItem = 
						new AppItem(id, title, iconResId, iconColor);
				menuItems.add(mediaCtrlPlPaItem);
				
				titleResId = R.string.media_ctrl_next;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_skip_next_white;					
				AppItem mediaCtrlItem = 
						new AppItem(1, 
								title, iconResId, iconColor);
				menuItems.add(mediaCtrlItem);					
							
				titleResId = R.string.media_ctrl_prev;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_skip_previous_white;
				AppItem mediaCtrlPrItem = 
						new AppItem(2, 
								title, iconResId, iconColor);
				menuItems.add(mediaCtrlPrItem);
				
				titleResId = R.string.media_ctrl_stop;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_stop_white;			
				AppItem mediaCtrlStItem = 
						new AppItem(3, 
								title, iconResId, iconColor);
				menuItems.add(mediaCtrlStItem);
				
				break;
				
			// Slider IDs 0 to 4 are a menu-local numbering, separate from the device function IDs
			// 7 to 10 used for sliders in buildActionArgs.
			case 7: // Sliders
								
				titleResId = R.string.slider_media_vol_str;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_volume_up_white;			
				AppItem mediaVolSlItem = 
						new AppItem(0, 
								title, iconResId, iconColor);
				menuItems.add(mediaVolSlItem);
				
				titleResId = R.string.slider_ring_vol_str;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_notifications_white;
				AppItem ringVolSlItem = 
						new AppItem(1, 
								title, iconResId, iconColor);
				menuItems.add(ringVolSlItem);
				
				titleResId = R.string.slider_alarm_vol_str;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_alarm_white;
				AppItem alarmVolSlItem = 
						new AppItem(2, 
								title, iconResId, iconColor);
				menuItems.add(alarmVolSlItem);
				
				// Brightness is offered only below M, leaving no item with ID 3 on newer releases.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					titleResId = R.string.slider_brightness_str;
					title = context.getString(titleResId);
					
					iconResId = R.drawable.ic_brightness_medium_white;						
					AppItem brightnessItem = 
							new AppItem(3, 
									title, iconResId, iconColor);
					menuItems.add(brightnessItem);
				}
				
				titleResId = R.string.slider_screen_off_timeout_str;
				title = context.getString(titleResId);
				
				iconResId = R.drawable.ic_screen_off_white;
				AppItem timeoutSlItem = 
						new AppItem(4, 
								title, iconResId, iconColor);
				menuItems.add(timeoutSlItem);
				
				break;
								
			// menuItemsCursor must be non-null here too, and each row is expected to carry an
			// "actionArgs" column.
			case 8: // Gesture names
				
				// Read items from the action args stored in the DB
				if (menuItemsCursor.moveToFirst())
		        {
		        	do
		        	{
		        		int actionArgsIndex = 
		        				menuItemsCursor.getColumnIndex("actionArgs");
						String actionArgs = 
								menuItemsCursor.getString(actionArgsIndex);

						// Each row's args start with the menu ID, optionally followed by a label;
						// e.g. "5,Swipe up" becomes item 5 labelled "Swipe up".
						String[] gestureListTokens = actionArgs.split(",");
						
						try
						{
							// A first token that is not a number throws here and the catch below
							// skips just that row; the loop goes on to the next one.
							int menuId = Integer.parseInt(gestureListTokens[0]);
							
							// An args string with no comma yields one token, so the item gets the
							// fixed "No label" text.
							if (gestureListTokens != null && gestureListTokens.length >= 2)
							{
								menuItems.add(new AppItem(menuId, gestureListTokens[1]));
							}
							else
							{
								menuItems.add(new AppItem(menuId, "No label"));
							}
						} 
						catch (NumberFormatException ex) {}
		        	} 
		        	while (menuItemsCursor.moveToNext());
		        }
				
				break;
				
			default:
				break;
		}
		
		return menuItems;
	}
	
	static ResolveInfo resolveTwitterShare(Context context)
	{
		// Limited to one fixed package, so the result is null unless that package has an activity
		// accepting text/plain sends.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND).
				setPackage("com.twitter.android").
				setType("text/plain");
		
		PackageManager packageManager = context.getPackageManager();				
		ResolveInfo app = 
				packageManager.resolveActivity(shareIntent, 0);
		
		return app;
	}
	
	/**
	 * Same lookup as resolveTwitterShare with a different fixed package; a null result drops item
	 * 1 from the social menu.
	 */
	static ResolveInfo resolveFacebookShare(Context context)
	{
		final Intent shareIntent = new Intent(Intent.ACTION_SEND).
				setPackage("com.facebook.katana").
				setType("text/plain");
		
		PackageManager packageManager = context.getPackageManager();				
		ResolveInfo app = 
				packageManager.resolveActivity(shareIntent, 0);
		
		return app;
	}
	
	/**
	 * Same lookup again for another fixed package; a null result drops item 0 from the social
	 * menu.
	 */
	static ResolveInfo resolveGooglePlusShare(Context context)
	{
		final Intent shareIntent = new Intent(Intent.ACTION_SEND).
				setPackage("com.google.android.apps.plus").
				setType("text/plain");
		
		PackageManager packageManager = context.getPackageManager();				
		ResolveInfo app = 
				packageManager.resolveActivity(shareIntent, 0);
		
		return app;
	}
	
	/**
	 * Returns a list containing the labels of the available ringer modes.
	 * @param context
	 * @return The menu list.
	 */
	public static ArrayList<AppItem> getRingerModeMenuItems(Context context)
	{
		ArrayList<AppItem> menuItems = new ArrayList<AppItem>();
		
		// Add ringer menu items
		int id = 0;
		// Each item's ID equals its index in ringer_mode_menu, which matches the level
		// buildActionArgs appends for function 4. The array must hold at least three entries.
		String title = context.getResources().getStringArray(R.array.ringer_mode_menu)[0];
		menuItems.add(new AppItem(id, title));
		
		id = 1;
		title = context.getResources().getStringArray(R.array.ringer_mode_menu)[1];
		menuItems.add(new AppItem(id, title));
		
		id = 2;
		title = context.getResources().getStringArray(R.array.ringer_mode_menu)[2];
		menuItems.add(new AppItem(id, title));

        return menuItems;
	}
	
	/**
	 * Returns a list containing the labels of the available screen off timeout intervals.
	 * @param context
	 * @return The menu list.
	 */
	public static ArrayList<AppItem> getScreenOffTimeoutMenuItems(Context context)
	{
		ArrayList<AppItem> menuItems = new ArrayList<AppItem>();
		
		// Add screen OFF timeout menu items
		int level = 0;
		// Levels 0 to 7 index screen_off_timeout_menu directly, so that array needs at least eight
		// entries or the lookup throws ArrayIndexOutOfBoundsException.
		String title =
				context.getResources().getStringArray(R.array.screen_off_timeout_menu)[0];
		menuItems.add(new AppItem(level, title));
		
		level = 1;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[1];
		menuItems.add(new AppItem(level, title));
		
		level = 2;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[2];
		menuItems.add(new AppItem(level, title));
		
		level = 3;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[3];
		menuItems.add(new AppItem(level, title));
		
		level = 4;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[4];
		menuItems.add(new AppItem(level, title));
		
		level = 5;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[5];
		menuItems.add(new AppItem(level, title));
		
		level = 6;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[6];
		menuItems.add(new AppItem(level, title));
		
		level = 7;
		title = context.getResources().getStringArray(R.array.screen_off_timeout_menu)[7];
		menuItems.add(new AppItem(level, title));

        // The returned positions line up with the level stored in args for function 13, so a
        // spinner can select by index.
        return menuItems;
	}
}

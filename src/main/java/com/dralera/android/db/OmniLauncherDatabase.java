/*
 * Opens the app's single SQLite database and brings any stored schema up to version 7. A new
 * install gets every table built at once in onCreate. An older database is walked forward in
 * onUpgrade through ordered, fall-through steps. Along the way, settings, command lists and menu
 * data are moved between the database, SharedPreferences files under the app's shared_prefs
 * directory and JSON strings. Callers are expected to go through getInstance, so the whole process
 * shares one helper and one Context.
 */
package com.dralera.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.config.ActionMenus;
import com.dralera.android.config.CommandItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide helper; SQLiteOpenHelper decides whether onCreate or onUpgrade runs by comparing
 * the stored version with the one passed in the constructor.
 */
public class OmniLauncherDatabase extends SQLiteOpenHelper {

	/**
	 * volatile makes a fully built helper visible to other threads once the unsynchronized first
	 * check in getInstance sees it as non-null.
	 */
	private static volatile OmniLauncherDatabase instance;
	/**
	 * Context from the first getInstance call, used by the upgrade steps to read SharedPreferences
	 * and to build paths under the app's data directory.
	 */
	Context context;
	
	private OmniLauncherDatabase(Context context) {
		// Version 7 is the target schema; a stored version of 1 to 6 is stepped up by onUpgrade,
		// and a missing database is built by onCreate.
		super(context, "omnilauncher.db", null, 7);
		this.context = context;
	}
	
	/**
	 * Lazily creates the one helper with double-checked locking; the Context from any later call
	 * is ignored once the instance exists.
	 */
	public static OmniLauncherDatabase getInstance(Context context) {
		if(instance == null) {
		    synchronized (OmniLauncherDatabase.class) {
                // Checked again under the lock so two threads that both saw null do not each build
                // a helper.
                if(instance == null) {		    
                    instance = new OmniLauncherDatabase(context);
                }
            }
		}
		return instance;
	}

	/**
	 * Builds the version 7 tables directly and leaves them empty; the same tables are reached on
	 * older installs through the onUpgrade steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String execStr;
		
		//apps table
		execStr = "create table if not exists allApps("
				+ "_id integer primary key autoincrement, "
				+ "pkg text, " 
				+ "class text, " 
				+ "label text, " 
				+ "icon blob" 
				+ ");";
		db.execSQL(execStr);
		
		//gesture commands table
		execStr = "create table if not exists gestureCmds("
				+ "_id integer primary key autoincrement, "
				+ "gestureCode text, " 
				+ "actionType integer, " 
				+ "actionArgs text, " 
				+ "privilege integer, " 
				+ "icon blob, "
				+ "cmd_order integer"
				+ ");";
		db.execSQL(execStr);

		//preferences table
		execStr = "create table if not exists prefs("
				+ "pref integer primary key, "
				+ "prefVal text"
				+ ");";
		// Keyed by an integer preference id instead of a name; the rows are written by the upgrade
		// steps.
		db.execSQL(execStr);

		// all custom menus table
        execStr = "create table if not exists allCustomMenuItems("
                + "_id integer primary key autoincrement, "
                + "menuId integer, "
  		        + "actionType integer, "
				+ "actionArgs text, "
				+ "icon blob, "
				+ "cmd_order integer"
				+ ");";
		db.execSQL(execStr);

		// all batch items table
        execStr = "create table if not exists allBatchItems("
                + "_id integer primary key autoincrement, "
                + "batchId integer, "
  		        + "actionType integer, "
				+ "actionArgs text, "
				+ "icon blob, "
				+ "cmd_order integer"
				+ ");";
		db.execSQL(execStr);

		// json action cmd list
		execStr = "create table if not exists jsonCmdList( "
				+ "_id INTEGER PRIMARY KEY autoincrement, "
				+ "_count INTEGER, "
				+ "gestureCode TEXT, "
				+ "cmdList TEXT "
				+ " );";
		// Holds one JSON command list per row; the upgrade from version 5 fills it from per-list
		// SharedPreferences files.
		db.execSQL(execStr);
	}

	/**
	 * Each case leaves out break, so a database at version 1 runs every step from 1 through 6 in
	 * order. SQLiteOpenHelper runs this in a transaction, so table changes roll back if a step
	 * throws, while SharedPreferences writes and file renames made before that point stay.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String execStr;
		// Never reassigned, so the version 2 step always writes the string "false".
		String oldAppsLabelIconCached = "false";

		// each step falls through to the next one
		switch(oldVersion) {
			// Creates the prefs table, then copies eleven SharedPreferences values into it under
			// numeric ids 0 to 10, storing booleans as "true" or "false" text.
			case 1:
				// add the preferences as a table
				execStr = "create table if not exists prefs("
						+ "pref integer primary key, "
						+ "prefVal text"
						+ ");";
				db.execSQL(execStr);

				// Reads the app's default SharedPreferences file through the Context saved by the
				// first getInstance call.
				SharedPreferences appSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

				// import the preferences from SharedPreferences to this table
				ContentValues cv = new ContentValues();
				cv.put("pref", 0);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("haptic_feedback", false)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 1);
				cv.put("prefVal", appSharedPref.getString("sound_feedback", "0"));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 2);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("hide_status_icon", false)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 3);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("startOnBoot", false)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 4);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("tl_area", true)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 5);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("tr_area", true)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 6);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("bl_area", true)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 7);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("br_area", true)));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 8);
				// String preferences with a null default can put a null prefVal into the row.
				cv.put("prefVal", appSharedPref.getString("firstOn", null));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 9);
				cv.put("prefVal", appSharedPref.getString("app_purchased", null));
				db.insert("prefs", null, cv);

				cv = new ContentValues();
				cv.put("pref", 10);
				cv.put("prefVal", Boolean.toString(appSharedPref.getBoolean("appsLabelIconCached", false)));
				db.insert("prefs", null, cv);
			// Also reached right after the version 1 step, so the row with id 10 written just
			// above is overwritten with "false".
			case 2:
				cv = new ContentValues();
				cv.put("pref", 10);
				cv.put("prefVal", oldAppsLabelIconCached);
				db.update("prefs", cv, "pref = ?",
						new String[]{ Integer.toString(10) });
			// Adds cmd_order to gestureCmds and numbers the existing rows 0, 1, 2… in the order
			// the unsorted query returns them.
			case 3:
				execStr = "ALTER TABLE gestureCmds ADD COLUMN "
						+ "cmd_order INTEGER";
				db.execSQL(execStr);
				// update the cmd order
				Cursor cursor = db.query("gestureCmds", new String[] { "_id"}, null, null, null, null, null);
				if(cursor != null) {
					if(cursor.getCount() > 0) {
						cursor.moveToFirst();
						int orderId = 0;
						do {
							cv = new ContentValues();
							cv.put("cmd_order", orderId++);

							// orderId is used and then incremented, so the first row gets 0.
							db.update("gestureCmds", cv, "_id = " + cursor.getLong(cursor.getColumnIndex("_id")), null);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// add the custom menu cmd db table
				execStr = "create table if not exists allCustomMenuItems("
						+ "_id integer primary key autoincrement, "
						+ "menuId integer, "
						+ "actionType integer, "
						+ "actionArgs text, "
						+ "icon blob, "
						+ "cmd_order integer"
						+ ");";
				db.execSQL(execStr);

				// add the batch menu cmd db table
				execStr = "create table if not exists allBatchItems("
						+ "_id integer primary key autoincrement, "
						+ "batchId integer, "
						+ "actionType integer, "
						+ "actionArgs text, "
						+ "icon blob, "
						+ "cmd_order integer"
						+ ");";
				db.execSQL(execStr);

				// migrate all the custom menus and batch data
				cursor = db.query("gestureCmds",
						new String[] { "_id", "gestureCode",
						 "actionType", "actionArgs",
						"privilege", "icon",
						"cmd_order"}, null, null, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int actionType = (int) cursor.getLong(cursor.getColumnIndex("actionType"));
						String gestureCode = cursor.getString(cursor.getColumnIndex("gestureCode"));
						String actionArgs = cursor.getString(cursor.getColumnIndex("actionArgs"));
						// A null actionArgs becomes an empty string; e.g. "3,Work" splits to ["3",
						// "Work"], while "" gives [""], whose parse fails and leaves the id at -1.
						String[] cmdArgs = (actionArgs == null ? "" : actionArgs).split(",");
						int customMenuId = -1;
						// 6: custom menu, 8: batch
						if(actionType == 6 || actionType == 8) {
							try {
								customMenuId = Integer.parseInt(cmdArgs[0]);
							} catch (NumberFormatException ignore) {
							}
						}
						// Unlike the version 5 step, id 0 is accepted here.
						if(customMenuId >= 0) {
							ArrayList<CommandItem> cmdItemList = new ArrayList<>();
							// The first character of gestureCode is dropped before conversion, so
							// gestureCode must be non-null with at least one character.
							if(actionType == 6) {
								// get the menu title
								Cursor ms = db.query("customMenusTitles", new String[] { "menuTitle" },
										"_id = " + customMenuId, null,
										null, null, null);
								if(ms != null && ms.getCount() > 0){
									ms.moveToFirst();
									String menuTitle;
									menuTitle = ms.getString(ms.getColumnIndex("menuTitle"));
									// actionArgs is rewritten as the converted gesture code, a
									// comma and the menu title; the cursor still holds the old
									// value, so the loop below keeps using the numeric id.
									menuTitle = ActionMenus.base4ToString(gestureCode.substring(1)) + "," + menuTitle;
									ContentValues updVal = new ContentValues();
									updVal.put("actionArgs", menuTitle);
									db.update("gestureCmds", updVal, "_id = " +
											cursor.getLong(cursor.getColumnIndex("_id")), null);
								}
								if(ms != null)
									ms.close();
								Cursor menuItemCursor = db.query("menuItems",
										new String[] { "_id", "menuId",
										"actionType", "actionArgs",
										"icon" }, "menuId = " + customMenuId, null, null,
										null, null);
								if(menuItemCursor != null && menuItemCursor.getCount() > 0) {
									menuItemCursor.moveToFirst();
									do {
										int actType = menuItemCursor.getInt(menuItemCursor.getColumnIndex("actionType"));
										String arg = menuItemCursor.getString(menuItemCursor.getColumnIndex("actionArgs"));
										byte[] icon = menuItemCursor.getBlob(menuItemCursor.getColumnIndex("icon"));
										CommandItem item = new CommandItem(actType, arg, icon);
										cmdItemList.add(item);
									} while(menuItemCursor.moveToNext());
								}
								if(menuItemCursor != null) {
									menuItemCursor.close();
								}
							} else if(actionType == 8) {
								// Same steps as the type 6 branch, but against the batch tables
								// and their batchId column.
								Cursor bs = db.query("batchTitles", new String[] { "batchTitle" },
										"_id = " + customMenuId, null,
										null, null, null);
								if(bs != null && bs.getCount() > 0){
									bs.moveToFirst();
									String batchTitle;
									batchTitle = bs.getString(bs.getColumnIndex("batchTitle"));
									batchTitle = ActionMenus.base4ToString(gestureCode.substring(1)) + "," + batchTitle;
									ContentValues updVal = new ContentValues();
									updVal.put("actionArgs", batchTitle);
									db.update("gestureCmds", updVal, "_id = " +
											cursor.getLong(cursor.getColumnIndex("_id")), null);
								}
								if(bs != null)
									bs.close();
								Cursor menuItemCursor = db.query("batchItems",
										new String[] { "_id",
												"batchId",
												"actionType",
												"actionArgs",
												"icon" },
										"batchId = " + customMenuId, null, null,
										null, null);
								if(menuItemCursor != null && menuItemCursor.getCount() > 0) {
									menuItemCursor.moveToFirst();
									do {
										int actType = menuItemCursor.getInt(menuItemCursor.getColumnIndex("actionType"));
										String arg = menuItemCursor.getString(menuItemCursor.getColumnIndex("actionArgs"));
										byte[] icon = menuItemCursor.getBlob(menuItemCursor.getColumnIndex("icon"));
										CommandItem item = new CommandItem(actType, arg, icon);
										cmdItemList.add(item);
									} while(menuItemCursor.moveToNext());
								}
								if(menuItemCursor != null) {
									menuItemCursor.close();
								}
							}
							// The SharedPreferences file is named by the converted gesture code.
							// An id with no title or item rows still gets a file holding an empty
							// list.
							SharedPreferences wrapCmds = context.getSharedPreferences(ActionMenus.base4ToString(gestureCode.substring(1)), Context.MODE_PRIVATE);
							SharedPreferences.Editor wrapCmdsEd = wrapCmds.edit();
							// commit writes synchronously, so the file exists before the old
							// tables are dropped below.
							wrapCmdsEd.putString("primitive_cmds", ActionUtils.actionsToJson(cmdItemList));
							wrapCmdsEd.commit();
						}
					} while(cursor.moveToNext());
				}
				if(cursor != null) {
					cursor.close();
				}

				// The old tables are dropped only after every gesture row has been migrated, since
				// the loop above reads from them.
				execStr = "DROP TABLE IF EXISTS batchTitles";
				db.execSQL(execStr);
				execStr = "DROP TABLE IF EXISTS batchItems";
				db.execSQL(execStr);
				execStr = "DROP TABLE IF EXISTS customMenusTitles";
				db.execSQL(execStr);
				execStr = "DROP TABLE IF EXISTS menuItems";
				db.execSQL(execStr);
			// For type 6 and 8 rows, rewrites actionArgs as the converted gesture code plus the
			// second comma field if present. It also renames a shared_prefs file named after the
			// first field to one named after the converted code.
			case 4:
				// migrate old data if needed
				cursor = db.query("gestureCmds",
						new String[] { "_id", "gestureCode",
								"actionType", "actionArgs",
								"privilege", "icon",
								"cmd_order"}, null, null, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int actionType = (int) cursor.getLong(cursor.getColumnIndex("actionType"));
						String gestureCode = cursor.getString(cursor.getColumnIndex("gestureCode"));
						String actionArgs = cursor.getString(cursor.getColumnIndex("actionArgs"));
						String[] cmdArgs = (actionArgs == null ? "" : actionArgs).split(",");
						int customMenuId = -1;
						if(actionType == 6 || actionType == 8) {
							try {
								customMenuId = Integer.parseInt(cmdArgs[0]);
							} catch (NumberFormatException ignore) {
							}
						}
						if(customMenuId >= 0) {
							String newActionArgs;
							// For example, args "3,Work" become the converted code followed by
							// ",Work", and args "3" become the converted code alone.
							newActionArgs = ActionMenus.base4ToString(gestureCode.substring(1)) + (cmdArgs.length > 1 ? ("," + cmdArgs[1]) : "");
							cv = new ContentValues();
							cv.put("actionArgs", newActionArgs);
							db.update("gestureCmds", cv, "_id = " +
									cursor.getLong(cursor.getColumnIndex("_id")), null);
							File oldFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/"
									+ cmdArgs[0] + ".xml");
							File newFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/"
									+ ActionMenus.base4ToString(gestureCode.substring(1)) + ".xml");
							// The boolean result of renameTo is not checked, so a missing source
							// file leaves things unchanged without an error.
							oldFile.renameTo(newFile);
						}
					} while (cursor.moveToNext());
				}
				if(cursor != null) {
					cursor.close();
				}
			// Creates jsonCmdList and copies each list's JSON from its SharedPreferences file into
			// a row; it then stores the blacklist file's contents as prefs id 18.
			case 5:
				// create table to store json of the action cmds
				execStr = "create table if not exists jsonCmdList( "
						+ "_id INTEGER PRIMARY KEY autoincrement, "
						+ "_count INTEGER, "
						+ "gestureCode TEXT, "
						+ "cmdList TEXT "
						+ " );";
				db.execSQL(execStr);

				// insert data to this table from customMenus and batchCmds json sharedPrefs
				cursor = db.query("gestureCmds",
						new String[] { "_id", "gestureCode",
								"actionType", "actionArgs"},
						null, null, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int actionType = (int) cursor.getLong(cursor.getColumnIndex("actionType"));
						String gestureCode = cursor.getString(cursor.getColumnIndex("gestureCode"));
						String actionArgs = cursor.getString(cursor.getColumnIndex("actionArgs"));
						String[] cmdArgs = (actionArgs == null ? "" : actionArgs).split(",");
						int listId = -1;
						if(actionType == 6 || actionType == 8) {
							try {
								listId = Integer.parseInt(cmdArgs[0]);
							} catch (NumberFormatException ignore) {
							}
						}
						// Only ids above zero are copied. The file must exist, because
						// getSharedPreferences would otherwise return an empty store.
						if(listId > 0) {
							File listPrefFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/"
										+ cmdArgs[0] + ".xml");
							if(listPrefFile.exists()) {
								SharedPreferences listPrefs = context.getSharedPreferences(cmdArgs[0], Context.MODE_PRIVATE);
								String cmdListJson = listPrefs.getString("primitive_cmds", null);
								cv = new ContentValues();
								// The row stores the first args field as its gestureCode, and the
								// JSON under "primitive_cmds", which may be null if that key is
								// missing.
								cv.put("gestureCode", cmdArgs[0]);
								cv.put("cmdList", cmdListJson);
								db.insert("jsonCmdList", null, cv);
							}
						}
					} while (cursor.moveToNext());
				}
				if(cursor != null) {
					cursor.close();
				}

				// convert the blacklist shared prefs to db
				File blacklistPrefFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/blacklist.xml");
				if(blacklistPrefFile.exists()) {
					SharedPreferences bl = context.getSharedPreferences("blacklist", Context.MODE_PRIVATE);
					cv = new ContentValues();
					cv.put("pref", 18);
					Map<String, ?> allItems = bl.getAll();
					// The map from getAll is cast to String values, copied and written by Gson as
					// one JSON object, e.g. {"a":"b"}.
					HashMap<String, String> blackListMap = new HashMap<>((HashMap<String, String>) allItems);
					Gson gson = new Gson();
					String strBlackListMap = gson.toJson(blackListMap);
					cv.put("prefVal", strBlackListMap);
					db.insert("prefs", null, cv);
				}
			// Deletes prefs rows 8, 9 and 11 to 15 with a single "pref IN (8, 9, 11, 12, 13, 14,
			// 15)" clause; ids that have no row are simply skipped.
			case 6:
				// remove obsolete preference rows
				db.delete("prefs", "pref IN ("
						+ TextUtils.join(", ", new String[]{ Integer.toString(8), Integer.toString(9),
							Integer.toString(11), Integer.toString(12),
							Integer.toString(13), Integer.toString(14),
							Integer.toString(15) })
						+ ")", null);
                // The last step ends the fall-through chain. A stored version outside 1 to 6
                // matches no case, so nothing runs.
                break;
		}
	}

}

package com.dralera.android.db;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.DiskCache;

import java.io.File;
import java.util.List;

public class DbIntentService extends IntentService {


    /**
     * The string given to the superclass names the IntentService worker thread, on which
     * onHandleIntent runs one queued intent at a time.
     */
    public DbIntentService() {
        super("DbReqIntentService");
    }


    /**
     * Rebuilds the allApps table from the activities that answer a MAIN/LAUNCHER intent, keeping
     * exported ones with their package, class name and label. The table is emptied and the change
     * announced before anything else. So if the icons disk cache cannot be opened, the table stays
     * empty and neither the ready broadcast nor the preference write happens. Inserts share one
     * transaction: an exception is reported and endTransaction then runs without the success mark,
     * so none of the new rows are kept.
     */
    private void loadAllApps(Context c) {


        final Intent pkgIntent = new Intent(Intent.ACTION_MAIN, null);
        pkgIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageMgr = c.getPackageManager();
        // Each ResolveInfo returned here becomes at most one allApps row in the loop below.
        List<ResolveInfo> activities = packageMgr.queryIntentActivities(pkgIntent, 0);

        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();


        // Save labels in DB, delete older content first
        db.delete("allApps", "1", null);
        // Observers of this URI learn at once that the list was cleared; the same URI is notified
        // again after the new rows are in.
        Uri uri = Uri.parse("sqlite://com.dralera.android/allApps");
        c.getContentResolver().notifyChange(uri, null);


        File labelCacheDir = ActionUtils.getCacheFile(this, "icons");
        DiskCache labelCache = DiskCache.open(labelCacheDir);

        if (labelCache != null) {


            // Files in the icons cache directory are cleared on every rebuild, before any rows are
            // inserted; this method writes no new files there.
            DiskCache.clearCacheFiles(labelCache.directory);


            db.beginTransaction();


            int count = activities.size();
            try {
                for (int i = 0; i < count; i++) {
                    final ResolveInfo item = activities.get(i);
                    // Activities that are not exported are skipped, so the table can end up with
                    // fewer rows than count.
                    if (item.activityInfo.exported) {


                        // The label is the text the package manager resolves for the activity,
                        // turned into a plain String for the label column.
                        String label = item.activityInfo.loadLabel(packageMgr).toString();
                        if (label == null)
                            label = item.activityInfo.name;

                        ContentValues values = new ContentValues();
                        values.put("pkg", item.activityInfo.packageName);
                        values.put("class", item.activityInfo.name);
                        values.put("label", label);
                        db.insert("allApps", null, values);
                    }
                }

                // Reached only when every insert call returned without throwing. db.insert signals
                // a failed row by returning -1 rather than throwing, so such a row is simply
                // absent while the rest commit.
                db.setTransactionSuccessful();
            } catch (Exception e) {

                ActionUtils.reportException(e, null);
            } finally {
                db.endTransaction();
            }


            // No package is set on this broadcast, so any receiver registered for the action can
            // get it.
            Intent intent = new Intent("cornerswipe.intent.action.APPS_LABEL_READY");
            sendBroadcast(intent);


            // Notify listeners
            c.getContentResolver().notifyChange(Uri.parse("sqlite://com.dralera.android/allApps"), null);

            // Builds a request that is handled in-process rather than sent. savePref reads
            // prefType 10 and stores the "true" placed in the hapticFeedback extra as prefVal, so
            // every full rebuild also records preference 10 as "true". savePref does not read
            // dbReqType.
            intent = new Intent();
            intent.putExtra("dbReqType", 20);
            intent.putExtra("prefType", 10);
            intent.putExtra("hapticFeedback", Boolean.toString(true));
            savePref(intent);
        }

    }


    /**
     * Deletes gesture commands either by the primaryId long array or, when that is absent, by the
     * gestureCode string array. It then closes the gap left in cmd_order and broadcasts
     * GESTURE_CMDS_DB_DEL with the optional list position. The gap is closed only when the caller
     * passed cmdOrder or a single row was targeted, because the stored order is looked up only for
     * a one-element request.
     */
    private void deleteGestureCmds(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();


        // getExtras() is not null here because onHandleIntent checks it before dispatching.
        long[] primaryKey = intent.getExtras().getLongArray("primaryId");
        String[] gestureCodes = null;
        // gestureCode is read only when primaryId is missing, so ids take precedence when both are
        // sent.
        if (primaryKey == null) gestureCodes = intent.getStringArrayExtra("gestureCode");

        // -1 means unknown. A value of 0 or more makes the reorder step below run even when
        // neither array was sent, which then deletes by order alone.
        long cmdOrder = intent.getLongExtra("cmdOrder", -1);

        if ((primaryKey != null) || (gestureCodes != null)) {
            String whereDelete;
            db.beginTransaction();

            int i;


            try {


                if (primaryKey != null) {


                    // With one id and no order, the row's cmd_order is read before it is deleted
                    // so the reorder step knows which slot was freed. With several ids and no
                    // order, cmdOrder stays -1 and nothing is renumbered.
                    if ((primaryKey.length == 1) && (cmdOrder < 0)) {
                        // incoming deletion request if order is not set

                        Cursor temp = db.query("gestureCmds", new String[]{"cmd_order"}, "_id=" + primaryKey[0], null, null, null, null);
                        // If no row has that id, cmdOrder stays -1 and the reorder step is
                        // skipped.
                        if (temp != null && temp.getCount() > 0) {
                            temp.moveToFirst();
                            cmdOrder = temp.getInt(temp.getColumnIndex("cmd_order"));
                        }
                        if (temp != null) temp.close();


                    }

                    for (i = 0; i < primaryKey.length; i++) {
                        whereDelete = "_id='" + primaryKey[i] + "'";
                        db.delete("gestureCmds", whereDelete, null);

                    }
                } else if (gestureCodes != null) {


                    // Same lookup keyed by gestureCode with a bound argument; if several rows
                    // share the code, the first row the query returns supplies the order.
                    if ((gestureCodes.length == 1) && (cmdOrder < 0)) {
                        // incoming deletion request if order is not set


                        Cursor temp = db.query("gestureCmds", new String[]{"cmd_order"}, "gestureCode=?", new String[]{gestureCodes[0]}, null, null, null);
                        if (temp != null && temp.getCount() > 0) {
                            temp.moveToFirst();
                            cmdOrder = temp.getInt(temp.getColumnIndex("cmd_order"));
                        }
                        if (temp != null) temp.close();
                    }

                    for (i = 0; i < gestureCodes.length; i++) {

                        whereDelete = "gestureCode=?";
                        // Every row carrying the code is removed, not only the one whose order was
                        // read.
                        db.delete("gestureCmds", whereDelete, new String[]{gestureCodes[i]});


                    }
                }


                // Marked successful only when every delete finished without throwing. Otherwise
                // the exception is reported and endTransaction rolls the deletions back, though
                // the change notification below is still sent.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                ActionUtils.reportException(e, null);
            } finally {
                db.endTransaction();
            }

            Uri uri = Uri.parse("sqlite://com.dralera.android/gestureCmds");
            getContentResolver().notifyChange(uri, null);

        }

        //perform reordering
        if (cmdOrder >= 0) {
            // Renumbers the rows after the freed slot so orders stay contiguous. With orders 0..4
            // and slot 2 freed, the query returns 3 and 4 ascending: j=0 sets the row at 3 to 2,
            // and j=1 sets the row at 4 to 3. Working upward is fine here because each new value,
            // cmdOrder + j, is below every old value not yet processed.
            String[] columns = new String[]{"cmd_order"};
            db.beginTransaction();


            Cursor temp = db.query("gestureCmds", columns, "cmd_order>" + cmdOrder, null, null, null, "cmd_order ASC");
            // Removes any row still holding the freed order, such as the row at that order when
            // the caller sent only cmdOrder.
            String whereDelete = "cmd_order=" + cmdOrder;
            db.delete("gestureCmds", whereDelete, null);

            for (int j = 0; j < temp.getCount(); j++) {
                temp.moveToPosition(j);
                ContentValues dataToUpdt = new ContentValues();
                dataToUpdt.put("cmd_order", j + cmdOrder);
                // Rows are matched by their old cmd_order value read from the cursor, since that
                // is the only column queried.
                long cOrder = temp.getInt(temp.getColumnIndex("cmd_order"));
                db.update("gestureCmds", dataToUpdt, "cmd_order = " + cOrder, null);
            }

            if (temp != null) temp.close();


            db.setTransactionSuccessful();
            db.endTransaction();

        }

        // The position defaults to -1 and is then left out of the broadcast, so receivers see the
        // extra only for a real list position.
        int position = intent.getIntExtra("position", -1);
        Intent tIntent = new Intent("cornerswipe.intent.action.GESTURE_CMDS_DB_DEL");
        tIntent.setPackage(getPackageName());

        if (position >= 0) tIntent.putExtra("position", position);
        sendBroadcast(tIntent);
    }

    /**
     * Deletes each batch title by id together with every batchItems row whose batchId equals that
     * id, so no item stays attached to a removed title. The primaryId array must be present. Both
     * URIs are notified once, after the loop.
     */
    private void deleteBatchTitles(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        long[] primaryKey = intent.getExtras().getLongArray("primaryId");
        for (int i = 0; i < primaryKey.length; i++) {
            String whereDelete = "_id='" + primaryKey[i] + "'";
            db.delete("batchTitles", whereDelete, null);

            whereDelete = "batchId='" + primaryKey[i] + "'";
            db.delete("batchItems", whereDelete, null);
        }

        Uri uri = Uri.parse("sqlite://com.dralera.android/batchTitles");
        getContentResolver().notifyChange(uri, null);

        uri = Uri.parse("sqlite://com.dralera.android/batchItems");
        getContentResolver().notifyChange(uri, null);

    }


    /**
     * Deletes batch items whose ids are in the dbProfItem long array, which must be present; the
     * parent batch title is left untouched and only the batchItems URI is notified.
     */
    private void deleteBatchItems(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        long[] primaryKey = intent.getExtras().getLongArray("dbProfItem");
        for (int i = 0; i < primaryKey.length; i++) {
            String whereDelete = "_id='" + primaryKey[i] + "'";
            db.delete("batchItems", whereDelete, null);


        }

        Uri uri = Uri.parse("sqlite://com.dralera.android/batchItems");
        getContentResolver().notifyChange(uri, null);

    }

    /**
     * Deletes each customMenusTitles row by id together with every menuItems row whose menuId
     * equals it, then notifies both tables; the primaryId array must be present.
     */
    private void deleteCustomMenus(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        long[] primaryKey = intent.getExtras().getLongArray("primaryId");
        for (int i = 0; i < primaryKey.length; i++) {
            String whereDelete = "_id='" + primaryKey[i] + "'";
            db.delete("customMenusTitles", whereDelete, null);

            whereDelete = "menuId='" + primaryKey[i] + "'";
            db.delete("menuItems", whereDelete, null);
        }

        Uri uri = Uri.parse("sqlite://com.dralera.android/customMenusTitles");
        getContentResolver().notifyChange(uri, null);

        uri = Uri.parse("sqlite://com.dralera.android/menuItems");
        getContentResolver().notifyChange(uri, null);

    }

    /**
     * Deletes menu items whose ids are in the dbMenuItem array, which must be present, leaving
     * their menu title in place.
     */
    private void deleteMenuItems(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        long[] primaryKey = intent.getExtras().getLongArray("dbMenuItem");


        for (int i = 0; i < primaryKey.length; i++) {
            String whereDelete = "_id='" + primaryKey[i] + "'";
            db.delete("menuItems", whereDelete, null);


        }


        Uri uri = Uri.parse("sqlite://com.dralera.android/menuItems");
        getContentResolver().notifyChange(uri, null);

    }


    /**
     * Inserts or updates the prefs row keyed by the prefType extra, storing the hapticFeedback
     * string extra as prefVal for every type. A missing prefType reads as -1, and then nothing
     * happens. After a write that did not return -1, types 4 to 7 also tell the gesture service to
     * switch the matching corner. The URI "prefs" plus the type number is then notified, e.g.
     * ".../prefs10".
     */
    private void savePref(Intent intent) {

        int prefType = intent.getIntExtra("prefType", -1);
        if (prefType != -1) {
            OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            String[] columns = new String[]{"pref", "prefVal"};
            db.beginTransaction();
            // The type is matched as a double-quoted literal in the selection, e.g. pref = "10"
            // for type 10.
            Cursor temp = db.query("prefs", columns, "pref = \"" + prefType + "\"", null, null, null, null);


            long result = -1;
            ContentValues values;
            values = new ContentValues();

            // A missing hapticFeedback extra puts a null value, which is stored as SQL NULL.
            values.put("prefVal", intent.getStringExtra("hapticFeedback"));


            if (temp != null) {
                // An empty result means no row exists for this type yet, so the pref key is added
                // and a row inserted; otherwise only prefVal is replaced.
                if (!temp.moveToFirst()) {
                    values.put("pref", prefType);

                    result = db.insert("prefs", null, values);
                    if (result == -1)
                        ActionUtils.reportException(new Exception(), null);
                } else {
                    // update returns the number of rows changed, so this branch reaches the notify
                    // step below even when that number is zero.
                    result = db.update("prefs", values, "pref = \"" + prefType + "\"", null);
                    if (result == -1)
                        ActionUtils.reportException(new Exception(), null);
                }
            }


            if (result != -1) {
                // The corner index is 0 for type 6, 1 for type 7, 2 for type 4 and 3 for type 5.
                if ((prefType >= 4) && (prefType <= 7)) {
                    // Map the corner preference type to its corner index
                    int gesturePos = -1;
                    if (prefType == 7)
                        gesturePos = 1;
                    else if (prefType == 4)
                        gesturePos = 2;
                    else if (prefType == 6)
                        gesturePos = 0;
                    else if (prefType == 5)
                        gesturePos = 3;

                    // The stored string is parsed again here with true given as the default, so
                    // the service receives a boolean rather than the text.
                    boolean state = ActionUtils.parseBoolOrDefault(intent.getStringExtra("hapticFeedback"), true);

                    // Update service
                    Intent gestureUpdateIntent = new Intent("com.dralera.android.SVC_CMD");
                    gestureUpdateIntent.setPackage(getPackageName());
                    // Request type 9 carries the corner index, switch set to true and the parsed
                    // state to the gesture service.
                    gestureUpdateIntent.putExtra("gesture_svc_req_type", 9);
                    gestureUpdateIntent.putExtra("cornerIdx", gesturePos);
                    gestureUpdateIntent.putExtra("switch", true);
                    gestureUpdateIntent.putExtra("cornerState", state);
                    sendBroadcast(gestureUpdateIntent);
                }


                // Update ui
                Uri uri = Uri.parse("sqlite://com.dralera.android/prefs" + prefType);
                getContentResolver().notifyChange(uri, null);

            }

            if (temp != null) temp.close();


            // The read and the write sit in one transaction so the existence check and the insert
            // or update happen together. It is marked successful even after a reported -1.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Applies a batch of new cmd_order values, giving row primaryIds[k] the value cmdOrders[k], so
     * cmdOrders must be at least as long as primaryIds. All updates share one transaction. The
     * notification and the broadcast go out even when no ids were sent, and the broadcast forwards
     * the cmdOrders array as received.
     */
    private void updateGestureOrders(Intent intent) {
        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();


        long[] ids = intent.getExtras().getLongArray("primaryIds");
        if (ids != null && ids.length > 0) {
            long[] newOrders = intent.getExtras().getLongArray("cmdOrders");

            db.beginTransaction();


            for (int idx = 0; idx < ids.length; idx++) {
                ContentValues dataToUpdt = new ContentValues();
                dataToUpdt.put("cmd_order", newOrders[idx]);
                db.update("gestureCmds", dataToUpdt, "_id = " + ids[idx], null);
            }


            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Uri uri = Uri.parse("sqlite://com.dralera.android/gestureCmds");
        getContentResolver().notifyChange(uri, null);

        Intent gestureIntent = new Intent("cornerswipe.intent.action.GESTURE_CMDS_DB_ORDERS_UPDATE");
        gestureIntent.setPackage(getPackageName());
        gestureIntent.putExtra("cmdOrders", intent.getExtras().getLongArray("cmdOrders"));
        sendBroadcast(gestureIntent);

    }


    /**
     * Dispatches on dbReqType. IntentService calls this on its worker thread with one intent at a
     * time, so the requests handled here never overlap each other. An intent without extras is
     * ignored, types 17, 18 and 19 are accepted and do nothing, and any other unknown type is
     * reported with its number.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent.getExtras() != null) {
            switch (intent.getExtras().getInt("dbReqType", -1)) {
                // Type 0 inserts a gesture command at position cmdOrder after shifting the rows at
                // or above it up by one. It then tells the gesture service with request type 1 and
                // broadcasts GESTURE_CMDS_DB_ADD with the list position.
                case 0: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();


                    ContentValues values;
                    values = new ContentValues();

                    String gestureCode = intent.getExtras().getString("gestureCode");
                    int privilege = intent.getExtras().getInt("privilegeMode");
                    int actionType = intent.getExtras().getInt("actionType");
                    // Without a cmdOrder extra the new row goes after the last one: the default is
                    // the current row count, so 5 rows numbered 0..4 give order 5, and the shift
                    // below finds nothing to move.
                    long order = intent.getExtras().getLong("cmdOrder", DatabaseUtils.queryNumEntries(db, "gestureCmds"));
                    long prevId = intent.getExtras().getLong("primaryId", -1);  // Use last id to overwrite

                    // With a primaryId the row is inserted under that _id; if the key is still
                    // taken, db.insert returns -1 and adds nothing.
                    if (prevId != -1) {
                        values.put("_id", prevId);
                    }

                    values.put("gestureCode", gestureCode);
                    values.put("privilege", privilege);
                    values.put("actionType", actionType);
                    values.put("cmd_order", order);


                    String actionArgs = intent.getExtras().getString("actionArgs");
                    if (actionArgs != null) values.put("actionArgs", actionArgs);


                    byte[] binData = intent.getExtras().getByteArray("binData");
                    if (binData != null) values.put("icon", binData);


                    String[] includedColumns = new String[]{"_id", "cmd_order"};


                    // The rows to shift are read before the transaction starts, and getCount on
                    // this cursor sets how many updates the loop makes.
                    Cursor laterRows = db.query("gestureCmds", includedColumns, "cmd_order>=" + order, null, null, null, "cmd_order ASC");
                    long total = 0;

                    int rowOrder;

                    db.beginTransaction();


                    if (order >= 0) {
                        // begin Reordering

                        total = laterRows.getCount();
                        if (total > 0) {
                            // Shifts each row at or above the insert point up by one, working from
                            // the highest order down. Going upward would turn 2 into 3 and then
                            // the "cmd_order = 3" update would match both rows. The loop bounds
                            // assume orders run contiguously from "order". For example, with
                            // orders 0..4 and an insert at 2, the count is 3 and rowOrder runs
                            // 4, 3, 2, giving 5, 4, 3 and freeing slot 2.
                            for (rowOrder = (int) (total - 1 + order); rowOrder >= order; rowOrder--) {
                                // reorder start

                                laterRows.moveToPosition(rowOrder);
                                ContentValues dataToUpdt = new ContentValues();
                                dataToUpdt.put("cmd_order", rowOrder + 1);
                                db.update("gestureCmds", dataToUpdt, "cmd_order = " + rowOrder, null);
                            }

                        }
                    }
                    if (laterRows != null) laterRows.close();

                    // Inserted after the shift, so the new row takes the freed slot; the
                    // broadcasts below are sent whatever insert returns.
                    db.insert("gestureCmds", null, values);


                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // Update service
                    Intent gestureUpdateIntent = new Intent("com.dralera.android.SVC_CMD");
                    // Request type 1 carries the gesture code, action type, optional args,
                    // privilege and optional icon bytes to the service.
                    gestureUpdateIntent.putExtra("gesture_svc_req_type", 1);
                    gestureUpdateIntent.putExtra("gestureCode", gestureCode);
                    gestureUpdateIntent.putExtra("actionType", actionType);
                    if (actionArgs != null) gestureUpdateIntent.putExtra("actionArgs", actionArgs);
                    gestureUpdateIntent.putExtra("privilegeMode", privilege);
                    gestureUpdateIntent.setPackage(getPackageName());


                    if (binData != null)
                        gestureUpdateIntent.putExtra("binData", binData);
                    sendBroadcast(gestureUpdateIntent);


                    Uri uri = Uri.parse("sqlite://com.dralera.android/gestureCmds");
                    getContentResolver().notifyChange(uri, null);


                    int position = intent.getIntExtra("position", -1);
                    Intent tIntent = new Intent("cornerswipe.intent.action.GESTURE_CMDS_DB_ADD");
                    tIntent.setPackage(getPackageName());
                    // The position is sent even when it is -1, unlike the delete broadcast, which
                    // omits it.
                    tIntent.putExtra("position", position);
                    sendBroadcast(tIntent);
                    break;
                }
                // Type 1 updates the action, args, privilege and icon of an existing gesture
                // command, picking the row by primaryId or, when that is -1, by gestureCode. All
                // four columns are always written, so a missing actionArgs or binData extra clears
                // the stored value.
                case 1: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    ContentValues values;
                    values = new ContentValues();

                    String gestureCode = intent.getExtras().getString("gestureCode");
                    int privilege = intent.getExtras().getInt("privilegeMode");
                    int actionType = intent.getExtras().getInt("actionType");

                    String args = intent.getExtras().getString("actionArgs");
                    byte[] binData = intent.getExtras().getByteArray("binData");


                    values.put("actionType", actionType);
                    values.put("actionArgs", args);
                    values.put("privilege", privilege);
                    values.put("icon", binData);
                    // getLong returns 0 when the extra is absent, so a missing id targets _id 0
                    // instead of falling back to the gesture code.
                    long primaryKey = intent.getExtras().getLong("primaryId");
                    long result = 0;
                    if (primaryKey == -1)
                        result = db.update("gestureCmds", values, "gestureCode = ?",
                                new String[]{gestureCode});
                    else
                        result = db.update("gestureCmds", values, "_id = "
                                + primaryKey, null);

                    // The service hears about the change, as request type 2, only when some row
                    // changed, isCsServiceRunning returns true and a gesture code was sent. The UI
                    // notification and the GESTURE_CMDS_DB_UPDATE broadcast go out in every case.
                    if (result != 0)
                        if (ActionUtils.isCsServiceRunning(this)) {
                            if (gestureCode != null) {
                                // Update service
                                Intent gestureUpdateIntent = new Intent("com.dralera.android.SVC_CMD");
                                gestureUpdateIntent.setPackage(getPackageName());
                                gestureUpdateIntent.putExtra("gesture_svc_req_type", 2);
                                gestureUpdateIntent.putExtra("gestureCode", gestureCode);

                                gestureUpdateIntent.putExtra("actionType", actionType);
                                gestureUpdateIntent.putExtra("actionArgs", args);
                                gestureUpdateIntent.putExtra("privilegeMode", privilege);
                                gestureUpdateIntent.putExtra("binData", binData);

                                sendBroadcast(gestureUpdateIntent);

                            }
                        }
                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/gestureCmds");
                    getContentResolver().notifyChange(uri, null);


                    Intent gestureIntent = new Intent("cornerswipe.intent.action.GESTURE_CMDS_DB_UPDATE");
                    gestureIntent.setPackage(getPackageName());
                    gestureIntent.putExtra("primaryId", primaryKey);
                    sendBroadcast(gestureIntent);


                    break;
                }

                case 2:
                    deleteGestureCmds(intent);
                    break;
                // Type 3 inserts a batch title row holding the title extra.
                case 3: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();


                    ContentValues values;
                    values = new ContentValues();

                    String title = intent.getExtras().getString("title");
                    values.put("batchTitle", title);

                    db.insert("batchTitles", null, values);

                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/batchTitles");
                    getContentResolver().notifyChange(uri, null);
                    break;
                }
                // Type 4 renames the batch title with id primaryId and notifies both the titles
                // and the items URIs.
                case 4: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    String label = intent.getExtras().getString("label");
                    long primaryKey = intent.getExtras().getLong("primaryId");

                    ContentValues values;
                    values = new ContentValues();
                    values.put("batchTitle", label);

                    db.update("batchTitles", values, "_id = "
                            + primaryKey, null);


                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/batchTitles");
                    getContentResolver().notifyChange(uri, null);
                    uri = Uri.parse("sqlite://com.dralera.android/batchItems");
                    getContentResolver().notifyChange(uri, null);

                    break;
                }
                case 5:
                    deleteBatchTitles(intent);
                    break;
                // Type 6 adds an item to batch hostId. Optional args and icon columns are left out
                // when their extras are missing, so the table's column defaults apply.
                case 6:

                    // -1 is both the default and the skip marker: without a hostId extra nothing
                    // is inserted or notified.
                    Long hostId = intent.getLongExtra("hostId", -1);
                    if (hostId != -1) {

                        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();


                        ContentValues values;
                        values = new ContentValues();


                        values.put("batchId", hostId);


                        int actionType = intent.getExtras().getInt("actionType");

                        values.put("actionType", actionType);


                        String args = intent.getExtras().getString("actionArgs");
                        if (args != null) values.put("actionArgs", args);


                        byte[] binData = intent.getExtras().getByteArray("binData");
                        if (binData != null) values.put("icon", binData);

                        db.insert("batchItems", null, values);

                        // notify ui
                        Uri uri = Uri.parse("sqlite://com.dralera.android/batchItems");
                        getContentResolver().notifyChange(uri, null);
                    }
                    break;
                // Type 7 overwrites the action, args and icon of batch item primaryId; missing
                // args or icon extras store NULL.
                case 7: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    ContentValues values;
                    values = new ContentValues();

                    int actionType = intent.getExtras().getInt("actionType");
                    values.put("actionType", actionType);

                    String args = intent.getExtras().getString("actionArgs");
                    values.put("actionArgs", args);

                    byte[] binData = intent.getExtras().getByteArray("binData");
                    values.put("icon", binData);

                    long primaryKey = intent.getExtras().getLong("primaryId");

                    db.update("batchItems", values, "_id = "
                            + primaryKey, null);

                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/batchItems");
                    getContentResolver().notifyChange(uri, null);


                    break;
                }
                case 8:
                    deleteBatchItems(intent);
                    break;
                // Type 9 inserts a custom menu title row holding the title extra.
                case 9: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();


                    ContentValues values;
                    values = new ContentValues();

                    String title = intent.getExtras().getString("title");
                    values.put("menuTitle", title);

                    db.insert("customMenusTitles", null, values);

                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/customMenusTitles");
                    getContentResolver().notifyChange(uri, null);
                    break;
                }
                // Type 10 renames custom menu primaryId and notifies both the menu titles and the
                // menu items URIs.
                case 10: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    String label = intent.getExtras().getString("label");
                    long primaryKey = intent.getExtras().getLong("primaryId");

                    ContentValues values;
                    values = new ContentValues();
                    values.put("menuTitle", label);

                    db.update("customMenusTitles", values, "_id = "
                            + primaryKey, null);


                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/customMenusTitles");
                    getContentResolver().notifyChange(uri, null);
                    uri = Uri.parse("sqlite://com.dralera.android/menuItems");
                    getContentResolver().notifyChange(uri, null);

                    break;
                }
                case 11:
                    deleteCustomMenus(intent);
                    break;
                // Type 12 adds an item to custom menu hostId in the same way type 6 adds a batch
                // item, skipping everything when hostId is -1 or missing.
                case 12:

                    Long theHost = intent.getLongExtra("hostId", -1);
                    if (theHost != -1) {

                        OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();


                        ContentValues values;
                        values = new ContentValues();


                        values.put("menuId", theHost);


                        int actionType = intent.getExtras().getInt("actionType");

                        values.put("actionType", actionType);


                        String args = intent.getExtras().getString("actionArgs");
                        if (args != null) values.put("actionArgs", args);


                        byte[] binData = intent.getExtras().getByteArray("binData");
                        if (binData != null) values.put("icon", binData);

                        db.insert("menuItems", null, values);


                        // notify ui
                        Uri uri = Uri.parse("sqlite://com.dralera.android/menuItems");
                        getContentResolver().notifyChange(uri, null);

                    }
                    break;
                // Type 13 overwrites the action, args and icon of menu item primaryId; missing
                // args or icon extras store NULL.
                case 13: {

                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    ContentValues values;
                    values = new ContentValues();

                    int actionType = intent.getExtras().getInt("actionType");
                    values.put("actionType", actionType);

                    String args = intent.getExtras().getString("actionArgs");
                    values.put("actionArgs", args);

                    byte[] binData = intent.getExtras().getByteArray("binData");
                    values.put("icon", binData);

                    long primaryKey = intent.getExtras().getLong("primaryId");

                    db.update("menuItems", values, "_id = "
                            + primaryKey, null);

                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/menuItems");
                    getContentResolver().notifyChange(uri, null);


                    break;
                }
                case 14:
                    deleteMenuItems(intent);
                    break;
                // Type 15 changes only the privilege of gesture command primaryId and notifies the
                // UI, without telling the gesture service.
                case 15: {
                    OmniLauncherDatabase databaseHelper = OmniLauncherDatabase.getInstance(getApplicationContext());
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();

                    ContentValues values;
                    values = new ContentValues();

                    int privilege = intent.getExtras().getInt("privilegeMode");
                    values.put("privilege", privilege);

                    long primaryKey = intent.getExtras().getLong("primaryId");

                    db.update("gestureCmds", values, "_id = " + primaryKey, null);

                    // notify ui
                    Uri uri = Uri.parse("sqlite://com.dralera.android/gestureCmds");
                    getContentResolver().notifyChange(uri, null);
                    break;

                }
                // Type 16 rebuilds the allApps table, passing this service as the Context.
                case 16:


                    loadAllApps(this);
                    break;
                case 17:
                    break;
                case 18:
                    break;
                case 19:
                    break;
                case 20:
                    savePref(intent);
                    break;
                case 21:
                    updateGestureOrders(intent);
                    break;
                default:

                    // The unknown type number goes along as text, e.g. "22" for a dbReqType of 22.
                    ActionUtils.reportException(new Exception(), Integer.toString(intent.getExtras().getInt("dbReqType", -1)));
                    break;
            }

        }

    }
}

/*
 * Handles system broadcasts for boot, external app availability, locale changes and package
 * removal. On boot it reads a stored flag and, when the flag is set, either opens the overlay
 * permission screen or starts CsService with request type 0. The two external app events and a
 * locale change each start DbIntentService with request type 16. Removing a package, as opposed to
 * replacing it, drops that package from the stored map, broadcasts the smaller map to this app's
 * own SVC_CMD receivers and saves it.
 */
package com.dralera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.service.CsService;

import java.util.HashMap;
import java.util.Iterator;

public class CsBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null action fails every equalsIgnoreCase and equals check below, so an intent without an
    // action does nothing.
    String action = intent.getAction();

    if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
      //
      // Only restart the gesture service after boot when the stored preference allows it.
      //
      boolean restart = ActionUtils.parseBoolOrDefault(ActionUtils.loadPrefValue(context, 3), false);

      if (restart) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(context))) {
          //
          // Get the user to grant permission for the app to draw over other apps.
          //
          Intent permissionIntent =
              new Intent(
                  Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + context.getPackageName()));
          // The receiver's Context is not an Activity, so startActivity needs
          // FLAG_ACTIVITY_NEW_TASK to open the settings screen.
          permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(permissionIntent);
        } else {
          //
          // Start the gesture service.
          //
          Intent intp = new Intent(context.getApplicationContext(), CsService.class);
          intp.putExtra("gesture_svc_req_type", 0);
          context.startService(intp);
        }
      }
    } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equalsIgnoreCase(action) ||
        Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action) ||
        Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      Intent intp = new Intent(context.getApplicationContext(), DbIntentService.class);
      intp.putExtra("dbReqType", 16);
      context.startService(intp);
    } else if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)
        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
      // an app being updated stays on the blacklist
      String data = intent.getData().getSchemeSpecificPart();

      // A removal broadcast carries a data URI of the form package:<name>, so the scheme-specific
      // part is the removed package name; an empty part skips the lookup.
      if (data != null && (data.length() != 0)) {
        HashMap<String, Boolean> blacklistMap = ActionUtils.loadPrefMap(context.getContentResolver());
        Iterator<String> it = blacklistMap.keySet().iterator();

        String key = null;

        while (it.hasNext()) {
          key = it.next();
          if (data.equals(key)) {
            // The loop breaks right after this removal, so the iterator is never advanced over the
            // changed map.
            blacklistMap.remove(key);
            Intent intp = new Intent("com.dralera.android.SVC_CMD");
            // Limiting delivery to this package keeps the map from reaching other apps.
            intp.setPackage(context.getPackageName());
            intp.putExtra("gesture_svc_req_type", 11);
            intp.putExtra("blacklist", blacklistMap);
            context.sendBroadcast(intp);

            // The map is saved after the broadcast, and both use the map with the package already
            // removed.
            ActionUtils.savePrefMap(context.getContentResolver(), blacklistMap);
            break;
          }
        }
      }
    } else if (Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
    }

  }
}

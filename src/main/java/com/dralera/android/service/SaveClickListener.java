/*
 * Save button of the corner dialog: writes the corner's length, width and offset to the default
 * shared preferences under that corner's keys, sets settingsChanged so the dismiss handler keeps
 * the edits, then closes the dialog.
 */
package com.dralera.android.service;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.dralera.android.hud.HudController;

final class SaveClickListener implements View.OnClickListener
{
  final int cornerIdx;
  final Dialog dialog;
  final CsService service;

  SaveClickListener(CsService svc, int idx, Dialog dialog)
  {
    service = svc;
    cornerIdx = idx;
    this.dialog = dialog;
  }

  public void onClick(View v)
  {
    SharedPreferences sp =
      PreferenceManager.getDefaultSharedPreferences(service);

    SharedPreferences.Editor prefs = sp.edit();

    int[] params = service.hud.getAreaMetrics(cornerIdx);
    prefs.putInt(HudController.LENGTH_KEYS[cornerIdx], params[0]);
    prefs.putInt(HudController.WIDTH_KEYS[cornerIdx], params[1]);
    prefs.putInt(HudController.OFFSET_KEYS[cornerIdx], params[2]);
    // commit writes synchronously, so the values are stored before the dialog closes.
    prefs.commit();
    service.settingsChanged = true;
    dialog.dismiss();
  }
}

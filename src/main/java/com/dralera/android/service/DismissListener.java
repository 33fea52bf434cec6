/*
 * Runs on every close of the corner dialog: resets the corner's views and color to a fixed value,
 * restores the area saved on show unless Save set settingsChanged, leaves configuring mode and
 * clears the service's dialog reference so another dialog can open.
 */
package com.dralera.android.service;

import android.content.DialogInterface;

import com.dralera.android.hud.HudController;

final class DismissListener implements DialogInterface.OnDismissListener
{
  final int cornerIdx;
  final CsService service;
  DismissListener(CsService svc, int idx)
  {
    service = svc;
    cornerIdx = idx;
  }

  public void onDismiss(DialogInterface dialog)
  {
    // Skipped once the service has dropped its hud, as onDestroy does before cancelling the
    // dialog.
    if (service.hud != null) {
      HudController hud = service.hud;
      boolean revert = !service.settingsChanged;
      HudController.CornerArea tz = hud.corners[cornerIdx];
      for (int i = 0; i < 2; i++) {
        if (tz.views[i] != null) {
          tz.views[i].setBackgroundColor(3388901);
        }
      }
      tz.color = 3388901;
      // restore the area remembered on show unless it was saved
      if (revert) {
        tz.width = tz.savedWidth;
        tz.offset = tz.savedOffset;
        tz.length = tz.savedLength;
      }
      tz.setConfiguring(false);
      service.cornerDialog = null;
    }
  }
}

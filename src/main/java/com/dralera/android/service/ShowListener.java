/*
 * When the corner dialog appears, copies the corner's current width, offset and length into its
 * saved fields, which DismissListener restores when the dialog closes without Save; does nothing
 * if the service has no hud.
 */
package com.dralera.android.service;

import android.content.DialogInterface;

import com.dralera.android.hud.HudController;

final class ShowListener implements DialogInterface.OnShowListener
{
  final int cornerIdx;
  final CsService service;
  
  ShowListener(CsService svc, int idx)
  {
    service = svc;
    cornerIdx = idx;
  }

  public void onShow(DialogInterface dialog)
  {
    if (service.hud != null) {
      // remember the current area so a cancel can restore it
    HudController hud = service.hud;
    HudController.CornerArea tz = hud.corners[cornerIdx];
    tz.savedWidth = tz.width;
    tz.savedOffset = tz.offset;
    tz.savedLength = tz.length;
    }
  }
}

/*
 * Cancel button of the corner dialog: clears settingsChanged so the dismiss handler restores the
 * remembered area, then closes the dialog.
 */
package com.dralera.android.service;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener
{
  final Dialog dialog;
  final CsService service;

  CancelClickListener(CsService svc, Dialog dialog)
  {
    service = svc;
    this.dialog = dialog;
  }

  public void onClick(View v)
  {
    service.settingsChanged = false;
    dialog.dismiss();
  }
}

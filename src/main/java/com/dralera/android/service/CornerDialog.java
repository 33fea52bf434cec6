/*
 * Dialog for the corner area editor, themed with the corner config style and holding the owning
 * service.
 */
package com.dralera.android.service;

import android.app.Dialog;
import android.content.Context;

import com.dralera.android.R;

final class CornerDialog extends Dialog
{
  final CsService service;
  
  CornerDialog(CsService svc, Context context)
  {
    super(context, R.style.CornerConfigTheme);
    service = svc;
  }
}

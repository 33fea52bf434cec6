/*
 * Performs system global actions on request. When the accessibility service connects, it registers
 * a receiver for a global-action request broadcast. Each request that carries the int extra is
 * passed to performGlobalAction. The receiver is unregistered when the service unbinds.
 */
package com.dralera.android.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class CsAccessibilityService extends AccessibilityService {

  /**
   * Created together with the service and set to null in onUnbind, so it is unregistered at most
   * once.
   */
  private GlobalActionReceiver receiver = new GlobalActionReceiver();

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
  }

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();

    IntentFilter ifp = new IntentFilter();
    ifp.addAction("com.cornerswipe.action.GLOBAL_ACTION_REQ");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // only this app and the system may deliver
      registerReceiver(receiver, ifp, RECEIVER_NOT_EXPORTED);
    } else {
      // below 33, a signature permission keeps other apps' broadcasts out
      registerReceiver(receiver, ifp, "com.dralera.android.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
  }

  @Override
  public void onInterrupt() {
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }

    return super.onUnbind(intent);
  }


  //
  // Performs the global action carried by a request broadcast.
  //
  private final class GlobalActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // -1 marks a missing extra. Any other value goes unchanged to performGlobalAction as an
      // AccessibilityService global action ID.
      int action = intent.getIntExtra("accessibilitySvcGlobalAction", -1);
      if (action != -1) {
        performGlobalAction(action);
      }
    }
  }
}

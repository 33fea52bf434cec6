/*
 * Device admin receiver that keeps every callback at its default.
 */
package com.dralera.android.receiver;

import android.app.admin.DeviceAdminReceiver;

public class CsDeviceAdminReceiver extends DeviceAdminReceiver {
}

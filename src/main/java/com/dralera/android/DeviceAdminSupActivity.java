/*
 * Prompts the user to activate CsDeviceAdminReceiver as a device admin when started with
 * requestedType 0, and closes at once otherwise. onCreate opens the system admin screen for a
 * result, and onActivityResult finishes whatever the user chose, so this activity lasts only as
 * long as that screen.
 */
package com.dralera.android;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dralera.android.receiver.CsDeviceAdminReceiver;

/**
 * For "requestedType" 0, asks the user to activate CsDeviceAdminReceiver (used to lock the
 * screen), then finishes.
 */
public class DeviceAdminSupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance has already sent its request, so returning here keeps a
        // configuration change from opening a second admin prompt.
        if (savedInstanceState != null) {
            return;
        }
        // A missing extra reads as -1, so only an explicit 0 opens the prompt.
        if (getIntent().getIntExtra("requestedType", -1) == 0) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this, CsDeviceAdminReceiver.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.dev_admin_info_desc));
            startActivityForResult(intent, 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}

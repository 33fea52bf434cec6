/*
 * Shows an explanation chosen by the "permission_type" extra, and on the positive button opens the
 * matching screen and then closes. Type 1 opens DeviceAdminSupActivity with requestedType 0. Type
 * 2 opens the system overlay-permission settings for this package. For any other value the
 * description keeps its layout text and the positive button only closes. Cancel only closes.
 */
package com.dralera.android.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dralera.android.DeviceAdminSupActivity;
import com.dralera.android.R;

/**
 * Explains why a permission is needed (device administrator or drawing over other apps) and leads to the screen
 * that grants it.
 */
public class PermissionReqActivity extends android.support.v7.app.AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_dialog_activity_layout);
		// Defaults to 0 when the extra is absent, a value that matches neither branch.
		final int type = getIntent().getIntExtra("permission_type", 0);

		// set the description's text
		TextView descText = (TextView) findViewById(R.id.desc);
		if(type == 1) {
			descText.setText(R.string.dev_admin_info_desc);
		}
		else if(type == 2) {
			descText.setText(R.string.overlay_info_desc);
		}

		// set-up the buttons
		TextView btnPositive = (TextView) findViewById(R.id.btn_positive);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if(type == 1) {
					Intent intent = new Intent(PermissionReqActivity.this, DeviceAdminSupActivity.class);
					intent.putExtra("requestedType", 0);
					startActivity(intent);
				}
				else if(type == 2) {
					// The "package:" URI points the settings screen at this app's own entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
				finish();
			}
		});

		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
	}
}

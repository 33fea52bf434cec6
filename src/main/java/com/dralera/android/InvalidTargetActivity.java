package com.dralera.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralera.android.cache.ActionUtils;

/**
 * Tells the user that a gesture's target (or, with primitiveTarget, a command in its menu) can no
 * longer be opened, and offers to edit that gesture's action. Extras: primitiveTarget,
 * gestureCode, actionType, actionArgs.
 */
public class InvalidTargetActivity extends android.support.v7.app.AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_dialog_activity_layout);
		Intent i = getIntent();
		final String gestureCode = i.getStringExtra("gestureCode");
		final int actionType = i.getIntExtra("actionType", 0);
		final String actionArgs = i.getStringExtra("actionArgs");

		// set the description's text
		TextView descText = (TextView) findViewById(R.id.desc);
		descText.setText(i.getBooleanExtra("primitiveTarget", false)
				? R.string.invalid_menu_target_desc : R.string.invalid_target_desc);

		// set-up the buttons
		TextView btnPositive = (TextView) findViewById(R.id.btn_positive);
		btnPositive.setText(R.string.invalid_target_edit_str);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Update mode with primaryId -1 edits the stored row of this gesture code. The icon
				// of a shortcut comes from the loaded gestures, so editing keeps it.
				GestureRegistry.GestureNode node = GestureRegistry.getInstance().findNode(gestureCode);
				byte[] icon = node != null && node.value != null ? node.value.icon : null;
				startActivity(ActionUtils.createActionConfigIntent(InvalidTargetActivity.this, 1, -1L,
						gestureCode, -1, actionType, actionArgs, icon));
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

/*
 * Shows the feature-expired message with two buttons. The positive button starts MainActivity in a
 * new task with the sku "all_gesture_cmd_types", passes a new Exception tagged ":)" to
 * ActionUtils.reportException, and closes. Cancel passes null tagged ":(" to the same method and
 * closes.
 */
package com.dralera.android.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

public class TrialExpiredActivity extends android.support.v7.app.AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_dialog_activity_layout);

		// set the description's text
		TextView descText = (TextView) findViewById(R.id.desc);
		descText.setText(R.string.feature_expired_desc);

		// set-up the buttons
		TextView btnPositive = (TextView) findViewById(R.id.btn_positive);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("sku", "all_gesture_cmd_types");
				// MainActivity is started in a new task through startActivitySafely, with this
				// activity passed as the context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActionUtils.startActivitySafely(TrialExpiredActivity.this, intent);
				ActionUtils.reportException(new Exception(), ":)");
				finish();
			}
		});

		View btnCancel = (View) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The cast gives the null argument the static type Throwable, which decides the
				// overload of reportException that is called.
				ActionUtils.reportException((Throwable) null, ":(");
				finish();
			}
		});
	}
}

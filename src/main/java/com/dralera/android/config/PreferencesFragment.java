/*
 * Builds the feedback screen as rows added through addPreferenceRow: a row that opens a feedback
 * email draft, and two checkbox rows that toggle automatic bug reporting and analytics tracking.
 * Both toggles live in the private acra_prefs shared preferences, and each row's summary text
 * follows its checkbox. When ActionUtils.isCsServiceRunning reports the service up, a broadcast
 * limited to this package carries the new value. Tapping anywhere on a checkbox row flips the box,
 * which runs the same change listener as tapping the box itself.
 */
package com.dralera.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

/**
 * Fragment that contains the Preferences.
 */
public final class PreferencesFragment extends PrefListFragment
{
    /**
     * Time of the last accepted feedback click, in elapsedRealtime milliseconds; it starts at 0,
     * so the first click is compared against time since boot.
     */
    private long lastClickTime = 0L;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Sets the feedback title on the action bar; the cast requires an AppCompatActivity host.
        super.onViewCreated(view, savedInstanceState);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.feedback_title);

        // Feedback - opens email app in order to contact dev
        addPreferenceRow(0,
                getString(R.string.problems_feedback),
                getString(R.string.problems_feedback_summ))
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Debounces repeated taps. With lastClickTime at 5000, a click at 5600
                        // gives 600, below 1000, and is ignored; a click at 6000 passes and moves
                        // the timestamp. elapsedRealtime is monotonic, so wall-clock changes do
                        // not affect this.
                        if (SystemClock.elapsedRealtime() - lastClickTime >=
                                1000L)
                        {
                            lastClickTime = SystemClock.elapsedRealtime();
                            final Intent intent =
                                    new Intent(Intent.ACTION_VIEW);
                            // Uri.fromParts puts the address in the mailto scheme-specific part
                            // with encoding, and the subject is prefilled as an extra.
                            intent.setData(Uri
                                    .fromParts("mailto",
                                            "feedback@mail.example",
                                            null));
                            intent.putExtra(Intent.EXTRA_SUBJECT,
                                    "Problems and feedback");
                            startActivity(intent);
                        }
                    }
                });

        // Automated bug report
        boolean acraIsEnabled = true;
        // acra.disable is stored inverted: true means reporting is off. A missing key counts as
        // enabled.
        final SharedPreferences prefs = getActivity()
                .getSharedPreferences("acra_prefs", Context.MODE_PRIVATE);

        if (prefs.getBoolean("acra.disable", false))
        {
            acraIsEnabled = false;
        }

        String cbState = acraIsEnabled ?
                getString(R.string.enabled_state) :
                getString(R.string.disabled_state);

        // Checkbox rows are added with 1, and the returned row must contain the R.id.checkbox and
        // R.id.summary views used below.
        final View acraBugReport = addPreferenceRow(
                1,
                getString(R.string.auto_bug_report_title),
                cbState);

        final CheckBox acraCheckBox = (CheckBox)acraBugReport
                .findViewById(R.id.checkbox);
        // The initial state is set before the listener is attached, so showing the screen writes
        // nothing and sends no broadcast.
        acraCheckBox.setChecked(acraIsEnabled);

        acraCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView,
                                    boolean isChecked)
                            {
                                final SharedPreferences.Editor editor = prefs
                                        .edit();
                                // Stored inverted: a checked box writes false, meaning reporting
                                // is not disabled.
                                editor.putBoolean("acra.disable",
                                        isChecked == false);

                                final TextView opStateText = (TextView)
                                acraBugReport
                                        .findViewById(
                                                R.id.summary);

                                if (isChecked)
                                {
                                    opStateText
                                            .setText(
                                                    getString(R.string.enabled_state));
                                }
                                else
                                {
                                    opStateText
                                            .setText(
                                                    getString(R.string.disabled_state));
                                }

                                // commit writes synchronously, so the preference is saved before
                                // any broadcast below is sent.
                                editor.commit();

                                // If the service is not running, nothing is sent and the saved
                                // preference is the only record of the change.
                                if (ActionUtils.isCsServiceRunning(
                                        getActivity()))
                                {
                                    // setPackage limits delivery to receivers in this app. The
                                    // request type 16 and the acraEnabled extra carry the new
                                    // state.
                                    final Intent svcCmdIntent =
                                            new Intent(
                                                    "com.dralera.android.SVC_CMD");

                                    svcCmdIntent.setPackage(
                                            getActivity()
                                                    .getPackageName());

                                    svcCmdIntent
                                            .putExtra(
                                                    "gesture_svc_req_type",
                                                    16);

                                    svcCmdIntent
                                            .putExtra("acraEnabled",
                                                    isChecked);

                                    getActivity()
                                            .sendBroadcast(
                                                    svcCmdIntent);
                                }
                            }
                        });

        // A tap on the row toggles the checkbox, which fires the listener above, so both paths
        // save and broadcast the same way.
        acraBugReport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Simulate a click on the checkbox
                acraCheckBox.setChecked(!acraCheckBox.isChecked());
            }
        });

        // Google Analytics
        boolean googleAnalyticsIsEnabled = prefs.getBoolean("ga.tracking", true);


       // The analytics flag lives in the same preferences file but is not inverted, and it
       // defaults to true when absent.
       cbState = googleAnalyticsIsEnabled ?
                getString(R.string.enabled_state) :
                getString(R.string.disabled_state);

        final View gaTrackingRow = addPreferenceRow(
                1,
                getString(R.string.ga_tracking_title),
                        cbState);

        final CheckBox gaCheckBox = (CheckBox)gaTrackingRow
                .findViewById(R.id.checkbox);
        // Set before the listener, for the same reason as the bug report checkbox.
        gaCheckBox.setChecked(googleAnalyticsIsEnabled);

        gaCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView,
                                    boolean isChecked)
                            {
                            final SharedPreferences.Editor editor =
                                    prefs.edit();
                            // Stored directly: a checked box writes true.
                            editor.putBoolean("ga.tracking", isChecked);

                            final TextView opStateText = (TextView)
                            gaTrackingRow
                                    .findViewById(
                                            R.id.summary);

                            if (isChecked)
                            {
                                opStateText
                                        .setText(
                                                getString(R.string.enabled_state));
                            }
                            else
                            {
                                opStateText
                                        .setText(
                                                getString(R.string.disabled_state));
                            }

                            // After the synchronous commit, the GoogleAnalytics singleton's app
                            // opt-out is set to the opposite of isChecked, so tracking stops or
                            // resumes in this process at once.
                            editor.commit();

                            // disable Google Analytics tracker
                                com.google.android.gms.analytics.GoogleAnalytics.getInstance(PreferencesFragment.this.getContext()).setAppOptOut(!isChecked);

                                // Same broadcast pattern as bug reporting, but with request type
                                // 17 and the googleAnalyticsEnabled extra.
                                if (ActionUtils.isCsServiceRunning(
                                        getActivity()))
                                {
                                    final Intent svcCmdIntent =
                                            new Intent(
                                                    "com.dralera.android.SVC_CMD");

                                svcCmdIntent.setPackage(
                                        getActivity()
                                                .getPackageName());

                                svcCmdIntent
                                        .putExtra(
                                                "gesture_svc_req_type",
                                                17);

                                    svcCmdIntent
                                            .putExtra("googleAnalyticsEnabled",
                                                    isChecked);

                                    getActivity()
                                            .sendBroadcast(
                                                    svcCmdIntent);
                            }

                        }
                    });

            // A tap on the row flips the analytics checkbox and so runs its change listener.
            gaTrackingRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Simulate a click on the checkbox
                    gaCheckBox.setChecked(!gaCheckBox.isChecked());
                }
            });


    }
}

/*
 * Builds a general settings screen as a list of preference rows, each seeded from one
 * integer-keyed snapshot of saved preferences and written back with ActionUtils.savePrefViaService
 * under the same key. Checkbox rows and the sound feedback popup save first; where the setting
 * matters to a running service, they then send a broadcast. That broadcast goes to
 * "com.dralera.android.SVC_CMD", is limited to this package, and carries a numeric request type
 * plus the new value. The four corner rows are kept in cornerViews, so updateCornerButtons can
 * later re-decide, from outside, whether each corner's setting button is usable.
 */
package com.dralera.android.config;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dralera.android.R;
import com.dralera.android.cache.AccessibilityCheck;
import com.dralera.android.cache.ActionUtils;

public final class SettingsFragment extends PrefListFragment {
    /**
     * Current sound feedback mode (0, 1 or 2), shared between the initial summary and the popup
     * listener, which compares against it to detect a real change.
     */
    private int soundFeedbackMode;
    /**
     * While true, clicks on the blacklist row are ignored.
     */
    private boolean navigating;

    /**
     * Index i here, in cornerStateKeys, cornerWriteKeys and cornerViews all describe the same
     * corner row, so the four arrays must keep the same order.
     */
    private int[] cornerTitleIds = new int[]{
            R.string.bl_area_pref_title, R.string.br_area_pref_title,
            R.string.tl_area_pref_title, R.string.tr_area_pref_title
    };

    // Preference keys holding the enabled state of each corner
    private int[] cornerStateKeys = new int[]{6, 7, 4, 5};

    /**
     * Keys written when a corner is toggled; corner i reads cornerStateKeys[i] and writes
     * cornerWriteKeys[i], so for example corner 0 reads and writes key 6, and a toggle only
     * survives a reload while the two arrays match.
     */
    private int[] cornerWriteKeys = new int[]{6, 7, 4, 5};

    /**
     * Filled by onViewCreated; until then every entry is null, which updateCornerButtons relies
     * on.
     */
    private View[] cornerViews = new View[4];

    /**
     * Elapsed-realtime timestamp of the last accepted blacklist click, used to debounce repeated
     * taps.
     */
    private long lastClickTime = 0L;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        (((AppCompatActivity) getActivity())).getSupportActionBar().setTitle(R.string.general_setting_title);
        // Preferences are read once; every row below takes its initial state from this snapshot,
        // using the same integer key it later saves under.
        SparseArray<String> prefs = ActionUtils.loadAllPrefs(getActivity());
        // Black list activity
        addPreferenceRow(0, getString(R.string.blacklist_title), getString(R.string.blacklist_summ)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops clicks within 1000 ms of the last accepted one: last accepted at
                        // 5000, a click at 5600 gives 600 and is ignored, a click at 6100 gives
                        // 1100 and proceeds.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000
                                || navigating) {
                            return;
                        }
                        // Recorded before the permission check, so a click that ends in the
                        // usage-access redirect also starts the 1000 ms window.
                        lastClickTime = SystemClock.elapsedRealtime();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AccessibilityCheck.getInstance();
                            // When usage access is still needed, the user is sent to the system
                            // usage-access settings with an explanatory toast, and the return
                            // keeps the blacklist screen from opening on top.
                            if (AccessibilityCheck.isUsageAccessRequired(getActivity())) {
                                Intent usageAccess = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(usageAccess);
                                Toast.makeText(getActivity(), R.string.usage_access_permission,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Reached on pre-Lollipop devices or once usage access is no longer
                        // required.
                        Intent intent = new Intent(getActivity(), BlackListActivity.class);
                        startActivity(intent);
                    }
                });

        // Haptic feedback
        final View hapticLayout = addPreferenceRow(1, getString(R.string.haptic_feedback_title), null);
        final CheckBox hapticCheckbox = (CheckBox) hapticLayout.findViewById(R.id.checkbox);
        // The resource boolean is passed as the fallback for key 0; the listener is attached only
        // after this call, so seeding the initial state does not save or broadcast anything.
        hapticCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(0),
                getResources().getBoolean(R.bool.pref_haptic_feedback)));
        // Every change, whether from the box itself or from the row click below, saves key 0 and,
        // if the service is running, sends request type 14 with the new value.
        hapticCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActionUtils.savePrefViaService(getActivity(), 0, Boolean.toString(isChecked));
                if (ActionUtils.isCsServiceRunning(getActivity())) {
                    Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                    broadcast.setPackage(getActivity().getPackageName());
                    broadcast.putExtra("gesture_svc_req_type", 14);
                    broadcast.putExtra("hapticFeedback", isChecked);
                    getActivity().sendBroadcast(broadcast);
                }
            }
        });
        // Tapping anywhere on the row flips the box, which routes through the change listener
        // above.
        hapticLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticCheckbox.setChecked(!hapticCheckbox.isChecked());
            }
        });

        // Sound feedback: 0 = none, 1 = gesture start, 2 = gesture start and end
        soundFeedbackMode = ActionUtils.parseIntOrDefault(prefs.get(1), 0);
        // Any stored value other than 0 or 1 shows the start-and-end text, e.g. a stored 5
        // displays like mode 2.
        String soundFeedbackSummary = soundFeedbackMode == 0
                ? getString(R.string.sound_feedback_none)
                : soundFeedbackMode == 1
                ? getString(R.string.sound_feedback_gesture_start)
                : getString(R.string.sound_feedback_gesture_start_end);
        final View soundFeedbackLayout = addPreferenceRow(0, getString(R.string.sound_feedback_title), soundFeedbackSummary);
        // Kept so the popup listener can rewrite the summary in place after a selection.
        final TextView soundFeedbackSummaryView = (TextView) soundFeedbackLayout.findViewById(R.id.summary);
        soundFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup is built and anchored to the tapped row on every click.
                final PopupMenu popup = new PopupMenu(getActivity(), v);
                getActivity().getMenuInflater().inflate(R.menu.menu_sound_feedback, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stays false when the already-active option is picked, so reselecting the
                        // current mode neither saves nor broadcasts.
                        boolean changed = false;
                        // An item id outside these three cases leaves the mode and summary
                        // untouched.
                        switch (item.getItemId()) {
                            case R.id.sound_feedback_none:
                                if (soundFeedbackMode != 0) {
                                    soundFeedbackSummaryView.setText(R.string.sound_feedback_none);
                                    soundFeedbackMode = 0;
                                    changed = true;
                                }
                                break;
                            case R.id.sound_feedback_start:
                                if (soundFeedbackMode != 1) {
                                    soundFeedbackSummaryView.setText(R.string.sound_feedback_gesture_start);
                                    soundFeedbackMode = 1;
                                    changed = true;
                                }
                                break;
                            case R.id.sound_feedback_start_end:
                                if (soundFeedbackMode != 2) {
                                    soundFeedbackSummaryView.setText(R.string.sound_feedback_gesture_start_end);
                                    soundFeedbackMode = 2;
                                    changed = true;
                                }
                                break;
                        }
                        if (changed) {
                            // Mode is stored under key 1 as a decimal string, matching how the
                            // snapshot value is parsed at creation.
                            ActionUtils.savePrefViaService(getActivity(), 1, Integer.toString(soundFeedbackMode));
                            if (ActionUtils.isCsServiceRunning(getActivity())) {
                                Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                                broadcast.setPackage(getActivity().getPackageName());
                                // Request type 15 carries the new mode as an int extra.
                                broadcast.putExtra("gesture_svc_req_type", 15);
                                broadcast.putExtra("soundFeedback", soundFeedbackMode);
                                getActivity().sendBroadcast(broadcast);
                            }
                        }
                        // Every item click is reported as handled, including ones that changed
                        // nothing.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Circle animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This row exists only on Lollipop and later, so on older versions key 17 is neither
            // shown nor written.
            View circleLayout = addPreferenceRow(1, getString(R.string.circle_anim_title), null);
            final CheckBox circleCheckbox = (CheckBox) circleLayout.findViewById(R.id.checkbox);
            circleCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(17),
                    getResources().getBoolean(R.bool.pref_circle_effect)));
            circleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves key 17, then sends request type 18 if the service is running.
                    ActionUtils.savePrefViaService(getActivity(), 17, Boolean.toString(isChecked));
                    if (ActionUtils.isCsServiceRunning(getActivity())) {
                        Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                        broadcast.setPackage(getActivity().getPackageName());
                        broadcast.putExtra("gesture_svc_req_type", 18);
                        broadcast.putExtra("circleAnimation", isChecked);
                        getActivity().sendBroadcast(broadcast);
                    }
                }
            });
            circleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    circleCheckbox.setChecked(!circleCheckbox.isChecked());
                }
            });
        }

        // Start on boot
        View bootLayout = addPreferenceRow(1, getString(R.string.start_on_boot_title), null);
        final CheckBox bootCheckbox = (CheckBox) bootLayout.findViewById(R.id.checkbox);
        // Defaults to off when key 3 has no usable value.
        bootCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(3), false));
        bootCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only saved; unlike the other toggles, no broadcast is sent, so a running service
                // is not told of the change.
                ActionUtils.savePrefViaService(getActivity(), 3, Boolean.toString(isChecked));
            }
        });
        bootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bootCheckbox.setChecked(!bootCheckbox.isChecked());
            }
        });

        // Hide service icon in status bar
        final View statusBarLayout = addPreferenceRow(1, getString(R.string.general_hide_service_icon), null);
        final CheckBox statusCheckbox = (CheckBox) statusBarLayout.findViewById(R.id.checkbox);
        // Defaults to hiding the icon when key 2 has no usable value.
        statusCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(2), true));
        statusCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActionUtils.savePrefViaService(getActivity(), 2, Boolean.toString(isChecked));
                if (ActionUtils.isCsServiceRunning(getActivity())) {
                    Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                    broadcast.setPackage(getActivity().getPackageName());
                    // Request type 6 carries the hide flag to a running service.
                    broadcast.putExtra("gesture_svc_req_type", 6);
                    broadcast.putExtra("hideStatusIcon", isChecked);
                    getActivity().sendBroadcast(broadcast);
                }
            }
        });
        statusBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusCheckbox.setChecked(!statusCheckbox.isChecked());
            }
        });

        // Draw gesture trail
        final View gestureTrailLayout = addPreferenceRow(1, getString(R.string.show_gesture_trail), null);
        final CheckBox gestureTrailCheckbox = (CheckBox) gestureTrailLayout.findViewById(R.id.checkbox);
        // Key 19 falls back to the resource boolean, like haptic feedback.
        gestureTrailCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(19),
                getResources().getBoolean(R.bool.pref_gesture_trail)));
        gestureTrailCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves key 19, then sends request type 19 if the service is running.
                ActionUtils.savePrefViaService(getActivity(), 19, Boolean.toString(isChecked));
                if (ActionUtils.isCsServiceRunning(getActivity())) {
                    Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                    broadcast.setPackage(getActivity().getPackageName());
                    broadcast.putExtra("gesture_svc_req_type", 19);
                    broadcast.putExtra("gestureTrail", isChecked);
                    getActivity().sendBroadcast(broadcast);
                }
            }
        });
        gestureTrailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureTrailCheckbox.setChecked(!gestureTrailCheckbox.isChecked());
            }
        });

        // Corner cells
        addPreferenceRow(3, getString(R.string.triggering_areas_category_title), null);
        for (int i = 0; i < 4; i++) {
            // Each corner row has both a checkbox and a separate setting button; the view is
            // stored so later callbacks and updateCornerButtons can find it.
            cornerViews[i] = addPreferenceRow(2, getString(cornerTitleIds[i]), null);
            final CheckBox cornerCheckbox = (CheckBox) cornerViews[i].findViewById(R.id.checkbox);
            // Corners default to enabled when their key has no usable value.
            cornerCheckbox.setChecked(ActionUtils.parseBoolOrDefault(prefs.get(
                    cornerStateKeys[i]), true));
            final ImageButton cornerButton = (ImageButton) cornerViews[i].findViewById(R.id.setting);
            // Darkens the setting icon with a fixed translucent black multiply filter.
            cornerButton.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
            // The setting button is usable only if the service is running and the corner is
            // checked; otherwise it is disabled and dimmed to 0.26 alpha. The service state is
            // sampled once here and is refreshed later only through updateCornerButtons.
            if (ActionUtils.isCsServiceRunning(getActivity()) && cornerCheckbox.isChecked()) {
                cornerButton.setEnabled(true);
                cornerButton.setAlpha(1.0f);
            } else {
                cornerButton.setEnabled(false);
                cornerButton.setAlpha(0.26f);
            }
            // Copied into finals so each listener keeps its own corner's key and index instead of
            // the loop variable.
            final int cornerWriteKey = cornerWriteKeys[i];
            final int cornerIdx = i;
            cornerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves the corner state, then re-applies the same enable rule using the
                    // service state at the time of the toggle.
                    ActionUtils.savePrefViaService(getActivity(), cornerWriteKey, Boolean.toString(isChecked));
                    // Update enabled state of the corresponding setting button
                    ImageButton settingButton = (ImageButton) cornerViews[cornerIdx].findViewById(R.id.setting);
                    if (ActionUtils.isCsServiceRunning(getActivity()) && cornerCheckbox.isChecked()) {
                        settingButton.setEnabled(true);
                        settingButton.setAlpha(1.0f);
                    } else {
                        settingButton.setEnabled(false);
                        settingButton.setAlpha(0.26f);
                    }
                }
            });
            cornerViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cornerCheckbox.setChecked(!cornerCheckbox.isChecked());
                }
            });

            // Sends request type 9 with the corner index (0 to 3) only while the corner is
            // checked; nothing is saved here.
            cornerViews[i].findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cornerCheckbox.isChecked()) {
                        Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                        broadcast.setPackage(getActivity().getPackageName());
                        broadcast.putExtra("gesture_svc_req_type", 9);
                        broadcast.putExtra("cornerIdx", cornerIdx);
                        getActivity().sendBroadcast(broadcast);
                    }
                }
            });
        }
    }

    /**
     * Re-applies the corner setting-button rule using the caller's service state instead of
     * querying it. Before onViewCreated has run, every entry is null and the call changes nothing.
     */
    public void updateCornerButtons(boolean isServiceRunning) {
        for (int i = 0; i < 4; i++) {
            // Skip corners whose views have not been created
            if (cornerViews[i] == null) {
                continue;
            }
            // The checkbox's current state decides the result, so corners toggled since creation
            // are judged correctly.
            final CheckBox cornerCheckbox = (CheckBox) cornerViews[i].findViewById(R.id.checkbox);
            ImageButton settingButton = (ImageButton) cornerViews[i].findViewById(R.id.setting);
            if (isServiceRunning && cornerCheckbox.isChecked()) {
                settingButton.setEnabled(true);
                settingButton.setAlpha(1.0f);
            } else {
                settingButton.setEnabled(false);
                settingButton.setAlpha(0.26f);
            }
        }
    }
}

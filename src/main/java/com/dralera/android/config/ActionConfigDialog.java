/*
 * Lets the user pick an action type from a spinner, then edit that type's details in a frame
 * rebuilt per type: an app or shortcut chosen in another activity, a menu item, a device setting
 * with a switch, spinner or slider, or a stored batch command. Each editor writes the choice into
 * actionArgs and enables the create button, which hands a CommandItem to the host activity through
 * ActionConfigListener. Volume and brightness sliders change the device live, so the replaced
 * values are saved first and written back when the sub-setting changes or the dialog closes. State
 * comes from the fragment arguments or, after recreation, the saved bundle.
 */
package com.dralera.android.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralera.android.PickShortcutActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AllAppsActivity;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.allApps.ChooseAppActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.OmniLauncherDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Expects the arguments position, actionType, actionArgs, icon and hostActionType; a non-null
 * actionArgs puts the dialog in edit mode, with a delete icon and an update button.
 */
public final class ActionConfigDialog extends android.support.v4.app.DialogFragment {
    /**
     * Callbacks to the host activity. position is the index given in the arguments, -1 when
     * absent. onDismissed runs on every dismissal, after any created, updated or deleted call.
     */
    public interface ActionConfigListener {
        void onActionCreated(CommandItem commandItem);
        void onActionUpdated(int position, CommandItem commandItem);
        void onActionDeleted(int position);
        void onDismissed();
    }

    /**
     * Type id of the action being edited, matched against spinner items by id rather than by
     * position; values outside 0 to 10 in the arguments are reset to 0.
     */
    int actionType;
    private ViewGroup actionFrame;
    /**
     * Serialized details of the action: an intent URI for apps and shortcuts, a menu item id for
     * simple types, or comma-separated fields for device settings and batch commands. null means
     * nothing has been chosen yet.
     */
    String actionArgs;
    /**
     * Type of the command this action belongs to, -1 if not given; 8 removes the batch type from
     * the type menu.
     */
    private int hostActionType;
    /**
     * Index reported back to the listener on update or delete; -1 when not supplied.
     */
    int position;
    /**
     * Set by a touch on the type spinner and cleared once handled, so selection callbacks the
     * spinner fires without a touch, such as during setup, do not rebuild the editor.
     */
    private boolean spinnerTouched;
    private Button createButton;
    /**
     * PNG bytes of a picked shortcut's bitmap; null when the shortcut supplied none.
     */
    byte[] icon;
    private int iconColor;
    /**
     * Sub-setting id for type 3. It is not saved in the bundle, so onCreateDialog recomputes it
     * from the first field of actionArgs; -1 until one is chosen.
     */
    private int devSettingType;
    /**
     * Create button state read back from a saved bundle; only true is applied.
     */
    private boolean buttonEnabled;
    /**
     * 0 when the dialog creates a new action (no actionArgs given), 1 when it edits one; picks the
     * button text, whether delete is shown and which listener call is made.
     */
    int configType;
    ActionConfigListener listener;
    // Setting being previewed: an audio stream type, -1 for brightness, 0 for none
    private int restoreType;
    /**
     * Values captured before a preview starts and read by restoreSystemSettings: savedLevel holds
     * the stream volume or the manual brightness level, savedRingerMode applies only to the ring
     * stream, and the two brightness fields only to brightness.
     */
    private int savedLevel;
    private int savedRingerMode;
    private int savedBrightnessMode;
    private float savedAutoBrightness;

    /**
     * Starts with no sub-setting, no position and no preview active; everything else is filled in
     * by onCreateDialog.
     */
    public ActionConfigDialog() {
        this.devSettingType = -1;
        this.position = -1;
        this.restoreType = 0;
    }

    /**
     * Clears the previous type's choice. restoreType is left alone, so a running preview is still
     * undone on dismissal.
     */
    private void resetActionState() {
        this.actionType = 0;
        this.actionArgs = null;
        this.devSettingType = -1;
        this.icon = null;
    }

    /**
     * Writes back what inflateArgs captured. For the ring stream the ringer mode is put back
     * first; then the volume is written only if it changed, with no flags so no sound or volume UI
     * appears. For brightness the mode, then the adjustment if it was saved, then the manual level
     * are written.
     */
    private void restoreSystemSettings() {
        if (this.restoreType > 0) {
            AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (this.restoreType == AudioManager.STREAM_RING) {
                int mode = ActionUtils.getRingerMode(getActivity());
                if (mode != this.savedRingerMode) {
                    ActionUtils.setRingerModeState(getActivity(), this.savedRingerMode, false);
                }
            }
            if (audioService.getStreamVolume(this.restoreType) != this.savedLevel) {
                audioService.setStreamVolume(this.restoreType, this.savedLevel, 0);
            }
        } else if (this.restoreType == -1) {
            Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            // Mirrors the capture condition in inflateArgs: with automatic mode on API 21+, the
            // adjustment was saved too; the manual level always was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putFloat(getActivity().getContentResolver(), "screen_auto_brightness_adj", savedAutoBrightness);
            }
            Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedLevel);
            // A window brightness of -1 removes any per-window override, so the screen follows the
            // system level just restored.
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            layout.screenBrightness = -1.0f;
            getActivity().getWindow().setAttributes(layout);
        }
        // Reset so later calls, such as the one from onDismiss, do nothing until a new preview is
        // captured.
        this.restoreType = 0;
    }

    /**
     * Builds the argument editor for a device-setting action in actionArgsFrame, replacing any
     * previous one, and seeds it from args. Each editor rewrites actionArgs on change, with the
     * sub-setting id as its first field. Only type 3 gets editors wired here; args must be
     * non-null since it is split on commas.
     */
    private void inflateArgs(int type, final int subType, String args) {
        final SeekBar slider;
        final SwitchCompat toggle;
        final int streamType;
        ViewGroup argsFrame = (ViewGroup) this.actionFrame.findViewById(R.id.actionArgsFrame);
        argsFrame.removeAllViews();
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(ActionMenus.getActionArgsLayout(type, args),
                argsFrame, true);
        String[] argsArray = args.split(",");
        if (type == 3) {
            switch (subType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 11:
                case 12:
                    // Switch sub-settings store the id and a flag, so sub-setting 2 turned on
                    // gives "2,true"; a missing or non-true second field shows the switch off.
                    SwitchCompat sw = (SwitchCompat) contentView.findViewById(R.id.argSwitch);
                    if (argsArray.length >= 2 && "true".equals(argsArray[1])) {
                        sw.setChecked(true);
                    } else {
                        sw.setChecked(false);
                    }
                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ActionConfigDialog.this.actionArgs = Integer.toString(ActionConfigDialog.this.devSettingType) + "," + isChecked;
                            ActionConfigDialog.this.setCreateEnabled(true);
                        }
                    });
                    break;
                case 4:
                    // Ringer mode sub-setting: the spinner lists modes by item id, args are
                    // "4,<mode id>", and a stored field that is not a number falls back to id 0.
                    Spinner spinner = (Spinner) contentView.findViewById(R.id.argSpinner);
                    AppSpinnerAdapter adapter = new AppSpinnerAdapter(getActivity(),
                            R.layout.cs_spinner_type2, R.layout.cs_spinner_type2,
                            ActionMenus.getRingerModeMenuItems(getActivity()));
                    spinner.setAdapter(adapter);
                    int selection = 0;
                    try {
                        selection = Integer.parseInt(argsArray[1]);
                    } catch (NumberFormatException e) {
                        // Ignore, fall through
                    }
                    spinner.setSelection(adapter.getPositionForItemId(selection), false);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            int ringerMode = (int) adapterView.getAdapter().getItemId(pos);
                            ActionConfigDialog.this.actionArgs = Integer.toString(4) + "," + ringerMode;
                            ActionConfigDialog.this.setCreateEnabled(true);
                        }

                        public final void onNothingSelected(AdapterView<?> adapterView) {}
                    });
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Slider sub-settings store subType, progress, max and an optional
                    // auto-brightness flag, for example "7,128,255,true".
                    slider = (SeekBar) contentView.findViewById(R.id.argSlider);
                    toggle = (SwitchCompat) contentView.findViewById(R.id.argSwitch);
                    // Maps the subtype to an audio stream: 8 music, 9 ring, 10 alarm; 7 gets -1,
                    // the same value restoreType uses for brightness.
                    if (subType == 8) {
                        streamType = AudioManager.STREAM_MUSIC;
                    } else if (subType == 9) {
                        streamType = AudioManager.STREAM_RING;
                    } else if (subType == 10) {
                        streamType = AudioManager.STREAM_ALARM;
                    } else {
                        streamType = -1;
                    }
                    // A preview left by the previously shown sub-setting is undone first, so the
                    // values captured below are the device's own and not that preview's.
                    if (this.restoreType != 0) {
                        restoreSystemSettings();
                    }
                    // The volume, and for the ring stream the ringer mode, is captured before
                    // restoreType marks the preview active.
                    if (streamType > 0) {
                        this.savedLevel = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(streamType);
                        this.restoreType = streamType;
                        if (streamType == AudioManager.STREAM_RING) {
                            this.savedRingerMode = ActionUtils.getRingerMode(getActivity());
                        }
                    } else if (streamType == -1) {
                        // The getInt defaults apply only when a setting is absent: automatic for
                        // the mode, 0 for the level.
                        this.savedBrightnessMode = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        // Brightness mode 1 is automatic. On API 21+ in that mode the adjustment
                        // float is saved as well as the manual level, which the toggle can expose.
                        this.savedLevel = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            this.savedAutoBrightness = Settings.System.getFloat(getActivity().getContentResolver(), "screen_auto_brightness_adj", 0.5f);
                        }
                        this.restoreType = streamType;
                    }
                    if (streamType == -1) {
                        // On API 21 and later the switch shows and sets auto brightness, starting
                        // from the saved mode; each change is written to the system at once and
                        // recorded as the fourth args field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            toggle.setVisibility(View.VISIBLE);
                            toggle.setChecked(this.savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Settings.System.putInt(ActionConfigDialog.this.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                    ActionConfigDialog.this.actionArgs = Integer.toString(subType) + "," + slider.getProgress() + "," + slider.getMax() + "," + toggle.isChecked();
                                    ActionConfigDialog.this.setCreateEnabled(true);
                                }
                            });
                        } else {
                            toggle.setVisibility(View.GONE);
                            // Below API 21 there is no switch and brightness is forced to manual,
                            // so the level the slider writes is the one the screen uses; the saved
                            // mode returns on restore.
                            Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                    } else {
                        toggle.setVisibility(View.GONE);
                    }
                    // The listener is cleared before setMax, so any progress change that setMax
                    // causes reaches no listener and nothing is written to the device.
                    slider.setOnSeekBarChangeListener(null);
                    slider.setMax(Integer.parseInt(argsArray[2]));
                    final int streamTypeFinal = streamType;
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Streams get the new volume with FLAG_PLAY_SOUND so the user hears
                            // the level being set.
                            if (streamTypeFinal != -1) {
                                ((AudioManager) ActionConfigDialog.this.getActivity().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(streamTypeFinal, progress, AudioManager.FLAG_PLAY_SOUND);
                            } else if (subType == 7) {
                                int brightnessMode = Settings.System.getInt(ActionConfigDialog.this.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                                // In manual mode, or below API 21, the manual level is written. In
                                // automatic mode progress 0..255 maps onto the adjustment range
                                // -1..1: 0 gives -1, 255 gives 1, 128 gives 256/255 - 1, about
                                // 0.004.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || brightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                                    Settings.System.putInt(ActionConfigDialog.this.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                                    // Clearing the window override makes the newly written system
                                    // level show at once.
                                    WindowManager.LayoutParams layout = ActionConfigDialog.this.getActivity().getWindow().getAttributes();
                                    layout.screenBrightness = -1.0f;
                                    ActionConfigDialog.this.getActivity().getWindow().setAttributes(layout);
                                } else {
                                    Settings.System.putFloat(ActionConfigDialog.this.getActivity().getContentResolver(), "screen_auto_brightness_adj", ((((float) progress) * 2.0f) / 255.0f) - 1.0f);
                                }
                            }
                            // Rebuilt from the bar's current values on every change, so the stored
                            // action matches what is being previewed.
                            ActionConfigDialog.this.actionArgs = Integer.toString(subType) + "," + progress + "," + seekBar.getMax() + "," + toggle.isChecked();
                            ActionConfigDialog.this.setCreateEnabled(true);
                        }

                        public final void onStartTrackingTouch(SeekBar seekBar) {}

                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    // Set after the listener is attached, so when the stored progress differs from
                    // the bar's current one, the preview is applied and actionArgs rebuilt
                    // straight away.
                    slider.setProgress(Integer.parseInt(argsArray[1]));
                    // The fourth field, when present, sets the switch; on API 21 and later a
                    // change of state there also writes the brightness mode through the switch
                    // listener.
                    if (argsArray.length >= 4) {
                        toggle.setChecked(Boolean.parseBoolean(argsArray[3]));
                    }
                    break;
                case 13:
                    // Screen-off timeout sub-setting, built like the ringer mode: args are
                    // "13,<timeout item id>", with id 0 when the stored field is not a number.
                    Spinner offTimeoutSpinner = (Spinner) contentView.findViewById(R.id.argSpinner);
                    AppSpinnerAdapter offTimeoutAdapter = new AppSpinnerAdapter(getActivity(), R.layout.cs_spinner_type2, R.layout.cs_spinner_type2,
                            ActionMenus.getScreenOffTimeoutMenuItems(getActivity()));
                    offTimeoutSpinner.setAdapter(offTimeoutAdapter);
                    int offTimeoutSelection = 0;
                    try {
                        offTimeoutSelection = Integer.parseInt(argsArray[1]);
                    } catch (NumberFormatException e2) {
                        // Ignore, fall through
                    }
                    offTimeoutSpinner.setSelection(offTimeoutAdapter.getPositionForItemId(offTimeoutSelection), false);
                    offTimeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            int number = (int) adapterView.getAdapter().getItemId(pos);
                            ActionConfigDialog.this.actionArgs = Integer.toString(13) + "," + number;
                            ActionConfigDialog.this.setCreateEnabled(true);
                        }

                        public final void onNothingSelected(AdapterView<?> adapterView) {}
                    });
                    break;
            }
        }
    }

    /**
     * Replaces contentFrame's children with the editor for actionType and wires it to update
     * actionArgs. The layout is chosen first and a second switch binds it. Types 2, 4, 5, 7, 9 and
     * 10 share one spinner editor, while type 8 uses the same layout but fills it from stored
     * batch commands.
     */
    private void inflateActionContent(final int actionType, String actionArgs, byte[] icon, ViewGroup contentFrame) {
        int layout = 0;
        contentFrame.removeAllViews();
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (actionType) {
            case 0:
            case 1:
                layout = R.layout.primitive_action_content_app;
                break;
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                layout = R.layout.action_content_simple;
                break;
            case 3:
                layout = R.layout.action_content_dev_settings;
                break;
            case 6:
                layout = R.layout.action_content_batch;
                break;
        }
        View contentView = inflater.inflate(layout, contentFrame, false);
        contentFrame.addView(contentView);
        switch (actionType) {
            case 0:
            case 1:
                ImageView iconView = (ImageView) contentView.findViewById(R.id.icon);
                TextView labelView = (TextView) contentView.findViewById(R.id.title);
                // With args, the URI is parsed and bound as an app, or as a shortcut with the
                // stored icon bytes; a parse failure is reported and a null intent is bound.
                if (actionArgs != null) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(actionArgs, 0);
                    } catch (URISyntaxException e) {
                        ActionUtils.reportException(e, actionArgs);
                    }
                    if (actionType == 0) {
                        ActionUtils.bindIntentView(iconView, null, labelView, intent,
                                AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
                    } else {
                        ActionUtils.bindShortcutView(iconView, null, labelView, intent, icon);
                    }
                } else {
                    // Without args, a placeholder icon and a hint prompt the user to pick an app
                    // or set up a shortcut.
                    iconView.setImageResource(R.drawable.sym_def_app_icon);
                    if (actionType == 0) {
                        labelView.setHint(R.string.choose_app_hint);
                    } else {
                        labelView.setHint(R.string.setup_shortcut_hint);
                    }
                    labelView.setText(null);
                }
                if (actionType == 0) {
                    contentView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            Intent i = new Intent(ActionConfigDialog.this.getActivity(), ChooseAppActivity.class);
                            i.putExtra(AllAppsActivity.EXTRA_REQUEST_TYPE, AllAppsActivity.MODE_CHOOSE);
                            // The 11 here pairs with case 11 of onActivityResult, which stores
                            // the returned intent.
                            ActionConfigDialog.this.startActivityForResult(i, 11);
                        }
                    });
                } else {
                    contentView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            Intent i = new Intent(ActionConfigDialog.this.getActivity(), PickShortcutActivity.class);
                            // The 22 here pairs with case 22 of onActivityResult, which passes
                            // the result to buildShortcutIntent.
                            ActionConfigDialog.this.startActivityForResult(i, 22);
                        }
                    });
                }
                break;
            case 2:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
                Spinner spinner = (Spinner) contentView.findViewById(R.id.actionId);
                AppSpinnerAdapter adapter = new AppSpinnerAdapter(getActivity(),
                        R.layout.action_content_spinner_item, R.layout.action_content_spinner_item,
                        ActionMenus.buildMenuItems(getActivity(), actionType, null, this.iconColor));
                spinner.setAdapter(adapter);
                // Defaults to the first item. A null or non-numeric actionArgs makes
                // Integer.parseInt throw; the first item's id is then stored and create enabled,
                // so a new action of these types can be saved at once.
                int selection = (int) adapter.getItemId(0);
                try {
                    selection = Integer.parseInt(actionArgs);
                } catch (NumberFormatException e2) {
                    this.actionArgs = Integer.toString(selection);
                    setCreateEnabled(true);
                }
                spinner.setSelection(adapter.getPositionForItemId(selection), false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // The item id, not the position, is stored; getPositionForItemId maps it
                        // back when the editor is rebuilt.
                        ActionConfigDialog.this.actionArgs = Integer.toString((int) id);
                        ActionConfigDialog.this.setCreateEnabled(true);
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> adapterView) {}
                });
                break;
            case 3:
                Spinner devSpinner = (Spinner) contentView.findViewById(R.id.actionId);
                AppSpinnerAdapter devAdapter = new AppSpinnerAdapter(getActivity(),
                        R.layout.action_content_spinner_item, R.layout.action_content_spinner_item,
                        ActionMenus.buildMenuItems(getActivity(), actionType, null, this.iconColor));
                devSpinner.setAdapter(devAdapter);
                // devSettingType is -1 only for a new device-setting action. The first sub-setting
                // is then chosen and its default args are built.
                if (this.devSettingType != -1) {
                    devSpinner.setSelection(devAdapter.getPositionForItemId(this.devSettingType), false);
                } else {
                    int itemId = (int) devAdapter.getItemId(0);
                    this.actionArgs = ActionMenus.buildActionArgs(getActivity(), itemId);
                    this.devSettingType = itemId;
                    devSpinner.setSelection(0, false);
                    setCreateEnabled(true);
                }
                devSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        ActionConfigDialog.this.devSettingType = (int) id;
                        ActionConfigDialog.this.actionArgs = ActionMenus.buildActionArgs(ActionConfigDialog.this.getActivity(), (int) id);
                        ActionConfigDialog.this.inflateArgs(3, ActionConfigDialog.this.devSettingType, ActionConfigDialog.this.actionArgs);
                        ActionConfigDialog.this.setCreateEnabled(true);
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> adapterView) {}
                });
                // Builds the argument editor for the current sub-setting; choosing another
                // sub-setting rebuilds it with fresh default args from
                // ActionMenus.buildActionArgs.
                inflateArgs(actionType, this.devSettingType, this.actionArgs);
                break;
            case 8:
                // Offers the stored batch commands, the rows of gestureCmds whose actionType is 8.
                // Args are "<row id>,<label>".
                Cursor c = OmniLauncherDatabase.getInstance(getActivity().getApplicationContext()).getReadableDatabase().
                        query("gestureCmds", new String[]{"_id", "gestureCode", "actionType", "privilege", "actionArgs", "icon"}, "actionType = 8", null, null, null, null);
                Spinner batchSpinner = (Spinner) contentView.findViewById(R.id.actionId);
                // With no rows the spinner is hidden, an empty view shown, and create is not
                // enabled here.
                if (c == null || c.getCount() <= 0) {
                    batchSpinner.setVisibility(View.GONE);
                    contentView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                } else {
                    AppSpinnerAdapter batchSpinnerAdapter = new AppSpinnerAdapter(getActivity(),
                            R.layout.cs_spinner_type2, R.layout.cs_spinner_type2,
                            ActionMenus.buildMenuItems(getActivity(), actionType, c, this.iconColor));
                    batchSpinner.setAdapter(batchSpinnerAdapter);
                    // A new action takes the first row. For an existing one the first args field
                    // selects the row, and a non-numeric field falls back to the first row's id
                    // and label.
                    int batchId = (int) batchSpinnerAdapter.getItemId(0);
                    String label = batchSpinnerAdapter.getItemAt(0).label;
                    if (actionArgs != null) {
                        String[] argsArray = actionArgs.split(",");
                        try {
                            batchId = Integer.parseInt(argsArray[0]);
                        } catch (NumberFormatException e3) {
                            this.actionArgs = Integer.toString(batchId) + "," + label;
                            setCreateEnabled(true);
                        }
                        batchSpinner.setSelection(batchSpinnerAdapter.getPositionForItemId(batchId), false);
                    } else {
                        this.actionArgs = Integer.toString(batchId) + "," + label;
                        batchSpinner.setSelection(0);
                        setCreateEnabled(true);
                    }
                    batchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            long itemId = adapterView.getAdapter().getItemId(position);
                            AppItem item = (AppItem) adapterView.getAdapter().getItem(position);
                            ActionConfigDialog.this.actionArgs = Integer.toString((int) itemId) + "," + item.label;
                            ActionConfigDialog.this.setCreateEnabled(true);
                        }

                        @Override
                        public final void onNothingSelected(AdapterView<?> adapterView) {}
                    });
                }
                // Closed only after the menu items have been built from it.
                if (c != null) {
                    c.close();
                }
                break;
        }
    }

    /**
     * Turns a shortcut picker result into the intent to store. Returns null, changing nothing,
     * when no shortcut intent is present; otherwise fills a missing title from the target
     * activity's label, keeps the icon bitmap as PNG bytes in icon and sets actionArgs to the
     * intent's URI.
     */
    private Intent buildShortcutIntent(Intent data) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            return null;
        }
        String title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (title == null) {
            // Fall back to the label of the target activity
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                title = packageManager.getActivityInfo(intent.getComponent(), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (bitmap != null) {
            Bitmap b = (Bitmap) bitmap;
            if (b != null) {
                // The buffer starts at four bytes per pixel, the uncompressed size; a failed write
                // leaves icon null. The bitmap is recycled afterwards, so nothing may draw it
                // later.
                ByteArrayOutputStream out = new ByteArrayOutputStream(b.getWidth() * b.getHeight() * 4);
                try {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    this.icon = out.toByteArray();
                } catch (IOException e2) {
                    this.icon = null;
                }
                b.recycle();
            }
        } else {
            this.icon = null;
        }
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        }
        // Kept as two string extras, a form toUri can encode, since a parcelable extra is not
        // written into the URI.
        Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (iconResource != null) {
            intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE_PKG_NAME", iconResource.packageName);
            intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE_RES_NAME", iconResource.resourceName);
        }
        // A privileged call action is replaced by the plain call action, and the rewrite is logged
        // through reportException.
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_CALL);
            ActionUtils.reportException(new Exception(), "intent patched");
        }
        this.actionArgs = intent.toUri(0);
        return intent;
    }

    /**
     * Does nothing while createButton is not yet assigned.
     */
    private void setCreateEnabled(boolean enabled) {
        if (this.createButton != null) {
            this.createButton.setEnabled(enabled);
        }
    }

    @Override
    public final void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            View contentView = getDialog().findViewById(R.id.action);
            ImageView iconView = (ImageView) contentView.findViewById(R.id.icon);
            TextView titleView = (TextView) contentView.findViewById(R.id.title);
            switch (reqCode) {
                case 11:
                    this.actionArgs = data.toUri(0);
                    ActionUtils.bindIntentView(iconView, null, titleView, data,
                            AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
                    setCreateEnabled(true);
                    return;
                case 22:
                    // A null result means the shortcut carried no intent, so the previous choice
                    // stays.
                    Intent shortcutIntent = buildShortcutIntent(data);
                    if (shortcutIntent == null) {
                        return;
                    }
                    this.actionArgs = shortcutIntent.toUri(0);
                    ActionUtils.bindShortcutView(iconView, null, titleView, shortcutIntent, this.icon);
                    setCreateEnabled(true);
                    break;
            }
        } else if (this.actionArgs == null) {
            setCreateEnabled(false);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (ActionConfigListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // First creation reads the arguments with defaults; recreation reads the keys written by
        // onSaveInstanceState, which also carry configType and the button state.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            this.position = args.getInt("position", -1);
            this.actionType = args.getInt("actionType", 0);
            this.actionArgs = args.getString("actionArgs");
            this.icon = args.getByteArray("icon");
            this.hostActionType = args.getInt("hostActionType", -1);
            // Whether args were given alone decides create versus edit mode.
            this.configType = this.actionArgs != null ? 1 :0;
            // Out-of-range types fall back to type 0 with no args, icon or sub-setting.
            if (this.actionType < 0 || this.actionType > 10) {
                resetActionState();
            }
        } else {
            this.position = savedInstanceState.getInt("position");
            this.actionType = savedInstanceState.getInt("actionType");
            this.actionArgs = savedInstanceState.getString("actionArgs");
            this.hostActionType = savedInstanceState.getInt("hostActionType");
            this.icon = savedInstanceState.getByteArray("icon");
            this.configType = savedInstanceState.getInt("actionConfigType");
            this.buttonEnabled = savedInstanceState.getBoolean("btnEnableState");
        }
        this.iconColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.iconColorFilterLight);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater =
                LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.primitive_cmd_config, null);
        this.actionFrame = (ViewGroup) contentView.findViewById(R.id.action_frame);
        Spinner spinner = (Spinner) contentView.findViewById(R.id.actionType);
        ArrayList<AppItem> menuItems;
        if (this.hostActionType == 8) {
            // Batch commands cannot contain other batch commands
            Context context = getActivity();
            menuItems = new ArrayList<>();
            menuItems.add(new AppItem(0, context.getString(R.string.action_type_application)));
            menuItems.add(new AppItem(1, context.getString(R.string.action_type_shortcut)));
            menuItems.add(new AppItem(2, context.getString(R.string.action_type_toggle_switch)));
            menuItems.add(new AppItem(3, context.getString(R.string.action_type_device_setting)));
            menuItems.add(new AppItem(9, context.getString(R.string.action_type_pim)));
            if (ActionMenus.resolveFacebookShare(context) != null || ActionMenus.resolveTwitterShare(context) != null
                    || ActionMenus.resolveGooglePlusShare(context) != null) {
                menuItems.add(new AppItem(10, context.getString(R.string.action_type_social_network)));
            }
            menuItems.add(new AppItem(4, context.getString(R.string.action_type_media_ctrl)));
            menuItems.add(new AppItem(5, context.getString(R.string.action_type_utility)));
        } else {
            Context context = getActivity();
            menuItems = new ArrayList<>();
            menuItems.add(new AppItem(0, context.getString(R.string.action_type_application)));
            menuItems.add(new AppItem(1, context.getString(R.string.action_type_shortcut)));
            menuItems.add(new AppItem(2, context.getString(R.string.action_type_toggle_switch)));
            menuItems.add(new AppItem(3, context.getString(R.string.action_type_device_setting)));
            menuItems.add(new AppItem(9, context.getString(R.string.action_type_pim)));
            if (ActionMenus.resolveFacebookShare(context) != null || ActionMenus.resolveTwitterShare(context) != null
                    || ActionMenus.resolveGooglePlusShare(context) != null) {
                menuItems.add(new AppItem(10, context.getString(R.string.action_type_social_network)));
            }
            menuItems.add(new AppItem(4, context.getString(R.string.action_type_media_ctrl)));
            menuItems.add(new AppItem(5, context.getString(R.string.action_type_utility)));
            menuItems.add(new AppItem(8, context.getString(R.string.action_type_batch_cmds)));
        }
        // Menu order differs from the type ids, so selection goes through getPositionForItemId.
        // The social network type is listed only when at least one of the three share targets
        // resolves.
        AppSpinnerAdapter appSpinnerAdapter = new AppSpinnerAdapter(getActivity(),
                R.layout.cs_spinner_type1, R.layout.cs_spinner_dropdown_type1, menuItems);
        spinner.setAdapter(appSpinnerAdapter);
        // Takes the sub-setting from the first args field, with 0 when that field is not a number;
        // type 3 needs non-null args here.
        if (this.actionType == 3) {
            String[] argsArray = this.actionArgs.split(",");
            try {
                this.devSettingType = Integer.parseInt(argsArray[0]);
            } catch (NumberFormatException e) {
                this.devSettingType = 0;
            }
        }
        spinner.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent ev) {
                ActionConfigDialog.this.spinnerTouched = true;
                return false;
            }
        });
        // The initial selection is made without animation; onItemSelected still ignores any
        // callback unless spinnerTouched is set.
        spinner.setSelection(appSpinnerAdapter.getPositionForItemId(this.actionType), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (ActionConfigDialog.this.spinnerTouched) {
                    // Switching type discards the previous type's args, icon and sub-setting
                    // before the new editor is built, which enables the button again where the
                    // type has a default.
                    ActionConfigDialog.this.resetActionState();
                    ActionConfigDialog.this.setCreateEnabled(false);
                    ActionConfigDialog.this.actionType = (int) id;
                    ActionConfigDialog.this.inflateActionContent(ActionConfigDialog.this.actionType, ActionConfigDialog.this.actionArgs, null, ActionConfigDialog.this.actionFrame);
                    ActionConfigDialog.this.spinnerTouched = false;
                }
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {}
        });
        this.createButton = (Button) contentView.findViewById(R.id.create);
        ImageView del = (ImageView) contentView.findViewById(R.id.del);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancel);
        // Create mode hides delete. Edit mode tints a mutated copy of the delete icon, so the
        // filter does not reach other users of the same drawable, and shows it.
        if (this.configType == 0) {
            del.setVisibility(View.GONE);
            this.createButton.setText(getString(R.string.action_cfg_btn_create_str));
        } else {
            Drawable icon = del.getDrawable();
            icon.mutate();
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.MULTIPLY);
            del.setVisibility(View.VISIBLE);
            this.createButton.setText(getString(R.string.action_cfg_btn_update_str));
            del.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ActionConfigDialog.this.listener.onActionDeleted(ActionConfigDialog.this.position);
                    ActionConfigDialog.this.dismiss();
                }
            });
        }
        // Both paths pass the same CommandItem; only the listener method differs. dismiss then
        // runs onDismiss, which undoes any preview, so a chosen volume or brightness lives only in
        // the args, not on the device.
        this.createButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                CommandItem commandItem;
                if (ActionConfigDialog.this.configType == 0) {
                    commandItem = new CommandItem(ActionConfigDialog.this.actionType, ActionConfigDialog.this.actionArgs, ActionConfigDialog.this.icon);
                    ActionConfigDialog.this.listener.onActionCreated(commandItem);
                } else {
                    commandItem = new CommandItem(ActionConfigDialog.this.actionType, ActionConfigDialog.this.actionArgs, ActionConfigDialog.this.icon);
                    ActionConfigDialog.this.listener.onActionUpdated(ActionConfigDialog.this.position, commandItem);
                }
                ActionConfigDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                ActionConfigDialog.this.dismiss();
            }
        });
        // Only a saved enabled state is applied; otherwise the button keeps its layout state until
        // an editor enables it.
        if (this.buttonEnabled) {
            this.createButton.setEnabled(true);
        }
        // Built last, after createButton is assigned, so the defaults picked for a new action can
        // enable it.
        inflateActionContent(this.actionType, this.actionArgs, this.icon, this.actionFrame);
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", this.position);
        outState.putInt("actionType", this.actionType);
        outState.putString("actionArgs", this.actionArgs);
        outState.putInt("hostActionType", this.hostActionType);
        if (this.icon != null) {
            outState.putByteArray("icon", this.icon);
        }
        outState.putInt("actionConfigType", this.configType);
        // true only when the button exists and is enabled.
        boolean enabled = (this.createButton == null || !this.createButton.isEnabled()) ? false : true;
        outState.putBoolean("btnEnableState", enabled);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.restoreType != 0) {
            restoreSystemSettings();
        }
        this.listener.onDismissed();
    }
}

/*
 * Adapts the system screen-off timeout to the slider model. Each slider position maps through
 * toMillis to a fixed timeout, which setBrightness writes to system settings and formatBrightness
 * labels as minutes and seconds. The brightness-only parts of the model (auto toggle, auto mode,
 * screen brightness control) are all reported off.
 */
package com.dralera.android.hud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class ScreenTimeoutSlider implements QuickSliderView.BrightnessModel {
    /**
     * Highest slider position. Before Android M it is 7, which reaches the default branch of
     * toMillis and so the never-sleep value. From M on the slider stops at 6, which is 30 minutes.
     */
    private static final int sliderSteps;
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) sliderSteps = 7;
        else sliderSteps = 6/* Excluding NEVER_SLEEP time interval*/;
    }

    private Context context;

    public ScreenTimeoutSlider(Context c) {
        context = c;
    }

    /**
     * Maps a position to a timeout in milliseconds. For example, 3 gives 120000 (two minutes), and
     * 6 gives 1800000, shown as 30:00. Any position outside 0 to 6 gives Integer.MAX_VALUE.
     */
    private static int toMillis(int value) {
        switch (value) {
            case 0:
                return 15000;
            case 1:
                return 30000;
            case 2:
                return 60000;
            case 3:
                return 120000;
            case 4:
                return 300000;
            case 5:
                return 600000;
            case 6:
                return 1800000;
            default:
                return Integer.MAX_VALUE;
        }
    }

    @Override
    public final void setBrightness(int position) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, toMillis(position));
    }

    @Override
    public final void setAutoBrightness(boolean auto) {

    }

    @Override
    public final int getBrightness() {
        return ActionUtils.getScreenTimeoutLevel(context);
    }

    @Override
    public final boolean isAutoBrightness() {
        return false;
    }

    @Override
    public final int getMaxBrightness() {
        return sliderSteps;
    }

    @Override
    public final String formatBrightness(int position) {
        int millis = toMillis(position);
        // The never-sleep value gets a text label from resources, because mm:ss cannot show it.
        if (millis == Integer.MAX_VALUE) {
            return context.getString(R.string.screen_off_timeout_never_str);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        // A duration, not a time of day: formatted in UTC, no zone offset shifts its minutes.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(millis);
    }

    @Override
    public final boolean hasAutoToggle() {
        return false;
    }

    @Override
    public final boolean isScreenBrightnessControl() {
        return false;
    }
}

/*
 * Adapts one audio stream's volume to the slider model. Positions are raw volume steps from 0 to
 * the stream's maximum, read and written through AudioManager, and the model's auto toggle is
 * reused as mute.
 */
package com.dralera.android.hud;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public final class VolumeSlider implements QuickSliderView.BrightnessModel {
    Context context;
    int lastVolume = -1;
    int streamType;
    /**
     * Holds the mute state as last set through setAutoBrightness. It starts false and is never
     * read back from AudioManager.
     */
    boolean muted;

    public VolumeSlider(Context context, int streamType) {
        this.context = context;
        this.streamType = streamType;
    }

    @Override
    public void setBrightness(int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // FLAG_PLAY_SOUND asks the system to play a feedback tone at the new level.
        audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    public void setAutoBrightness(boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // From Android M on, muting goes through adjustStreamVolume with ADJUST_MUTE or
        // ADJUST_UNMUTE. Older releases use setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(streamType,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
        else audioManager.setStreamMute(streamType, mute);
        this.muted = mute;
    }

    @Override
    public boolean isAutoBrightness() {
        return muted;
    }

    @Override
    public int getBrightness() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(streamType);
    }

    @Override
    public int getMaxBrightness() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(streamType);
    }

    @Override
    public String formatBrightness(int volume) {
        // Integer division truncates the percentage. For example, volume 7 of a maximum of 15
        // gives 700 / 15 = 46, shown as 46%.
        int percent = volume * 100 / getMaxBrightness();
        return percent + "%";
    }

    @Override
    public boolean hasAutoToggle() {
        return false;
    }

    @Override
    public boolean isScreenBrightnessControl() {
        return false;
    }
}

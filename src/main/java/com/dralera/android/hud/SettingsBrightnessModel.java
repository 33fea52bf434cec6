/*
 * Backs the slider with Android system settings, reading and writing screen brightness and
 * brightness mode on a 0 to 255 scale. From Lollipop on, automatic mode maps the slider to the
 * "screen_auto_brightness_adj" float instead of the brightness value. Before Lollipop, moving the
 * slider switches the mode to manual first. Writing these settings needs the write-settings
 * permission.
 */
package com.dralera.android.hud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**Sets the screen brightness. This directly adjusts the values in the system settings.
 * @see android.provider.Settings.System#SCREEN_BRIGHTNESS
 * @see android.provider.Settings.System#SCREEN_BRIGHTNESS_MODE */
public final class SettingsBrightnessModel implements QuickSliderView.BrightnessModel{
  private Context context;

  public SettingsBrightnessModel(Context context){
    this.context = context;
  }

  @Override
  public void setBrightness(int progress){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      if(isAutoBrightness()){
        // Maps 0 to 255 onto -1 to 1: 0 gives -1, 255 gives 1, and 128 gives about 0.004.
        Settings.System.putFloat(context.getContentResolver(),
                "screen_auto_brightness_adj",
                ((progress*2f/255f) - 1f));
      } else {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
      }
    } else {
      // Switching to manual first lets the written brightness take effect.
      if(isAutoBrightness()){
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      }
      Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
    }
  }

  @Override
  public void setAutoBrightness(boolean autoBrightness){
    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
        autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
  }

  @Override
  public boolean isAutoBrightness(){
    // If the mode setting is missing, it counts as manual.
    return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) 
        == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
  }

  @Override
  public int getBrightness(){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      // The inverse of setBrightness: an adjustment of 0, or a missing one, gives (0+1)*255/2 =
      // 127.5, cast to 127.
      return isAutoBrightness() 
          ? (int) ((Settings.System.getFloat(context.getContentResolver(),
            "screen_auto_brightness_adj",
            0f)+1f) * 255f / 2f)
          : Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    } else {
      return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }
  }

  @Override
  public String formatBrightness(int progress){

    // Integer percent: 127 gives 12700/255 = 49, shown as "49%", and 255 gives "100%".
    return (progress * 100 / 255)+"%";
  }

  @Override
  public int getMaxBrightness(){
    // 255 is the top of the scale that setBrightness and formatBrightness assume.
    return 255;
  }

  @Override
  public boolean hasAutoToggle(){
    return true;
  }

  @Override
  public boolean isScreenBrightnessControl(){
    // Returning true makes the slider restyle the card and set the HUD window's brightness too.
    return true;
  }
}

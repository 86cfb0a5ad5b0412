package com.evtatec.iink.ext;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evtatec.calculator.R;

/**
 * User settings that are also engine configuration keys (their preference key names the engine
 * key they are pushed to).
 */
public final class ConfigurationExt
{
  private ConfigurationExt()
  {
  }

  /**
   * The preference keys restored into the engine configuration: decimals shown, approximation,
   * angle unit and fraction mode.
   */
  @NonNull
  public static String[] getAllUserSettingsKeys(@NonNull Context context)
  {
    return new String[] {
        context.getString(R.string.pref_decimals_shown_key),
        context.getString(R.string.pref_approximation_key),
        context.getString(R.string.pref_angle_unit_key),
        context.getString(R.string.pref_fraction_mode_key)
    };
  }
}

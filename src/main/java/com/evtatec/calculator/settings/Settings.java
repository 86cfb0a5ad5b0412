/*
 * Reads and writes the calculator's user settings in the default SharedPreferences and mirrors
 * some of them into the recognition engine's configuration. Getters fall back to defaults from
 * resources. Most setters save the preference first, then copy the value into the engine only when
 * one is present. The list of available notations is guarded by the lock on this.
 * getCurrentFractionMode uses that list to accept the saved fraction mode, keep the engine's mode,
 * or pick a fallback. setApplicationSettings pushes a fixed set of engine options, and static
 * helpers reset every preference and track the consent flag.
 */
package com.evtatec.calculator.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.evtatec.calculator.R;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Settings
{
  public static final String CALCULATOR_CONF_NAME = "Calculator";
  public static final String CALCULATOR_NO_MIDDLE_DOT_CONF_NAME = "Calculator-no-middle-dot";

  /**
   * Unlike the other keys, this one is a literal rather than a string resource.
   */
  private static final String USER_CONSENT_WAS_SHOWN_KEY = "USER_CONSENT_WAS_SHOWN";

  /**
   * These constants are written to the engine only by setApplicationSettings.
   */
  private static final boolean CALCULATOR_ENABLE_MERGELINE = true;
  private static final boolean CALCULATOR_ENABLE_OVERWRITE = true;
  private static final boolean CALCULATOR_ENABLE_ANIMATIONS = true;
  private static final boolean CALCULATOR_IMPORT_JIIX_FORCE_CLEAR = false;
  private static final float CALCULATOR_SQRT_BAR_SCALE_VALUE = 2.5f;
  private static final boolean CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE = false;
  private static final boolean CALCULATOR_REJECT_LONG_STROKE = false;
  private static final boolean CALCULATOR_REJECT_SHORT_STROKE = false;

  @NonNull
  private final Context mContext;

  @NonNull
  private final SharedPreferences mPreferences;

  /**
   * The engine may be absent, and each method that uses it returns early or skips engine reads in
   * that case.
   */
  @NonNull
  private final Optional2<Engine> mEngine;

  /**
   * After construction, every read and write of this list happens under the lock on this;
   * updateAvailableNotations can replace the whole list object.
   */
  @NonNull
  private List<String> mAvailableNotations;

  public Settings(@NonNull Context context, @NonNull Optional2<Engine> engine)
  {
    mContext = context;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    mEngine = engine;
    // Starts empty, so no notation counts as available until updateAvailableNotations is called.
    mAvailableNotations = new ArrayList<>();
  }

  public static boolean isUnitDegreeByDefault()
  {
    return true;
  }

  @NonNull
  public String getFractionModeLabel()
  {
    String fractionMode = getCurrentFractionMode();
    Engine engine = mEngine.get();
    // A null mode keeps the engine's current notation, so the label shows that one.
    if (fractionMode == null && engine != null)
    {
      fractionMode = engine.getConfiguration().getString(mContext.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode());
    }
    // TextUtils.isEmpty also covers null, which happens when the mode is null and no engine is
    // present.
    if (TextUtils.isEmpty(fractionMode))
    {
      return getDefaultFractionModeLabel();
    }
    switch (fractionMode)
    {
      case "mixed":
        return mContext.getString(R.string.pref_mode_mixed_label);

      case "rational":
        return mContext.getString(R.string.pref_mode_rational_label);

      case "decimal":
        return mContext.getString(R.string.pref_mode_decimal_label);

      // Any value other than the three known modes falls back to the decimal label.
      default:
        return getDefaultFractionModeLabel();
    }
  }

  @NonNull
  private String getDefaultFractionModeLabel()
  {
    return mContext.getString(R.string.pref_mode_decimal_label);
  }

  private static boolean getDefaultAutomaticCalculation(@NonNull Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultAutomaticCalculation);
  }

  private static boolean getDefaultUsePenValue(@NonNull Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultUsePen);
  }

  private static boolean getDefaultMiddleDotValue(@NonNull Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultMiddleDot);
  }

  private static boolean getDefaultAppAnalytics(@NonNull Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultAppAnalytics);
  }

  private static boolean getDefaultCrashAnalytics(@NonNull Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultCrashReports);
  }

  private static String getDefaultFractionMode()
  {
    return "decimal";
  }

  @NonNull
  @Deprecated
  public SharedPreferences getPreferences()
  {
    return mPreferences;
  }

  public boolean getAutoCalculate()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(mContext));
  }

  @NonNull
  public String getApproximation()
  {
    // The stored value is an index string into the approximation names array, not the displayed
    // name.
    return mPreferences.getString(mContext.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(mContext));
  }

  @NonNull
  public String getDecimalsNumber()
  {
    return mPreferences.getString(mContext.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(mContext));
  }

  public boolean getUsePen()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(mContext));
  }

  public boolean isPalmRejectionEnabled()
  {
    return true;
  }

  public boolean isPalmRejectionLeftHanded()
  {
    // The stored index string is parsed and used to look up a name; for example, "1" gives true
    // only if the second palm rejection name equals the left-handed label. A non-numeric value
    // throws NumberFormatException.
    int palmRejectionIndex = Integer.parseInt(mPreferences.getString(mContext.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(mContext)));
    return mContext.getResources().getStringArray(R.array.palmRejectionNames)[palmRejectionIndex].equals(mContext.getString(R.string.pref_palm_rejection_left));
  }

  public boolean getMiddleDot()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(mContext));
  }

  public void setMiddleDot(boolean value)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_middle_dot_key), value).apply();
  }

  public boolean isTruncatedApproximationIndex(int index)
  {
    Resources resources = mContext.getResources();
    // index must be within the approximation names array, or the lookup throws.
    return resources.getStringArray(R.array.approximationNames)[index].equals(resources.getString(R.string.pref_approximation_truncated));
  }

  @NonNull
  public static String getDefaultApproximationIndex(@NonNull Context context)
  {
    return context.getResources().getString(R.string.pref_defaultApproximationIndex);
  }

  @NonNull
  public static String getDefaultApproximationValue(@NonNull Context context)
  {
    // Resolves the default name by parsing the default index and looking it up in the names array.
    int index = Integer.parseInt(getDefaultApproximationIndex(context));
    return context.getResources().getStringArray(R.array.approximationNames)[index];
  }

  @NonNull
  public static String getDefaultDecimalsIndex(@NonNull Context context)
  {
    return context.getResources().getString(R.string.pref_defaultDecimalsIndex);
  }

  @NonNull
  public static String getDefaultDecimalsValue(@NonNull Context context)
  {
    int index = Integer.parseInt(getDefaultDecimalsIndex(context));
    return context.getResources().getStringArray(R.array.decimalsNames)[index];
  }

  @NonNull
  public static String getDefaultPalmRejectionIndex(@NonNull Context context)
  {
    return context.getResources().getString(R.string.pref_defaultPalmRejectionIndex);
  }

  @NonNull
  public String getCurrentFractionMode()
  {
    // Returns the saved notation when it is available. It returns null when the saved notation is
    // not available but the engine's current one is, so the engine keeps its mode. Otherwise it
    // picks a fallback based on the engine's current notation.
    Engine engine = mEngine.get();
    String currentNotation;
    if (engine != null)
    {
      currentNotation = engine.getConfiguration().getString(mContext.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode());
    }
    else
    {
      currentNotation = getDefaultFractionMode();
    }
    String selectedNotation = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.pref_fraction_mode_key), "decimal");
    boolean isRequestedNotationSupported;
    boolean isCurrentNotationSupported;
    // Both checks are taken under one lock, so they see the same list.
    synchronized (this)
    {
      isRequestedNotationSupported = mAvailableNotations.contains(selectedNotation);
      isCurrentNotationSupported = mAvailableNotations.contains(currentNotation);
    }
    boolean isRationalAvailable = isRationalNotationAvailable();
    boolean isMixedAvailable = isMixedNotationAvailable();
    // Example: available ["rational"], saved "mixed", engine "decimal". Neither is available,
    // mixed is missing, so "rational" is chosen. With available ["decimal"] and engine "decimal",
    // the result is null instead.
    if (!isRequestedNotationSupported)
    {
      // Saved notation is not supported
      if (!isCurrentNotationSupported)
      {
        // Current notation is not supported
        // Go to the fallback notation
        switch (currentNotation)
        {
          case "mixed":
            if (isRationalAvailable)
            {
              selectedNotation = "rational";
            }
            else
            {
              selectedNotation = "decimal";
            }
            break;

          case "rational":
            if (isMixedAvailable)
            {
              selectedNotation = "mixed";
            }
            else
            {
              selectedNotation = "decimal";
            }
            break;

          case "decimal":
            if (isMixedAvailable)
            {
              selectedNotation = "mixed";
            }
            else
            {
              selectedNotation = "rational";
            }
            break;

          default:
            // Reached when the engine reports a notation other than the three handled ones.
            throw new IllegalArgumentException("Invalid notation " + currentNotation);
        }
      }
      else
      {
        // Keep Engine notation unchanged
        selectedNotation = null;
      }
    }
    return selectedNotation;
  }

  public void setFractionMode(@NonNull String fractionMode)
  {
    // The preference is written even with no engine; only the engine copy is skipped.
    mPreferences.edit().putString(mContext.getString(R.string.pref_fraction_mode_key), fractionMode).apply();

    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    engine.getConfiguration().setString(mContext.getString(R.string.pref_fraction_mode_key), fractionMode);
  }

  public void setAngleUnit(boolean isDegree)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_angle_unit_key), isDegree).apply();

    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    // The preference stores a boolean, while the engine takes the strings "deg" or "rad".
    engine.getConfiguration().setString(mContext.getString(R.string.pref_angle_unit_key), isDegree ? "deg" : "rad");
  }

  /**
   * Writes only to the engine and leaves the stored preference unchanged.
   */
  public void setApproximation(boolean approximationTruncate)
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    engine.getConfiguration().setString(mContext.getString(R.string.pref_approximation_key), approximationTruncate ? "truncate" : "half up");
  }

  /**
   * Like setApproximation, this touches only the engine, setting the count as a number value.
   */
  public void setDecimalCount(int decimalCount)
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    engine.getConfiguration().setNumber(mContext.getString(R.string.pref_decimals_shown_key), decimalCount);
  }

  @NonNull
  private String getConfDir()
  {
    // Builds a zip URI into the app's own package file, ending at its assets/conf folder.
    return "zip://" + mContext.getPackageCodePath() + "!/assets/conf";
  }

  /**
   * Does nothing without an engine. Each option below is a fixed value, independent of user
   * preferences.
   */
  public void setApplicationSettings()
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration conf = engine.getConfiguration();

    // Merge lines
    conf.setBoolean("math.solver.enable-merge-lines", CALCULATOR_ENABLE_MERGELINE);

    // Undo / Redo
    conf.setString("math.undo-redo.mode", "session");

    // Solver options: keep only numeric solver
    conf.setString("math.solver.options", "numeric");

    // Enable overwrite
    conf.setBoolean("math.enable-overwrite", CALCULATOR_ENABLE_OVERWRITE);

    // Enables animations
    conf.setBoolean("math.convert.animate", CALCULATOR_ENABLE_ANIMATIONS);

    // Prevents force clear when importing JIIX data
    conf.setBoolean("import.jiix.force-clear", CALCULATOR_IMPORT_JIIX_FORCE_CLEAR);

    // Square root bar scale
    conf.setNumber("renderer.sqrt.bar-scale", CALCULATOR_SQRT_BAR_SCALE_VALUE);

    // Enables / Disables conversion on stylesheet change
    conf.setBoolean("convert.force.on-stylesheet-change", CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE);

    // Enables / Disables long stroke rejection
    conf.setBoolean("math.reject.long-stroke", CALCULATOR_REJECT_LONG_STROKE);

    // Enables / Disables short stroke rejection
    conf.setBoolean("math.reject.short-stroke", CALCULATOR_REJECT_SHORT_STROKE);

    // Configuration files are searched under the assets directory
    conf.setStringArray("configuration-manager.search-path", new String[]{getConfDir()});
  }

  public static void resetDefaults(@NonNull Context context)
  {
    // Resets everything and marks the consent as not yet done.
    resetDefaults(context, false);
  }

  public static void resetDefaults(@NonNull Context context, boolean isUserConsentDone)
  {
    // All defaults are batched in one editor and written together by commit below.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString(context.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode())
      .putBoolean(context.getString(R.string.pref_angle_unit_key), isUnitDegreeByDefault())
      .putBoolean(context.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(context))
      .putString(context.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(context))
      .putString(context.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(context))
      .putBoolean(context.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(context))
      .putBoolean(context.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(context))
      .putString(context.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(context))
      .putBoolean(context.getString(R.string.pref_app_analytics_key), getDefaultAppAnalytics(context))
      .putBoolean(context.getString(R.string.pref_crash_reports_key), getDefaultCrashAnalytics(context));
    // The consent flag is written through its own editor, so it is saved separately from the
    // batched defaults.
    setUserConsentDone(context, isUserConsentDone);
    // commit writes synchronously, so the defaults are stored by the time this method returns.
    editor.commit();
  }

  public void registerListener(@NonNull SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    mPreferences.registerOnSharedPreferenceChangeListener(listener);
  }

  public void unregisterListener(@NonNull SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  @NonNull
  public synchronized List<String> getAvailableNotations()
  {
    // Returns a copy, so callers cannot change the guarded list.
    return new ArrayList<>(mAvailableNotations);
  }

  public synchronized boolean isDecimalNotationAvailable()
  {
    return mAvailableNotations.contains("decimal");
  }

  public synchronized boolean isRationalNotationAvailable()
  {
    return mAvailableNotations.contains("rational");
  }

  public synchronized boolean isMixedNotationAvailable()
  {
    return mAvailableNotations.contains("mixed");
  }

  public void updateAvailableNotations(@Nullable List<String> notations)
  {
    synchronized (this)
    {
      // A null list restores all three notations into the current list object.
      if (notations == null)
      {
        mAvailableNotations.clear();
        mAvailableNotations.add("decimal");
        mAvailableNotations.add("rational");
        mAvailableNotations.add("mixed");
      }
      else
      {
        // A non-null list is stored by reference, not copied.
        mAvailableNotations = notations;
      }
    }
  }

  public void setHistoryFolder(@NonNull File folder)
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    // Gives the engine the absolute path of the folder for its temporary package files.
    engine.getConfiguration().setString("content-package.temp-folder", folder.getAbsolutePath());
  }

  public void setCrashReportsEnabled(boolean enabled)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_crash_reports_key), enabled).apply();
  }

  public boolean isCrashReportsEnabled()
  {
    // The default comes straight from the same resource that getDefaultCrashAnalytics reads.
    return mPreferences.getBoolean(mContext.getString(R.string.pref_crash_reports_key),
      mContext.getResources().getBoolean(R.bool.pref_defaultCrashReports));
  }

  public void setAppAnalyticsEnabled(boolean enabled)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_app_analytics_key), enabled).apply();
  }

  public boolean isAppAnalyticsEnabled()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_app_analytics_key),
      mContext.getResources().getBoolean(R.bool.pref_defaultAppAnalytics));
  }

  public static void setUserConsentDone(@NonNull Context context, boolean done)
  {
    PreferenceManager.getDefaultSharedPreferences(context)
      .edit()
      .putBoolean(USER_CONSENT_WAS_SHOWN_KEY, done)
      .apply();
  }

  public static boolean isUserConsentDone(@NonNull Context context)
  {
    // Reads false until the flag has been written.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USER_CONSENT_WAS_SHOWN_KEY, false);
  }
}

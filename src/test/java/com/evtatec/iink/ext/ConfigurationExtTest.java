package com.evtatec.iink.ext;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evtatec.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationExtTest {

  @Test
  public void userSettingsKeysAreTheFourMathSettingsRestoredIntoTheEngine() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(
        new HashSet<>(Arrays.asList(context.getString(R.string.pref_decimals_shown_key),
            context.getString(R.string.pref_approximation_key), context.getString(R.string.pref_angle_unit_key),
            context.getString(R.string.pref_fraction_mode_key))),
        new HashSet<>(Arrays.asList(ConfigurationExt.getAllUserSettingsKeys(context))));
  }
}

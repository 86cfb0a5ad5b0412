/*
 * Runs the launcher under the default application, which hands in no engine. It checks that the
 * launcher forwards to the invalid-certificate screen and finishes, and that the button on that
 * screen fires a view intent at the app's store listing.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

  @Test
  public void withoutEngineOpensInvalidCertificateScreenAndItsStoreButtonOpensTheStorePage() {
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(InvalidCertificateActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(launcher.isFinishing());

    // The screen is built from the very intent the launcher started, so it gets whatever extras
    // the launcher put in.
    InvalidCertificateActivity screen = Robolectric.buildActivity(InvalidCertificateActivity.class, next).setup().get();
    screen.findViewById(R.id.invalid_certificate_goto_store).performClick();
    Intent store = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Only the ending that names the app's package is checked.
    assertTrue(store.getDataString().endsWith("id=com.evtatec.calculator"));
  }
}

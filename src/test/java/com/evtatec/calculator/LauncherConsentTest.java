/*
 * Drives the first-run consent dialog of the launcher through each way out: back, cancel,
 * personalize-and-save and the quick accept. After each one it checks what was stored in Settings,
 * what the analytics and crash-report records were told, and whether MainActivity was started. The
 * steps depend on one another: each round starts from the consent state the previous one left. The
 * round that needs the dialog again first resets consent, then relaunches.
 */
package com.evtatec.calculator;

import static com.evtatec.calculator.TestScreens.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.evtatec.calculator.analytics.UserConsentDialogFragment;
import com.evtatec.calculator.settings.Settings;
import com.google.firebase.analytics.AnalyticsRecord;
import com.google.firebase.crashlytics.CrashlyticsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class LauncherConsentTest {

  /**
   * The test application is EngineApp, and its settings object is shared by every launch in the
   * test.
   */
  private final CalculatorApplication app = (CalculatorApplication) RuntimeEnvironment.getApplication();
  private final Settings settings = app.getAppModule().getSettings();

  @Test
  public void firstRunAsksConsentAndEachWayOutDoesItsPartThenConsentGivenGoesStraightOn() {
    // The records are cleared at the start, so every value and count read below comes from this
    // test alone.
    AnalyticsRecord.clear(app);
    CrashlyticsRecord.clear();

    // Back and Cancel end the first run: nothing stored, nothing opened, the launcher finishes.
    LauncherActivity launcher = launch();
    // Both key events are sent because a dialog acts on back only at key up, after the key down
    // has started tracking it.
    consentDialog(launcher).requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    consentDialog(launcher).requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEndedWithoutConsent(launcher);
    // A new launcher is needed for each round because the previous one has finished.
    launcher = launch();
    consentDialog(launcher).requireView().findViewById(R.id.user_consent_cancel_button).performClick();
    assertEndedWithoutConsent(launcher);

    // Personalize: the switches start from the defaults and Save stores exactly what they show.
    launcher = launch();
    DialogFragment dialog = consentDialog(launcher);
    dialog.requireView().findViewById(R.id.user_consent_personalize_button).performClick();
    // The personalize view is shown by posted work, so the main looper is drained before the
    // switches are looked up.
    idleMain();
    Switch analytics = dialog.requireView().findViewById(R.id.user_consent_app_analytics_switch);
    Switch crashes = dialog.requireView().findViewById(R.id.user_consent_crash_analytics_switch);
    assertEquals(app.getResources().getBoolean(R.bool.pref_defaultAppAnalytics), analytics.isChecked());
    assertEquals(app.getResources().getBoolean(R.bool.pref_defaultCrashReports), crashes.isChecked());
    // The switches are set against the defaults' usual direction, so Save is checked on values
    // chosen here rather than on the defaults.
    analytics.setChecked(false);
    crashes.setChecked(true);
    dialog.requireView().findViewById(R.id.user_consent_save_button).performClick();
    assertTrue(Settings.isUserConsentDone(app));
    assertFalse(settings.isAppAnalyticsEnabled());
    assertTrue(settings.isCrashReportsEnabled());
    // Null means analytics collection was never set in this test, while crash collection was set
    // to true.
    assertNull(AnalyticsRecord.collectionEnabled(app));
    assertEquals(Boolean.TRUE, CrashlyticsRecord.collectionEnabled());
    assertOpenedMainActivity(launcher);

    // I understand: consent stored, analytics and crash reports on.
    Settings.setUserConsentDone(app, false);
    CrashlyticsRecord.clear();
    launcher = launch();
    consentDialog(launcher).requireView().findViewById(R.id.user_consent_i_understand_button).performClick();
    assertTrue(Settings.isUserConsentDone(app));
    assertTrue(settings.isAppAnalyticsEnabled() && settings.isCrashReportsEnabled());
    assertEquals(Boolean.TRUE, AnalyticsRecord.collectionEnabled(app));
    assertEquals(Boolean.TRUE, CrashlyticsRecord.collectionEnabled());
    assertOpenedMainActivity(launcher);

    // Consent given, both turned off: no dialog, setupAnalytics resets the data on the background thread.
    settings.setAppAnalyticsEnabled(false);
    settings.setCrashReportsEnabled(false);
    launcher = launch();
    assertNull(launcher.getSupportFragmentManager().findFragmentByTag(UserConsentDialogFragment.TAG));
    assertOpenedMainActivity(launcher);
    // The reset runs on the app's background thread, so that looper is drained before the count is
    // read. A count of exactly 1 also shows that the earlier rounds made no reset.
    shadowOf(app.getBackgroundTaskHandlerThread().getLooper()).idle();
    assertEquals(1, AnalyticsRecord.resetCount(app));
  }

  private LauncherActivity launch() {
    // setup takes the activity through create, start and resume. Draining the main looper then
    // lets posted work, such as showing the dialog, happen.
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    idleMain();
    return launcher;
  }

  private static DialogFragment consentDialog(LauncherActivity launcher) {
    // A missing dialog fragment fails here with a NullPointerException. The isShowing check
    // catches a fragment whose dialog is closed.
    DialogFragment dialog = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag(UserConsentDialogFragment.TAG);
    assertTrue(dialog.requireDialog().isShowing());
    return dialog;
  }

  private void assertEndedWithoutConsent(LauncherActivity launcher) {
    assertTrue(launcher.isFinishing());
    // No started activity means neither MainActivity nor any other screen was opened.
    assertNull(shadowOf(launcher).getNextStartedActivity());
    assertFalse(Settings.isUserConsentDone(app));
  }

  private static void assertOpenedMainActivity(LauncherActivity launcher) {
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(launcher.isFinishing());
  }
}

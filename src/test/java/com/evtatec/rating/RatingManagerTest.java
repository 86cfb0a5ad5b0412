/*
 * Runs the rating prompt rules under Robolectric on ClockApp, an EngineApp whose clock returns a
 * static time the tests set by hand. One test drives the prompt through MainActivity starts and
 * restarts and real button clicks. The other walks each rule to its boundary, asserting the prompt
 * is off one millisecond before and on at the exact time. ClockApp installs a recording crash
 * handler before super.onCreate, so a handler the app installs during onCreate finds it as the
 * previous one. The @After method puts back the system handler saved then.
 */
package com.evtatec.rating;

import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.util.IClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RatingManagerTest.ClockApp.class)
public class RatingManagerTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;
  /**
   * The clock's time when the app is created; all day counts in the tests are measured from it.
   */
  private static final long FIRST_LAUNCH = 1_700_000_000_000L;

  /** The app on a clock the test sets; the crash handler it finds first tells whether the crash was already recorded. */
  public static class ClockApp extends EngineApp {
    /**
     * Static so the clock lambda and the tests share it; each app creation resets it to
     * FIRST_LAUNCH.
     */
    static long now;
    /**
     * Null until the handler runs; afterwards it holds whether the prompt was allowed at that
     * moment.
     */
    static Boolean promptAllowedWhenPreviousHandlerRan;
    static Thread.UncaughtExceptionHandler systemHandler;

    @Override
    public void onCreate() {
      now = FIRST_LAUNCH;
      systemHandler = Thread.getDefaultUncaughtExceptionHandler();
      // The handler only records and does not pass the exception on to systemHandler.
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> promptAllowedWhenPreviousHandlerRan = rating().shouldDisplayRatingDialog());
      super.onCreate();
    }

    @Override
    public IClock getClock() {
      // The lambda reads now on every call, so a test moves time just by assigning the field.
      return () -> now;
    }
  }

  private static RatingManager rating() {
    return ((EngineApp) RuntimeEnvironment.getApplication()).getAppModule().getRatingManager();
  }

  @After
  public void restoreCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler(ClockApp.systemHandler);
  }

  @Test
  public void mainActivityStartShowsThePromptWhenDueAndRecordsEachAnswer() {
    // Exactly 5 days after the first launch is when the prompt first becomes allowed, so this
    // start shows it.
    ClockApp.now = FIRST_LAUNCH + 5 * DAY;
    ActivityController<MainActivity> main = startMain();

    answer(main.get(), DialogInterface.BUTTON_NEUTRAL); // Later
    // After Later, 30 days is the least gap before another prompt; the restart shows it again.
    ClockApp.now += 30 * DAY;
    main.pause().stop().restart().resume();
    answer(main.get(), DialogInterface.BUTTON_POSITIVE); // Rate
    Intent store = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getDataString().endsWith("id=com.evtatec.calculator"));

    // After Rate, even 60 more days and a restart bring no dialog.
    ClockApp.now += 60 * DAY;
    main.pause().stop().restart().resume();
    assertNull(main.get().getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG));
  }

  @Test
  public void promptRulesHoldAtTheirBoundaries() {
    RatingManager rating = rating();
    // A plain activity provides a fragment manager for displayRatingDialog without MainActivity's
    // start logic.
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    // At least 5 days after the first launch.
    assertAllowedFrom(rating, FIRST_LAUNCH + 5 * DAY);

    // An uncaught exception records the crash before the previous handler runs; then 14 days without a crash.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
    // The handler the test installed ran second and saw the prompt blocked, so the crash was
    // recorded before it.
    assertEquals(Boolean.FALSE, ClockApp.promptAllowedWhenPreviousHandlerRan);
    // ClockApp.now is still the crash time, FIRST_LAUNCH + 5 days, so the prompt returns 14 days
    // after that.
    assertAllowedFrom(rating, ClockApp.now + 14 * DAY);

    // 30 days since the last prompt; fewer than 3 prompts within a year.
    long firstPrompt = ClockApp.now;
    rating.displayRatingDialog(activity.getSupportFragmentManager());
    answer(activity, DialogInterface.BUTTON_NEUTRAL);
    assertAllowedFrom(rating, firstPrompt + 30 * DAY);
    rating.displayRatingDialog(activity.getSupportFragmentManager());
    answer(activity, DialogInterface.BUTTON_NEUTRAL);
    ClockApp.now += 30 * DAY;
    rating.displayRatingDialog(activity.getSupportFragmentManager());
    answer(activity, DialogInterface.BUTTON_NEUTRAL);
    // Prompts at P, P+30 and P+60 days make three within a year; the next is allowed only when P
    // falls out of the year at P+365.
    assertAllowedFrom(rating, firstPrompt + 365 * DAY);

    // "Stop" stops it for this version (1.0), also for its patch releases; a newer minor version asks again.
    rating.displayRatingDialog(activity.getSupportFragmentManager());
    answer(activity, DialogInterface.BUTTON_NEGATIVE);
    // A year later every time rule is met, yet Stop still blocks the prompt.
    ClockApp.now += 365 * DAY;
    assertFalse(rating.shouldDisplayRatingDialog());
    // Patch release 1.0.9 counts as the same version as 1.0.
    rating.internalSetAppVersion("1.0.9");
    assertFalse(rating.shouldDisplayRatingDialog());
    rating.internalSetAppVersion("0.9");
    assertTrue(rating.shouldDisplayRatingDialog());
  }

  /**
   * Leaves ClockApp.now at time, which the following steps build on.
   */
  private static void assertAllowedFrom(RatingManager rating, long time) {
    ClockApp.now = time - 1;
    assertFalse(rating.shouldDisplayRatingDialog());
    ClockApp.now = time;
    assertTrue(rating.shouldDisplayRatingDialog());
  }

  private static void answer(AppCompatActivity activity, int button) {
    idleMain();
    // Finds the dialog by its tag and clicks its button as a user would; if no dialog is shown,
    // this fails with a NullPointerException rather than an assertion.
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG);
    ((AlertDialog) dialog.requireDialog()).getButton(button).performClick();
    idleMain();
  }
}

/*
 * Robolectric tests of the tutorial's two entry points. On a first run the app starts through
 * LauncherActivity with consent set, and MainActivity shows TutorialFragment as a dialog. Its Done
 * button appears only on the last of five slides and records completion, so a second start shows
 * no tutorial. Opened from Help, the same fragment sits in TutorialActivity: Back and Next hide at
 * the ends of the pager, and Done never appears. The helpers find views inside the fragment's view
 * and idle the main looper after each click.
 */
package com.evtatec.calculator.tutorial;

import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.openFromHelp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.LauncherActivity;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class TutorialTest {

  /**
   * The application holds the preferences read by Settings and TutorialHelperKt.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the app from its launcher (consent given) and opens the MainActivity it starts. */
  private MainActivity startApp() {
    // Consent is set first; the launcher's started intent is then built into MainActivity by hand,
    // since Robolectric records it but does not launch it.
    Settings.setUserConsentDone(app, true);
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    Intent main = shadowOf(launcher).getNextStartedActivity();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    idleMain();
    return activity;
  }

  private static TutorialFragment tutorial(FragmentActivity activity) {
    // null when no tutorial fragment was added, as on the second start.
    return (TutorialFragment) activity.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
  }

  /** The view of the slide the pager shows. */
  private static View currentSlide(View tutorial) {
    ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
    // The adapter's item at the pager's current index gives the slide shown; requireView fails if
    // that fragment has no view.
    return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView();
  }

  private static void click(View tutorial, int buttonId) {
    tutorial.findViewById(buttonId).performClick();
    idleMain();
  }

  private static boolean shown(View tutorial, int id) {
    return tutorial.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void firstRunShowsTheTutorialDialogThroughFiveSlidesAndDoneMarksItCompletedSoTheNextStartSkipsIt() {
    TutorialFragment tutorial = tutorial(startApp());
    assertTrue(tutorial.requireDialog().isShowing());
    View view = tutorial.requireView();

    String[] titles = {"Calculate", "Edit", "Extend", "Mix", "Solve"};
    // Next is clicked before every slide except the first.
    for (int i = 0; i < titles.length; i++) {
      if (i > 0) {
        click(view, R.id.tutorial_next_button);
      }
      View slide = currentSlide(view);
      assertEquals(titles[i], ((TextView) slide.findViewById(R.id.tutorial_title)).getText().toString());
      assertTrue(((TextView) slide.findViewById(R.id.tutorial_body)).length() > 0);
      // The video can't play here: its error message takes its place.
      assertTrue(shown(slide, R.id.tutorial_video_error_message));
      assertFalse(shown(slide, R.id.tutorial_video));
      // Done shows only on the fifth and last slide.
      assertEquals(i == titles.length - 1, shown(view, R.id.tutorial_done_button));
    }
    assertFalse(TutorialHelperKt.isTutorialCompleted(app));
    click(view, R.id.tutorial_done_button);
    assertTrue(TutorialHelperKt.isTutorialCompleted(app));
    // Done dismisses the dialog, so the fragment no longer has one.
    assertNull(tutorial.getDialog());

    // A second start finds the tutorial completed and adds no tutorial fragment.
    assertNull(tutorial(startApp()));
  }

  @Test
  public void fromHelpBackIsHiddenOnTheFirstPageNextOnTheLastAndThereIsNoDone() {
    // From Help: TutorialActivity, not a first run.
    TutorialActivity activity = openFromHelp(com.evtatec.calculator.R.id.help_tutorial_button, TutorialActivity.class);
    idleMain();
    View view = tutorial(activity).requireView();
    // The indicator's first child holds one bullet per slide: five.
    ViewGroup bullets = (ViewGroup) ((ViewGroup) view.findViewById(R.id.tutorial_pager_indicator)).getChildAt(0);
    assertEquals(5, bullets.getChildCount());

    assertFalse(shown(view, R.id.tutorial_back_button));
    assertTrue(shown(view, R.id.tutorial_next_button));
    click(view, R.id.tutorial_next_button);
    assertTrue(shown(view, R.id.tutorial_back_button));
    // After one Next, the second bullet is selected and the first no longer is.
    assertTrue(bullets.getChildAt(1).isSelected() && !bullets.getChildAt(0).isSelected());
    // Three more clicks reach the fifth slide, where Next hides and Done stays hidden because this
    // is not a first run.
    for (int i = 0; i < 3; i++) {
      click(view, R.id.tutorial_next_button);
    }
    assertFalse(shown(view, R.id.tutorial_next_button));
    assertFalse(shown(view, R.id.tutorial_done_button));
    click(view, R.id.tutorial_back_button);
    // Back from the last slide shows the fourth slide, Mix, and brings Next back.
    assertEquals("Mix", ((TextView) currentSlide(view).findViewById(R.id.tutorial_title)).getText().toString());
    assertTrue(shown(view, R.id.tutorial_next_button));
  }
}

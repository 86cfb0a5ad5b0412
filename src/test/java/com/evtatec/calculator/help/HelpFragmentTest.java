/*
 * Checks the Help tab on EngineApp in two layouts. In a phone-sized NavigationActivity, each Help
 * button must start its screen or open its link, read back through started. On a wide landscape
 * screen, the navigation is a side panel inside MainActivity. There, Tutorial and Symbols open as
 * fragments in a full-screen container instead of new activities, the bottom menu is hidden, and
 * the toolbar's navigation button returns to the tab. That full-screen state must survive
 * recreate(). Every tap idles the main looper before views and fragments are looked up.
 */
package com.evtatec.calculator.help;

import static com.evtatec.calculator.TestScreens.clickNavigationButton;
import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.startMain;
import static com.evtatec.calculator.TestScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.legal.CreditsActivity;
import com.evtatec.calculator.legal.EulaActivity;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.symbols.SymbolListActivity;
import com.evtatec.calculator.symbols.SymbolListFragment;
import com.evtatec.calculator.tutorial.TutorialActivity;
import com.evtatec.calculator.tutorial.TutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class HelpFragmentTest {

  private static Toolbar toolbar(Activity activity) {
    return activity.findViewById(R.id.navigation_toolbar);
  }

  /**
   * Gives the class name for an explicit intent and the data string, a URL, for a link intent.
   * Reading consumes the recorded intent, so each tap is checked once.
   */
  private static String started(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
  }

  /**
   * Reads the fragment in the full-screen container of the navigation fragment's child manager;
   * null means nothing is shown full screen.
   */
  private static Fragment fullScreen(FragmentActivity activity) {
    NavigationFragment navigation = (NavigationFragment) activity.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    return navigation.getChildFragmentManager().findFragmentById(R.id.navigation_fullscreen_fragment_container);
  }

  @Test
  public void helpTabShowsTheVersionAndOpensTheScreensAndLinks() {
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    tap(navigation, R.id.nav_menu_help_item);

    assertEquals("Version 1.0.1119", ((TextView) navigation.findViewById(R.id.app_version)).getText().toString());
    tap(navigation, R.id.help_tutorial_button);
    assertEquals(TutorialActivity.class.getName(), started(navigation));
    tap(navigation, R.id.help_symbols_button);
    assertEquals(SymbolListActivity.class.getName(), started(navigation));
    tap(navigation, R.id.help_credits_button);
    assertEquals(CreditsActivity.class.getName(), started(navigation));
    tap(navigation, R.id.help_license_button);
    assertEquals(EulaActivity.class.getName(), started(navigation));
    tap(navigation, R.id.help_support_button);
    // The support and website buttons start intents without a component, so started returns their
    // URLs, compared against the string resources.
    assertEquals(navigation.getString(R.string.calculator_support_url), started(navigation));
    tap(navigation, R.id.help_website_button);
    assertEquals(navigation.getString(R.string.calculator_website_url), started(navigation));
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void inTheSidePanelTutorialAndSymbolsOpenFullScreenAndStaySoAfterRecreation() {
    ActivityController<MainActivity> controller = startMain();
    MainActivity main = controller.get();
    // The main toolbar's navigation button opens the panel before its Help item can be tapped.
    clickNavigationButton(main.findViewById(R.id.main_toolbar));
    tap(main, R.id.nav_menu_help_item);

    tap(main, R.id.help_tutorial_button);
    assertTrue(fullScreen(main) instanceof TutorialFragment);
    assertEquals("Tutorial", toolbar(main).getTitle().toString());
    assertEquals(View.GONE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
    // Closing the full-screen tutorial brings back the Help buttons.
    clickNavigationButton(toolbar(main));
    assertNull(fullScreen(main));
    assertEquals(View.VISIBLE, main.findViewById(R.id.help_symbols_button).getVisibility());

    tap(main, R.id.help_symbols_button);
    assertTrue(fullScreen(main) instanceof SymbolListFragment);
    // No activity was started, so Symbols opened inside the panel.
    assertNull(shadowOf(main).getNextStartedActivity());

    // recreate() rebuilds the activity from saved state, and main must point at the new instance;
    // idleMain runs the restored fragment transactions.
    main = controller.recreate().get();
    idleMain();
    assertTrue(fullScreen(main) instanceof SymbolListFragment);
    assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_fullscreen_fragment_container).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.navigation_fragment_container).getVisibility());
    assertEquals("Symbols", toolbar(main).getTitle().toString());
    clickNavigationButton(toolbar(main));
    assertNull(fullScreen(main));
    assertEquals(View.VISIBLE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.help_tutorial_button).getVisibility());
  }
}

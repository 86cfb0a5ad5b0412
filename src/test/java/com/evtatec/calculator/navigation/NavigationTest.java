/*
 * Robolectric tests of where the hamburger button leads on phone-sized and large screens. On a
 * phone, MainActivity starts NavigationActivity for a result; the test builds that activity from
 * the captured intent, and its bottom bar swaps the History, Help and Settings fragments. On a
 * large screen the same content lives in MainActivity's side panel. A NavigationActivity built
 * under large qualifiers finishes at once with SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE. Delivering that
 * result to the recreated MainActivity opens the panel.
 */
package com.evtatec.calculator.navigation;

import static com.evtatec.calculator.TestScreens.clickNavigationButton;
import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.startMain;
import static com.evtatec.calculator.TestScreens.tab;
import static com.evtatec.calculator.TestScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.settings.SettingsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class NavigationTest {

  @Test
  public void onPhoneHamburgerOpensNavigationActivityWhoseBottomBarSwitchesTabsAndCloseReturns() {
    MainActivity main = startMain().get();
    clickNavigationButton(main.findViewById(R.id.main_toolbar));

    // Started for a result, so MainActivity can later receive the switch code.
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(NavigationActivity.class.getName(), started.intent.getComponent().getClassName());
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, started.intent).setup().get();
    // History is the first tab shown.
    assertTrue(tab(navigation) instanceof HistoryFragment);

    tap(navigation, R.id.nav_menu_help_item);
    assertTrue(tab(navigation) instanceof HelpFragment);
    tap(navigation, R.id.nav_menu_settings_item);
    assertTrue(tab(navigation) instanceof SettingsFragment);
    RecyclerView list = ((SettingsFragment) tab(navigation)).getListView();
    // Scrolled to the last preference so that reselecting the tab has an offset to reset.
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    idleMain();
    assertTrue(list.computeVerticalScrollOffset() > 0);
    // Tapping the Settings item while it is already selected scrolls its list back to the top; the
    // two seconds idled give any scroll animation time to finish.
    tap(navigation, R.id.nav_menu_settings_item);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(0, list.computeVerticalScrollOffset());

    clickNavigationButton(navigation.findViewById(R.id.navigation_toolbar));
    // The navigation toolbar's button closes NavigationActivity.
    assertTrue(navigation.isFinishing());
  }

  @Test
  public void onALargeScreenTheHamburgerTogglesTheSidePanelAndNavigationActivityAsksToSwitchToIt() {
    ActivityController<MainActivity> controller = startMain();
    clickNavigationButton(controller.get().findViewById(R.id.main_toolbar));
    Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

    // The window grows to a large screen while NavigationActivity is open: both are recreated.
    RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
    // Built after the qualifiers change, so it starts in the large configuration and hands back
    // the switch code instead of showing tabs.
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, started).setup().get();
    assertEquals(NavigationActivity.SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE, shadowOf(navigation).getResultCode());
    assertTrue(navigation.isFinishing());
    // It finishes before adding any NavigationFragment.
    assertNull(navigation.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG));

    MainActivity main = controller.recreate().get();
    View panel = main.findViewById(R.id.navigation_panel);
    // After recreation at the large size the panel starts hidden; only the delivered result opens
    // it.
    assertEquals(View.INVISIBLE, panel.getVisibility());
    // Delivered with the original intent, so the result answers the earlier request.
    shadowOf(main).receiveResult(started, NavigationActivity.SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE, null);
    idleMain();
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertTrue(tab(main) instanceof HistoryFragment);

    // On the large layout the panel's own toolbar button hides the panel and the main toolbar's
    // button shows it again, without starting any activity.
    clickNavigationButton(main.findViewById(R.id.navigation_toolbar));
    assertEquals(View.INVISIBLE, panel.getVisibility());
    clickNavigationButton(main.findViewById(R.id.main_toolbar));
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertNull(shadowOf(main).getNextStartedActivityForResult());
  }
}

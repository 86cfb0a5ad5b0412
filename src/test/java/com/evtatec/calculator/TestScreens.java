package com.evtatec.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.iink.MimeType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/** Steps the tests share: waiting for the app's threads, starting screens, tapping and writing. */
public final class TestScreens {
  private TestScreens() {}

  /** Runs what the main thread has queued. */
  public static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Waits for the background thread and the image thread (once MainActivity started it) and runs the main thread
   * 20 ms on, until all are idle.
   */
  public static void settle() {
    CalculatorApplication app = (CalculatorApplication) RuntimeEnvironment.getApplication();
    Looper background = app.getBackgroundTaskHandlerThread().getLooper();
    Looper images = app.getImageStorage().getLooper();
    for (int i = 0; i < 10; i++) {
      shadowOf(background).idle();
      if (images != null) {
        shadowOf(images).idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (shadowOf(background).isIdle() && (images == null || shadowOf(images).isIdle())
          && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }

  /** Starts MainActivity (behind the licence check when the test runs on EngineApp) and lets it settle. */
  public static ActivityController<MainActivity> startMain() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
    return controller;
  }

  /** Puts the text into the editor as if written there. */
  public static void write(MainActivity activity, String text) {
    activity.getEditor().import_(MimeType.TEXT, text, null);
    settle();
  }

  /** Writes the expression in a cleared editor and presses calculate. */
  public static void solve(MainActivity activity, String expression) {
    activity.getEditor().clear();
    write(activity, expression);
    activity.findViewById(R.id.editor_calculate_trigger).performClick();
    settle();
  }

  /** Clicks the view and runs the main thread a second on (its transitions end). */
  public static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Clicks the navigation button (hamburger, close or back) of a toolbar and runs the main thread a second on. */
  public static void clickNavigationButton(Toolbar toolbar) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return;
      }
    }
    throw new AssertionError("no navigation button");
  }

  /** Opens the Help tab of the navigation screen, taps one of its buttons and starts the screen with the intent it sent. */
  public static <T extends Activity> T openFromHelp(int buttonId, Class<T> screen) {
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    tap(navigation, R.id.nav_menu_help_item);
    navigation.findViewById(buttonId).performClick();
    return Robolectric.buildActivity(screen, shadowOf(navigation).getNextStartedActivity()).setup().get();
  }

  /** The tab the navigation screen (or panel) shows. */
  public static Fragment tab(FragmentActivity activity) {
    Fragment navigation = activity.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    return navigation.getChildFragmentManager().findFragmentById(R.id.navigation_fragment_container);
  }

  /** The row at this position, scrolled into view. */
  public static View row(RecyclerView list, int position) {
    list.scrollToPosition(position);
    settle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Clicks the item with this title in the latest popup menu. */
  public static void pickFromPopup(Activity activity, int title) {
    View menu = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    ArrayList<View> found = new ArrayList<>();
    menu.findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
    ((View) found.get(0).getParent()).performClick();
    settle();
  }
}

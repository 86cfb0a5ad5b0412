/*
 * Robolectric tests that preference changes made in the Settings tab reach the editor, its input
 * controller, and the analytics and crash report flags once MainActivity is back, and that list
 * preference summaries follow the stored values. Helpers find a preference's row by key through
 * the adapter's PreferencePositionCallback, click it, and pick from the list dialog it opens,
 * settling after each step. MainActivity is paused and stopped while NavigationActivity is open
 * and restarted before any check on it.
 */
package com.evtatec.calculator.settings;

import static com.evtatec.calculator.TestScreens.clickNavigationButton;
import static com.evtatec.calculator.TestScreens.row;
import static com.evtatec.calculator.TestScreens.settle;
import static com.evtatec.calculator.TestScreens.startMain;
import static com.evtatec.calculator.TestScreens.tab;
import static com.evtatec.calculator.TestScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.google.firebase.analytics.AnalyticsRecord;
import com.google.firebase.crashlytics.CrashlyticsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class SettingsTest {

  /** Opens the Settings tab of a NavigationActivity. */
  private static SettingsFragment openSettings(NavigationActivity navigation) {
    tap(navigation, R.id.nav_menu_settings_item);
    return (SettingsFragment) tab(navigation);
  }

  /** Clicks the row of a preference in the list. */
  private static void click(SettingsFragment settings, int key) {
    RecyclerView list = settings.getListView();
    // The adapter maps the key string to its position, so rows are found without relying on the
    // preference order.
    int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(settings.getString(key));
    row(list, position).performClick();
    settle();
  }

  /** Clicks a list preference's row, then the name at index in its dialog. */
  private static void choose(SettingsFragment settings, int key, int index) {
    // The row click opens the list dialog; the item click then selects the name at index in the
    // latest dialog shown.
    click(settings, key);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    settle();
  }

  private static CharSequence summary(SettingsFragment settings, int key) {
    // null when the preference has no summary set, as the last test expects.
    return settings.findPreference(settings.getString(key)).getSummary();
  }

  private static Object field(Object object, String name) throws ReflectiveOperationException {
    // getDeclaredField looks only at the runtime class, not its superclasses, so the field must be
    // declared on the object's own class; setAccessible allows reading private fields.
    java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  @Test
  public void settingsChangedInTheSettingsTabReachEngineEditorInputAndAnalytics() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Recorded flags and counts are cleared first, so the checks below count only this test.
    AnalyticsRecord.clear(app);
    CrashlyticsRecord.clear();
    ActivityController<MainActivity> mainController = startMain();
    MainActivity main = mainController.get();
    Editor editor = main.getEditor();
    ContentPart part = editor.getPart();

    clickNavigationButton(main.findViewById(R.id.main_toolbar));
    Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
    // Paused and stopped as when another activity covers it, so the restart below runs its start
    // and resume callbacks again.
    mainController.pause().stop();
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, started).setup().get();
    SettingsFragment settings = openSettings(navigation);

    // The defaults: Rounded, 5 decimals and right-hand palm rejection.
    assertEquals("Rounded", summary(settings, R.string.pref_approximation_key));
    assertEquals("5", summary(settings, R.string.pref_decimals_shown_key));
    assertEquals("Right hand", summary(settings, R.string.pref_palm_rejection_key));
    // Index 1 in each dialog picks Truncated, 2 and Left hand, as the summaries then show.
    choose(settings, R.string.pref_approximation_key, 1);
    choose(settings, R.string.pref_decimals_shown_key, 1);
    choose(settings, R.string.pref_palm_rejection_key, 1);
    assertEquals("Truncated", summary(settings, R.string.pref_approximation_key));
    assertEquals("2", summary(settings, R.string.pref_decimals_shown_key));
    assertEquals("Left hand", summary(settings, R.string.pref_palm_rejection_key));
    // The five switches flip from their defaults; the checks after the restart show automatic
    // calculation and pen mode turned on, and middle dot, analytics and crash reports turned off.
    click(settings, R.string.pref_automatic_calculation_key);
    click(settings, R.string.pref_middle_dot_key);
    click(settings, R.string.pref_use_pen_key);
    click(settings, R.string.pref_app_analytics_key);
    click(settings, R.string.pref_crash_reports_key);
    // The privacy policy row stores nothing; it starts a view intent for the policy URL string.
    click(settings, R.string.pref_privacy_policy_key);
    Intent link = shadowOf(navigation).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals(settings.getString(R.string.pref_privacy_policy_url), link.getDataString());

    clickNavigationButton(navigation.findViewById(R.id.navigation_toolbar));
    assertTrue(navigation.isFinishing());
    // Brought back to the foreground before the checks below.
    mainController.restart().resume();
    settle();

    // Analytics and crash reports off: each flag reached its stand-in, and both off reset the data.
    assertEquals(Boolean.FALSE, AnalyticsRecord.collectionEnabled(app));
    assertEquals(Boolean.FALSE, CrashlyticsRecord.collectionEnabled());
    assertEquals(1, AnalyticsRecord.resetCount(app));
    // Middle dot off: a new part under the other configuration.
    assertEquals(Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME, editor.getConfiguration().getString("math.configuration.name", null));
    assertNotSame(part, editor.getPart());
    // Automatic calculation: no calculate button, and a line is solved as it comes, with 2 decimals truncated.
    assertEquals(View.GONE, main.findViewById(R.id.editor_calculate_trigger).getVisibility());
    editor.import_(MimeType.TEXT, "2/3", null);
    // 2/3 is 0.666…; truncated to 2 decimals it gives 0.66, where rounding would give 0.67.
    assertEquals("2/3=0.66", editor.export_(null, MimeType.TEXT));
    // Left-handed palm rejection and pen mode reached the input controller: a finger writes nothing.
    View editorView = main.findViewById(com.evtatec.iink.uireferenceimplementation.R.id.editor_view);
    // inputController and leftHanded are private, so they are read by reflection through field.
    assertEquals(Boolean.TRUE, field(field(editorView, "inputController"), "leftHanded"));
    editor.clear();
    long time = SystemClock.uptimeMillis();
    // The stroke starts a quarter of the way across and four fifths down, then moves 200 pixels
    // right; with pen mode on it leaves the cleared editor empty.
    float x = editorView.getWidth() / 4f, y = editorView.getHeight() * 0.8f;
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + 200, y, 0));
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + 200, y, 0));
    assertTrue(editor.isEmpty(null));
  }

  @Test
  public void approximationAndDecimalsReadTheSameBeforeAndAfterResetDefaultsStoresThem() {
    Application app = RuntimeEnvironment.getApplication();
    Settings settings = ((EngineApp) app).getAppModule().getSettings();
    // Read before the reset; the values read afterwards must match, so resetDefaults stores what
    // the getters already returned as defaults.
    String approximation = settings.getApproximation();
    String decimals = settings.getDecimalsNumber();
    Settings.resetDefaults(app);
    assertEquals(settings.getApproximation(), approximation);
    assertEquals(settings.getDecimalsNumber(), decimals);
  }

  @Test
  public void aStoredIndexOutsideTheNamesLeavesTheSummaryUnset() {
    // Stores "7" as the approximation index, outside its list of names; commit writes
    // synchronously, so the fragment opened next reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_approximation_key), "7").commit();
    // A NavigationActivity built without an intent is enough to host the Settings tab.
    SettingsFragment settings = openSettings(Robolectric.buildActivity(NavigationActivity.class).setup().get());
    // Approximation gets no summary, while decimals still shows its default of 5.
    assertNull(summary(settings, R.string.pref_approximation_key));
    assertEquals("5", summary(settings, R.string.pref_decimals_shown_key));
  }
}

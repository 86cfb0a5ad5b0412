/*
 * Exercises MainActivity's editor through its buttons: writing, calculating, undo, redo and clear,
 * the angle-unit and fraction-mode toggles, the automatic-calculation preference, a view rebuilt
 * on the same fragment, and the debug switches. Results are checked three ways: from the engine's
 * text export, from the text the editor view draws, and from the enabled or visible state of the
 * controls. The legacy graphics mode is needed because it lets the shadow canvas record drawn
 * text.
 */
package com.evtatec.calculator;

import static com.evtatec.calculator.TestScreens.settle;
import static com.evtatec.calculator.TestScreens.solve;
import static com.evtatec.calculator.TestScreens.startMain;
import static com.evtatec.calculator.TestScreens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.evtatec.iink.Configuration;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/** Writing, calculating and the toggles on MainActivity behind the licence check (engine handed in by EngineApp). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityEditorTest {

  private MainActivity activity;

  @Before
  public void startMainActivity() {
    activity = startMain().get();
  }

  /**
   * The enabled check fails the test on a disabled control instead of clicking it silently. settle
   * then runs the work the click posted.
   */
  private void click(int id) {
    View view = activity.findViewById(id);
    assertTrue(view.isEnabled());
    view.performClick();
    settle();
  }

  private boolean enabled(int id) {
    return activity.findViewById(id).isEnabled();
  }

  /** The text the EditorView draws (each glyph is drawn on its own). */
  private String shownText() {
    View editorView = activity.findViewById(com.evtatec.iink.uireferenceimplementation.R.id.editor_view);
    // The bitmap matches the view's size, so the view must already be laid out with a nonzero
    // width and height.
    Canvas canvas = new Canvas(Bitmap.createBitmap(editorView.getWidth(), editorView.getHeight(), Bitmap.Config.ARGB_8888));
    editorView.draw(canvas);
    ShadowCanvas shadow = shadowOf(canvas);
    StringBuilder text = new StringBuilder();
    // Glyphs are joined in draw order, so drawing "1", "2", "+", "3", "0" reads back as "12+30".
    for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
      text.append(shadow.getDrawnTextEvent(i).text);
    }
    return text.toString();
  }

  private String exportedText() throws Exception {
    // A null block exports the whole content.
    return activity.getEditor().export_(null, MimeType.TEXT);
  }

  private Configuration engineConfiguration() {
    // The optional is unwrapped directly, relying on EngineApp having provided an engine.
    return ((CalculatorApplication) activity.getApplication()).getAppModule().getMyScriptEngine().get().getConfiguration();
  }

  @Test
  public void writeCalculateUndoRedoClear() throws Exception {
    Editor editor = activity.getEditor();
    assertNotNull(editor);
    // In an empty editor every editing control starts disabled.
    assertFalse(enabled(R.id.editor_calculate_trigger));
    assertFalse(enabled(R.id.editor_undo));
    assertFalse(enabled(R.id.editor_redo));
    assertFalse(enabled(R.id.editor_clear));

    write(activity, "12+30");
    assertEquals("12+30", shownText());
    assertTrue(enabled(R.id.editor_undo));
    assertFalse(enabled(R.id.editor_redo));
    assertTrue(enabled(R.id.editor_clear));

    click(R.id.editor_calculate_trigger);
    assertEquals("12+30=42", exportedText());
    assertEquals("12+30=42", shownText());
    // One notation only: the fraction toggle stays disabled.
    assertFalse(enabled(R.id.editing_fraction_mode_toggler));

    // Undo removes only the generated result. Redo restores it and is disabled again once nothing
    // is left to redo.
    click(R.id.editor_undo);
    assertEquals("12+30", exportedText());
    assertTrue(enabled(R.id.editor_redo));
    click(R.id.editor_redo);
    assertEquals("12+30=42", exportedText());
    assertFalse(enabled(R.id.editor_redo));

    // Clearing is itself an undoable step, so undo stays enabled while clear and calculate turn
    // off.
    click(R.id.editor_clear);
    assertEquals("", shownText());
    assertTrue(editor.isEmpty(null));
    assertFalse(enabled(R.id.editor_calculate_trigger));
    assertFalse(enabled(R.id.editor_clear));
    assertTrue(enabled(R.id.editor_undo));
  }

  @Test
  public void angleUnitFractionModeAndAutoCalculation() throws Exception {
    TextView angleUnit = activity.findViewById(R.id.editor_angleunit_toggle);
    assertEquals(activity.getString(R.string.editor_angle_degrees), angleUnit.getText().toString());
    // Degrees is the default, so sin(30) gives 0.5.
    solve(activity, "sin(30)");
    assertEquals("sin(30)=0.5", shownText());
    click(R.id.editor_angleunit_toggle);
    assertEquals(activity.getString(R.string.editor_angle_radians), angleUnit.getText().toString());
    String angleKey = activity.getString(R.string.pref_angle_unit_key);
    // true is passed as the fallback, so a false result means the toggle actually wrote the
    // preference.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(angleKey, true));
    // The result is recomputed with 30 as radians, shown to five decimals.
    assertEquals("sin(30)=-0.98803", shownText());
    click(R.id.editor_angleunit_toggle);
    assertEquals(activity.getString(R.string.editor_angle_degrees), angleUnit.getText().toString());
    assertEquals("sin(30)=0.5", shownText());

    TextView fractionMode = activity.findViewById(R.id.editing_fraction_mode_toggler);
    solve(activity, "7/2");
    assertEquals("7/2=3.5", exportedText());
    // 7/2 offers more than one notation, so the toggle becomes enabled, unlike for 12+30.
    assertTrue(fractionMode.isEnabled());
    // Each click moves to the next mode: decimal, then rational, then mixed.
    click(R.id.editing_fraction_mode_toggler);
    assertEquals(activity.getString(R.string.pref_mode_rational_label), fractionMode.getText().toString());
    // The engine's configuration changes too, not just the label, which is why the export switches
    // to 7/2.
    assertEquals("rational", engineConfiguration().getString(activity.getString(R.string.pref_fraction_mode_key), null));
    assertEquals("7/2=7/2", exportedText());
    click(R.id.editing_fraction_mode_toggler);
    assertEquals(activity.getString(R.string.pref_mode_mixed_label), fractionMode.getText().toString());

    assertTrue(fractionMode.performLongClick());
    PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    View decimal = popup.getContentView().findViewById(R.id.fraction_decimal);
    // The popup marks the current mode, mixed, as selected. Picking decimal closes it and brings
    // 3.5 back.
    assertTrue(popup.getContentView().findViewById(R.id.fraction_mixed).isSelected());
    decimal.performClick();
    settle();
    assertFalse(popup.isShowing());
    assertEquals(activity.getString(R.string.pref_mode_decimal_label), fractionMode.getText().toString());
    assertEquals("7/2=3.5", exportedText());

    View calculate = activity.findViewById(R.id.editor_calculate_trigger);
    assertEquals(View.VISIBLE, calculate.getVisibility());
    // The preference change reaches the activity through posted work, so settle runs it before the
    // button's visibility is checked.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(activity.getString(R.string.pref_automatic_calculation_key), true).apply();
    settle();
    assertEquals(View.GONE, calculate.getVisibility());
  }

  @Test
  public void anEditorViewMadeAgainWithoutANewFragmentShowsTheEditor() {
    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("EditorFragment");
    // Detaching and reattaching destroys and rebuilds the fragment's view on the same fragment
    // instance. Writing afterwards shows that the new view is wired to the editor.
    activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
    activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    settle();
    write(activity, "12+30");
    assertEquals("12+30", shownText());
  }

  @Test
  public void debugSwitchesAreOffAsInAReleaseBuild() {
    // Debug-only: the instrumented crash item is hidden and inert; the editor debug and ink recording are off.
    assertFalse(activity.getResources().getBoolean(R.bool.editor_show_debug));
    assertFalse(activity.getResources().getBoolean(R.bool.editor_allow_ink_recording));
    MenuItem crash = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_crash);
    assertFalse(crash.isVisible());
    // Returning true means the item is consumed even though it is hidden.
    assertTrue(activity.onOptionsItemSelected(crash));
  }
}

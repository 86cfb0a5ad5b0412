/*
 * Runs MainActivity on an EngineApp subclass with a history limit of two and a clock that advances
 * a second on every reading, then checks history recording and the History tab. Solving an
 * expression stores an entry with its LaTeX, a PNG and a JSON file, which a fresh storage reads
 * back. Repeats refresh an entry, incomplete input is skipped, and the oldest entry is dropped
 * with its image. The tab opens in NavigationActivity from the main screen's home item.
 * openHistoryTab keeps the intent it started in openedNavigation, so a row's result can be
 * delivered back to MainActivity by hand.
 */
package com.evtatec.calculator.history;

import static com.evtatec.calculator.TestScreens.row;
import static com.evtatec.calculator.TestScreens.settle;
import static com.evtatec.calculator.TestScreens.solve;
import static com.evtatec.calculator.TestScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** History recording and the History tab behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HistoryTest.App.class)
public class HistoryTest {

  /** The app with a history of two entries and a clock that ticks a second a reading from a fixed noon. */
  public static class App extends EngineApp {
    /**
     * Each getClock reading adds 1000 ms before returning, so successive readings are distinct and
     * increasing; AtomicLong makes the read-and-advance one step.
     */
    private final AtomicLong now = new AtomicLong(new GregorianCalendar(2024, Calendar.MAY, 15, 12, 0).getTimeInMillis());

    @Override
    public IClock getClock() {
      return () -> now.addAndGet(1000);
    }

    @Override
    protected int getHistorySizeLimit() {
      // A limit of two means the third distinct result pushes out the oldest, which the limit test
      // relies on.
      return 2;
    }
  }

  private MainActivity activity;
  private ShadowActivity.IntentForResult openedNavigation;

  private CalculatorApplication app() {
    return (CalculatorApplication) activity.getApplication();
  }

  private void start() {
    activity = startMain().get();
  }

  /**
   * Collects the LaTeX of the entries in the order getEntries returns them.
   */
  private List<String> latexes() {
    List<String> latexes = new ArrayList<>();
    for (Entry entry : app().getHistoryBundle().getHistory().getEntries()) {
      latexes.add(entry.getLatex());
    }
    return latexes;
  }

  private File png(String id) {
    return app().getImageStorage().getBitmapFile(id, ImageStorage.ImageType.HISTORY);
  }

  private File historyDir() {
    return new File(activity.getFilesDir(), "history");
  }

  @Test
  public void solvedExpressionBecomesAnEntryThatIsReadBackAfterARestart() {
    start();
    solve(activity, "12+30");

    HistoryBundle bundle = app().getHistoryBundle();
    List<Entry> entries = bundle.getHistory().getEntries();
    assertEquals(1, entries.size());
    assertEquals("12+30=42", entries.get(0).getLatex());
    String id = entries.get(0).getId();
    assertTrue(png(id).isFile());
    assertTrue(new File(historyDir(), "history.json").isFile());

    // A second HistoryStorage over the same engine, image storage, directory and clock acts as a
    // restart; its entries must equal those held in memory. Closing the opened part's package
    // releases what openPart opened.
    HistoryStorage restarted = new HistoryStorage(app().getAppModule().getMyScriptEngine().get(),
        app().getImageStorage(), historyDir(), app().getClock());
    assertEquals(entries, new History(restarted, 2).getEntries());
    ContentPart part = restarted.openPart(id);
    assertNotNull(part);
    part.getPackage().close();
  }

  @Test
  public void repeatRefreshesIncompleteIsSkippedAndTheOldestGoesOverTheLimit() {
    start();
    solve(activity, "7x6");
    solve(activity, "12+30");
    // The id is read now, because the entry cannot be looked up once it is dropped.
    String dropped = app().getHistoryBundle().getHistory().getEntryFromLatex("12+30=42").getId();
    solve(activity, "12+");
    solve(activity, "7x6");
    assertEquals(List.of("7\\times6=42", "12+30=42"), latexes());

    solve(activity, "1+1");
    assertEquals(List.of("7\\times6=42", "1+1=2"), latexes());
    History history = app().getHistoryBundle().getHistory();
    assertTrue(history.isMostRecent(history.getEntryFromLatex("1+1=2")));
    // The dropped entry loses its PNG, and its part can no longer be opened by id.
    assertFalse(png(dropped).exists());
    assertThrows(IllegalArgumentException.class, () -> app().getHistoryBundle().getHistoryStorage().openPart(dropped));
  }

  /**
   * The home item starts NavigationActivity for a result. Robolectric only records that, so the
   * activity is built from the recorded intent, and the record is kept for delivering the result.
   */
  private NavigationActivity openHistoryTab() {
    activity.getEditor().clear();
    shadowOf(activity).clickMenuItem(android.R.id.home);
    openedNavigation = shadowOf(activity).getNextStartedActivityForResult();
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, openedNavigation.intent).setup().get();
    settle();
    return navigation;
  }

  private static boolean hasThumbnail(View row) {
    return ((ImageView) row.findViewById(R.id.history_thumbnail)).getDrawable() != null;
  }

  @Test
  public void historyTabListsEntriesNewestFirstAndATapReopensOne() throws Exception {
    start();
    solve(activity, "12+30");
    solve(activity, "7x6");
    NavigationActivity navigation = openHistoryTab();

    RecyclerView list = navigation.findViewById(R.id.history_list);
    // Three items: a "today" date header at position 0, then the two entry rows, since the clock
    // stays within one day.
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals(activity.getString(R.string.history_date_today), ((TextView) row(list, 0)).getText().toString());
    assertTrue(hasThumbnail(row(list, 2)));
    View newest = row(list, 1);
    assertTrue(hasThumbnail(newest));

    // A tap on the newest row finishes the navigation screen with a result. receiveResult hands it
    // to MainActivity, which loads that entry into the editor.
    newest.performClick();
    assertTrue(navigation.isFinishing());
    shadowOf(activity).receiveResult(openedNavigation.intent, shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
    settle();
    assertEquals("7x6=42", activity.getEditor().export_(null, MimeType.TEXT));
  }

  @Test
  public void middleDotEntryOpensOnlyAfterTheAlertTurnsTheSettingOn() throws Exception {
    start();
    solve(activity, "3·4");
    Entry entry = app().getHistoryBundle().getHistory().getEntries().get(0);
    assertTrue(entry.getHasMiddleDot());
    activity.getEditor().clear();
    String key = activity.getString(R.string.pref_middle_dot_key);
    // With the setting off and the editor cleared, opening the middle-dot entry first shows an
    // alert and loads nothing; the positive button turns the setting on and then loads the entry.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, false).commit();

    activity.openHistoryEntry(entry);
    settle();
    AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(alert.isShowing());
    assertEquals("", activity.getEditor().export_(null, MimeType.TEXT));

    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));
    assertEquals("3·4=12", activity.getEditor().export_(null, MimeType.TEXT));
  }

  /**
   * Clicks the first view whose text matches; the test uses it for the snackbar's undo action.
   */
  private static void clickText(View root, String text) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  @Test
  public void selectionModeSelectsSharesAndDeletesWithUndo() {
    start();
    solve(activity, "12+30");
    solve(activity, "7x6");
    List<Entry> entries = app().getHistoryBundle().getHistory().getEntries();
    NavigationActivity navigation = openHistoryTab();
    RecyclerView list = navigation.findViewById(R.id.history_list);

    // A long press starts selection mode, which swaps the toolbars and counts selected rows in the
    // title. Select all hides itself once everything is selected, and with nothing selected, share
    // and delete are disabled.
    assertTrue(row(list, 1).performLongClick());
    Toolbar toolbar = navigation.findViewById(R.id.selection_mode_toolbar);
    assertEquals(View.GONE, navigation.findViewById(R.id.navigation_toolbar).getVisibility());
    assertEquals("1 selected", toolbar.getTitle().toString());
    toolbar.getMenu().performIdentifierAction(R.id.history_select_all, 0);
    assertEquals("2 selected", toolbar.getTitle().toString());
    assertFalse(toolbar.getMenu().findItem(R.id.history_select_all).isVisible());
    toolbar.getMenu().performIdentifierAction(R.id.history_unselect_all, 0);
    assertEquals("0 selected", toolbar.getTitle().toString());
    assertFalse(toolbar.getMenu().findItem(R.id.history_share_selection).isEnabled());
    assertFalse(toolbar.getMenu().findItem(R.id.history_delete_selection).isEnabled());

    // In selection mode, a plain click toggles one row.
    row(list, 2).performClick();
    assertEquals("1 selected", toolbar.getTitle().toString());
    toolbar.getMenu().performIdentifierAction(R.id.history_select_all, 0);
    // Sharing ends selection mode and starts a chooser wrapping a multi-stream PNG send with one
    // URI per entry. Each URI's first path segment is an entry id, asserted in the reverse of
    // getEntries() order.
    toolbar.getMenu().performIdentifierAction(R.id.history_share_selection, 0);
    settle();
    assertEquals(View.VISIBLE, navigation.findViewById(R.id.navigation_toolbar).getVisibility());
    Intent send = shadowOf(navigation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals("image/png", send.getType());
    assertEquals(2, streams.size());
    assertEquals(entries.get(1).getId(), streams.get(0).getPathSegments().get(0));
    assertEquals(entries.get(0).getId(), streams.get(1).getPathSegments().get(0));

    View emptyState = navigation.findViewById(R.id.history_empty_state);
    // Sharing ended selection mode, so it is entered again and the toolbar is looked up afresh.
    row(list, 1).performLongClick();
    toolbar = navigation.findViewById(R.id.selection_mode_toolbar);
    toolbar.getMenu().performIdentifierAction(R.id.history_select_all, 0);
    toolbar.getMenu().performIdentifierAction(R.id.history_delete_selection, 0);
    settle();
    // Deleting everything shows the empty state at once; undo in the snackbar restores both rows
    // and the header.
    assertEquals(View.VISIBLE, emptyState.getVisibility());
    clickText(navigation.findViewById(R.id.history_snackbar_coordinator), activity.getString(R.string.history_undo));
    settle();
    assertEquals(View.GONE, emptyState.getVisibility());
    assertEquals(3, list.getAdapter().getItemCount());

    row(list, 1).performLongClick();
    navigation.<Toolbar>findViewById(R.id.selection_mode_toolbar).getMenu().performIdentifierAction(R.id.history_delete_selection, 0);
    // Deleting only the newest row, then running the clock past the snackbar's duration plus a
    // second, commits the deletion. The entry and its PNG are gone, leaving the header and one
    // row.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app().getUndoSnackbarDuration() + 1000));
    settle();
    assertEquals(List.of("12+30=42"), latexes());
    assertFalse(png(entries.get(1).getId()).exists());
    assertEquals(2, list.getAdapter().getItemCount());
  }
}

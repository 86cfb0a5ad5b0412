package com.evtatec.calculator.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.iink.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HistoryTest {

  private MainActivity activity;

  private void settle() {
    CalculatorApplication app = (CalculatorApplication) activity.getApplication();
    for (int i = 0; i < 4; i++) {
      shadowOf(app.getBackgroundTaskHandlerThread().getLooper()).idle();
      shadowOf(app.getImageStorage().getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
  }

  private void solve(String text) throws Exception {
    activity.getEditor().clear();
    settle();
    activity.getEditor().import_(MimeType.TEXT, text, null);
    settle();
    activity.findViewById(R.id.editor_calculate_trigger).performClick();
    settle();
    System.out.println("solved " + activity.getEditor().export_(null, MimeType.TEXT));
  }

  @Test
  public void exploreTab() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    solve("12+30");
    solve("7x6");
    activity.getEditor().clear();
    settle();
    shadowOf(activity).clickMenuItem(android.R.id.home);
    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    com.evtatec.calculator.navigation.NavigationActivity nav = Robolectric.buildActivity(com.evtatec.calculator.navigation.NavigationActivity.class, started.intent).setup().get();
    settle();
    androidx.recyclerview.widget.RecyclerView list = nav.findViewById(R.id.history_list);
    System.out.println("list h " + list.getHeight() + " count " + list.getAdapter().getItemCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("child h " + list.getChildAt(i).getHeight());
      android.view.View c = list.getChildAt(i);
      if (c instanceof android.widget.TextView) System.out.println("row " + ((android.widget.TextView) c).getText());
      else { android.graphics.drawable.BitmapDrawable d = (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) c.findViewById(R.id.history_thumbnail)).getDrawable(); System.out.println("row entry " + d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight() + " intrinsic " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + " density " + d.getBitmap().getDensity() + " iv " + c.findViewById(R.id.history_thumbnail).getWidth()+"x"+c.findViewById(R.id.history_thumbnail).getHeight());
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options(); o.inJustDecodeBounds = true; android.graphics.BitmapFactory.decodeFile(new File(new File(activity.getFilesDir(), "history"), ((CalculatorApplication) activity.getApplication()).getHistoryBundle().getHistory().getEntries().get(0).getId() + ".png").getAbsolutePath(), o); System.out.println("png " + o.outWidth + "x" + o.outHeight + " dm " + activity.getResources().getDisplayMetrics()); }
    }
    list.getChildAt(1).performLongClick();
    settle();
    androidx.appcompat.widget.Toolbar tb = nav.findViewById(R.id.selection_mode_toolbar);
    System.out.println("title " + tb.getTitle() + " visible " + tb.getMenu().findItem(R.id.history_select_all).isVisible());
    tb.getMenu().performIdentifierAction(R.id.history_select_all, 0);
    settle();
    System.out.println("title " + tb.getTitle());
    tb.getMenu().performIdentifierAction(R.id.history_share_selection, 0);
    settle();
    android.content.Intent chooser = shadowOf(nav).getNextStartedActivity();
    android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    System.out.println("send " + send + " " + send.getExtras());
    System.out.println("tb after share " + nav.findViewById(R.id.selection_mode_toolbar));
    list.getChildAt(1).performLongClick();
    settle();
    tb = nav.findViewById(R.id.selection_mode_toolbar);
    tb.getMenu().performIdentifierAction(R.id.history_delete_selection, 0);
    settle();
    System.out.println("rows after delete " + list.getChildCount()+ " " + list.getAdapter().getItemCount());
    android.view.View sbv = ((android.view.ViewGroup) nav.findViewById(R.id.history_snackbar_coordinator)).getChildAt(1);
    System.out.println("snack " + sbv);
    java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
    sbv.findViewsWithText(found, "Undo", android.view.View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
    settle();
    System.out.println("rows after undo " + list.getAdapter().getItemCount());
    com.google.android.material.snackbar.Snackbar sb = null;
    System.out.println("entries " + ((CalculatorApplication) activity.getApplication()).getHistoryBundle().getHistory().getEntries());
    list.getChildAt(1).performClick();
    settle();
    System.out.println("result " + shadowOf(nav).getResultCode() + " " + shadowOf(nav).getResultIntent().getExtras() + " finishing " + nav.isFinishing());
    shadowOf(activity).receiveResult(started.intent, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
    settle();
    System.out.println("editor " + activity.getEditor().export_(null, MimeType.TEXT));
  }

  @Test
  public void explore() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    History history = ((CalculatorApplication) activity.getApplication()).getHistoryBundle().getHistory();
    solve("12+30");
    System.out.println("entries " + history.getEntries());
    solve("7x6");
    solve("12+");
    System.out.println("entries " + history.getEntries());
    solve("12+30");
    System.out.println("entries " + history.getEntries());
    File dir = new File(activity.getFilesDir(), "history");
    System.out.println("files " + Arrays.toString(dir.list()));
  }
}

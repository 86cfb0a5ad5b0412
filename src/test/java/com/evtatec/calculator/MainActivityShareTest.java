/*
 * Drives MainActivity under Robolectric on EngineApp to check two ways out for written content.
 * The contextual menu's copy action puts a tapped number on the clipboard. The share button opens
 * a format chooser and starts an ACTION_SEND wrapped in a system chooser. shareAs holds the shared
 * route: click share, record the listed formats, pick one, confirm, then let the app's threads run
 * until the chooser intent has been started. Image sharing is followed end to end through the
 * export provider's URI, checking the history PNG behind it, the columns a query returns and the
 * bytes it streams.
 */
package com.evtatec.calculator;

import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.pickFromPopup;
import static com.evtatec.calculator.TestScreens.settle;
import static com.evtatec.calculator.TestScreens.startMain;
import static com.evtatec.calculator.TestScreens.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Copying a number as text and sharing on MainActivity behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class MainActivityShareTest {

  /**
   * Each test sets this first, because shareAs reads it.
   */
  private MainActivity activity;

  /**
   * Records every format label, in list order, into formatsSeen, then selects the row at
   * formatIndex and confirms it. It returns the inner send intent and fails unless a chooser
   * wrapping an ACTION_SEND was started. For example, index 0 is "Text" in the list the test
   * checks.
   */
  private Intent shareAs(int formatIndex, List<String> formatsSeen) {
    activity.findViewById(R.id.menu_share).performClick();
    // Runs the fragment transaction that shows the chooser, so the lookup by tag finds it.
    idleMain();
    DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExportFormatChooserDialog");
    AlertDialog dialog = (AlertDialog) chooser.getDialog();
    ListView list = dialog.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      formatsSeen.add(list.getAdapter().getItem(i).toString());
    }
    // Selects the row first and then presses the positive button to confirm the choice.
    list.performItemClick(list.getChildAt(formatIndex), formatIndex, list.getItemIdAtPosition(formatIndex));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // settle, not just idleMain, lets the background and image threads finish the export before
    // the started intent is read.
    settle();
    Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
    // The chooser carries the actual send intent as EXTRA_INTENT.
    Intent send = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  @Test
  public void tapOnNumberOpensContextualMenuAndCopyAsTextPutsItOnTheClipboard() {
    activity = startMain().get();
    write(activity, "12+3");
    Editor editor = activity.mEditorViewModel.getEditor();
    // The first child of the root's first child is the block the clipboard check expects to read
    // "12", the first number of "12+3".
    ContentBlock number = editor.getRootBlock().getChildren().get(0).getChildren().get(0);
    // The block's rectangle on screen gives the point to touch.
    Rect rect = activity.mEditorViewModel.toScreenRect(number);
    View editorView = activity.findViewById(com.evtatec.iink.uireferenceimplementation.R.id.editor_view);
    long t = SystemClock.uptimeMillis();
    // A down event and an up event at the same point, 50 ms apart, make a tap rather than a long
    // press on the editor view.
    editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
    editorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    // Lets the popup window open, so pickFromPopup can find it as the latest one.
    idleMain();
    pickFromPopup(activity, R.string.editor_copy_action);

    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void shareIsOffWhileEmptyAndSendsTextFormatsAsTextAndImagesThroughTheExportProvider() throws Exception {
    activity = startMain().get();
    View share = activity.findViewById(R.id.menu_share);
    // Share starts disabled on an empty editor and is turned on once something is written.
    assertFalse(share.isEnabled());
    write(activity, "12+3");
    assertTrue(share.isEnabled());

    List<String> formats = new ArrayList<>();
    // The formats are listed as Text, LaTeX, PNG, so index 0 sends the expression as plain
    // EXTRA_TEXT and index 2, below, sends a PNG.
    Intent text = shareAs(0, formats);
    assertEquals(Arrays.asList("Text", "LaTeX", "PNG"), formats);
    assertEquals("text/plain", text.getType());
    assertEquals("12+3", text.getStringExtra(Intent.EXTRA_TEXT));

    Intent image = shareAs(2, new ArrayList<>());
    assertEquals("image/png", image.getType());
    // The URI's first path segment is the history part id, and a PNG named after it must exist in
    // the history directory.
    Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
    String partId = uri.getPathSegments().get(0);
    assertTrue(new File(activity.getFilesDir(), activity.getString(R.string.history_directory_name) + "/" + partId + ".png").isFile());
    String name;
    long size;
    // With the default projection, the provider reports a display name of the form app name,
    // space, then a name ending in .png, along with the byte size.
    try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
      size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
    }
    assertTrue(name, name.startsWith(activity.getString(R.string.app_name) + " ") && name.endsWith(".png"));
    // When "_data" is requested along with SIZE, only SIZE comes back, so columns the provider
    // does not serve are dropped from the result.
    try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {"_data", OpenableColumns.SIZE}, null, null, null)) {
      assertArrayEquals(new String[] {OpenableColumns.SIZE}, cursor.getColumnNames());
    }
    byte[] served;
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      served = in.readAllBytes();
    }
    // The streamed bytes must match the reported size and the copy kept under exports with the
    // display name, and they must decode as a bitmap.
    assertEquals(size, served.length);
    assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "exports/" + name).toPath()), served);
    assertNotNull(BitmapFactory.decodeByteArray(served, 0, served.length));
    assertTrue(share.isEnabled());
  }
}

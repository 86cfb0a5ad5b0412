/*
 * Robolectric tests of the memory panel. A number in the iink editor is long-pressed, and the
 * resulting drag is replayed as drag events that the test builds and sends to the window's decor
 * view. The number is dropped on the panel, or a panel item is dragged back into the editor.
 * startWithSolvedExpression sets the controller and activity fields, and recreation replaces the
 * activity, so every helper reads the current one. token maps a content block's box centre through
 * the renderer's view transform to view pixels, which the touch and drag helpers use. The last
 * test uses Memory on its own: insertion positions, duplicate refusal, selection and a JSON round
 * trip.
 */
package com.evtatec.calculator.memory;

import static com.evtatec.calculator.TestScreens.pickFromPopup;
import static com.evtatec.calculator.TestScreens.settle;
import static com.evtatec.calculator.TestScreens.solve;
import static com.evtatec.calculator.TestScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The memory panel and drag and drop, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class MemoryTest {

  /**
   * Kept so a test can recreate the activity; activity must then be reassigned from it, as the
   * first test does.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /** Starts the calculator with "12+30" solved in the editor. */
  private Editor startWithSolvedExpression() {
    controller = startMain();
    activity = controller.get();
    solve(activity, "12+30");
    return activity.getEditor();
  }

  /** Where the token at this position of the first line is shown in the editor view. */
  private PointF token(int index) {
    Editor editor = activity.getEditor();
    ContentBlock block = editor.getRootBlock().getChildren().get(0).getChildren().get(index);
    // The box is in document units; the view transform turns its centre into the view pixels where
    // touches and drops are aimed.
    Point point = editor.getRenderer().getViewTransform()
        .apply(block.getBox().x + block.getBox().width / 2, block.getBox().y + block.getBox().height / 2);
    return new PointF(point.x, point.y);
  }

  private void longPressInEditor(PointF at) {
    View editorView = activity.findViewById(com.evtatec.iink.uireferenceimplementation.R.id.editor_view);
    // The down and cancel events share this down time, so they form one gesture.
    long down = SystemClock.uptimeMillis();
    editorView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
    // Advancing the main looper 100 ms past the long-press timeout fires the long press, which
    // either starts a drag or shows the invalid-source toast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    // The gesture is ended with a cancel, not an up, so no tap is recognised after the long press.
    editorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, at.x, at.y, 0));
    settle();
  }

  private void dispatch(int action, PointF at, DragAndDropArea source) {
    // The source area travels as local state and the description declares plain text, so each
    // event carries the area the drag started in.
    DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(at.x).setY(at.y).setLocalState(source)
        .setClipDescription(new ClipDescription("drag", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN})).build();
    // Sent to the decor view, the event is routed down the hierarchy by its x and y, which are
    // therefore treated as window coordinates.
    activity.getWindow().getDecorView().dispatchDragEvent(event);
    settle();
  }

  /** Moves the started drag, as the window delivers it, from one window point to another and drops it there. */
  private void dragAndDrop(DragAndDropArea source, PointF from, PointF to) {
    // Start, a location at the origin, a location at the target, drop and end, in the order the
    // window delivers them.
    dispatch(DragEvent.ACTION_DRAG_STARTED, from, source);
    dispatch(DragEvent.ACTION_DRAG_LOCATION, from, source);
    dispatch(DragEvent.ACTION_DRAG_LOCATION, to, source);
    dispatch(DragEvent.ACTION_DROP, to, source);
    dispatch(DragEvent.ACTION_DRAG_ENDED, to, source);
  }

  private static PointF center(View view) {
    int[] location = new int[2];
    view.getLocationInWindow(location);
    // Window coordinates of the view's centre: a view at (100, 300) that is 200 wide and 80 high
    // gives (200, 340).
    return new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
  }

  /** Drags the number at this token of the first line into the memory panel. */
  private void dragNumberToMemory(int index) {
    PointF number = token(index);
    longPressInEditor(number);
    // The drag is marked as coming from EDITOR, so the panel receives it as an editor number.
    dragAndDrop(DragAndDropArea.EDITOR, number, center(activity.findViewById(R.id.drop_zone)));
  }

  private List<String> labels() {
    List<String> labels = new ArrayList<>();
    // Labels in the memory's own order, which the list shows too.
    for (MemoryItem item : activity.getMemory().getAllItems()) {
      labels.add(item.label);
    }
    return labels;
  }

  @Test
  public void numberDraggedFromTheEditorIsKeptOnceAndSurvivesRecreation() {
    startWithSolvedExpression();
    // The empty-drop hint shows while memory holds nothing.
    View label = activity.findViewById(R.id.memory_empty_drop_area_label);
    assertEquals(View.VISIBLE, label.getVisibility());

    // Index 1 is the operator, which is not a valid drag source, so the long press only shows a
    // toast.
    longPressInEditor(token(1));
    assertEquals(activity.getString(R.string.dnd_invalid_source), ShadowToast.getTextOfLatestToast());

    dragNumberToMemory(4);
    // The drag started by the long press carried the number's text as its clip.
    assertEquals("42", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText().toString());
    assertEquals(List.of("42"), labels());
    RecyclerView list = activity.findViewById(R.id.memory_list);
    // A single child once the list has laid out its one item.
    assertEquals(1, list.getChildCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
    assertEquals(View.GONE, label.getVisibility());

    // Dragging the same 42 again is refused as a duplicate with a toast, and memory keeps one
    // entry.
    dragNumberToMemory(4);
    assertEquals(activity.getString(R.string.dnd_duplicate_memory_entry), ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("42"), labels());

    // After recreation the memory still holds 42, and the list and hint are rebuilt from it.
    controller.recreate();
    activity = controller.get();
    settle();
    assertEquals(List.of("42"), labels());
    assertEquals(1, activity.<RecyclerView>findViewById(R.id.memory_list).getChildCount());
    assertEquals(View.GONE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
  }

  /** Taps the memory item and picks this action in its floating menu. */
  private void memoryAction(int position, int title) {
    // The child index is the visible position; after item 0 is deleted the other item moves up to
    // 0, which is why the later calls keep using 0.
    activity.<RecyclerView>findViewById(R.id.memory_list).getChildAt(position).performClick();
    settle();
    pickFromPopup(activity, title);
  }

  @Test
  public void tappedMemoryItemIsCopiedDeletedOrClearedWithTheRest() {
    startWithSolvedExpression();
    dragNumberToMemory(4);
    // Token 0 is the 12, so memory now has two distinct entries.
    dragNumberToMemory(0);
    assertEquals(2, labels().size());

    memoryAction(0, R.string.memory_item_copy);
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Copying child 0 put labels().get(0) on the clipboard, so list position and memory order
    // agree.
    assertEquals(labels().get(0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    // Saved before item 0 is deleted, so the check shows the other entry remains and the panel
    // stays visible.
    String kept = labels().get(1);
    memoryAction(0, R.string.memory_item_delete);
    assertEquals(List.of(kept), labels());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());

    // Delete-all empties memory; the panel turns INVISIBLE rather than GONE, and the empty hint
    // returns.
    memoryAction(0, R.string.memory_item_delete_all);
    assertTrue(activity.getMemory().isEmpty());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
  }

  @Test
  public void memoryItemDroppedOnTheEditorIsImportedAtTheDropPoint() throws Exception {
    Editor editor = startWithSolvedExpression();
    dragNumberToMemory(4);
    View item = activity.<RecyclerView>findViewById(R.id.memory_list).getChildAt(0);
    // Cleared so the next check can pass only from the drag that the long click starts.
    ShadowWindowManagerGlobal.clearLastDragClipData();

    assertTrue(item.performLongClick());
    settle();
    assertEquals("42", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText().toString());
    PointF below = token(4);
    // Moved 150 pixels below the result token; the export below shows the drop added a new line
    // instead of changing the solved one.
    below.y += 150;
    dragAndDrop(DragAndDropArea.MEMORY, center(item), below);

    assertEquals("12+30=42\n42", editor.export_(null, MimeType.TEXT));
    // Dropping into the editor copies the value, and memory still holds it.
    assertEquals(List.of("42"), labels());
  }

  @Test
  public void memoryRefusesDuplicatesPlacesDropsAndSelectsAndRoundTripsJson() {
    // Memory with no dragged data refuses drops.
    Memory memory = new Memory();
    MemoryItem one = new MemoryItem("1", "1", "{}", 10);
    MemoryItem two = new MemoryItem("2", "2", "{}", 20);
    MemoryItem three = new MemoryItem("3", "3", "{}", 30);
    assertFalse(memory.canDrop());
    memory.setDraggedData(one);
    // In an empty list, drop(5) places the item at index 0, so a position past the end lands at
    // the end; two then goes to 0 and three to 1, giving two, three, one.
    assertEquals(0, memory.drop(5));
    memory.setDraggedData(two);
    assertEquals(0, memory.drop(0));
    memory.setDraggedData(three);
    assertEquals(1, memory.drop(1));
    assertEquals(List.of(two, three, one), memory.getAllItems());
    // Same label and value "3" with a different jiix and time still counts as a duplicate: canDrop
    // is false, drop returns -1 and the count stays 3.
    memory.setDraggedData(new MemoryItem("3", "3", "{\"other\":1}", 40));
    assertFalse(memory.canDrop());
    assertEquals(-1, memory.drop(0));
    assertEquals(3, memory.getCount());

    // Selection is exclusive: selecting three leaves the others unselected, and null clears it.
    memory.setSelectedEntry(three);
    assertTrue(three.selected);
    assertFalse(one.selected || two.selected);
    memory.setSelectedEntry(null);
    assertFalse(three.selected);

    Memory restored = new Memory();
    restored.fromJson(memory.toJson());
    // The restored list equals the original, and the item at index 1 is three, whose timestamp 30
    // and jiix are checked as well.
    assertEquals(memory.getAllItems(), restored.getAllItems());
    MemoryItem restoredThree = restored.getAllItems().get(1);
    assertEquals(30, restoredThree.timestamp);
    assertEquals("{}", restoredThree.jiix);
    // fromJson with an empty string leaves the memory empty rather than throwing.
    restored.fromJson("");
    assertTrue(restored.isEmpty());
  }
}

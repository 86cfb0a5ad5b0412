// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evtatec.iink.Editor;

import java.util.Arrays;

/**
 * Turns an EditorView's touches into ink strokes on the editor (a stroke is a touch that moved)
 * and reports single taps and long presses to its listener. In pen mode (2) only a stylus writes.
 * With palm rejection a second pointer is ignored while writing; without it, it cancels the stroke.
 * The left-handed and scroll flags are kept as given: this stand-in neither scrolls nor needs them.
 */
public class InputController
{
  private static final int INPUT_MODE_PEN = 2;

  private final EditorView view;
  private final GestureDetector gestureDetector;
  private final int touchSlop;
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Editor editor;
  private IInputControllerListener listener;
  private View.OnTouchListener handleMotionEventListener;
  private int inputMode;
  private boolean palmRejection;
  private boolean leftHanded;
  private boolean scrollEnabled = true;

  // The stroke being written, in view pixels.
  private float[] xs = new float[64];
  private float[] ys = new float[64];
  private int count;
  private boolean writing;
  private boolean moved;
  private boolean longPressed;

  public InputController(Context context, EditorView view)
  {
    this.view = view;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setColor(Color.DKGRAY);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onDown(MotionEvent event)
      {
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event)
      {
        IInputControllerListener listener = InputController.this.listener;
        return listener != null && listener.onSingleTap(event.getX(), event.getY());
      }

      @Override
      public void onLongPress(MotionEvent event)
      {
        longPressed = true;
        IInputControllerListener listener = InputController.this.listener;
        if (listener != null)
        {
          listener.onLongPress(event.getX(), event.getY());
        }
      }
    });
  }

  public void setEditor(Editor editor)
  {
    this.editor = editor;
  }

  public void setListener(IInputControllerListener listener)
  {
    this.listener = listener;
  }

  /** A listener that sees each motion event first; true from it consumes the event. */
  public void setHandleMotionEventListener(View.OnTouchListener listener)
  {
    handleMotionEventListener = listener;
  }

  public void setInputMode(int inputMode)
  {
    this.inputMode = inputMode;
  }

  public void setPalmRejection(boolean enabled, boolean leftHanded)
  {
    palmRejection = enabled;
    this.leftHanded = leftHanded;
  }

  public void setScrollEnabled(boolean enabled)
  {
    scrollEnabled = enabled;
  }

  boolean onTouch(MotionEvent event)
  {
    if (handleMotionEventListener != null && handleMotionEventListener.onTouch(view, event))
    {
      return true;
    }
    gestureDetector.onTouchEvent(event);
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        int toolType = event.getToolType(0);
        count = 0;
        moved = false;
        longPressed = false;
        writing = editor != null && event.getY() >= view.topLimit
            && (inputMode != INPUT_MODE_PEN || toolType == MotionEvent.TOOL_TYPE_STYLUS);
        add(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (!palmRejection)
        {
          writing = false;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getHistorySize(); i++)
        {
          add(event.getHistoricalX(0, i), event.getHistoricalY(0, i));
        }
        add(event.getX(0), event.getY(0));
        break;
      case MotionEvent.ACTION_UP:
        Editor editor = this.editor;
        if (writing && moved && !longPressed && editor != null)
        {
          editor.addStroke(Arrays.copyOf(xs, count), Arrays.copyOf(ys, count));
        }
        writing = false;
        break;
      case MotionEvent.ACTION_CANCEL:
        writing = false;
        break;
      default:
        break;
    }
    view.invalidate();
    return true;
  }

  private void add(float x, float y)
  {
    if (!writing)
    {
      return;
    }
    if (count == xs.length)
    {
      xs = Arrays.copyOf(xs, 2 * count);
      ys = Arrays.copyOf(ys, 2 * count);
    }
    xs[count] = x;
    ys[count] = y;
    count++;
    moved |= Math.hypot(x - xs[0], y - ys[0]) > touchSlop;
  }

  /** Draws the stroke being written. */
  void drawStroke(Canvas canvas)
  {
    if (!writing || count < 2)
    {
      return;
    }
    Path path = new Path();
    path.moveTo(xs[0], ys[0]);
    for (int i = 1; i < count; i++)
    {
      path.lineTo(xs[i], ys[i]);
    }
    canvas.drawPath(path, strokePaint);
  }
}

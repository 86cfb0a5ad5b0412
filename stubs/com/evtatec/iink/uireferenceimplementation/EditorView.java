// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evtatec.iink.Editor;
import com.evtatec.iink.IRenderTarget2;
import com.evtatec.iink.Renderer;

import java.util.Collections;
import java.util.Map;

/**
 * Shows an editor's content (redrawn whenever its renderer says so) and hands touches to its
 * InputController. Nothing is written above the top limit.
 */
public class EditorView extends View implements IRenderTarget2
{
  private Editor editor;
  private InputController inputController;
  private Map<String, Typeface> typefaces = Collections.emptyMap();
  int topLimit;

  public EditorView(Context context)
  {
    super(context);
  }

  public EditorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setTypefaces(Map<String, Typeface> typefaces)
  {
    this.typefaces = typefaces;
    postInvalidate();
  }

  public void setEditor(Editor editor)
  {
    this.editor = editor;
    postInvalidate();
  }

  public void setInputController(InputController inputController)
  {
    this.inputController = inputController;
  }

  /** Touches that start above this many pixels from the top do not write. */
  public void setTopLimit(int topLimit)
  {
    this.topLimit = topLimit;
  }

  public void close()
  {
    editor = null;
    inputController = null;
  }

  @Override
  public void invalidate(Renderer renderer)
  {
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Editor editor = this.editor;
    if (editor != null && !editor.isClosed())
    {
      editor.getRenderer().draw(canvas, typefaces);
    }
    InputController inputController = this.inputController;
    if (inputController != null)
    {
      inputController.drawStroke(canvas);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    InputController inputController = this.inputController;
    return inputController != null ? inputController.onTouch(event) : super.onTouchEvent(event);
  }
}

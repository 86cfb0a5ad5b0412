// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

/**
 * State of one drag over an editor: the dragged item's size, where it is (view pixels), and how
 * it ended. The content itself is imported by the caller (Editor.import_) before drop commits the
 * session; a closed session is no longer the editor's.
 */
public class DragAndDropSession
{
  enum State
  {
    IDLE, DRAGGING, DROPPED, CANCELLED, CLOSED
  }

  private final Editor editor;
  State state = State.IDLE;
  Rectangle itemSize;
  float x;
  float y;

  DragAndDropSession(Editor editor)
  {
    this.editor = editor;
  }

  public synchronized void setDragItemSize(Rectangle size)
  {
    itemSize = size;
  }

  public synchronized void start(float x, float y)
  {
    state = State.DRAGGING;
    this.x = x;
    this.y = y;
  }

  public synchronized void update(float x, float y)
  {
    if (state == State.DRAGGING)
    {
      this.x = x;
      this.y = y;
    }
  }

  /** True while dragging over an editor that has a part to drop into. */
  public synchronized boolean canDrop(float x, float y)
  {
    return state == State.DRAGGING && editor.getPart() != null;
  }

  public synchronized void drop(float x, float y)
  {
    if (state == State.DRAGGING)
    {
      this.x = x;
      this.y = y;
      state = State.DROPPED;
    }
  }

  public synchronized void cancel()
  {
    if (state == State.IDLE || state == State.DRAGGING)
    {
      state = State.CANCELLED;
    }
  }

  public void close()
  {
    synchronized (this)
    {
      state = State.CLOSED;
    }
    editor.endDragAndDropSession(this);
  }
}

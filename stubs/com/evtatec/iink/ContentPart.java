// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A "Math" part of a content package: text lines of math and ink strokes (model coordinates,
 * {xs, ys}), with its undo stack of content states, each state having its own id.
 */
public class ContentPart
{
  private static final AtomicLong UNDO_IDS = new AtomicLong();

  private final ContentPackage contentPackage;
  private final String id;
  final String type;
  private boolean closed;

  private final List<State> undoStack = new ArrayList<>();
  private int undoIndex;

  /** One content state; never changed once made. */
  static final class State
  {
    final String id = "state-" + UNDO_IDS.incrementAndGet();
    final List<MathLine> lines;
    final List<float[][]> ink;

    State(List<MathLine> lines, List<float[][]> ink)
    {
      this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
      this.ink = Collections.unmodifiableList(new ArrayList<>(ink));
    }
  }

  ContentPart(ContentPackage contentPackage, String id, String type, State content)
  {
    this.contentPackage = contentPackage;
    this.id = id;
    this.type = type;
    undoStack.add(content);
  }

  public String getId()
  {
    return id;
  }

  public ContentPackage getPackage()
  {
    return contentPackage;
  }

  public synchronized boolean isClosed()
  {
    return closed;
  }

  public synchronized void close()
  {
    closed = true;
  }

  synchronized State state()
  {
    return undoStack.get(undoIndex);
  }

  /** Makes a new current state; states that were undone are dropped. */
  synchronized void push(List<MathLine> lines, List<float[][]> ink)
  {
    undoStack.subList(undoIndex + 1, undoStack.size()).clear();
    undoStack.add(new State(lines, ink));
    undoIndex++;
  }

  synchronized int undoIndex()
  {
    return undoIndex;
  }

  synchronized int undoSize()
  {
    return undoStack.size();
  }

  synchronized String undoId(int index)
  {
    return undoStack.get(index).id;
  }

  synchronized void moveUndoIndex(int delta)
  {
    int index = undoIndex + delta;
    if (index < 0 || index >= undoStack.size())
    {
      throw new IllegalStateException(delta < 0 ? "Nothing to undo" : "Nothing to redo");
    }
    undoIndex = index;
  }
}

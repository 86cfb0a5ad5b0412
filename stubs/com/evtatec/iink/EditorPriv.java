// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** Drag and drop sessions of an editor: at most one is the editor's current session. */
public final class EditorPriv
{
  private EditorPriv()
  {
  }

  public static DragAndDropSession createDragAndDropSession(Editor editor)
  {
    return editor.startDragAndDropSession();
  }

  /** The editor's current session, or a new idle one (not the editor's) when it has none. */
  public static DragAndDropSession getDragAndDropSession(Editor editor)
  {
    DragAndDropSession session = editor.dragAndDropSession();
    return session != null ? session : new DragAndDropSession(editor);
  }
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** Called on the thread that made the change. */
public interface IEditorListener
{
  void partChanging(Editor editor, ContentPart oldPart, ContentPart newPart);

  void partChanged(Editor editor);

  void contentChanged(Editor editor, String[] blockIds);

  void onError(Editor editor, String blockId, String message);
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a part's content as it was when the editor built it: the root ("Math") holds one
 * "line" per text line, a line holds its tokens (numbers typed "number", operators typed by their
 * symbol, a signed number is a "+"/"-" block around its number) and, once converted, "=" and the
 * generated result ("number", "fraction", "mixed", or "?" when the line cannot be solved).
 * Boxes are in millimetres.
 */
public class ContentBlock
{
  private final String id;
  private final String type;
  private final ContentBlock parent;
  final List<ContentBlock> children = new ArrayList<>();
  Rectangle box;
  final EnumSet<ConversionState> conversionState = EnumSet.noneOf(ConversionState.class);

  // What the editor needs to export, draw, copy and convert this block.
  int lineIndex = -1;
  String text = "";
  String latex = "";
  boolean generated;
  boolean formattedNumber;
  List<String> notations;
  final List<Glyph> glyphs = new ArrayList<>();
  List<float[][]> ink = Collections.emptyList();

  /** One character drawn in a box; generated glyphs belong to a result. */
  static final class Glyph
  {
    final String label;
    final Rectangle box;
    final boolean generated;

    Glyph(String label, Rectangle box, boolean generated)
    {
      this.label = label;
      this.box = box;
      this.generated = generated;
    }
  }

  ContentBlock(String id, String type, ContentBlock parent)
  {
    this.id = id;
    this.type = type;
    this.parent = parent;
    if (parent != null)
    {
      parent.children.add(this);
    }
  }

  public String getId()
  {
    return id;
  }

  public String getType()
  {
    return type;
  }

  public ContentBlock getParent()
  {
    return parent;
  }

  public List<ContentBlock> getChildren()
  {
    return Collections.unmodifiableList(children);
  }

  public Rectangle getBox()
  {
    return new Rectangle(box.x, box.y, box.width, box.height);
  }

  public Set<ConversionState> getConversionState()
  {
    return EnumSet.copyOf(conversionState);
  }
}

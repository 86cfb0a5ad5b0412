// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider;
import com.evtatec.iink.uireferenceimplementation.ImageDrawer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits one part at a time. Content enters as text (import_ TEXT, LATEX or JIIX, paste) and as ink
 * strokes (kept as ink, never recognised); convert solves the text lines. Every change is a new
 * undo state and is reported to the listeners on the thread that made it. With math.convert.auto
 * on, lines are solved as soon as they change. Results are shown as the configuration says
 * (engine configuration, unless the editor's own sets the key).
 */
public class Editor
{
  static final String AUTO_CONVERT_KEY = "math.convert.auto";
  static final String FRACTION_MODE_KEY = "math.solver.fraction-mode";
  static final String DECIMALS_KEY = "math.solver.fractional-part-digits";
  static final String ROUNDING_KEY = "math.solver.rounding-mode";
  static final String ANGLE_UNIT_KEY = "math.solver.angle-unit";
  private static final List<String> RESULT_KEYS = Arrays.asList(FRACTION_MODE_KEY, DECIMALS_KEY, ROUNDING_KEY, ANGLE_UNIT_KEY);

  private static final Pattern CSS_RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");
  private static final Pattern CSS_COLOR = Pattern.compile(
      "(?<![-\\w])color:\\s*rgba\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*([0-9.]+)\\s*\\)");
  private static final Pattern CSS_FONT = Pattern.compile("font-family:\\s*([^;]+);");

  private final Engine engine;
  private final Renderer renderer;
  private final Configuration configuration;
  private final List<IEditorListener> listeners = new CopyOnWriteArrayList<>();
  private final Consumer<String> configurationListener = this::onConfigurationChanged;
  private ContentPart part;
  private FontMetricsProvider fontMetricsProvider;
  private DragAndDropSession dragAndDropSession;
  private boolean closed;

  // Theme, read from the stylesheet by setTheme.
  int inkColor = Color.BLACK;
  int solvedColor = Color.BLUE;
  String fontFamily;

  Editor(Engine engine, Renderer renderer)
  {
    this.engine = engine;
    this.renderer = renderer;
    configuration = new Configuration(engine.getConfiguration());
    renderer.editor = this;
    engine.getConfiguration().listeners.add(configurationListener);
    configuration.listeners.add(configurationListener);
  }

  public Renderer getRenderer()
  {
    return renderer;
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  public synchronized void setFontMetricsProvider(FontMetricsProvider fontMetricsProvider)
  {
    this.fontMetricsProvider = fontMetricsProvider;
  }

  /** Reads the ink colour and font of ".math" and the result colour of "glyph.math-solved". */
  public void setTheme(String css)
  {
    synchronized (this)
    {
      Matcher rule = CSS_RULE.matcher(css);
      while (rule.find())
      {
        String selector = rule.group(1).trim();
        Matcher color = CSS_COLOR.matcher(rule.group(2));
        boolean hasColor = color.find();
        if (selector.equals(".math"))
        {
          if (hasColor)
          {
            inkColor = toColor(color);
          }
          Matcher font = CSS_FONT.matcher(rule.group(2));
          if (font.find())
          {
            fontFamily = font.group(1).trim();
          }
        }
        else if (selector.equals("glyph.math-solved") && hasColor)
        {
          solvedColor = toColor(color);
        }
      }
    }
    renderer.invalidate();
  }

  private static int toColor(Matcher rgba)
  {
    return Color.argb(Math.round(Float.parseFloat(rgba.group(4)) * 255), Integer.parseInt(rgba.group(1)),
        Integer.parseInt(rgba.group(2)), Integer.parseInt(rgba.group(3)));
  }

  public void setPart(ContentPart newPart)
  {
    ContentPart oldPart = getPart();
    for (IEditorListener listener : listeners)
    {
      listener.partChanging(this, oldPart, newPart);
    }
    synchronized (this)
    {
      part = newPart;
    }
    for (IEditorListener listener : listeners)
    {
      listener.partChanged(this);
    }
    renderer.invalidate();
  }

  public synchronized ContentPart getPart()
  {
    return part;
  }

  /** Every operation completes before it returns, so there is never anything to wait for. */
  public void waitForIdle()
  {
  }

  public synchronized boolean isClosed()
  {
    return closed;
  }

  public void close()
  {
    synchronized (this)
    {
      closed = true;
    }
    engine.getConfiguration().listeners.remove(configurationListener);
  }

  public void addListener(IEditorListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(IEditorListener listener)
  {
    listeners.remove(listener);
  }

  // --- blocks ---

  /** The part's content as blocks (null without a part); see ContentBlock. */
  public synchronized ContentBlock getRootBlock()
  {
    if (part == null)
    {
      return null;
    }
    ContentPart.State state = part.state();
    ContentBlock root = new ContentBlock(part.getId(), "Math", null);
    String mode = configuration.getString(FRACTION_MODE_KEY, "decimal");
    int digits = (int) configuration.getNumber(DECIMALS_KEY, 3);
    RoundingMode rounding = configuration.getString(ROUNDING_KEY, "half up").equals("truncate")
        ? RoundingMode.DOWN : RoundingMode.HALF_UP;
    boolean radians = configuration.getString(ANGLE_UNIT_KEY, "deg").equals("rad");
    StringBuilder text = new StringBuilder();
    StringBuilder latex = new StringBuilder();
    Rectangle box = null;
    for (int i = 0; i < state.lines.size(); i++)
    {
      ContentBlock line = state.lines.get(i).layout(root, i, mode, digits, rounding, radians);
      text.append(i > 0 ? "\n" : "").append(line.text);
      latex.append(i > 0 ? "\\\\" : "").append(line.latex);
      root.generated |= line.generated;
      // Integer results look the same in every notation, so only fractional ones narrow the choice.
      if (line.notations != null && (root.notations == null || line.notations.size() > 1))
      {
        if (root.notations == null || root.notations.size() == 1)
        {
          root.notations = new ArrayList<>(line.notations);
        }
        else
        {
          root.notations.retainAll(line.notations);
        }
      }
      box = union(box, line.box);
      root.conversionState.add(ConversionState.DIGITAL_EDIT);
    }
    root.ink = state.ink;
    if (!state.ink.isEmpty())
    {
      root.conversionState.add(ConversionState.HANDWRITING);
      box = union(box, inkBox(state.ink));
    }
    root.box = box != null ? box : new Rectangle(MathLine.ORIGIN_X, MathLine.ORIGIN_Y, 0, 0);
    root.text = text.toString();
    root.latex = latex.toString();
    return root;
  }

  public synchronized ContentBlock getBlockById(String id)
  {
    ContentBlock root = getRootBlock();
    return root != null ? find(root, id) : null;
  }

  private static ContentBlock find(ContentBlock block, String id)
  {
    if (block.getId().equals(id))
    {
      return block;
    }
    for (ContentBlock child : block.children)
    {
      ContentBlock found = find(child, id);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /** The deepest block under the view point (pixels); the root block when no other is there. */
  public synchronized ContentBlock hitBlock(float x, float y)
  {
    ContentBlock root = getRootBlock();
    if (root == null)
    {
      return null;
    }
    Point point = toModel(x, y);
    ContentBlock hit = root;
    boolean deeper = true;
    while (deeper)
    {
      deeper = false;
      for (ContentBlock child : hit.children)
      {
        Rectangle box = child.box;
        if (point.x >= box.x && point.x <= box.x + box.width && point.y >= box.y && point.y <= box.y + box.height)
        {
          hit = child;
          deeper = true;
          break;
        }
      }
    }
    return hit;
  }

  private Point toModel(float x, float y)
  {
    Transform transform = renderer.getViewTransform();
    transform.invert();
    return transform.apply(x, y);
  }

  public boolean isEmpty(ContentBlock block)
  {
    ContentBlock checked = block != null ? block : getRootBlock();
    return checked == null || (checked.glyphs.isEmpty() && checked.ink.isEmpty());
  }

  // --- export ---

  public MimeType[] getSupportedExportMimeTypes(ContentBlock block)
  {
    return new MimeType[] { MimeType.TEXT, MimeType.LATEX, MimeType.JIIX, MimeType.PNG };
  }

  public String export_(ContentBlock block, MimeType mimeType) throws IOException
  {
    return export_(block, mimeType, null);
  }

  /** TEXT and LATEX give the block's math (lines joined by a line break), JIIX its JSON model. */
  public String export_(ContentBlock block, MimeType mimeType, ParameterSet parameters) throws IOException
  {
    ContentBlock exported = blockOrRoot(block);
    switch (mimeType)
    {
      case TEXT:
        return exported.text;
      case LATEX:
        return exported.latex;
      case JIIX:
        return toJiix(exported, parameters);
      default:
        throw new IllegalArgumentException(mimeType.getName() + " is exported to a file only");
    }
  }

  /** Images hold the block's text lines, drawn by imageDrawer; other types write the exported text. */
  public void export_(ContentBlock block, File file, MimeType mimeType, ImageDrawer imageDrawer) throws IOException
  {
    ContentBlock exported = blockOrRoot(block);
    if (mimeType.isImage())
    {
      imageDrawer.drawText(Arrays.asList(exported.text.split("\n")), fontFamily, inkColor, file,
          mimeType == MimeType.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
    }
    else
    {
      Files.write(file.toPath(), export_(exported, mimeType).getBytes(StandardCharsets.UTF_8));
    }
  }

  private ContentBlock blockOrRoot(ContentBlock block)
  {
    if (block != null)
    {
      return block;
    }
    ContentBlock root = getRootBlock();
    if (root == null)
    {
      throw new IllegalStateException("The editor has no part");
    }
    return root;
  }

  /**
   * JIIX: {"type":"Math","id","version","scale","available-notations"?,"expressions":[...]}, one
   * expression per line (and one "ink" expression) for the root, else the block itself. An
   * expression: "type","id","label" (its text),"generated","formatted-number","bounding-box"
   * {x,y,width,height} and "items": glyphs {"type":"glyph","label","bounding-box"} or strokes
   * {"type":"stroke","x":[..],"y":[..]}. Options export.jiix.strokes/glyphs/bounding-box.
   */
  private String toJiix(ContentBlock block, ParameterSet parameters)
  {
    boolean strokes = option(parameters, "export.jiix.strokes");
    boolean glyphs = option(parameters, "export.jiix.glyphs");
    boolean boxes = option(parameters, "export.jiix.bounding-box");
    JsonObject jiix = new JsonObject();
    jiix.addProperty("type", "Math");
    jiix.addProperty("id", block.getId());
    jiix.addProperty("version", "1");
    jiix.addProperty("scale", configuration.getNumber("math.convert.scale", 1));
    if (block.notations != null)
    {
      JsonArray notations = new JsonArray();
      block.notations.forEach(notations::add);
      jiix.add("available-notations", notations);
    }
    JsonArray expressions = new JsonArray();
    for (ContentBlock expression : block.getParent() == null ? block.children : Collections.singletonList(block))
    {
      JsonObject json = expression(expression, expression.getType(), boxes ? expression.box : null);
      if (glyphs)
      {
        JsonArray items = new JsonArray();
        for (ContentBlock.Glyph glyph : expression.glyphs)
        {
          JsonObject item = new JsonObject();
          item.addProperty("type", "glyph");
          item.addProperty("label", glyph.label);
          item.add("bounding-box", box(glyph.box));
          items.add(item);
        }
        json.add("items", items);
      }
      expressions.add(json);
    }
    if (!block.ink.isEmpty())
    {
      JsonObject ink = expression(block, "ink", boxes ? inkBox(block.ink) : null);
      ink.addProperty("id", block.getId() + "/ink");
      ink.addProperty("label", "");
      ink.addProperty("generated", false);
      ink.addProperty("formatted-number", false);
      if (strokes)
      {
        ink.add("items", strokesToJson(block.ink));
      }
      expressions.add(ink);
    }
    jiix.add("expressions", expressions);
    return jiix.toString();
  }

  private static JsonObject expression(ContentBlock block, String type, Rectangle box)
  {
    JsonObject json = new JsonObject();
    json.addProperty("type", type);
    json.addProperty("id", block.getId());
    json.addProperty("label", block.text);
    json.addProperty("generated", block.generated);
    json.addProperty("formatted-number", block.formattedNumber);
    if (box != null)
    {
      json.add("bounding-box", box(box));
    }
    return json;
  }

  private static JsonObject box(Rectangle rectangle)
  {
    JsonObject json = new JsonObject();
    json.addProperty("x", rectangle.x);
    json.addProperty("y", rectangle.y);
    json.addProperty("width", rectangle.width);
    json.addProperty("height", rectangle.height);
    return json;
  }

  private boolean option(ParameterSet parameters, String key)
  {
    Boolean value = parameters != null ? parameters.getBoolean(key) : null;
    return value != null ? value : configuration.getBoolean(key, true);
  }

  static JsonArray strokesToJson(List<float[][]> strokes)
  {
    JsonArray json = new JsonArray();
    for (float[][] stroke : strokes)
    {
      JsonObject item = new JsonObject();
      item.addProperty("type", "stroke");
      for (int axis = 0; axis < 2; axis++)
      {
        JsonArray values = new JsonArray();
        for (float value : stroke[axis])
        {
          values.add(value);
        }
        item.add(axis == 0 ? "x" : "y", values);
      }
      json.add(item);
    }
    return json;
  }

  static List<float[][]> strokesFromJson(JsonArray json)
  {
    List<float[][]> strokes = new ArrayList<>();
    for (JsonElement element : json)
    {
      JsonObject item = element.getAsJsonObject();
      if (!"stroke".equals(item.get("type").getAsString()))
      {
        continue;
      }
      JsonArray xs = item.getAsJsonArray("x");
      JsonArray ys = item.getAsJsonArray("y");
      float[][] stroke = new float[2][xs.size()];
      for (int i = 0; i < xs.size(); i++)
      {
        stroke[0][i] = xs.get(i).getAsFloat();
        stroke[1][i] = ys.get(i).getAsFloat();
      }
      strokes.add(stroke);
    }
    return strokes;
  }

  private static Rectangle inkBox(List<float[][]> strokes)
  {
    float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
    for (float[][] stroke : strokes)
    {
      for (int i = 0; i < stroke[0].length; i++)
      {
        left = Math.min(left, stroke[0][i]);
        right = Math.max(right, stroke[0][i]);
        top = Math.min(top, stroke[1][i]);
        bottom = Math.max(bottom, stroke[1][i]);
      }
    }
    return new Rectangle(left, top, right - left, bottom - top);
  }

  private static Rectangle union(Rectangle a, Rectangle b)
  {
    if (a == null)
    {
      return b;
    }
    float left = Math.min(a.x, b.x);
    float top = Math.min(a.y, b.y);
    return new Rectangle(left, top, Math.max(a.x + a.width, b.x + b.width) - left,
        Math.max(a.y + a.height, b.y + b.height) - top);
  }

  // --- changes ---

  /**
   * Adds TEXT or LATEX lines after the existing ones; places each JIIX expression by its bounding
   * box: into the line under it, at the nearest token boundary, else as a new line (ink stays ink).
   * The target must be the root block (or null).
   */
  public void import_(MimeType mimeType, String data, ContentBlock target)
  {
    if (target != null && target.getParent() != null)
    {
      throw new IllegalArgumentException("Import target must be the root block");
    }
    boolean changed;
    synchronized (this)
    {
      ContentPart.State state = requirePart().state();
      List<MathLine> lines = new ArrayList<>(state.lines);
      List<float[][]> ink = new ArrayList<>(state.ink);
      switch (mimeType)
      {
        case TEXT:
        case LATEX:
          lines.addAll(MathLine.fromText(data, mimeType == MimeType.LATEX));
          break;
        case JIIX:
          if (configuration.getBoolean("import.jiix.force-clear", false))
          {
            lines.clear();
            ink.clear();
          }
          importJiix(data, lines, ink);
          break;
        default:
          throw new IllegalArgumentException("Cannot import " + mimeType.getName());
      }
      changed = commit(lines, ink, true);
    }
    if (changed)
    {
      contentChanged();
    }
  }

  private static void importJiix(String data, List<MathLine> lines, List<float[][]> ink)
  {
    JsonArray expressions;
    try
    {
      expressions = JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("expressions");
    }
    catch (RuntimeException e)
    {
      throw new IllegalArgumentException("Invalid JIIX", e);
    }
    for (JsonElement element : expressions)
    {
      JsonObject expression = element.getAsJsonObject();
      if ("ink".equals(expression.get("type").getAsString()))
      {
        if (expression.has("items"))
        {
          ink.addAll(strokesFromJson(expression.getAsJsonArray("items")));
        }
        continue;
      }
      MathLine line = MathLine.fromText(expression.get("label").getAsString());
      if (line == null)
      {
        continue;
      }
      JsonObject box = expression.getAsJsonObject("bounding-box");
      if (box == null)
      {
        lines.add(line);
        continue;
      }
      float centerY = box.get("y").getAsFloat() + box.get("height").getAsFloat() / 2;
      int index = (int) Math.floor((centerY - MathLine.ORIGIN_Y) / MathLine.LINE_PITCH);
      if (index < 0)
      {
        lines.add(0, line);
      }
      else if (index >= lines.size())
      {
        lines.add(line);
      }
      else
      {
        lines.set(index, lines.get(index).insert(line, box.get("x").getAsFloat()));
      }
    }
  }

  /** Copies the block (whole content for null or the root) to the engine's clipboard. */
  public void copy(ContentBlock block)
  {
    synchronized (this)
    {
      ContentPart.State state = requirePart().state();
      List<MathLine> lines = new ArrayList<>();
      List<float[][]> ink = new ArrayList<>();
      if (block == null || block.getParent() == null)
      {
        lines.addAll(state.lines);
        ink.addAll(state.ink);
      }
      else if (block.lineIndex >= 0)
      {
        lines.add(state.lines.get(block.lineIndex));
      }
      else if (!block.generated || block.formattedNumber)
      {
        lines.add(MathLine.fromText(block.text));
      }
      engine.setClipboard(new ContentPart.State(lines, ink));
    }
  }

  /** Inserts the clipboard's lines before the line at the view point (after the last one below it). */
  public void paste(float x, float y)
  {
    boolean changed;
    synchronized (this)
    {
      ContentPart.State state = requirePart().state();
      ContentPart.State clipboard = engine.getClipboard();
      List<MathLine> lines = new ArrayList<>(state.lines);
      int index = (int) Math.floor((toModel(x, y).y - MathLine.ORIGIN_Y) / MathLine.LINE_PITCH);
      lines.addAll(Math.max(0, Math.min(index, lines.size())), clipboard.lines);
      List<float[][]> ink = new ArrayList<>(state.ink);
      ink.addAll(clipboard.ink);
      changed = commit(lines, ink, true);
    }
    if (changed)
    {
      contentChanged();
    }
  }

  /** Solves the block's line (every line for null or the root): "=" and the result are added. */
  public void convert(ContentBlock block, ConversionState state)
  {
    if (state != ConversionState.DIGITAL_EDIT)
    {
      return;
    }
    boolean changed;
    synchronized (this)
    {
      ContentPart.State current = requirePart().state();
      int only = -1;
      for (ContentBlock b = block; b != null && only < 0; b = b.getParent())
      {
        only = b.lineIndex;
      }
      List<MathLine> lines = new ArrayList<>(current.lines);
      for (int i = 0; i < lines.size(); i++)
      {
        if ((block == null || block.getParent() == null || i == only) && !lines.get(i).solved)
        {
          lines.set(i, new MathLine(lines.get(i).input, true));
        }
      }
      changed = commit(lines, current.ink, false);
    }
    if (changed)
    {
      contentChanged();
    }
  }

  /** Keeps a stroke (view pixels, {xs, ys}) as ink, in model coordinates. */
  public void addStroke(float[] xs, float[] ys)
  {
    boolean changed;
    synchronized (this)
    {
      ContentPart.State state = requirePart().state();
      float[][] stroke = new float[2][xs.length];
      for (int i = 0; i < xs.length; i++)
      {
        Point point = toModel(xs[i], ys[i]);
        stroke[0][i] = point.x;
        stroke[1][i] = point.y;
      }
      List<float[][]> ink = new ArrayList<>(state.ink);
      ink.add(stroke);
      changed = commit(state.lines, ink, true);
    }
    if (changed)
    {
      contentChanged();
    }
  }

  public void clear()
  {
    boolean changed;
    synchronized (this)
    {
      changed = commit(Collections.emptyList(), Collections.emptyList(), false);
    }
    if (changed)
    {
      contentChanged();
    }
  }

  public synchronized boolean canUndo()
  {
    return part != null && part.undoIndex() > 0;
  }

  public synchronized boolean canRedo()
  {
    return part != null && part.undoIndex() < part.undoSize() - 1;
  }

  /** IllegalStateException when there is nothing to undo. */
  public void undo()
  {
    synchronized (this)
    {
      requirePart().moveUndoIndex(-1);
    }
    contentChanged();
  }

  /** IllegalStateException when there is nothing to redo. */
  public void redo()
  {
    synchronized (this)
    {
      requirePart().moveUndoIndex(1);
    }
    contentChanged();
  }

  public synchronized int getUndoStackIndex()
  {
    return requirePart().undoIndex();
  }

  public synchronized String getUndoRedoIdAt(int index)
  {
    return requirePart().undoId(index);
  }

  private ContentPart requirePart()
  {
    if (part == null)
    {
      throw new IllegalStateException("The editor has no part");
    }
    return part;
  }

  /**
   * Makes lines and ink the part's new state (solving every line first when autoConvert and
   * math.convert.auto are on). False when that changes nothing.
   */
  private boolean commit(List<MathLine> lines, List<float[][]> ink, boolean autoConvert)
  {
    List<MathLine> newLines = new ArrayList<>(lines);
    if (autoConvert && configuration.getBoolean(AUTO_CONVERT_KEY, true))
    {
      for (int i = 0; i < newLines.size(); i++)
      {
        if (!newLines.get(i).solved)
        {
          newLines.set(i, new MathLine(newLines.get(i).input, true));
        }
      }
    }
    ContentPart.State state = part.state();
    boolean same = state.lines.size() == newLines.size() && state.ink.equals(ink);
    for (int i = 0; same && i < newLines.size(); i++)
    {
      same = state.lines.get(i).input.equals(newLines.get(i).input) && state.lines.get(i).solved == newLines.get(i).solved;
    }
    if (!same)
    {
      part.push(newLines, ink);
    }
    return !same;
  }

  private void contentChanged()
  {
    renderer.invalidate();
    ContentPart changedPart = getPart();
    String[] blockIds = changedPart != null ? new String[] { changedPart.getId() } : new String[0];
    for (IEditorListener listener : listeners)
    {
      listener.contentChanged(this, blockIds);
    }
  }

  /** Results follow the solver settings: a change shows on solved lines at once. */
  private void onConfigurationChanged(String key)
  {
    if (!RESULT_KEYS.contains(key))
    {
      return;
    }
    boolean solved = false;
    synchronized (this)
    {
      if (part != null)
      {
        for (MathLine line : part.state().lines)
        {
          solved |= line.solved;
        }
      }
    }
    if (solved)
    {
      contentChanged();
    }
  }

  // --- drag and drop (EditorPriv) ---

  synchronized DragAndDropSession startDragAndDropSession()
  {
    dragAndDropSession = new DragAndDropSession(this);
    return dragAndDropSession;
  }

  synchronized DragAndDropSession dragAndDropSession()
  {
    return dragAndDropSession;
  }

  synchronized void endDragAndDropSession(DragAndDropSession session)
  {
    if (dragAndDropSession == session)
    {
      dragAndDropSession = null;
    }
  }
}

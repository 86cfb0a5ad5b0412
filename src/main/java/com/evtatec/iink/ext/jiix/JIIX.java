package com.evtatec.iink.ext.jiix;

import androidx.annotation.NonNull;

import com.evtatec.iink.graphics.Point;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a JIIX export (JSON):
 * <pre>
 * {"type":"Math","id":..,"version":..,"scale":1.0,"available-notations":["decimal",..],
 *  "expressions":[{"type":"line"|"number"|"+"|..|"ink","id":..,"label":"12+30=42",
 *                  "generated":true,"formatted-number":false,
 *                  "bounding-box":{"x":..,"y":..,"width":..,"height":..},
 *                  "items":[{"type":"glyph","label":"1","bounding-box":{..}},
 *                           {"type":"stroke","x":[..],"y":[..]}]}]}
 * </pre>
 * Coordinates are in millimetres. toString gives the JSON back, as the editor imports it.
 */
public class JIIX
{
  private static final Gson GSON = new Gson();

  @SerializedName("type")
  private String type;

  @SerializedName("id")
  private String id;

  @SerializedName("version")
  private String version;

  /** Scale of the content in the exporting editor; null when the export gives none. */
  @SerializedName("scale")
  public Double scale;

  /** Notations the generated results can be shown in; null when there is no numeric result. */
  @SerializedName("available-notations")
  public List<String> availableNotations;

  @SerializedName("expressions")
  public List<Expression> expressions = new ArrayList<>();

  public static class Expression
  {
    @SerializedName("type")
    public String type;

    @SerializedName("id")
    private String id;

    @SerializedName("label")
    public String label;

    @SerializedName("generated")
    private Boolean generated;

    @SerializedName("formatted-number")
    private Boolean formattedNumber;

    @SerializedName("bounding-box")
    public BoundingBox boundingBox;

    @SerializedName("items")
    public List<Item> items;

    /** True when the expression holds generated content (a result). */
    public boolean isGenerated()
    {
      return Boolean.TRUE.equals(generated);
    }

    /** True when the expression is one number as written or shown (e.g. 42, -2, 1/3, 1 1/3). */
    public boolean isFormattedNumber()
    {
      return Boolean.TRUE.equals(formattedNumber);
    }
  }

  public static class BoundingBox
  {
    @SerializedName("x")
    public float x;

    @SerializedName("y")
    public float y;

    @SerializedName("width")
    public float width;

    @SerializedName("height")
    public float height;
  }

  /** A glyph (label, bounding box) or an ink stroke (point coordinates). */
  public static class Item
  {
    @SerializedName("type")
    public String type;

    @SerializedName("label")
    public String label;

    @SerializedName("bounding-box")
    public BoundingBox boundingBox;

    @SerializedName("x")
    public float[] x;

    @SerializedName("y")
    public float[] y;
  }

  /**
   * Null for null; IllegalStateException when json is not a JIIX object.
   */
  public static JIIX fromString(String json)
  {
    if (json == null)
    {
      return null;
    }
    JIIX jiix;
    try
    {
      jiix = GSON.fromJson(json, JIIX.class);
    }
    catch (JsonParseException e)
    {
      throw new IllegalStateException("Invalid JIIX", e);
    }
    if (jiix == null)
    {
      throw new IllegalStateException("Empty JIIX");
    }
    if (jiix.expressions == null)
    {
      jiix.expressions = new ArrayList<>();
    }
    return jiix;
  }

  public boolean hasGenerated()
  {
    for (Expression expression : expressions)
    {
      if (expression.isGenerated())
      {
        return true;
      }
    }
    return false;
  }

  public boolean hasNumber()
  {
    for (Expression expression : expressions)
    {
      if (expression.isFormattedNumber())
      {
        return true;
      }
    }
    return false;
  }

  /** True when there is content and none of it is ink (handwriting). */
  public boolean isConverted()
  {
    if (expressions.isEmpty())
    {
      return false;
    }
    for (Expression expression : expressions)
    {
      if ("ink".equals(expression.type))
      {
        return false;
      }
    }
    return true;
  }

  /** True when the whole export is a single formatted number. */
  public boolean isFormattedNumber()
  {
    return expressions.size() == 1 && expressions.get(0).isFormattedNumber();
  }

  /** Multiplies every coordinate and size (boxes, glyphs, strokes) and the scale by ratio. */
  public void resize(double ratio)
  {
    transform(ratio, 0, 0);
    if (scale != null)
    {
      scale *= ratio;
    }
  }

  /**
   * Moves the content so that the top-left corner of everything it holds lands on point, both
   * points being taken from the same origin, offset.
   */
  public void translate(@NonNull Point offset, @NonNull Point point)
  {
    float left = Float.MAX_VALUE;
    float top = Float.MAX_VALUE;
    for (Expression expression : expressions)
    {
      if (expression.boundingBox != null)
      {
        left = Math.min(left, expression.boundingBox.x);
        top = Math.min(top, expression.boundingBox.y);
      }
      if (expression.items != null)
      {
        for (Item item : expression.items)
        {
          if (item.boundingBox != null)
          {
            left = Math.min(left, item.boundingBox.x);
            top = Math.min(top, item.boundingBox.y);
          }
          if (item.x != null && item.y != null)
          {
            for (int i = 0; i < item.x.length; i++)
            {
              left = Math.min(left, item.x[i]);
              top = Math.min(top, item.y[i]);
            }
          }
        }
      }
    }
    if (left == Float.MAX_VALUE)
    {
      return;
    }
    transform(1, point.x - offset.x - left, point.y - offset.y - top);
  }

  private void transform(double ratio, float dx, float dy)
  {
    for (Expression expression : expressions)
    {
      transform(expression.boundingBox, ratio, dx, dy);
      if (expression.items != null)
      {
        for (Item item : expression.items)
        {
          transform(item.boundingBox, ratio, dx, dy);
          if (item.x != null && item.y != null)
          {
            for (int i = 0; i < item.x.length; i++)
            {
              item.x[i] = (float) (item.x[i] * ratio + dx);
              item.y[i] = (float) (item.y[i] * ratio + dy);
            }
          }
        }
      }
    }
  }

  private static void transform(BoundingBox box, double ratio, float dx, float dy)
  {
    if (box != null)
    {
      box.x = (float) (box.x * ratio + dx);
      box.y = (float) (box.y * ratio + dy);
      box.width = (float) (box.width * ratio);
      box.height = (float) (box.height * ratio);
    }
  }

  @NonNull
  @Override
  public String toString()
  {
    return GSON.toJson(this);
  }
}

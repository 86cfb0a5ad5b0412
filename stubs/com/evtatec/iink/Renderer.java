// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;

import java.util.Map;

/**
 * Maps the editor's model (millimetres) to the view (pixels): x_px = x_mm * dpi / 25.4 * scale -
 * offset, and draws the editor's content on a canvas for its render target.
 */
public class Renderer
{
  private static final float MM_PER_INCH = 25.4f;

  private final float dpiX;
  private final float dpiY;
  private final IRenderTarget target;
  private float offsetX;
  private float offsetY;
  private float scale = 1f;
  private boolean closed;
  Editor editor;

  Renderer(float dpiX, float dpiY, IRenderTarget target)
  {
    this.dpiX = dpiX;
    this.dpiY = dpiY;
    this.target = target;
  }

  public float getDpiX()
  {
    return dpiX;
  }

  public float getDpiY()
  {
    return dpiY;
  }

  public synchronized boolean isClosed()
  {
    return closed;
  }

  public synchronized void close()
  {
    closed = true;
  }

  public void setViewOffset(float x, float y)
  {
    synchronized (this)
    {
      offsetX = x;
      offsetY = y;
    }
    invalidate();
  }

  public void setViewScale(float scale)
  {
    synchronized (this)
    {
      this.scale = scale;
    }
    invalidate();
  }

  /** A new transform each call: changing it (e.g. invert) leaves the renderer as it is. */
  public synchronized Transform getViewTransform()
  {
    return new Transform(dpiX / MM_PER_INCH * scale, 0, -offsetX, 0, dpiY / MM_PER_INCH * scale, -offsetY);
  }

  void invalidate()
  {
    if (target != null)
    {
      target.invalidate(this);
    }
  }

  /** Draws the editor's ink and glyphs (results in the theme's solved colour) through the view transform. */
  public void draw(Canvas canvas, Map<String, Typeface> typefaces)
  {
    Editor editor = this.editor;
    ContentBlock root = editor != null ? editor.getRootBlock() : null;
    if (root == null)
    {
      return;
    }
    Transform transform = getViewTransform();
    float pixelsPerMm = transform.apply(1, 0).x - transform.apply(0, 0).x;

    Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    inkPaint.setStyle(Paint.Style.STROKE);
    inkPaint.setStrokeCap(Paint.Cap.ROUND);
    inkPaint.setStrokeJoin(Paint.Join.ROUND);
    inkPaint.setStrokeWidth(0.5f * pixelsPerMm);
    inkPaint.setColor(editor.inkColor);
    for (float[][] stroke : root.ink)
    {
      Path path = new Path();
      for (int i = 0; i < stroke[0].length; i++)
      {
        Point point = transform.apply(stroke[0][i], stroke[1][i]);
        if (i == 0)
        {
          path.moveTo(point.x, point.y);
        }
        else
        {
          path.lineTo(point.x, point.y);
        }
      }
      canvas.drawPath(path, inkPaint);
    }

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Typeface typeface = editor.fontFamily != null ? typefaces.get(editor.fontFamily) : null;
    textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(0.8f * MathLine.GLYPH_HEIGHT * pixelsPerMm);
    for (ContentBlock.Glyph glyph : root.glyphs)
    {
      Point baseline = transform.apply(glyph.box.x + glyph.box.width / 2, glyph.box.y + 0.8f * glyph.box.height);
      textPaint.setColor(glyph.generated ? editor.solvedColor : editor.inkColor);
      canvas.drawText(glyph.label, baseline.x, baseline.y, textPaint);
    }
  }
}

// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Draws exported text on a bitmap and writes it as an image file. */
public class ImageDrawer
{
  private static final float TEXT_SIZE = 96f;
  private static final int PADDING = 24;

  private Map<String, Typeface> typefaceMap = Collections.emptyMap();
  private int backgroundColor = Color.WHITE;

  public ImageDrawer()
  {
  }

  public void setTypefaceMap(Map<String, Typeface> typefaceMap)
  {
    this.typefaceMap = typefaceMap;
  }

  public void setBackgroundColor(int backgroundColor)
  {
    this.backgroundColor = backgroundColor;
  }

  /** One text line under the other, in the font family's typeface (default if unknown). */
  public void drawText(List<String> lines, String fontFamily, int textColor, File file, Bitmap.CompressFormat format)
      throws IOException
  {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Typeface typeface = fontFamily != null ? typefaceMap.get(fontFamily) : null;
    paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
    paint.setTextSize(TEXT_SIZE);
    paint.setColor(textColor);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    float lineHeight = metrics.descent - metrics.ascent > 0 ? metrics.descent - metrics.ascent : TEXT_SIZE;
    float width = 0;
    for (String line : lines)
    {
      width = Math.max(width, paint.measureText(line));
    }
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width) + 2 * PADDING),
        (int) Math.ceil(lines.size() * lineHeight) + 2 * PADDING, Bitmap.Config.ARGB_8888);
    try (OutputStream out = new FileOutputStream(file))
    {
      bitmap.eraseColor(backgroundColor);
      Canvas canvas = new Canvas(bitmap);
      for (int i = 0; i < lines.size(); i++)
      {
        canvas.drawText(lines.get(i), PADDING, PADDING - metrics.ascent + i * lineHeight, paint);
      }
      if (!bitmap.compress(format, 100, out))
      {
        throw new IOException("Cannot write image " + file);
      }
    }
    finally
    {
      bitmap.recycle();
    }
  }
}

// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FontUtils
{
  private static final String FONTS_FOLDER = "fonts";

  private FontUtils()
  {
  }

  /** The fonts of assets/fonts (.ttf, .otf), keyed by family name = file name without extension. */
  public static Map<String, Typeface> loadFontsFromAssets(AssetManager assets)
  {
    Map<String, Typeface> typefaces = new HashMap<>();
    String[] files;
    try
    {
      files = assets.list(FONTS_FOLDER);
    }
    catch (IOException e)
    {
      return typefaces;
    }
    if (files != null)
    {
      for (String file : files)
      {
        if (file.endsWith(".ttf") || file.endsWith(".otf"))
        {
          typefaces.put(file.substring(0, file.lastIndexOf('.')), Typeface.createFromAsset(assets, FONTS_FOLDER + "/" + file));
        }
      }
    }
    return typefaces;
  }
}

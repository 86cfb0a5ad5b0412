// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.Map;

/** The display metrics and typefaces an editor measures text with. */
public class FontMetricsProvider
{
  final DisplayMetrics displayMetrics;
  final Map<String, Typeface> typefaces;

  public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces)
  {
    this.displayMetrics = displayMetrics;
    this.typefaces = typefaces;
  }
}

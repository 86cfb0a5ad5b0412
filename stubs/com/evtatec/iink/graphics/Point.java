// Stand-in for the vendor's ink engine (com.evtatec.iink.graphics): plain working replacement, see README.
package com.evtatec.iink.graphics;

/** A point, in model (millimetre) or view (pixel) coordinates depending on where it comes from. */
public class Point
{
  public float x;
  public float y;

  public Point(float x, float y)
  {
    this.x = x;
    this.y = y;
  }
}

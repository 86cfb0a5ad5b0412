// Stand-in for the vendor's ink engine (com.evtatec.iink.graphics): plain working replacement, see README.
package com.evtatec.iink.graphics;

/** An axis-aligned box: top-left corner and size. */
public class Rectangle
{
  public float x;
  public float y;
  public float width;
  public float height;

  public Rectangle(float x, float y, float width, float height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}

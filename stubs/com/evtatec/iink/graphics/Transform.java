// Stand-in for the vendor's ink engine (com.evtatec.iink.graphics): plain working replacement, see README.
package com.evtatec.iink.graphics;

/**
 * Affine transform: x' = xx * x + yx * y + tx, y' = xy * x + yy * y + ty.
 */
public class Transform
{
  private double xx, yx, tx, xy, yy, ty;

  public Transform(double xx, double yx, double tx, double xy, double yy, double ty)
  {
    this.xx = xx;
    this.yx = yx;
    this.tx = tx;
    this.xy = xy;
    this.yy = yy;
    this.ty = ty;
  }

  public Point apply(float x, float y)
  {
    return new Point((float) (xx * x + yx * y + tx), (float) (xy * x + yy * y + ty));
  }

  /** Replaces this transform by its inverse; a singular transform throws IllegalStateException. */
  public void invert()
  {
    double det = xx * yy - yx * xy;
    if (det == 0)
    {
      throw new IllegalStateException("transform is not invertible");
    }
    double nxx = yy / det;
    double nyx = -yx / det;
    double nxy = -xy / det;
    double nyy = xx / det;
    double ntx = -(nxx * tx + nyx * ty);
    double nty = -(nxy * tx + nyy * ty);
    xx = nxx;
    yx = nyx;
    tx = ntx;
    xy = nxy;
    yy = nyy;
    ty = nty;
  }
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** Where a renderer's content is shown; told to redraw when the content changes (from any thread). */
public interface IRenderTarget
{
  void invalidate(Renderer renderer);
}

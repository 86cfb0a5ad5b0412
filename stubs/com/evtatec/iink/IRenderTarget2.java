// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** The render target kind the UI's EditorView implements. */
public interface IRenderTarget2 extends IRenderTarget
{
}

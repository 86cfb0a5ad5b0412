// Stand-in for the vendor's UI reference implementation of the ink engine (com.evtatec.iink.uireferenceimplementation): plain working replacement, see README.
package com.evtatec.iink.uireferenceimplementation;

/** Gestures the InputController reports, in view pixels; true when the gesture was handled. */
public interface IInputControllerListener
{
  boolean onSingleTap(float x, float y);

  boolean onLongPress(float x, float y);
}

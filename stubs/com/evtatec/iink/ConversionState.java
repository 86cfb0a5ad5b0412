// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** HANDWRITING: ink not recognised; DIGITAL_EDIT: typed (digital) math. */
public enum ConversionState
{
  HANDWRITING,
  DIGITAL_EDIT
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** CREATE opens or creates; CREATE_NEW fails if the package exists; EXISTING fails if it does not. */
public enum PackageOpenOption
{
  CREATE,
  CREATE_NEW,
  EXISTING
}

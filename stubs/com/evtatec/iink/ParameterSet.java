// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import java.util.HashMap;
import java.util.Map;

/** Per-call options (e.g. export.jiix.strokes) that take precedence over the editor configuration. */
public class ParameterSet
{
  private final Map<String, Boolean> booleans = new HashMap<>();

  ParameterSet()
  {
  }

  public synchronized void setBoolean(String key, boolean value)
  {
    booleans.put(key, value);
  }

  synchronized Boolean getBoolean(String key)
  {
    return booleans.get(key);
  }
}

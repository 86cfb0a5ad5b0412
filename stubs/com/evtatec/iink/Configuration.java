// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Key/value configuration. An editor's configuration falls back to the engine's for keys it does
 * not set itself. Listeners hear the key of every change, on the thread that made it.
 */
public class Configuration
{
  private final Configuration parent;
  private final Map<String, Object> values = new HashMap<>();
  final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

  Configuration(Configuration parent)
  {
    this.parent = parent;
  }

  synchronized Object get(String key)
  {
    Object value = values.get(key);
    if (value == null && parent != null)
    {
      return parent.get(key);
    }
    return value;
  }

  private void set(String key, Object value)
  {
    synchronized (this)
    {
      values.put(key, value);
    }
    for (Consumer<String> listener : listeners)
    {
      listener.accept(key);
    }
  }

  public String getString(String key, String defaultValue)
  {
    Object value = get(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public void setString(String key, String value)
  {
    set(key, value);
  }

  public boolean getBoolean(String key, boolean defaultValue)
  {
    Object value = get(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void setBoolean(String key, boolean value)
  {
    set(key, value);
  }

  double getNumber(String key, double defaultValue)
  {
    Object value = get(key);
    return value instanceof Double ? (Double) value : defaultValue;
  }

  public void setNumber(String key, double value)
  {
    set(key, value);
  }

  public void setStringArray(String key, String[] value)
  {
    set(key, value.clone());
  }

  /** Sets every leaf of a JSON object under its dotted path, e.g. {"a":{"b":1}} sets "a.b" = 1. */
  public void inject(String json)
  {
    inject("", JsonParser.parseString(json).getAsJsonObject());
  }

  private void inject(String prefix, JsonObject object)
  {
    for (Map.Entry<String, JsonElement> entry : object.entrySet())
    {
      String key = prefix + entry.getKey();
      JsonElement value = entry.getValue();
      if (value.isJsonObject())
      {
        inject(key + ".", value.getAsJsonObject());
      }
      else if (value.isJsonArray())
      {
        String[] array = new String[value.getAsJsonArray().size()];
        for (int i = 0; i < array.length; i++)
        {
          array[i] = value.getAsJsonArray().get(i).getAsString();
        }
        set(key, array);
      }
      else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
      {
        set(key, value.getAsBoolean());
      }
      else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
      {
        set(key, value.getAsDouble());
      }
      else if (value.isJsonPrimitive())
      {
        set(key, value.getAsString());
      }
    }
  }

  /** Releases this reference; the values stay readable by the engine and editor that own them. */
  public void close()
  {
  }
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A content package: its parts live in memory while open; saveToTemp writes them as JSON into the
 * package's working folder "<temp folder>/<package file name>-files", from which the package
 * reopens (also after a restart). Nothing is written before saveToTemp.
 */
public class ContentPackage
{
  static final String CONTENT_FILE = "content.json";

  private final File tempDir;
  private final List<ContentPart> parts = new ArrayList<>();
  private boolean closed;

  ContentPackage(File tempDir)
  {
    this.tempDir = tempDir;
  }

  public synchronized ContentPart createPart(String type)
  {
    ContentPart part = new ContentPart(this, UUID.randomUUID().toString(), type,
        new ContentPart.State(new ArrayList<>(), new ArrayList<>()));
    parts.add(part);
    return part;
  }

  /** Removes and closes the part; IllegalArgumentException if it is not in this package. */
  public synchronized void removePart(ContentPart part)
  {
    if (!parts.remove(part))
    {
      throw new IllegalArgumentException("Part " + part.getId() + " is not in this package");
    }
    part.close();
  }

  public synchronized int getPartCount()
  {
    return parts.size();
  }

  public synchronized ContentPart getPart(int index)
  {
    return parts.get(index);
  }

  public synchronized boolean isClosed()
  {
    return closed;
  }

  public synchronized void close()
  {
    closed = true;
  }

  public synchronized void saveToTemp() throws IOException
  {
    JsonArray partsJson = new JsonArray();
    for (ContentPart part : parts)
    {
      ContentPart.State state = part.state();
      JsonObject partJson = new JsonObject();
      partJson.addProperty("id", part.getId());
      partJson.addProperty("type", part.type);
      JsonArray lines = new JsonArray();
      for (MathLine line : state.lines)
      {
        JsonObject lineJson = new JsonObject();
        lineJson.addProperty("input", line.input);
        lineJson.addProperty("solved", line.solved);
        lines.add(lineJson);
      }
      partJson.add("lines", lines);
      partJson.add("ink", Editor.strokesToJson(state.ink));
      partsJson.add(partJson);
    }
    JsonObject json = new JsonObject();
    json.add("parts", partsJson);
    if (!tempDir.isDirectory() && !tempDir.mkdirs())
    {
      throw new IOException("Cannot create " + tempDir);
    }
    Files.write(new File(tempDir, CONTENT_FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Reads the parts saved by saveToTemp. */
  void load() throws IOException
  {
    File contentFile = new File(tempDir, CONTENT_FILE);
    try
    {
      String json = new String(Files.readAllBytes(contentFile.toPath()), StandardCharsets.UTF_8);
      for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("parts"))
      {
        JsonObject partJson = element.getAsJsonObject();
        List<MathLine> lines = new ArrayList<>();
        for (JsonElement line : partJson.getAsJsonArray("lines"))
        {
          lines.add(new MathLine(line.getAsJsonObject().get("input").getAsString(),
              line.getAsJsonObject().get("solved").getAsBoolean()));
        }
        parts.add(new ContentPart(this, partJson.get("id").getAsString(), partJson.get("type").getAsString(),
            new ContentPart.State(lines, Editor.strokesFromJson(partJson.getAsJsonArray("ink")))));
      }
    }
    catch (RuntimeException e)
    {
      // missing or malformed fields
      throw new IOException("Invalid content package " + contentFile, e);
    }
  }
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.io.FilesKt;

/**
 * Entry point of the engine: configuration, packages, renderers and editors, and the clipboard
 * that copy and paste share across editors. The stand-in verifies no licence certificate, so
 * create refuses every one; only test code (same package) makes an Engine.
 */
public final class Engine
{
  private final Configuration configuration = new Configuration(null);

  // Clipboard shared by every editor of this engine.
  private ContentPart.State clipboard = new ContentPart.State(new ArrayList<>(), new ArrayList<>());

  Engine()
  {
    configuration.setBoolean(Editor.AUTO_CONVERT_KEY, true);
  }

  public static Engine create(byte[] certificate)
  {
    throw new IllegalArgumentException("Invalid certificate: this engine cannot verify any certificate");
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  public ParameterSet createParameterSet()
  {
    return new ParameterSet();
  }

  public Renderer createRenderer(float dpiX, float dpiY, IRenderTarget target)
  {
    return new Renderer(dpiX, dpiY, target);
  }

  public Editor createEditor(Renderer renderer)
  {
    return new Editor(this, renderer);
  }

  public ContentPackage openPackage(String path, PackageOpenOption option) throws IOException
  {
    return openPackage(new File(path), option);
  }

  public ContentPackage openPackage(File file, PackageOpenOption option) throws IOException
  {
    File tempDir = getTempDir(file);
    boolean exists = file.exists() || new File(tempDir, ContentPackage.CONTENT_FILE).isFile();
    if (exists && option == PackageOpenOption.CREATE_NEW)
    {
      throw new IOException("Package already exists: " + file);
    }
    if (!exists && option == PackageOpenOption.EXISTING)
    {
      throw new IOException("No such package: " + file);
    }
    ContentPackage contentPackage = new ContentPackage(tempDir);
    if (exists)
    {
      contentPackage.load();
    }
    return contentPackage;
  }

  public void deletePackage(File file) throws IOException
  {
    File tempDir = getTempDir(file);
    if (!file.exists() && !tempDir.exists())
    {
      throw new IOException("No such package: " + file);
    }
    if ((file.exists() && !file.delete()) || !FilesKt.deleteRecursively(tempDir))
    {
      throw new IOException("Cannot delete package " + file);
    }
  }

  /** The package's working folder, inside the configured content-package.temp-folder. */
  private File getTempDir(File file)
  {
    String tempFolder = configuration.getString("content-package.temp-folder", file.getAbsoluteFile().getParent());
    return new File(tempFolder, file.getName() + "-files");
  }

  synchronized void setClipboard(ContentPart.State content)
  {
    clipboard = content;
  }

  synchronized ContentPart.State getClipboard()
  {
    return clipboard;
  }
}

// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

/** Export formats: MIME type name, display name, file extensions (comma-separated, leading dot). */
public enum MimeType
{
  TEXT("text/plain", "Text", ".txt", false),
  LATEX("application/x-latex", "LaTeX", ".tex", false),
  JIIX("application/vnd.iink.jiix+json", "JIIX", ".jiix", false),
  PNG("image/png", "PNG", ".png", true),
  JPEG("image/jpeg", "JPEG", ".jpeg,.jpg", true);

  private final String typeName;
  private final String name;
  private final String fileExtensions;
  private final boolean image;

  MimeType(String typeName, String name, String fileExtensions, boolean image)
  {
    this.typeName = typeName;
    this.name = name;
    this.fileExtensions = fileExtensions;
    this.image = image;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public String getName()
  {
    return name;
  }

  public String getFileExtensions()
  {
    return fileExtensions;
  }

  public boolean isImage()
  {
    return image;
  }

  /** Throws IllegalArgumentException for an unknown type name. */
  public static MimeType fromTypeName(String typeName)
  {
    for (MimeType mimeType : values())
    {
      if (mimeType.typeName.equals(typeName))
      {
        return mimeType;
      }
    }
    throw new IllegalArgumentException("Unknown MIME type " + typeName);
  }
}

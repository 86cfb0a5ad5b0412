/*
 * Holds one saved calculator result: a label, its LaTeX and JIIX forms, and a timestamp, with Gson
 * field names fixed by annotations. Equality and hashing use only the label. The package-private
 * selected flag starts true and drives the row's activated state. toClipData turns the item into
 * clipboard or drag data.
 */
package com.evtatec.calculator.memory;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.iink.MimeType;

public class MemoryItem
{
  @NonNull
  @SerializedName("label")
  public final String label;

  @NonNull
  @SerializedName("latex")
  public final String latex;

  @NonNull
  @SerializedName("jiix")
  public final String jiix;

  @SerializedName("timestamp")
  public final long timestamp;

  /**
   * Read by MemoryViewHolder to set the row's activated state; it has no serialized name
   * annotation, unlike the fields above.
   */
  boolean selected;

  public MemoryItem(@NonNull String label, @NonNull String latex, @NonNull String jiix, long timestamp)
  {
    this.label = label;
    this.latex = latex;
    this.jiix = jiix;
    this.timestamp = timestamp;
    this.selected = true;
  }

  @Override
  public int hashCode()
  {
    // Matches equals, which also looks only at the label, so two items with the same label but
    // different latex are equal and hash alike.
    return label.hashCode();
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj != null && obj instanceof MemoryItem)
    {
      MemoryItem other = (MemoryItem) obj;
      return label.equals(other.label);
    }
    else
    {
      return false;
    }
  }

  @NonNull
  @Override
  public String toString()
  {
    return label;
  }

  /**
   * With images off, the clip holds one plain-text item carrying the label. With images on, three
   * MIME types are declared and a second item carries a content URI built from itemId, PNG and the
   * timestamp.
   */
  public ClipData toClipData(@NonNull String itemId, boolean isImageEnabled)
  {
    String[] mimeTypes = isImageEnabled
      ? new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN, "image/png", "application/x-arc-uri-list" }
      : new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
    ClipData clip = new ClipData(label, mimeTypes, new ClipData.Item(label));
    if (isImageEnabled)
    {
      Uri content = ExportContentProvider.getUri(itemId, MimeType.PNG, timestamp);
      clip.addItem(new ClipData.Item(content));
    }
    return clip;
  }
}

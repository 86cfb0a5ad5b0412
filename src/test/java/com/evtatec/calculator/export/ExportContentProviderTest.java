/*
 * Sets the export provider up through Robolectric and checks its two refusals. A URI whose type
 * segment is not a known name, such as "GIF", makes getType, query and openFile each throw
 * IllegalArgumentException.
 */
package com.evtatec.calculator.export;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.evtatec.iink.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportContentProviderTest {

  @Test
  public void unknownMimeNameIsRefusedAndAnItemWithoutImageGivesNothing() {
    ExportContentProvider provider = Robolectric.setupContentProvider(ExportContentProvider.class);
    Uri unknown = Uri.parse("content://com.evtatec.calculator.export/item/GIF/0");
    assertThrows(IllegalArgumentException.class, () -> provider.getType(unknown));
    assertThrows(IllegalArgumentException.class, () -> provider.query(unknown, null, null, null, null));
    assertThrows(IllegalArgumentException.class, () -> provider.openFile(unknown, "r"));

    // A well-formed URI built by getUri for an id with no stored image makes query return null
    // rather than a cursor.
    assertNull(provider.query(ExportContentProvider.getUri("missing", MimeType.PNG, 0L), null, null, null, null));
  }
}

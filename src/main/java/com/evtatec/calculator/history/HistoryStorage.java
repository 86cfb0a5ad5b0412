/*
 * Keeps the calculator history on disk in one folder: a JSON array of entries, plus an ink content
 * package and image files for each entry. Reading the JSON also deletes .png and .iink-files items
 * whose names contain no entry id. Writing replaces the whole file with the current entries.
 * Content packages are created, opened and deleted through the injected Engine under that same
 * folder, and ImageStorage handles the image half of a deletion.
 */
package com.evtatec.calculator.history;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ContentPackage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Engine;
import com.evtatec.iink.PackageOpenOption;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.io.FilesKt;

public class HistoryStorage
{
  private static final String TAG = HistoryStorage.class.getSimpleName();
  private static final String HISTORY_JSON_FILE = "history.json";
  private static final String CONTENT_PACKAGE_EXTENSION = ".iink";

  private final Engine mEngine;
  private final Gson mGson;
  private final ImageStorage mImageStorage;
  /**
   * Root for history.json and for every package name passed to the package methods; names are
   * resolved relative to it with new File(folder, name).
   */
  private final File mHistoryFolder;
  private final File mHistoryJsonFile;

  private IClock mClock;

  public HistoryStorage(
    @NonNull Engine engine,
    @NonNull ImageStorage imageStorage,
    @NonNull File baseDir,
    @NonNull IClock clock)
  {
    mImageStorage = imageStorage;
    mEngine = engine;
    mHistoryFolder = baseDir;
    mClock = clock;
    mGson = new GsonBuilder().create();
    mHistoryJsonFile = new File(baseDir, HISTORY_JSON_FILE);
  }

  /**
   * Returns a mutable list on every path. The list is empty when the file is absent, holds JSON
   * null, or fails to read or parse; otherwise it is a copy of the parsed array. Orphan cleanup
   * runs only after a successful parse, so a corrupt file never causes deletions. A parsed empty
   * array still runs the cleanup, which then deletes every matching file because no id can match.
   */
  @VisibleForTesting
  List<Entry> deserializeHistory()
  {
    if (mHistoryJsonFile.isFile())
    {
      try (JsonReader reader = new JsonReader(new FileReader(mHistoryJsonFile)))
      {
        // A JSON null literal makes Gson return null rather than throw, which the next check turns
        // into an empty list.
        final Entry[] array = mGson.fromJson(reader, Entry[].class);
        if (array == null)
        {
          return new ArrayList<>();
        }
        List<Entry> list = Arrays.asList(array);
        removeOrphanHistoryFiles(list);

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before callers add or
        // remove entries.
        return new ArrayList<>(list);
      }
      catch (IOException ex)
      {
        Log.e(TAG, "History json file not found or reading error", ex);
      }
      catch (JsonSyntaxException ex)
      {
        // Parse errors are reported to Crashlytics, while the read errors above are only logged.
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.e(TAG, "Error while parsing history json", ex);
      }
    }
    return new ArrayList<>();
  }

  // Removes image and package files which do not belong to any entry of the current history
  private void removeOrphanHistoryFiles(List<Entry> existingEntries)
  {
    if (mHistoryFolder != null && mHistoryFolder.isDirectory())
    {
      // The filter matches by suffix alone, and .iink package files are not matched. A match is
      // kept when its name contains any entry id as a substring; for example, "abc.png" survives
      // if some entry id is "abc".
      File[] orphanFiles = mHistoryFolder.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".iink-files"));

      // listFiles returns null when the folder cannot be listed, so nothing is deleted in that
      // case.
      if (orphanFiles == null)
      {
        return;
      }
      for (File file: orphanFiles)
      {
        String fileName = file.getName();
        boolean shouldDelete = true;
        for (Entry e: existingEntries)
        {
          if (fileName.contains(e.getId()))
          {
            shouldDelete = false;
            break;
          }
        }
        if (shouldDelete)
        {
          // Recursive so that .iink-files directories are removed together with their contents.
          FilesKt.deleteRecursively(file);
        }

      }
    }
  }

  /**
   * Writes history.getEntries() as a JSON array, which deserializeHistory reads back. FileWriter
   * truncates, so earlier content is replaced. Returns false after logging and reporting any
   * failure to create or write the file.
   */
  @VisibleForTesting
  boolean serializeHistory(@NonNull History history)
  {
    if (!mHistoryJsonFile.exists())
    {
      try
      {
        // createNewFile returns false if the file already appeared since the exists check, and
        // that is treated as a failure here.
        if (!mHistoryJsonFile.createNewFile())
        {
          Log.e(TAG, "Error while creating history Json file");
          return false;
        }
      }
      catch (IOException ex)
      {
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.e(TAG, "Error while creating history Json file", ex);
        return false;
      }
    }
    try (Writer writer = new FileWriter(mHistoryJsonFile))
    {
      final Gson gson = new GsonBuilder().create();
      gson.toJson(history.getEntries(), writer);
    }
    catch (IOException ex)
    {
      FirebaseCrashlytics.getInstance().recordException(ex);
      Log.e(TAG, "Failed to serialize history", ex);
      return false;
    }
    return true;
  }

  public String getNewContentPackageName()
  {
    // A random UUID followed by ".iink". This name serves as the package file name and, in
    // deleteEntry, as the image key.
    return UUID.randomUUID().toString() + CONTENT_PACKAGE_EXTENSION;
  }

  /**
   * Returns null instead of throwing when the engine cannot create the package file under the
   * history folder.
   */
  @Nullable
  private ContentPackage createNewContentPackage(@NonNull String contentPackageName)
  {
    try
    {
      File packageFile = new File(mHistoryFolder, contentPackageName);
      return mEngine.openPackage(packageFile, PackageOpenOption.CREATE_NEW);
    }
    catch (IOException ex)
    {
      Log.e(TAG, "Failed to open package '" + contentPackageName + "'", ex);
      return null;
    }
  }

  /**
   * Creates a fresh package and adds one part of type "Math". Returns null if package creation
   * failed or the package is already closed. openPart later returns part 0, which is this part as
   * long as it is the only one.
   */
  @Nullable
  public ContentPart createNewContentPart(@NonNull String contentPackageName)
  {
    ContentPackage cp = createNewContentPackage(contentPackageName);
    if (cp != null && !cp.isClosed())
    {
      return cp.createPart("Math");
    }
    return null;
  }

  /**
   * Removes both the package and the history image stored under the same package name. A failed
   * package deletion is only logged, so the image is deleted anyway.
   */
  void deleteEntry(@NonNull String contentPackageName)
  {
    deleteContentPackage(contentPackageName);
    mImageStorage.deleteImageOnFileSystem(contentPackageName, ImageStorage.ImageType.HISTORY);
  }

  private void deleteContentPackage(@NonNull String contentPackageName)
  {
    File packageFile = getContentPackageFile(contentPackageName);
    try
    {
      mEngine.deletePackage(packageFile);
    }
    catch (IOException ex)
    {
      Log.e(TAG, "There was a problem while deleting '" + contentPackageName + "' content package file", ex);
    }
  }

  /**
   * Returns the first part of an existing package, or null when the package has no parts. An open
   * failure is logged and rethrown as IllegalArgumentException, so a missing package reaches
   * callers as an exception, not as null.
   */
  @Nullable
  public ContentPart openPart(@NonNull String contentPackageName)
  {
    File file = getContentPackageFile(contentPackageName);
    try
    {
      ContentPackage cp = mEngine.openPackage(file, PackageOpenOption.EXISTING);
      if (cp.getPartCount() > 0)
      {
        return cp.getPart(0);
      }
    }
    catch (IOException ex)
    {
      Log.e(TAG, "Error while trying to open package " + contentPackageName, ex);
      throw new IllegalArgumentException("Specified " + contentPackageName + " doesn't exist");
    }
    return null;
  }

  @NonNull
  private File getContentPackageFile(@NonNull String contentPackageName)
  {
    return new File(mHistoryFolder, contentPackageName);
  }

  public long getTime()
  {
    return mClock.getTime();
  }

  /**
   * Calls saveToTemp on the part's owning package. Errors are only logged, so callers get no
   * failure signal.
   */
  public void save(@NonNull ContentPart contentPart)
  {
    try
    {
      contentPart.getPackage().saveToTemp();
    }
    catch (IOException ex)
    {
      Log.e(TAG, "There was a problem while saving " + contentPart.getId() + "content part", ex);
    }
  }
}

package com.evtatec.calculator.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calculation history, loaded from and saved to its storage on every change. It keeps at most
 * sizeLimit entries: adding one more deletes the oldest. Entries marked to be removed stay until
 * deleteEntries is called for them (or until the next load) and are then deleted with their files;
 * lookups skip them. The methods may be called from any thread; listeners are told on the thread
 * that made the change.
 */
public class History
{
  /**
   * Told whenever the entries change or an entry's image was written.
   */
  @FunctionalInterface
  public interface HistoryListener
  {
    void onHistoryChanged();
  }

  private final HistoryStorage mStorage;
  private final int mSizeLimit;
  private final List<Entry> mEntries;
  private final List<HistoryListener> mListeners = new CopyOnWriteArrayList<>();

  public History(@NonNull HistoryStorage storage, int sizeLimit)
  {
    mStorage = storage;
    mSizeLimit = sizeLimit;
    mEntries = storage.deserializeHistory();
    // A removal that was neither undone nor completed before the app stopped is completed now.
    if (deleteMarkedEntries(null))
    {
      mStorage.serializeHistory(this);
    }
  }

  public void addListener(@NonNull HistoryListener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull HistoryListener listener)
  {
    mListeners.remove(listener);
  }

  /**
   * Every entry, in the order they were added, including the ones marked to be removed.
   */
  @NonNull
  public synchronized List<Entry> getEntries()
  {
    return new ArrayList<>(mEntries);
  }

  @Nullable
  public synchronized Entry getEntryFromLatex(@NonNull String latex)
  {
    for (Entry entry : mEntries)
    {
      if (!entry.getToBeRemoved() && latex.equals(entry.getLatex()))
      {
        return entry;
      }
    }
    return null;
  }

  /**
   * True when no other entry is newer.
   */
  public synchronized boolean isMostRecent(@NonNull Entry entry)
  {
    for (Entry other : mEntries)
    {
      if (!other.getToBeRemoved() && other.compareTo(entry) > 0)
      {
        return false;
      }
    }
    return true;
  }

  public void updateTimestamp(@NonNull Entry entry)
  {
    synchronized (this)
    {
      entry.setTimestamp(mStorage.getTime());
      mStorage.serializeHistory(this);
    }
    notifyListeners();
  }

  /**
   * Adds an entry for the content package, stamped now. Over the size limit, the oldest entries
   * are deleted with their package and image.
   */
  public void addToHistory(@NonNull String contentPackageName, @NonNull String latex, boolean hasMiddleDot)
  {
    synchronized (this)
    {
      mEntries.add(new Entry(contentPackageName, mStorage.getTime(), hasMiddleDot, latex));
      while (countKeptEntries() > mSizeLimit)
      {
        Entry oldest = null;
        for (Entry entry : mEntries)
        {
          if (!entry.getToBeRemoved() && (oldest == null || entry.compareTo(oldest) < 0))
          {
            oldest = entry;
          }
        }
        mEntries.remove(oldest);
        mStorage.deleteEntry(oldest.getId());
      }
      mStorage.serializeHistory(this);
    }
    notifyListeners();
  }

  /**
   * Tells the listeners that the image of this entry changed.
   */
  public void invalidate(@NonNull String contentPackageName)
  {
    notifyListeners();
  }

  /**
   * Marks the entries with these ids (or clears the mark, to undo).
   */
  public void setToBeRemoved(@NonNull Collection<String> ids, boolean toBeRemoved)
  {
    synchronized (this)
    {
      for (Entry entry : mEntries)
      {
        if (ids.contains(entry.getId()))
        {
          entry.setToBeRemoved(toBeRemoved);
        }
      }
      mStorage.serializeHistory(this);
    }
    notifyListeners();
  }

  /**
   * Deletes, with their package and image, the entries with these ids that are still marked to be
   * removed.
   */
  public void deleteEntries(@NonNull Collection<String> ids)
  {
    synchronized (this)
    {
      if (!deleteMarkedEntries(ids))
      {
        return;
      }
      mStorage.serializeHistory(this);
    }
    notifyListeners();
  }

  // A null ids collection deletes every marked entry.
  private boolean deleteMarkedEntries(@Nullable Collection<String> ids)
  {
    boolean deleted = false;
    Iterator<Entry> iterator = mEntries.iterator();
    while (iterator.hasNext())
    {
      Entry entry = iterator.next();
      if (entry.getToBeRemoved() && (ids == null || ids.contains(entry.getId())))
      {
        iterator.remove();
        mStorage.deleteEntry(entry.getId());
        deleted = true;
      }
    }
    return deleted;
  }

  private int countKeptEntries()
  {
    int count = 0;
    for (Entry entry : mEntries)
    {
      if (!entry.getToBeRemoved())
      {
        count++;
      }
    }
    return count;
  }

  private void notifyListeners()
  {
    for (HistoryListener listener : mListeners)
    {
      listener.onHistoryChanged();
    }
  }
}

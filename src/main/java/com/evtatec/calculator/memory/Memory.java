package com.evtatec.calculator.memory;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The memory items, in display order, plus the item being dragged. Items are unique by label
 * (MemoryItem.equals), so an item already in memory cannot be dropped again.
 */
public class Memory
{
  public interface MemoryListener
  {
    void onMemorySelected(@NonNull MemoryItem item, View view);

    void onMemoryDragged(@NonNull MemoryItem item, View view);
  }

  private final Gson mGson = new Gson();
  private final List<MemoryItem> mItems = new ArrayList<>();
  @Nullable
  private MemoryItem mDraggedData;

  /**
   * Replaces the items with the ones in the JSON array; an empty string gives an empty memory.
   * Restored items start unselected.
   */
  public void fromJson(String json)
  {
    mItems.clear();
    if (TextUtils.isEmpty(json))
    {
      return;
    }
    MemoryItem[] items = mGson.fromJson(json, MemoryItem[].class);
    if (items != null)
    {
      for (MemoryItem item : items)
      {
        item.selected = false;
        mItems.add(item);
      }
    }
  }

  @NonNull
  public String toJson()
  {
    return mGson.toJson(mItems.toArray(new MemoryItem[0]));
  }

  @NonNull
  public List<MemoryItem> getAllItems()
  {
    return new ArrayList<>(mItems);
  }

  public boolean isEmpty()
  {
    return mItems.isEmpty();
  }

  public int getCount()
  {
    return mItems.size();
  }

  @Nullable
  public MemoryItem getDraggedData()
  {
    return mDraggedData;
  }

  public void setDraggedData(@Nullable MemoryItem draggedData)
  {
    mDraggedData = draggedData;
  }

  /**
   * True when an item is being dragged and memory does not hold it yet.
   */
  public boolean canDrop()
  {
    return mDraggedData != null && !mItems.contains(mDraggedData);
  }

  /**
   * Inserts the dragged item at the target index, kept within the list, and returns where it went;
   * -1 when it cannot be dropped.
   */
  public int drop(int targetIndex)
  {
    if (!canDrop())
    {
      return -1;
    }
    int index = Math.max(0, Math.min(targetIndex, mItems.size()));
    mItems.add(index, mDraggedData);
    return index;
  }

  public void removeItem(@NonNull MemoryItem item)
  {
    mItems.remove(item);
  }

  public void clear()
  {
    mItems.clear();
  }

  /**
   * Selects only this item; null unselects all.
   */
  public void setSelectedEntry(@Nullable MemoryItem selectedEntry)
  {
    for (MemoryItem item : mItems)
    {
      item.selected = item.equals(selectedEntry);
    }
  }
}

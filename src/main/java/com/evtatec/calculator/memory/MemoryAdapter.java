/*
 * Backs the memory list in a RecyclerView and routes row events back out to a single listener.
 * swapData diffs the held list against a new one, replaces the contents under a lock on that list,
 * then dispatches the changes outside the lock. Row ids come from each item's hashCode, which
 * MemoryItem bases on its label. Each view holder gets the adapter itself as its listener, so
 * clicks and long-clicks pass through onMemorySelected and onMemoryDragged. Those methods forward
 * to whatever listener setListener last stored.
 */
package com.evtatec.calculator.memory;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MemoryAdapter extends RecyclerView.Adapter<MemoryViewHolder> implements Memory.MemoryListener
{
  /**
   * Matches items by equals, so only the label decides whether an old row and a new row are the
   * same item.
   */
  static class MemoryDiffUtilCallback extends DiffUtil.Callback
  {
    private final List<MemoryItem> mOldItems;
    private final List<MemoryItem> mNewItems;

    MemoryDiffUtilCallback(List<MemoryItem> oldItems, List<MemoryItem> newItems)
    {
      mOldItems = oldItems;
      mNewItems = newItems;
    }

    @Override
    public int getOldListSize()
    {
      return mOldItems.size();
    }

    @Override
    public int getNewListSize()
    {
      return mNewItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
      MemoryItem oldItem = mOldItems.get(oldItemPosition);
      MemoryItem newItem = mNewItems.get(newItemPosition);
      return oldItem.equals(newItem);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
      // Every matched pair counts as unchanged, so the diff never reports a content change for a
      // label that stays in the list.
      return true;
    }
  }

  private final List<MemoryItem> mMemoryItems = new ArrayList<>();
  private Memory.MemoryListener mListener;

  public MemoryAdapter()
  {
    // Stable ids let RecyclerView keep rows tied to items across updates, which relies on
    // getItemId below giving the same id for the same item.
    setHasStableIds(true);
  }

  @Override
  public long getItemId(int position)
  {
    synchronized (mMemoryItems)
    {
      // The id is the label's hashCode widened to long, so an item keeps its id as long as its
      // label stays the same.
      return mMemoryItems.get(position).hashCode();
    }
  }

  @NonNull
  @Override
  public MemoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    // Passing the adapter as the listener lets every row's events go through the forwarding
    // methods below, whichever outer listener is set at that moment.
    return new MemoryViewHolder(parent, this);
  }

  @Override
  public void onBindViewHolder(@NonNull MemoryViewHolder holder, int position)
  {
    MemoryItem value;
    synchronized (mMemoryItems)
    {
      value = mMemoryItems.get(position);
    }
    holder.bind(value);
  }

  @Override
  public int getItemCount()
  {
    synchronized (mMemoryItems)
    {
      return mMemoryItems.size();
    }
  }

  public void swapData(@NonNull List<MemoryItem> newItems)
  {
    DiffUtil.DiffResult diffResult;
    synchronized (mMemoryItems)
    {
      // The callback holds mMemoryItems itself, not a copy, so the diff must be computed before
      // clear(); otherwise the old list would already equal the new one.
      diffResult = DiffUtil.calculateDiff(new MemoryDiffUtilCallback(mMemoryItems, newItems));
      mMemoryItems.clear();
      mMemoryItems.addAll(newItems);
    }
    // Dispatch happens after the lock is released, so the adapter's own locked getters can run
    // during the dispatched notifications without waiting on a held lock.
    diffResult.dispatchUpdatesTo(this);
  }

  @Override
  public void onMemorySelected(@NonNull MemoryItem item, View view)
  {
    Memory.MemoryListener listener;
    synchronized (this)
    {
      // The listener is copied under the lock and called outside it, so the callback does not run
      // while the adapter is locked.
      listener = mListener;
    }
    if (listener != null)
    {
      listener.onMemorySelected(item, view);
    }
  }

  @Override
  public void onMemoryDragged(@NonNull MemoryItem item, View view)
  {
    Memory.MemoryListener listener;
    synchronized (this)
    {
      listener = mListener;
    }
    if (listener != null)
    {
      listener.onMemoryDragged(item, view);
    }
  }

  public void setListener(Memory.MemoryListener listener)
  {
    synchronized (this)
    {
      mListener = listener;
    }
  }
}

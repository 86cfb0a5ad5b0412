/*
 * Shows one memory row and reports taps on it. The constructor inflates the row layout and keeps
 * the listener through a weak reference. bind stores the item and fills the label, a LaTeX tag and
 * the activated state. Tap and long-press handlers read the stored item when they fire.
 */
package com.evtatec.calculator.memory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

import java.lang.ref.WeakReference;

class MemoryViewHolder extends RecyclerView.ViewHolder
{
  private final TextView mLabel;
  /**
   * Weakly held, so once the listener has been collected, taps on the row do nothing.
   */
  private final WeakReference<Memory.MemoryListener> mListener;
  private MemoryItem mItem;

  MemoryViewHolder(@NonNull ViewGroup parent, @Nullable Memory.MemoryListener listener)
  {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.memory_item_layout, parent, false));
    mLabel = itemView.findViewById(R.id.memory_item_label);
    mListener = new WeakReference<>(listener);
  }

  void bind(@NonNull MemoryItem item)
  {
    mItem = item;
    mLabel.setText(item.label);
    // Stores the LaTeX on the label view under its own tag id, so anything holding the view can
    // read it back.
    mLabel.setTag(R.id.memory_item_latex_data, item.latex);
    mLabel.requestLayout();
    itemView.setActivated(item.selected);
    // Both handlers are set again on each bind, and they read mItem only when they fire, so a
    // recycled holder always reports the item it was bound to last.
    itemView.setOnLongClickListener(this::onItemLongClicked);
    itemView.setOnClickListener(this::onItemClicked);
  }

  private void onItemClicked(View view)
  {
    Memory.MemoryListener listener = mListener.get();
    if (listener != null)
    {
      listener.onMemorySelected(mItem, itemView);
    }
  }

  private boolean onItemLongClicked(View view)
  {
    Memory.MemoryListener listener = mListener.get();
    if (listener != null)
    {
      listener.onMemoryDragged(mItem, view);
    }
    // Returning true consumes the long press, so Android does not also deliver a normal click for
    // it.
    return true;
  }
}

package com.devbrackets.android.recyclerext.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the RecyclerExt library, which is not served: only the members this app calls.
 * A view holder that hands clicks and long clicks on its item view to its listeners.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder {

  public interface OnClickListener {
    void onClick(ClickableViewHolder viewHolder);
  }

  public interface OnLongClickListener {
    /** Returns true when the long click is consumed. */
    boolean onLongClick(ClickableViewHolder viewHolder);
  }

  public ClickableViewHolder(View itemView) {
    super(itemView);
  }

  public void setOnClickListener(OnClickListener listener) {
    itemView.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
  }

  public void setOnLongClickListener(OnLongClickListener listener) {
    itemView.setOnLongClickListener(listener == null ? null : v -> listener.onLongClick(this));
  }
}

package com.soldetra.syncapp.ui.shared.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base RecyclerView adapter that adds position-based item lookup and one long-click listener,
 * stored for subclasses to call with the pressed position; setting it again replaces the previous
 * one.
 */
public abstract class MonkeyRecyclerViewAdapterBase<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected LongClickListener _longClickListener;

    public abstract Object getItem(int position);

    public void setLongClickListener(LongClickListener longClickListener) {
        _longClickListener = longClickListener;
    }

    public interface LongClickListener {
        void onLongClick(int position);
    }
}

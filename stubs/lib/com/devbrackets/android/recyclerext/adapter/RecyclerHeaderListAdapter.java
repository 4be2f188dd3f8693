package com.devbrackets.android.recyclerext.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the RecyclerExt library, which is not served: only the members this app calls.
 * A list adapter that puts a header row before each run of children with the same getHeaderId
 * (RecyclerView.NO_ID: no header). Child positions index the list; adapter positions count the
 * headers too. Headers are worked out again whenever the data set is changed.
 */
public abstract class RecyclerHeaderListAdapter<H extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder, T>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public static final int VIEW_TYPE_CHILD = 0;
  public static final int VIEW_TYPE_HEADER = 1;

  protected final HeaderCore core = new HeaderCore();
  private List<T> items = new ArrayList<>();

  public RecyclerHeaderListAdapter() {
    registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        core.update();
      }
    });
  }

  public abstract H onCreateHeaderViewHolder(ViewGroup parent, int viewType);

  public abstract C onCreateChildViewHolder(ViewGroup parent, int viewType);

  public abstract void onBindHeaderViewHolder(H holder, int childPosition);

  public abstract void onBindChildViewHolder(C holder, int childPosition);

  /** The header the child goes under; RecyclerView.NO_ID for none. */
  public abstract long getHeaderId(int childPosition);

  public void set(List<T> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  public T getItem(int childPosition) {
    return items.get(childPosition);
  }

  /** The child at or (for a header) just after the adapter position. */
  public int getChildPosition(int adapterPosition) {
    int index = Collections.binarySearch(core.headerPositions, adapterPosition);
    return adapterPosition - (index >= 0 ? index : -index - 1);
  }

  @Override
  public int getItemCount() {
    return items.size() + core.headerPositions.size();
  }

  @Override
  public int getItemViewType(int adapterPosition) {
    return Collections.binarySearch(core.headerPositions, adapterPosition) >= 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_CHILD;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return viewType == VIEW_TYPE_HEADER ? onCreateHeaderViewHolder(parent, viewType) : onCreateChildViewHolder(parent, viewType);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
    if (getItemViewType(adapterPosition) == VIEW_TYPE_HEADER) {
      onBindHeaderViewHolder((H) holder, getChildPosition(adapterPosition));
    } else {
      onBindChildViewHolder((C) holder, getChildPosition(adapterPosition));
    }
  }

  /** Where the headers are. */
  public class HeaderCore {
    private final List<Integer> headerPositions = new ArrayList<>();

    /** The adapter positions of the headers, in order. */
    public List<Integer> getHeaderPositions() {
      return headerPositions;
    }

    void update() {
      headerPositions.clear();
      long lastId = RecyclerView.NO_ID;
      for (int i = 0; i < items.size(); i++) {
        long id = getHeaderId(i);
        if (id != RecyclerView.NO_ID && id != lastId) {
          headerPositions.add(i + headerPositions.size());
        }
        lastId = id;
      }
    }
  }
}

package com.soldetra.syncapp.ui.shared.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and inserts a section header row before the item at each section's first
 * position. Header rows have view type 0; the wrapped adapter's types are shifted up by one.
 */
public abstract class MonkeySectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int SECTION_TYPE = 0;

    private final RecyclerView.Adapter _baseAdapter;
    /**
     * Keyed by the header's position in this adapter.
     */
    @NonNull
    private final SparseArray<Section> _sections = new SparseArray<>();

    public MonkeySectionedRecyclerViewAdapter(@NonNull RecyclerView.Adapter baseAdapter) {
        _baseAdapter = baseAdapter;
        // Any change in the wrapped adapter moves the header positions, so everything is redrawn.
        _baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount) { notifyDataSetChanged(); }
            @Override public void onItemRangeInserted(int positionStart, int itemCount) { notifyDataSetChanged(); }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { notifyDataSetChanged(); }
        });
    }

    @NonNull
    protected abstract RecyclerView.ViewHolder onCreateSectionViewHolder(ViewGroup parent, int typeView);

    protected abstract void onBindSectionViewHolder(@NonNull RecyclerView.ViewHolder sectionViewHolder, Section section);

    /**
     * Replaces all sections. Each header goes before the wrapped item at its first position, so
     * sections at 0 and 7 become rows 0 and 8.
     */
    public void setSections(@NonNull Section[] sections) {
        _sections.clear();
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                return lhs.firstPosition < rhs.firstPosition ? -1 : (lhs.firstPosition == rhs.firstPosition ? 0 : 1);
            }
        });

        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            _sections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return _sections.get(position) != null;
    }

    /**
     * The wrapped adapter's position for a row of this adapter, or NO_POSITION for a header.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        for (int i = 0; i < _sections.size() && _sections.valueAt(i).sectionedPosition < sectionedPosition; i++) {
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : _baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == SECTION_TYPE
                ? onCreateSectionViewHolder(parent, viewType)
                : _baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            onBindSectionViewHolder(holder, _sections.get(position));
        } else {
            _baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        return _baseAdapter.getItemCount() + _sections.size();
    }

    /**
     * A header placed before the wrapped item at firstPosition.
     */
    public static class Section {
        final int firstPosition;
        int sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
        }
    }
}

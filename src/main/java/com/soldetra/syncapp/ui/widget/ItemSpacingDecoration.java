/*
 * Adds equal padding around every item of a RecyclerView laid out by a GridLayoutManager, and none
 * for other layout managers.
 */
package com.soldetra.syncapp.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int _spacingDp;

    public ItemSpacingDecoration(int spacingDp) {
        _spacingDp = spacingDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Each side gets half the spacing, so two neighbours together are separated by the full
        // amount: 8dp at density 2 is 16px, or 8px per side. The int cast comes before the
        // division, so 5dp at density 1.5 becomes 7px, then 3.
        int spacingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, _spacingDp, view.getResources().getDisplayMetrics()) / 2;
        int totalSpan = getTotalSpan(view, parent);

        if (totalSpan >= 1) {
            outRect.top = spacingPx;
            outRect.bottom = spacingPx;
            outRect.right = spacingPx;
            outRect.left = spacingPx;
        }
    }

    protected int getTotalSpan(View view, RecyclerView parent) {
        RecyclerView.LayoutManager mgr = parent.getLayoutManager();
        if (mgr instanceof GridLayoutManager) {
            return ((GridLayoutManager) mgr).getSpanCount();
        }
        // -1 marks a non-grid manager, which the caller's >= 1 check turns into zero offsets.
        return -1;
    }
}

package com.devbrackets.android.recyclerext.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the RecyclerExt library, which is not served: only the members this app calls.
 * Spaces the items of a list or grid: each item gets the horizontal space left and right and the
 * vertical space above and below, except on the list's outer edges that are not allowed.
 */
public class SpacerDecoration extends RecyclerView.ItemDecoration {
  public static final int EDGE_SPACING_LEFT = 1;
  public static final int EDGE_SPACING_TOP = 2;
  public static final int EDGE_SPACING_RIGHT = 4;
  public static final int EDGE_SPACING_BOTTOM = 8;

  private int horizontalSpace;
  private int verticalSpace;
  private int allowedEdgeSpacing;

  /** The EDGE_SPACING_* flags of the edges that keep their spacing. */
  public void setAllowedEdgeSpacing(int edgeFlags) {
    allowedEdgeSpacing = edgeFlags;
  }

  public void update(int horizontalSpace, int verticalSpace) {
    this.horizontalSpace = horizontalSpace;
    this.verticalSpace = verticalSpace;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    int last = state.getItemCount() - 1;
    int spanCount = 1;
    int spanIndex = 0;
    int spanSize = 1;
    int row = position;
    int lastRow = last;
    if (parent.getLayoutManager() instanceof GridLayoutManager && position >= 0) {
      spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
      GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
      spanIndex = lookup.getSpanIndex(position, spanCount);
      spanSize = lookup.getSpanSize(position);
      row = lookup.getSpanGroupIndex(position, spanCount);
      lastRow = lookup.getSpanGroupIndex(last, spanCount);
    }
    outRect.set(spanIndex == 0 && (allowedEdgeSpacing & EDGE_SPACING_LEFT) == 0 ? 0 : horizontalSpace,
        row == 0 && (allowedEdgeSpacing & EDGE_SPACING_TOP) == 0 ? 0 : verticalSpace,
        spanIndex + spanSize >= spanCount && (allowedEdgeSpacing & EDGE_SPACING_RIGHT) == 0 ? 0 : horizontalSpace,
        row == lastRow && (allowedEdgeSpacing & EDGE_SPACING_BOTTOM) == 0 ? 0 : verticalSpace);
  }
}

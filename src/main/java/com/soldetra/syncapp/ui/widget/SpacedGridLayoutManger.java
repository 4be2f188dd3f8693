/*
 * A GridLayoutManager that spaces items by attaching a SpacerDecoration with half the requested
 * spacing and padding the RecyclerView's edges by the same half. It holds the attached
 * RecyclerView only weakly. Spacing set before attachment is stored and applied in
 * onAttachedToWindow. Detaching removes the decoration and subtracts the padding it added.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.devbrackets.android.recyclerext.decoration.SpacerDecoration;

import java.lang.ref.WeakReference;

public class SpacedGridLayoutManger extends GridLayoutManager {
  /**
   * A weak reference, so the manager does not keep a detached RecyclerView alive.
   */
  private WeakReference<RecyclerView> parent = new WeakReference<RecyclerView>(null);
  private SpacerDecoration spacerDecoration = null;

  /**
   * Holds half of the requested spacing, which is the amount applied per item side and per edge.
   */
  private int _spacing = 0;

  public SpacedGridLayoutManger(Context context, int spanCount) {
    super(context, spanCount);
  }

  public SpacedGridLayoutManger(Context context, int spanCount, int spacing) {
    super(context, spanCount);
    setSpacing(spacing);
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    parent = new WeakReference<RecyclerView>(view);
    if (_spacing != 0)
      setSpacing(_spacing * 2, false);
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    if (spacerDecoration != null) {
      view.removeItemDecoration(spacerDecoration);
      spacerDecoration = null;
      // Undoes the edge padding added by setSpacing; this runs only when a decoration was
      // attached.
      updateRecyclerEdgePadding(view, -_spacing);
    }
    parent = new WeakReference<RecyclerView>(null);
  }

  public void setSpacing(int spacing) {
    setSpacing(spacing, true);
  }

  public void setSpacing(int spacing, boolean clearCurrentPadding) {
    RecyclerView view = parent.get();
    if(view != null) {
      if(clearCurrentPadding) {
        // Removes the previous padding before adding the new one, so repeated calls do not
        // accumulate. For example, going from spacing 16 to 24 adds -8 and then +12.
        updateRecyclerEdgePadding(view, -_spacing);
      }

      if (view != null && spacerDecoration == null) {
        spacerDecoration = new SpacerDecoration();
        spacerDecoration.setAllowedEdgeSpacing(15);
        view.addItemDecoration(spacerDecoration);
      }
    }

    // Integer division, so odd spacing rounds down: 15 gives 7.
    _spacing = spacing / 2;

    if (view != null) {
      spacerDecoration.update(_spacing, _spacing);
      updateRecyclerEdgePadding(view, _spacing);
    }
  }

  private void updateRecyclerEdgePadding(RecyclerView recyclerView, int amount) {
    // The same amount is added to all four sides; a negative amount shrinks the padding.
    recyclerView.setPadding(recyclerView.getPaddingLeft() + amount, recyclerView.getPaddingTop() + amount,
        recyclerView.getPaddingRight() + amount, recyclerView.getPaddingBottom() + amount);
  }
}

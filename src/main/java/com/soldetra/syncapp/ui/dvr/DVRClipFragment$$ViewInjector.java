/*
 * Binds the grid, toolbar and refresh layout of the fragment's view into a DVRClipFragment's
 * fields, and reset clears them again. Each lookup is required, so a layout missing one of the ids
 * makes inject fail, and castView converts the found view to the field's declared type.
 */
package com.soldetra.syncapp.ui.dvr;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class DVRClipFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.dvr.DVRClipFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dvr_clip_grid, "field '_clipGrid'");
    target._clipGrid = finder.castView(view, R.id.dvr_clip_grid, "field '_clipGrid'");
    view = finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
    target._toolbar = finder.castView(view, R.id.toolbar, "field '_toolbar'");
    view = finder.findRequiredView(source, R.id.refresh_layout, "field '_refreshLayout'");
    target._refreshLayout = finder.castView(view, R.id.refresh_layout, "field '_refreshLayout'");
  }

  @Override public void reset(T target) {
    target._clipGrid = null;
    target._toolbar = null;
    target._refreshLayout = null;
  }
}

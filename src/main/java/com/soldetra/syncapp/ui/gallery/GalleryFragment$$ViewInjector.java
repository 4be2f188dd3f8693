/*
 * Binds six view fields of a GalleryFragment to views found by resource id in the given source,
 * after the parent injector has bound the fields it handles, and nulls the same six fields on
 * reset. Every lookup is required, so a layout without one of these ids makes inject fail, and the
 * quoted field name goes into that failure message.
 */
package com.soldetra.syncapp.ui.gallery;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.shared.SMContentFragment$$ViewInjector;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class GalleryFragment$$ViewInjector<T extends GalleryFragment> extends SMContentFragment$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent runs first, so fields inherited from SMContentFragment are set before this class
    // binds its own.
    super.inject(finder, target, source);

    View view;
    // Each pair of lines looks up the view and then casts it to the declared field type, such as
    // CoordinatorLayout for _rootLayout, using the same id and description.
    view = finder.findRequiredView(source, R.id.upload_main_content, "field '_rootLayout'");
    target._rootLayout = finder.castView(view, R.id.upload_main_content, "field '_rootLayout'");
    view = finder.findRequiredView(source, R.id.appbar, "field '_appBar'");
    target._appBar = finder.castView(view, R.id.appbar, "field '_appBar'");
    view = finder.findRequiredView(source, R.id.file_view_toolbar, "field '_toolbar'");
    target._toolbar = finder.castView(view, R.id.file_view_toolbar, "field '_toolbar'");
    view = finder.findRequiredView(source, R.id.collapsing_toolbar, "field '_collapsingToolbarLayout'");
    target._collapsingToolbarLayout = finder.castView(view, R.id.collapsing_toolbar, "field '_collapsingToolbarLayout'");
    view = finder.findRequiredView(source, R.id.upload_progress_bar, "field '_uploadProgressBar'");
    target._uploadProgressBar = finder.castView(view, R.id.upload_progress_bar, "field '_uploadProgressBar'");
    view = finder.findRequiredView(source, R.id.grid, "field '_recyclerView'");
    target._recyclerView = finder.castView(view, R.id.grid, "field '_recyclerView'");
  }

  @Override public void reset(T target) {
    // Clears exactly the six fields that inject set, so the fragment does not hold views once they
    // are gone.
    super.reset(target);

    target._rootLayout = null;
    target._appBar = null;
    target._toolbar = null;
    target._collapsingToolbarLayout = null;
    target._uploadProgressBar = null;
    target._recyclerView = null;
  }
}

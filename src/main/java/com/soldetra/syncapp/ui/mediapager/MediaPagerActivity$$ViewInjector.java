/*
 * Binds MediaPagerActivity's view fields and click handlers to the views of its layout. inject
 * looks up each id in source through the finder, casts the view to the field's type and stores it
 * on target. It then attaches click listeners that forward to the target's handler methods. reset
 * clears the bound fields again.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class MediaPagerActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.mediapager.MediaPagerActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent, so a layout missing
    // any of these views stops injection instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.viewer, "field '_viewPager'");
    target._viewPager = finder.castView(view, R.id.viewer, "field '_viewPager'");
    view = finder.findRequiredView(source, R.id.selection_controls, "field '_selectionControls'");
    target._selectionControls = finder.castView(view, R.id.selection_controls, "field '_selectionControls'");
    view = finder.findRequiredView(source, R.id.myfiles_checked_count, "field '_selectionCount'");
    target._selectionCount = finder.castView(view, R.id.myfiles_checked_count, "field '_selectionCount'");
    // No cast is needed here because the field is a plain View.
    view = finder.findRequiredView(source, R.id.ui_overlay, "field '_chrome'");
    target._chrome = view;
    view = finder.findRequiredView(source, R.id.gallery_toolbar, "field '_toolbar'");
    target._toolbar = finder.castView(view, R.id.gallery_toolbar, "field '_toolbar'");
    view = finder.findRequiredView(source, R.id.option_share_gallery, "method 'onShareClick'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onShareClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.option_delete_gallery, "method 'onDeleteClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onDeleteClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.close_fullscreen_selection_button, "method 'onCloseFullScreenSelection'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        // This handler takes no arguments, so the clicked view is not passed on.
        target.onCloseFullScreenSelection();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners set on the views stay attached.
   */
  @Override public void reset(T target) {
    target._viewPager = null;
    target._selectionControls = null;
    target._selectionCount = null;
    target._chrome = null;
    target._toolbar = null;
  }
}

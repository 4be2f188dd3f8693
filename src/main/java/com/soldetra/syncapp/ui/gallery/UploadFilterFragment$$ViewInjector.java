/*
 * Binds the filter dialog's five views onto the fragment's fields by resource id, and wires the
 * filter button's click to applyFilter. findRequiredView fails on a missing id, and its quoted
 * description names the field in the error. castView then converts the found view to the field's
 * declared type. reset nulls the same five fields, so the fragment keeps no view references after
 * it.
 */
package com.soldetra.syncapp.ui.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

// Generated code from Butter Knife. Do not modify!
public class UploadFilterFragment$$ViewInjector<T extends UploadFilterFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_filter_title, "field '_titleTextView'");
    target._titleTextView = finder.castView(view, R.id.upload_filter_title, "field '_titleTextView'");
    view = finder.findRequiredView(source, R.id.camera_picker, "field '_recyclerView'");
    target._recyclerView = finder.castView(view, R.id.camera_picker, "field '_recyclerView'");
    // This one view both fills _setFilterButton and gets the click listener, which is why its
    // description names the field and the method.
    view = finder.findRequiredView(source, R.id.set_filter_button, "field '_setFilterButton' and method 'applyFilter'");
    target._setFilterButton = finder.castView(view, R.id.set_filter_button, "field '_setFilterButton'");
    // Butter Knife's debouncing listener suppresses rapid repeat clicks, so a quick double tap
    // runs applyFilter once rather than twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.applyFilter();
        }
      });
    view = finder.findRequiredView(source, R.id.select_photos_button, "field '_selectPhotosButton'");
    target._selectPhotosButton = finder.castView(view, R.id.select_photos_button, "field '_selectPhotosButton'");
    view = finder.findRequiredView(source, R.id.select_videos_button, "field '_selectVideosButton'");
    target._selectVideosButton = finder.castView(view, R.id.select_videos_button, "field '_selectVideosButton'");
  }

  /**
   * Clears exactly the fields that inject set; calling it before inject only assigns nulls.
   */
  @Override public void reset(T target) {
    target._titleTextView = null;
    target._recyclerView = null;
    target._setFilterButton = null;
    target._selectPhotosButton = null;
    target._selectVideosButton = null;
  }
}

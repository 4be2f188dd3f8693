/*
 * Binds the camera_item_label TextView of a filter list row to the holder's cameraNameTextView,
 * and reset clears that reference.
 */
package com.soldetra.syncapp.ui.gallery;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

// Generated code from Butter Knife. Do not modify!
public class UploadFilterFragment$ViewHolder$$ViewInjector<T extends UploadFilterFragment.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.camera_item_label, "field 'cameraNameTextView'");
    // castView checks the found view against the TextView field type.
    target.cameraNameTextView = finder.castView(view, R.id.camera_item_label, "field 'cameraNameTextView'");
  }

  @Override public void reset(T target) {
    target.cameraNameTextView = null;
  }
}

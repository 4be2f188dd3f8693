/*
 * A ButterKnife injector for SMUploadProgressView: inject looks up six views by id in the source
 * and assigns them to the target's fields, and reset sets those fields back to null.
 */
package com.soldetra.syncapp.ui.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class SMUploadProgressView$$ViewInjector<T extends com.soldetra.syncapp.ui.widget.SMUploadProgressView> implements butterknife.ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each required lookup fails if the id is missing from the source. The quoted field name is
    // used in the resulting error message, and castView uses it again if the view has the wrong
    // type.
    view = finder.findRequiredView(source, R.id.preview_one, "field '_previewImageOne'");
    target._previewImageOne = (ImageView) finder.castView(view, R.id.preview_one, "field '_previewImageOne'");
    view = finder.findRequiredView(source, R.id.preview_two, "field '_previewImageTwo'");
    target._previewImageTwo = (ImageView) finder.castView(view, R.id.preview_two, "field '_previewImageTwo'");
    view = finder.findRequiredView(source, R.id.preview_flipper, "field '_previewFlipper'");
    target._previewFlipper = (ViewFlipper) finder.castView(view, R.id.preview_flipper, "field '_previewFlipper'");
    view = finder.findRequiredView(source, R.id.upload_progress_total_remaining, "field '_remainingUploadsTextView'");
    target._remainingUploadsTextView = (TextView) finder.castView(view, R.id.upload_progress_total_remaining, "field '_remainingUploadsTextView'");
    view = finder.findRequiredView(source, R.id.upload_progress_subtitle, "field '_subtitleTextView'");
    target._subtitleTextView = (TextView) finder.castView(view, R.id.upload_progress_subtitle, "field '_subtitleTextView'");
    view = finder.findRequiredView(source, R.id.image_screen, "field '_imageScreen'");
    // _imageScreen is declared as a plain View, so no cast is needed.
    target._imageScreen = view;
  }

  @Override
  public void reset(T target) {
    target._previewImageOne = null;
    target._previewImageTwo = null;
    target._previewFlipper = null;
    target._remainingUploadsTextView = null;
    target._subtitleTextView = null;
    target._imageScreen = null;
  }
}

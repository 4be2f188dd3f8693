/*
 * Binds the image page's views: inject looks up the required image view and loading view in the
 * source and stores them on the target, and reset sets both fields back to null.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.view.View;

import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldetra.syncapp.R;

public class ImagePageFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.mediapager.ImagePageFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field in the error that findRequiredView raises when the id is
    // missing from the source.
    view = finder.findRequiredView(source, R.id.imageview, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.imageview, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.imageview_loading, "field 'progressView'");
    target.progressView = view;
  }

  @Override public void reset(T target) {
    target.imageView = null;
    target.progressView = null;
  }
}

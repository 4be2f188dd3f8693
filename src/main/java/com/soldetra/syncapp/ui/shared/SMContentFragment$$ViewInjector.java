/*
 * Binds the upload progress view for SMContentFragment subclasses: inject finds the required view
 * and stores it in _uploadProgressView, and reset nulls that field again.
 */
package com.soldetra.syncapp.ui.shared;

import android.view.View;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class SMContentFragment$$ViewInjector<T extends SMContentFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_progress_view, "field '_uploadProgressView'");
    target._uploadProgressView = finder.castView(view, R.id.upload_progress_view, "field '_uploadProgressView'");
  }

  @Override public void reset(T target) {
    target._uploadProgressView = null;
  }
}

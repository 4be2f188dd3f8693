/*
 * Binds SetupActivity's two FrameLayout fields to the setup_container and
 * setup_error_fragment_container views looked up in the source. findRequiredView fails if either
 * view is missing. reset sets both fields back to null.
 */
package com.soldetra.syncapp.ui.setup;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class SetupActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.setup.SetupActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.setup_container, "field '_contentContainer'");
    target._contentContainer = (FrameLayout) finder.castView(view, R.id.setup_container, "field '_contentContainer'");
    view = (View) finder.findRequiredView(source, R.id.setup_error_fragment_container, "field '_errorContainer'");
    target._errorContainer = (FrameLayout) finder.castView(view, R.id.setup_error_fragment_container, "field '_errorContainer'");
  }

  @Override public void reset(T target) {
    target._contentContainer = null;
    target._errorContainer = null;
  }
}

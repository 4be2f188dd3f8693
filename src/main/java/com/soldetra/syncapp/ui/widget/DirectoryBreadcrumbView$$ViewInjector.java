/*
 * Binds DirectoryBreadcrumbView's back button and path container fields to views found by id in
 * the given source, and clears both fields on reset.
 */
package com.soldetra.syncapp.ui.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class DirectoryBreadcrumbView$$ViewInjector<T extends DirectoryBreadcrumbView> implements ButterKnife.Injector<T> { @Override public void inject(ButterKnife.Finder finder, final T target, Object source) { View view;
    // findRequiredView fails with this description when the id is absent, so the layout must
    // contain both views.
    view = finder.findRequiredView(source, R.id.breadcrumb_back_button, "field '_imageButton'");
    target._imageButton = finder.castView(view, R.id.breadcrumb_back_button, "field '_imageButton'");
    view = finder.findRequiredView(source, R.id.breadcrumb_path_container, "field '_breadcrumbPathContainer'");
    target._breadcrumbPathContainer = finder.castView(view, R.id.breadcrumb_path_container, "field '_breadcrumbPathContainer'");
  }

  /**
   * Nulling the fields drops the references to the views once they are unbound.
   */
  @Override public void reset(T target) {
    target._imageButton = null;
    target._breadcrumbPathContainer = null;
  }
}

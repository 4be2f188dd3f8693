/*
 * Binds SetupErrorLogDialog's views once its layout exists. It finds the log text view by id and
 * casts it into the dialog's field, and it sends email support button clicks to the dialog's
 * handler. reset clears the field so the dialog stops holding the view.
 */
package com.soldetra.syncapp.ui.setup;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupErrorLogDialog$$ViewInjector<T extends SetupErrorLogDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing, so the dialog's layout must contain both ids.
    view = finder.findRequiredView(source, R.id.setup_error_dialog_content, "field '_contentTextView'");
    target._contentTextView = finder.castView(view, R.id.setup_error_dialog_content, "field '_contentTextView'");
    view = finder.findRequiredView(source, R.id.email_support_button, "method 'onEmailSupportClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailSupportClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target._contentTextView = null;
  }
}

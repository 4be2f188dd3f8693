package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

/**
 * Wires the Next button's click. No view is kept in a field, so reset has nothing to clear.
 */
public class SetupNameDeviceExplanationFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.setup.fragment.SetupNameDeviceExplanationFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setup_name_device_explanation_next_button, "method 'onNextButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNextButtonClicked();
      }
    });
  }

  @Override public void reset(T target) {
  }
}

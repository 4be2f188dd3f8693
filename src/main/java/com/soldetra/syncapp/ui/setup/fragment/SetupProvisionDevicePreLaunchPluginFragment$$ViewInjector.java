/*
 * Binds the pre-launch plugin fragment's views for ButterKnife. inject looks up the secondary
 * button, stores it on the target and attaches debounced click handlers to it and to the next
 * button, each forwarding to a method on the fragment. reset clears the stored button reference
 * again.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupProvisionDevicePreLaunchPluginFragment$$ViewInjector<T extends SetupProvisionDevicePreLaunchPluginFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.provisioning_pre_launch_secondary_button, "field '_secondaryButton' and method 'onSecondaryButtonClicked'");
    target._secondaryButton = finder.castView(view, R.id.provisioning_pre_launch_secondary_button, "field '_secondaryButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onSecondaryButtonClicked();
        }
      });
    // The next button only gets a listener and is not stored on the target, so reset has nothing
    // to clear for it.
    view = finder.findRequiredView(source, R.id.provisioning_pre_launch_next_button, "method 'onNextButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onNextButtonClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target._secondaryButton = null;
  }
}

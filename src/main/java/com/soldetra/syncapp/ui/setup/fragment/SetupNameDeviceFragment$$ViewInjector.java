/*
 * Binds the name-device fragment's views. inject looks up the name input and the set-name button
 * in the given source and casts them into the target's fields. It also puts a click listener on
 * the button that calls onNameDeviceButtonClicked, and reset nulls both fields. findRequiredView
 * fails when an id is absent, so the layout must contain both views.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupNameDeviceFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.setup.fragment.SetupNameDeviceFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.provisioning_device_name_input, "field '_deviceNameInput'");
    target._deviceNameInput = finder.castView(view, R.id.provisioning_device_name_input, "field '_deviceNameInput'");
    view = finder.findRequiredView(source, R.id.provisioning_device_set_name_button, "field '_nameDeviceButton' and method 'onNameDeviceButtonClicked'");
    target._nameDeviceButton = finder.castView(view, R.id.provisioning_device_set_name_button, "field '_nameDeviceButton'");
    // DebouncingOnClickListener filters rapid repeat clicks, so a double tap does not run the
    // naming step twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNameDeviceButtonClicked();
      }
    });
  }

  /**
   * Only the two fields are cleared; the click listener set in inject stays on the button view.
   */
  @Override public void reset(T target) {
    target._deviceNameInput = null;
    target._nameDeviceButton = null;
  }
}

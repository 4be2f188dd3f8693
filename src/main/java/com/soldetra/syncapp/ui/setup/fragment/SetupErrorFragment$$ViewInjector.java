/*
 * Binds SetupErrorFragment's three buttons and two text views by id and casts each into its field.
 * The retry, Wi-Fi settings and more info buttons are each stored and given a debounced listener
 * that calls the matching handler: onRetrySetup, onWifiSettingsButtonClicked or onMoreInfoClicked.
 * reset nulls all five fields so the fragment drops its view references once the view is gone.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupErrorFragment$$ViewInjector<T extends SetupErrorFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when an id is missing, and the message names the field and the
    // method. The layout must therefore contain all five ids.
    view = finder.findRequiredView(source, R.id.setup_error_retry_button, "field '_retryButton' and method 'onRetrySetup'");
    target._retryButton = finder.castView(view, R.id.setup_error_retry_button, "field '_retryButton'");
    // Each listener captures the final target, so clicks call into the fragment instance given to
    // inject.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRetrySetup();
        }
      });
    view = finder.findRequiredView(source, R.id.setup_error_wifi_settings, "field '_wifiButton' and method 'onWifiSettingsButtonClicked'");
    target._wifiButton = finder.castView(view, R.id.setup_error_wifi_settings, "field '_wifiButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onWifiSettingsButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.setup_error_message, "field '_setupErrorMessage'");
    target._setupErrorMessage = finder.castView(view, R.id.setup_error_message, "field '_setupErrorMessage'");
    view = finder.findRequiredView(source, R.id.short_description_text, "field '_shortDescriptionTextView'");
    target._shortDescriptionTextView = finder.castView(view, R.id.short_description_text, "field '_shortDescriptionTextView'");
    view = finder.findRequiredView(source, R.id.setup_error_more_info_button, "field '_moreInfoButton' and method 'onMoreInfoClicked'");
    target._moreInfoButton = finder.castView(view, R.id.setup_error_more_info_button, "field '_moreInfoButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onMoreInfoClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target._retryButton = null;
    target._wifiButton = null;
    target._setupErrorMessage = null;
    target._shortDescriptionTextView = null;
    target._moreInfoButton = null;
  }
}

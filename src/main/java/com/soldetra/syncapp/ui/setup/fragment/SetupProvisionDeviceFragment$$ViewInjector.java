/*
 * Binds the provisioning screen's views to fields of the fragment and wires its two click
 * handlers. inject looks up each id in the source through the finder, casts the view to the
 * field's type and stores it on the target. The next button and the get-help button each get a
 * debouncing listener that forwards to a fragment method. reset nulls the eight fields that inject
 * assigns, so the fragment drops its view references.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupProvisionDeviceFragment$$ViewInjector<T extends SetupProvisionDeviceFragment> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView call fails with the quoted description when the id is absent from the
   * source, so a layout missing any of these views stops injection at that id; castView then
   * checks that the view fits the field's declared type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.provisioning_title_text, "field '_titleTextView'");
    target._titleTextView = (android.widget.TextView) finder.castView(view, R.id.provisioning_title_text, "field '_titleTextView'");
    view = (View) finder.findRequiredView(source, R.id.provisioning_progress_bar, "field '_progressBar'");
    target._progressBar = (com.soldetra.syncapp.ui.widget.MonkeyProgressWheel) finder.castView(view, R.id.provisioning_progress_bar, "field '_progressBar'");
    // The next button is both stored in a field and given a click listener, so the same looked-up
    // view is reused for the listener set just below.
    view = (View) finder.findRequiredView(source, R.id.provisioning_next_button, "field '_nextButton' and method 'onNextButtonClicked'");
    target._nextButton = (android.widget.Button) finder.castView(view, R.id.provisioning_next_button, "field '_nextButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        // DebouncingOnClickListener drops a click that arrives right after another one, so a quick
        // double tap reaches onNextButtonClicked only once.
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNextButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.provisioning_hardware_id, "field '_hardwareIdTextView'");
    target._hardwareIdTextView = (android.widget.TextView) finder.castView(view, R.id.provisioning_hardware_id, "field '_hardwareIdTextView'");
    view = (View) finder.findRequiredView(source, R.id.provisioning_button_group, "field '_provisioningButtonGroup'");
    target._provisioningButtonGroup = (android.widget.LinearLayout) finder.castView(view, R.id.provisioning_button_group, "field '_provisioningButtonGroup'");
    view = (View) finder.findRequiredView(source, R.id.provisioning_status_text, "field '_provisioningStatusText'");
    target._provisioningStatusText = (android.widget.TextView) finder.castView(view, R.id.provisioning_status_text, "field '_provisioningStatusText'");
    view = (View) finder.findRequiredView(source, R.id.provisioning_device_image, "field '_deviceImage'");
    target._deviceImage = (android.widget.ImageView) finder.castView(view, R.id.provisioning_device_image, "field '_deviceImage'");
    view = (View) finder.findRequiredView(source, R.id.get_help_group, "field '_getHelpGroup'");
    // The help group field is a plain View, so it is stored without a cast.
    target._getHelpGroup = view;
    // The help button is bound only for its click handler and no field keeps it, which is why
    // reset has no entry for it.
    view = (View) finder.findRequiredView(source, R.id.get_help_button, "method 'onGetHelpClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onGetHelpClicked();
        }
      });
  }

  /**
   * Sets to null every field that inject assigned; the two click listeners stay on their views.
   */
  @Override public void reset(T target) {
    target._titleTextView = null;
    target._progressBar = null;
    target._nextButton = null;
    target._hardwareIdTextView = null;
    target._provisioningButtonGroup = null;
    target._provisioningStatusText = null;
    target._deviceImage = null;
    target._getHelpGroup = null;
  }
}

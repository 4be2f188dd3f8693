/*
 * Binds SetupAccountVerificationFragment's six views by id and casts each into its field. The
 * stage list is stored as a plain View with no cast. The done button is stored and also given a
 * debounced listener that calls onNextClicked. reset nulls every bound field so the fragment keeps
 * no view references once its view is gone.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;

public class SetupAccountVerificationFragment$$ViewInjector<T extends SetupAccountVerificationFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.account_verification_progress_wheel, "field '_progressBar'");
    target._progressBar = finder.castView(view, R.id.account_verification_progress_wheel, "field '_progressBar'");
    view = finder.findRequiredView(source, R.id.account_verification_check_icon, "field '_checkIcon'");
    target._checkIcon = finder.castView(view, R.id.account_verification_check_icon, "field '_checkIcon'");
    // One lookup serves both the field and the click handler. The description names both, so the
    // error raised for a missing id points to both uses.
    view = finder.findRequiredView(source, R.id.account_verification_done_button, "field '_nextButton' and method 'onNextClicked'");
    target._nextButton = finder.castView(view, R.id.account_verification_done_button, "field '_nextButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onNextClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.account_verification_stage_list, "field '_stageList'");
    // No cast is needed because the field's declared type is View.
    target._stageList = view;
    view = finder.findRequiredView(source, R.id.account_verification_title_text, "field '_title'");
    target._title = finder.castView(view, R.id.account_verification_title_text, "field '_title'");
    view = finder.findRequiredView(source, R.id.account_verification_done_instructions, "field '_instructions'");
    target._instructions = finder.castView(view, R.id.account_verification_done_instructions, "field '_instructions'");
  }

  @Override public void reset(T target) {
    target._progressBar = null;
    target._checkIcon = null;
    target._nextButton = null;
    target._stageList = null;
    target._title = null;
    target._instructions = null;
  }
}

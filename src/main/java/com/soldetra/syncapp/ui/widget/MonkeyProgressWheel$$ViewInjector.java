/*
 * Binds MonkeyProgressWheel's progress bar field to the view with its id, failing if that view is
 * absent, and nulls the field on reset.
 */
package com.soldetra.syncapp.ui.widget;

import android.view.View;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class MonkeyProgressWheel$$ViewInjector<T extends MonkeyProgressWheel> implements ButterKnife.Injector<T> { @Override public void inject(ButterKnife.Finder finder, final T target, Object source) { View view;
    view = finder.findRequiredView(source, R.id.monkey_progress_wheel_progress_bar, "field '_progressWheel'");
    target._progressWheel = finder.castView(view, R.id.monkey_progress_wheel_progress_bar, "field '_progressWheel'");
  }

  @Override public void reset(T target) {
    // Releases the reference to the inner progress bar once it is unbound.
    target._progressWheel = null;
  }
}

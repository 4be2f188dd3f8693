/*
 * Binds RightCheckboxLayout's checkbox and label fields by id, routes clicks on the label to the
 * layout's onClick, and clears both fields on reset.
 */
package com.soldetra.syncapp.ui.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class RightCheckboxLayout$$ViewInjector<T extends RightCheckboxLayout> implements ButterKnife.Injector<T> { @Override public void inject(ButterKnife.Finder finder, final T target, Object source) { View view;
    view = finder.findRequiredView(source, R.id.checkbox, "field '_checkBox'");
    target._checkBox = finder.castView(view, R.id.checkbox, "field '_checkBox'");
    view = finder.findRequiredView(source, R.id.label, "field '_label' and method 'onClick'");
    target._label = finder.castView(view, R.id.label, "field '_label'");
    // The debouncing listener drops a click that comes too soon after one it has handled, so a
    // quick double tap on the label reaches onClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick();
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener set on the label view stays in place.
   */
  @Override public void reset(T target) {
    target._checkBox = null;
    target._label = null;
  }
}

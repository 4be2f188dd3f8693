/*
 * Binds the month and year text views of a header row into a SectionViewHolder, failing when
 * either id is missing from the source, and reset sets both fields back to null.
 */
package com.soldetra.syncapp.ui.dvr;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class DVRClipFragment$SectionViewHolder$$ViewInjector<T extends com.soldetra.syncapp.ui.dvr.DVRClipFragment.SectionViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.month_name, "field '_monthTextView'");
    target._monthTextView = finder.castView(view, R.id.month_name, "field '_monthTextView'");
    view = finder.findRequiredView(source, R.id.year, "field '_yearTextView'");
    target._yearTextView = finder.castView(view, R.id.year, "field '_yearTextView'");
  }

  @Override public void reset(T target) {
    target._monthTextView = null;
    target._yearTextView = null;
  }
}

/*
 * Binds the five views of a clip cell into a DVRClipItem and routes clicks on the clip view to its
 * doClicky method. Each lookup is required, so a missing id makes inject fail, and castView
 * converts the view to the field's type. The click goes through ButterKnife's debouncing listener,
 * which collapses closely repeated clicks into one call.
 */
package com.soldetra.syncapp.ui.dvr;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class DVRClipFragment$DVRClipItem$$ViewInjector<T extends com.soldetra.syncapp.ui.dvr.DVRClipFragment.DVRClipItem> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.clip_thumbnail, "field '_thubmnail'");
    target._thubmnail = finder.castView(view, R.id.clip_thumbnail, "field '_thubmnail'");
    view = finder.findRequiredView(source, R.id.clip_name, "field '_clipName'");
    target._clipName = finder.castView(view, R.id.clip_name, "field '_clipName'");
    view = finder.findRequiredView(source, R.id.clip_date, "field '_clipDate'");
    target._clipDate = finder.castView(view, R.id.clip_date, "field '_clipDate'");
    view = finder.findRequiredView(source, R.id.clip_time, "field '_clipTime'");
    target._clipTime = finder.castView(view, R.id.clip_time, "field '_clipTime'");
    view = finder.findRequiredView(source, R.id.clip_am, "field '_clipAm'");
    target._clipAm = finder.castView(view, R.id.clip_am, "field '_clipAm'");
    view = finder.findRequiredView(source, R.id.clip, "method 'doClicky'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doClicky();
      }
    });
  }

  /**
   * Clears only the five view fields; the click listener set in inject stays attached to the view.
   */
  @Override public void reset(T target) {
    target._thubmnail = null;
    target._clipName = null;
    target._clipDate = null;
    target._clipTime = null;
    target._clipAm = null;
  }
}

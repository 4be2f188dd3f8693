/*
 * Binds the photo-discovery fragment's views. The title TextView goes into _title, and the next
 * button is looked up only to get a debouncing click listener that calls onNextButtonClicked.
 * reset clears just _title because no field is kept for the button.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class SetupPhotoDiscoveryFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.setup.fragment.SetupPhotoDiscoveryFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setup_media_discovery_page_title, "field '_title'");
    target._title = finder.castView(view, R.id.setup_media_discovery_page_title, "field '_title'");
    view = finder.findRequiredView(source, R.id.setup_media_discovery_next_button, "method 'onNextButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNextButtonClicked();
      }
    });
  }

  @Override public void reset(T target) {
    target._title = null;
  }
}

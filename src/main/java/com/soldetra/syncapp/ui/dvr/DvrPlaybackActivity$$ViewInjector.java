/*
 * Binds the activity's toolbar, load button and video view from the given source by resource id,
 * and each lookup fails if its required view is missing. It also wires the load button's click to
 * onLoadClipButtonClicked, and reset undoes the field bindings.
 */
package com.soldetra.syncapp.ui.dvr;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.soldetra.syncapp.R;

public class DvrPlaybackActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.dvr.DvrPlaybackActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gallery_toolbar, "field '_toolbar'");
    target._toolbar = finder.castView(view, R.id.gallery_toolbar, "field '_toolbar'");
    view = finder.findRequiredView(source, R.id.load_clip_button, "field '_loadClipButton' and method 'onLoadClipButtonClicked'");
    target._loadClipButton = view;
    // Clicks go through a debouncing listener, so rapid repeated taps do not each start a new
    // load.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLoadClipButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.emVideoView, "field '_videoView'");
    target._videoView = finder.castView(view, R.id.emVideoView, "field '_videoView'");
  }

  /**
   * Clears every bound view reference so the target no longer holds the views after reset.
   */
  @Override public void reset(T target) {
    target._toolbar = null;
    target._loadClipButton = null;
    target._videoView = null;
  }
}

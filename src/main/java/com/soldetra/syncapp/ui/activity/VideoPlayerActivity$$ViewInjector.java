/*
 * Binds the activity's _videoView field to the view with id video_view in the activity's content
 * view. inject fills the field and reset sets it back to null.
 */
package com.soldetra.syncapp.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.soldetra.syncapp.R;

@SuppressWarnings("ALL")
public class VideoPlayerActivity$$ViewInjector<T extends VideoPlayerActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is absent, and castView
    // fails the same way if the view is not an EMVideoView.
    view = (View) finder.findRequiredView(source, R.id.video_view, "field '_videoView'");
    target._videoView = (EMVideoView) finder.castView(view, R.id.video_view, "field '_videoView'");
  }

  @Override public void reset(T target) {
    target._videoView = null;
  }
}

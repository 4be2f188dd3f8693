/*
 * Finds the three views that OpenPageFragment declares with @InjectView in the inflated layout,
 * casts each to its field's type and assigns it, and reset clears those fields again.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;

public class OpenPageFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.mediapager.OpenPageFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is by id. findRequiredView fails when the id is not in the layout, and the quoted
   * field name is used in its error text.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.load_video_button, "field '_loadVideoButton'");
    target._loadVideoButton = (ImageButton) finder.castView(view, R.id.load_video_button, "field '_loadVideoButton'");
    view = (View) finder.findRequiredView(source, R.id.video_thumbnail, "field '_videoImageView'");
    target._videoImageView = (ImageView) finder.castView(view, R.id.video_thumbnail, "field '_videoImageView'");
    view = (View) finder.findRequiredView(source, R.id.video_thumbnail_progress_wheel, "field '_progressWheel'");
    target._progressWheel = (MonkeyProgressWheel) finder.castView(view, R.id.video_thumbnail_progress_wheel, "field '_progressWheel'");
  }

  /**
   * Setting the fields to null drops the fragment's references to the old views.
   */
  @Override public void reset(T target) {
    target._loadVideoButton = null;
    target._videoImageView = null;
    target._progressWheel = null;
  }
}

/*
 * Binds the audio page's views into AudioPageFragment's package-private fields and hooks the load
 * button to onLoadAudioButtonClick. inject casts each found view to its field's type, so a layout
 * whose view at one of these ids has a different class fails during injection. reset nulls the
 * same six fields that inject fills.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;

public class AudioPageFragment$$ViewInjector<T extends com.soldetra.syncapp.ui.mediapager.AudioPageFragment>
        implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.audio_scrubber, "field '_seekBar'");
        target._seekBar = (SeekBar) finder.castView(view, R.id.audio_scrubber, "field '_seekBar'");
        view = finder.findRequiredView(source, R.id.current_time, "field '_currentTime'");
        target._currentTime = (TextView) finder.castView(view, R.id.current_time, "field '_currentTime'");
        view = finder.findRequiredView(source, R.id.total_time, "field '_totalTime'");
        target._totalTime = (TextView) finder.castView(view, R.id.total_time, "field '_totalTime'");
        // One lookup serves both the field and the click binding, which is why the description
        // names both.
        view = finder.findRequiredView(source, R.id.load_audio_button,
                "field '_loadAudioButton' and method 'onLoadAudioButtonClick'");
        target._loadAudioButton = (ImageButton) finder.castView(view, R.id.load_audio_button, "field '_loadAudioButton'");
        // The listener goes on the found view rather than the cast field; they are the same
        // object. DebouncingOnClickListener drops rapid repeat clicks.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onLoadAudioButtonClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.audio_loading_progress_wheel, "field '_loadingProgressWheel'");
        target._loadingProgressWheel = (MonkeyProgressWheel) finder.castView(view, R.id.audio_loading_progress_wheel, "field '_loadingProgressWheel'");
        view = finder.findRequiredView(source, R.id.main_content, "field '_mainContent'");
        // No cast is needed because the field is declared as a plain View.
        target._mainContent = view;
    }

    @Override public void reset(T target) {
        target._seekBar = null;
        target._currentTime = null;
        target._totalTime = null;
        target._loadAudioButton = null;
        target._loadingProgressWheel = null;
        target._mainContent = null;
    }
}
